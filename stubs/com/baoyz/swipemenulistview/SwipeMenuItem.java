// Stand-in for the outside swipe-menu list library (com.baoyz.swipemenulistview), which no
// registry serves here: only the members this app calls, written from its callers.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a swipe menu: its background, width in px and icon. */
public class SwipeMenuItem {

	private final Context context;
	private Drawable background;
	private int width;
	private int icon;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int resId) {
		this.icon = resId;
	}

	public Drawable getBackground() {
		return background;
	}

	public int getWidth() {
		return width;
	}

	public Drawable getIcon() {
		return icon == 0 ? null : context.getResources().getDrawable(icon, context.getTheme());
	}
}
