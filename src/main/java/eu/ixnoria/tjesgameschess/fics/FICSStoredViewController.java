/*
 * Table screen that lists the entries of FICSData.stored, one subtitle cell per entry with the
 * handle as title and the date as detail. It registers itself in FICSMainViewController when
 * created and refreshes its overlay on each appearance.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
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

public class FICSStoredViewController extends UITableViewController {

	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        view.setBackgroundColor(0xffdddddd);
        
        this.setContentView();
        
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Adjourned);


        FICSMainViewController.storedActivity = this;

        
    	// The overlay text, presumably shown when the list is empty, has its own wording for guest
    	// sessions.
    	int id = R.string.kLoc_No_adjourned;
		if (FICS.fics.guest)
			id = R.string.kLoc_No_guest_adjourned;
    	this.setOverlayText(id);
        
        // Color 0 is fully transparent, so the grey activity background shows behind the rows.
        tableView.setBackgroundColor(0);
        tableView.setDataSource(new UITableViewDataSource() {
    		@Override public int numberOfRowsInSection(int section) {
    			// The count is read from the shared list on every call, so the table follows
    			// FICSData.stored without its own copy; there is one section with no header.
    			return FICSData.stored.count();
    		}
			@Override public String titleForHeaderInSection(int section) {
				return null;
			}
    		@Override public View cellForRowAtIndexPath(NSIndexPath indexPath) {
    			int row = indexPath.row();
    			FICSStored stored = FICSData.stored.objectAtIndex(row);
    			String handle = stored.handle;
    			FICSPlayers.playerForHandle(handle);
    			// Builds a new cell for each row; none is reused.
    			UITableViewCell cell = new UITableViewSubtitleCell(FICSStoredViewController.this);
    			cell.textLabel.setText(handle);
    			cell.detailTextLabel.setText(stored.date);
    			return cell;
    		}
    	});
        tableView.setDelegate(new UITableViewDelegate() {
        	@Override public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
    			indexPath.row();
    		}
        });
	}

	@Override public void viewDidAppear() {
		this.updateOverlay();
	}
}
