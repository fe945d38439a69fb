/*
 * Lists the players held in FICSData.players, one row per player with handle and standard rating,
 * and opens the single-player screen for a tapped row. A tap passes the chosen player through
 * FICSPlayerViewController.static_player before that activity is pushed, and its onCreate copies
 * the value. The row count, each cell and each tap all index the shared list directly by row.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgameschess.R;

public class FICSPlayersViewController extends UITableViewController {
	private byte ____ANDROID_APP_ACTIVITY____;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view.setBackgroundColor(0xFFDDDDDD);
		setContentView();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Players);
        FICSMainViewController.playersActivity = this;
        tableView.setBackgroundColor(0x00000000);
        tableView.setDataSource(new UITableViewDataSource(){

    		public int numberOfRowsInSection(int section) {
        		// The row count is the current size of the shared list, whatever section is asked
        		// for.
        		return FICSData.players.count();
        	}

    		public String titleForHeaderInSection(int section) {
        		// Returning null gives the list no header title.
        		return null;
        	}

    		public View cellForRowAtIndexPath(NSIndexPath indexPath) {
    			int row = indexPath.row();
        		FICSPlayer p = FICSData.players.objectAtIndex(row);
        		UITableViewCell cell = new UITableViewSubtitleCell(FICSPlayersViewController.this);
    			cell.textLabel.setText(p.handle);
    			// Shows the plain standardRating field, not the stats objects used on the detail
    			// screen.
    			cell.detailTextLabel.setText(p.standardRating);
        		return cell;
        	}
    	});
    	
    	tableView.setDelegate(new UITableViewDelegate(){

			public void didSelectRowAtIndexPath(UITableView uiTableView,View view,NSIndexPath indexPath) {
    			int row = indexPath.row();
    			FICSPlayer p = FICSData.players.objectAtIndex(row);
    			// Must be set before pushIntent, because the new screen copies static_player in
    			// its onCreate.
    			FICSPlayerViewController.static_player = p;
    	    	Intent intent = new Intent(FICSPlayersViewController.this,FICSPlayerViewController.class);
    	    	pushIntent(intent);
            }
        });
	}
	
}
