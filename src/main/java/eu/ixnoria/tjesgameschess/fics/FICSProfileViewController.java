/*
 * Shows the logged-in account: the handle, a log-out row, ratings for registered users and the
 * account's finger notes. The player comes from FICSPlayers for the current username, so it is the
 * shared cached object for that handle. Guests have no ratings section, so the data source
 * callbacks shift visible sections above 1 up by one. Each appearance sends a finger request, and
 * tapping log out asks FICS to stop and closes this modal screen.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewCellStyleValue1;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgameschess.R;

public class FICSProfileViewController extends UITableViewController {
	private byte ____UIVIEWCONTROLLER____;
	private FICSPlayer player;
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		view.setBackgroundColor(0xFFDDDDDD);
		setContentView();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Profile);
        player = FICSPlayers.playerForHandle(FICS.fics.getUsername());
        tableView.setBackgroundColor(0x00000000);
        tableView.setDataSource(new UITableViewDataSource(){
    		
    		public int numberOfSectionsInTableView() {
    			int sections;
    			// A guest gets account, logout and notes, 3 sections, and registered users also
    			// get ratings for 4.
    			sections = 2;//account+logout
    			if(!FICS.fics.isGuest())
    				sections = 3;//+ratings
    			sections += 1;//finger_notes
        		return sections;
        	}

    		public int numberOfRowsInSection(int section) {
    			int rows = 0;
    			// Guest example: visible section 2 becomes case 3 (notes), while sections 0 and 1
    			// keep their numbers.
    			if(FICS.fics.isGuest() && section > 1)
    				section++;//guests have no ratings section
    			switch(section){ case 0:{
        			rows = 1;
    			}break;case 1:{
        			rows = 1;
    			}break;case 2:{
			    	rows = 3;
    			}break;case 3:{
    				rows = player.finger_notes.count();
    				break;
    			}}
        		return rows;
        	}

    		public String titleForHeaderInSection(int section) {
    			String title = null;
    			if(FICS.fics.isGuest() && section > 1)
    				section++;//guests have no ratings section
    			switch(section){ case 0:{
    				title = getString(R.string.kLoc_Account);
    			}break;case 1:{
    				// The logout section's header is an empty string rather than null.
    				title = "";
    			}break;case 2:{
    				title = getString(R.string.kLoc_Ratings);
    			}break;case 3:{
        			title = getString(R.string.kLoc_Finger_notes);
    			}break;}
        		return title;
        	}

    		public View cellForRowAtIndexPath(NSIndexPath indexPath) {
    			UITableViewCell cell = null;
    			int row = indexPath.row();
    			int section = indexPath.section();
    			if(FICS.fics.isGuest() && section > 1)
    				section++;//guests have no ratings section
    			switch(section){ case 0:{
    				switch(row){ case 0:{
	    				UITableViewCellStyleValue1 r_cell = new UITableViewCellStyleValue1(FICSProfileViewController.this);
	    				cell = r_cell;
	    	    		r_cell.textLabel.setText(getString(R.string.kLoc_Logged_in_as));
	    	    		r_cell.detailTextLabel.setText(player.handle);
	    	    		if(FICS.fics.unlocked){
	    	    			
	    	    		}
    				}break;}
    				break;
    			}case 1:{
    				switch(row){ case 0:{
    					cell = new UITableViewDefaultCell(FICSProfileViewController.this);
    					cell.textLabel.setText(getString(R.string.kLoc_Log_out));
    				}break;}
    				break;
    			}case 2:{
    				switch(row){ case 0:{
        				// Rating rows reuse the stats layout shown on the player screen.
        				cell = cellForStats_title(player.lightning_stats,getString(R.string.kLoc_FICS_Type_Lightning));
    				}break;case 1:{
        				cell = cellForStats_title(player.blitz_stats,getString(R.string.kLoc_FICS_Type_Blitz));
    				}break;case 2:{
        				cell = cellForStats_title(player.standard_stats,getString(R.string.kLoc_FICS_Type_Standard));
    				}break;}
	    			break;
    			}case 3:{
    				cell = new UITableViewDefaultCell(FICSProfileViewController.this);
        			cell.textLabel.setText(player.finger_notes.objectAtIndex(row));
    				break;
    			}}
        		return cell;
        	}
    	});
    	tableView.setDelegate(new UITableViewDelegate(){

			public void didSelectRowAtIndexPath(UITableView uiTableView,View view,NSIndexPath indexPath) {
    			int row = indexPath.row();
    			int section = indexPath.section();
    			// No shift is needed here because logout is in section 1, which is never remapped,
    			// and all other taps are ignored.
    			switch(section){ case 1:{
    				switch(row){ case 0:{//logout
    					handleLogout();
    				}break;}
    				break;
    			}}
            }
        });
		FICSMainViewController.profileActivity = this;
	}
	/**
	 * Asks FICS to stop before resetting GameController.weAreSlave and dismissing this modal
	 * screen. The log line tags the event.
	 */
	private void handleLogout(){
		Log.v("Tjesgames","FICS LOGOUT");
		FICS.fics.requestStop();
		GameController.weAreSlave = false;
		dismissModalViewController();
	}
	/**
	 * For example, an rd of 80.9 prints as 80 because the cast truncates.
	 */
	private UITableViewCell cellForStats_title(FICSStats stats,String title){
		UITableViewCell cell = new UITableViewSubtitleCell(this);
		cell.textLabel.setText(title +" "+ stats.rating +" (+- "+ (int)stats.rd +")");
		cell.detailTextLabel.setText(getString(R.string.kLoc_Won) +" "+ stats.win +", "+ getString(R.string.kLoc_Lost) +" "+ stats.loss +", "+ getString(R.string.kLoc_Drawn) +" "+ stats.draw);
		return cell;
	}
	@Override
	public void viewDidAppear(){
		// finger with no handle asks for the logged-in account's own information, and it is sent
		// again on every appearance.
		FICS.fics.do_write("1 finger\n");
	}
}
