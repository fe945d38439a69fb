package eu.ixnoria.lib.uikit;

import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;

/** What a table shows: its sections, their header titles and rows. */
public abstract class UITableViewDataSource
{
	public int numberOfSectionsInTableView()
	{
		return 1;
	}

	public abstract int numberOfRowsInSection(int section);

	/** null or "" shows no header. */
	public String titleForHeaderInSection(int section)
	{
		return null;
	}

	/** The row's view; null leaves the row out. */
	public abstract View cellForRowAtIndexPath(NSIndexPath indexPath);

	/** Whether a swipe on the row uncovers the table's swipe menu. */
	public boolean isSwipeEnabledRowAtIndexPath(NSIndexPath indexPath)
	{
		return false;
	}
}
