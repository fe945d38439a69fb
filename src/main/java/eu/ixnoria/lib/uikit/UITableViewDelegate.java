package eu.ixnoria.lib.uikit;

import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;

/** Told of taps on a table's rows and on their swipe menus. */
public abstract class UITableViewDelegate
{
	public abstract void didSelectRowAtIndexPath(UITableView tableView, View cell, NSIndexPath indexPath);

	/** index is the position of the menu item tapped. */
	public void didSelectSwipeMenuAtIndexPath(UITableView tableView, NSIndexPath indexPath, int index)
	{
	}
}
