// Stand-in for the outside swipe-menu list library (com.baoyz.swipemenulistview), which no
// registry serves here: only the members this app calls, written from its callers.
package com.baoyz.swipemenulistview;

/** Fills the menu that a swipe on a table row uncovers. */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
