package eu.ixnoria.lib.uikit;

import android.os.Bundle;

import eu.ixnoria.lib.mnkit.MNTextOverlay;

/** A screen whose view holds a table, and over it a text for when the table is empty. */
public class UITableViewController extends UIViewController
{
	public UITableView tableView;
	private MNTextOverlay overlay;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tableView = new UITableView(this);
		view.addView(tableView);
		overlay = new MNTextOverlay(this);
		overlay.setHidden(true);
		view.addView(overlay);
	}

	/** The text shown while the table has no rows. */
	public void setOverlayText(int resId)
	{
		overlay.setText(resId);
	}

	/** Shows the overlay text when the table has no rows, hides it otherwise. */
	public void updateOverlay()
	{
		overlay.setHidden(tableView.numberOfRows() > 0);
	}
}
