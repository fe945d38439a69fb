/*
 * Lists the handles in FICSData.censorList, one row per handle, showing the handle and standard
 * rating of the player that FICSPlayers.playerForHandle returns. Tapping a row passes that player
 * to FICSPlayerViewController through its static_player field and pushes that screen. onCreate
 * also stores this screen in FICSMainViewController.censorActivity and picks an overlay text by
 * guest status; viewDidAppear refreshes the overlay through updateOverlay.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgameschess.R;

public class FICSCensorViewController extends UITableViewController {

	@Override
	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);

		view.setBackgroundColor(0xFFDDDDDD);
		this.setContentView();
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Blocked);

		FICSMainViewController.censorActivity = this;
		int overlayTextResourceId;
		// Guests and registered users get different overlay messages; the choice is made once
		// here, not on each appearance.
		if(FICS.fics.guest) overlayTextResourceId = R.string.kLoc_No_guest_blocked;
		else overlayTextResourceId = R.string.kLoc_No_blocked;
		this.setOverlayText(overlayTextResourceId);

		tableView.setBackgroundColor(Color.TRANSPARENT);
		tableView.setDataSource(new UITableViewDataSource(){
		public int numberOfRowsInSection(int section)
		{
		// The count is read from the list each time the table asks, so the rows follow the list's
		// current length.
		return FICSData.censorList.count();
		}
		public String titleForHeaderInSection(int section)
		{
		return null;
		}

	    public View cellForRowAtIndexPath(NSIndexPath indexPath)
	    {
			  final int row = indexPath.row();
			// The handle is taken by row index, so rows keep the list's order.
			String user = FICSData.censorList.objectAtIndex(row);
			FICSPlayer player = FICSPlayers.playerForHandle(user);

			final UITableViewSubtitleCell cell = new UITableViewSubtitleCell(FICSCensorViewController.this);

			cell.textLabel.setText(player.handle);
			cell.detailTextLabel.setText(player.standardRating);
	    return cell;
	    }
});// end of UITableViewDataSource

tableView.setDelegate(new UITableViewDelegate(){
	public void didSelectRowAtIndexPath(final UITableView uiTableView, final View selectedView, final NSIndexPath indexPath)
	{
			final int row = indexPath.row();
			String censorName = FICSData.censorList.objectAtIndex(row);
			final FICSPlayer player = FICSPlayers.playerForHandle(censorName);
			// The player travels in a static field, not in the intent, so it is set before
			// pushIntent.
			FICSPlayerViewController.static_player = player;
			Intent intent = new Intent(FICSCensorViewController.this,FICSPlayerViewController.class);
			pushIntent(intent);
	}
});
}
@Override public void viewDidAppear()
{
	// Runs the overlay update each time the screen shows, e.g. after returning from a player
	// screen.
	updateOverlay();
}

}
