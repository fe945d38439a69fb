/*
 * Shows one FICS player's ratings, friend and block switches, actions and finger notes in a
 * grouped table, and sends the matching server commands. The launching code puts the player in
 * static_player before the activity starts, and onCreate copies it and the chat flag into instance
 * fields that the data source and delegate then read. Settings are hidden for guest players, so
 * every callback shifts visible section numbers above 0 up by one to reach the same switch cases.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UISwitch;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgameschess.R;

public class FICSPlayerViewController extends UITableViewController {
	private byte ____ANDROID_APP_ACTIVITY____;
	private byte ____UIVIEWCONTROLLER____;
	/**
	 * Read by every table callback without a null check, so static_player must be set before this
	 * activity is created.
	 */
	public FICSPlayer player;
	public boolean showChatButton;
	/**
	 * Hand-off slots that the launching code writes and onCreate copies, so only one pending
	 * player can be passed at a time.
	 */
	public static FICSPlayer static_player;
	public static boolean static_showChatButton;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		player = static_player;
		showChatButton = static_showChatButton;
		// Registers this instance in a static field of FICSMainViewController.
		FICSMainViewController.playerActivity = this;
		view.setBackgroundColor(0xFFDDDDDD);
		setContentView();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Player);
        // A fully transparent table lets the light grey view background set above show through.
        tableView.setBackgroundColor(0x00000000);
        tableView.setDataSource(new UITableViewDataSource(){
    		
    		// Sections are ratings, settings (non-guests only), actions and finger notes, so a
    		// member gets 4 and a guest gets 3.
    		public int numberOfSectionsInTableView() {
    			int sections;
    			sections = 1;//ratings
    			if(!player.isGuest)
    				sections = 2;//+settings
    			sections = sections + 1;//actions
    			sections += 1;//finger_notes
        		return sections;
        	}

    		public int numberOfRowsInSection(int section) {
    			int rows = 0;
    			// Guest example: visible section 1 becomes case 2 (actions) and section 2 becomes
    			// case 3 (notes), while section 0 is never shifted.
    			if(player.isGuest && section > 0)
    				section++;//guests have no settings section
    			switch(section){ case 0:{
        			rows = 3;//ratings
    			}break;case 1:{
    				rows = 2;//friend+censored
    			}break;case 2:{
        			// Action rows are an optional Chat row, then Message when both we and the
        			// player are registered, then Challenge and Follow. With every option on there
        			// are 4 rows, and a guest player without chat gets 2.
        			if(showChatButton)
        				rows++;
        			if(!FICS.fics.guest && !player.isGuest)
        				rows++;//message
        			rows = rows + 2;//actions: challenge+follow
    			}break;case 3:{
    				// The row count follows the notes list as it is at the time of the call.
    				rows = player.finger_notes.count();
    			}break;}
        		return rows;
        	}

    		public String titleForHeaderInSection(int section) {
    			String title = null;
    			if(player.isGuest && section > 0)
    				section++;//guests have no settings section
    			switch(section){ case 0:{
            		title = MNKit.getString(R.string.kLoc_Ratings);
    			}break;case 1:{
    				title = MNKit.getString(R.string.kLoc_APPLE_Settings);
    			}break;case 2:{
    				title = MNKit.getString(R.string.kLoc_Actions);
    			}break;case 3:{
            		title = MNKit.getString(R.string.kLoc_Finger_notes);
    			}break;}
        		return title;
        	}

    		public View cellForRowAtIndexPath(NSIndexPath indexPath) {
    			UITableViewCell cell = null;
    			int row = indexPath.row();
    			int section = indexPath.section();
    			if(player.isGuest && section > 0)
    				section++;//guests have no settings section
    			switch(section){ case 0:{
    				switch(row){ case 0:{
        				// Each rating row is built by cellForStats_title from the matching stats
        				// object and a localized type name.
        				cell = cellForStats_title(player.lightning_stats,getString(R.string.kLoc_FICS_Type_Lightning));
    				}break;case 1:{
        				cell = cellForStats_title(player.blitz_stats,getString(R.string.kLoc_FICS_Type_Blitz));
    				}break;case 2:{
        				cell = cellForStats_title(player.standard_stats,getString(R.string.kLoc_FICS_Type_Standard));
    				}break;}
	    			break;
    			}case 1:{
        			switch(row){ case 0:{
	    				UITableViewAccessoryCell c_cell = new UITableViewAccessoryCell(FICSPlayerViewController.this);
	    				cell = c_cell;
	    				c_cell.textLabel.setText(getResources().getString(R.string.kLoc_Friend));
	    				// Final so the click listener can capture it. The switch starts from the
	    				// cached flag, and a tap hands it to switchFriend, which reads the new
	    				// state back from the switch.
	    				final UISwitch sw = new UISwitch(FICSPlayerViewController.this);
	    				sw.setOn(player.isFriend);
	    				sw.setOnClickListener(new View.OnClickListener(){@Override
							public void onClick(View v) {
	    					switchFriend(sw);
	    				}});
	    				c_cell.setAccessoryView(sw);
	    			}break;case 1:{
	    				UITableViewAccessoryCell c_cell = new UITableViewAccessoryCell(FICSPlayerViewController.this);
	    				cell = c_cell;
	    				c_cell.textLabel.setText(getResources().getString(R.string.kLoc_Blocked));
	    				final UISwitch sw = new UISwitch(FICSPlayerViewController.this);
	    				sw.setOn(player.isCensored);
	    				sw.setOnClickListener(new View.OnClickListener(){@Override
							public void onClick(View v) {
	    					switchCensored(sw);
	    				}});
	    				c_cell.setAccessoryView(sw);
	    			}break;}
	    			break;
    			}case 2:{
    				// optional rows come first, each shifts the following ones
    				if(showChatButton) {
    					if(row == 0) {
	    					cell = new UITableViewDefaultCell(FICSPlayerViewController.this);
	    					cell.textLabel.setText(R.string.kLoc_Chat);
	    					break;
    					}
    					row--;
    				}
	        		if(!FICS.fics.guest &&
	        				!player.isGuest){//if message!
	        			if(row == 0) {
	        				cell = new UITableViewDefaultCell(FICSPlayerViewController.this);
	        				cell.textLabel.setText(R.string.kLoc_Message);
	        				break;
	        			}
	        			row--;
	        		}
	    			switch(row){ case 0:{
	    				cell = new UITableViewDefaultCell(FICSPlayerViewController.this);
	    				cell.textLabel.setText(R.string.kLoc_Challenge_VERB);
	    			}break;case 1:{
	    				cell = new UITableViewDefaultCell(FICSPlayerViewController.this);
	    				cell.textLabel.setText(R.string.kLoc_Follow);
	    			}break;}
    				break;
    			}case 3:{
    				cell = new UITableViewDefaultCell(FICSPlayerViewController.this);
        			// If the index is past the current notes list, the cell is returned without
        			// text.
        			if(row < player.finger_notes.count())
    	    			cell.textLabel.setText(player.finger_notes.objectAtIndex(row));
    				break;
    			}}
        		return cell;
        	}
    	});
    	
    	tableView.setDelegate(new UITableViewDelegate(){

			public void didSelectRowAtIndexPath(UITableView uiTableView,View view,NSIndexPath indexPath) {
    			int section = indexPath.section();
    			int row = indexPath.row();
    			if(player.isGuest && section > 0)
    				section++;//guests have no settings section

    			// Only the actions section reacts to taps. It uses the same row shifting as
    			// cellForRowAtIndexPath, and taps in any other section do nothing.
    			switch(section){ case 2:{//actions
    				// Chat=if(showChatButton)
    				// Message=if(!fics.guest && !isGuest)
    				// Challenge
    				// Follow
    				if(showChatButton){
    					// The row is still decremented after the handler runs, so it turns
    					// negative and no later test matches.
    					if(row == 0)
	    					handleChat();
    					row--;
    				}
    				if(!FICS.fics.guest &&
    					!player.isGuest){
    					if(row == 0)
    						handleMessage();
    					row--;
    				}
	    			switch(row){ case 0:{//challenge
	    				handleChallenge();
	    			}break;case 1:{//follow
	    				handleFollow();
	    			}break;}
    			}break;}
            }
        });
	}

	/**
	 * Builds a two-line cell. For example, rating 1500 with rd 45.7 gives "Blitz 1500 (+- 45)"
	 * because the cast truncates, and the won, lost and drawn counts go below.
	 */
	private UITableViewCell cellForStats_title(FICSStats stats,String title){
		UITableViewCell cell = new UITableViewSubtitleCell(this);
		cell.textLabel.setText(title +" "+ stats.rating +" (+- "+ (int)stats.rd +")");
		cell.detailTextLabel.setText(getString(R.string.kLoc_Won) +" "+ stats.win +", "+ getString(R.string.kLoc_Lost) +" "+ stats.loss +", "+ getString(R.string.kLoc_Drawn) +" "+ stats.draw);
		return cell;
	}
	
	/**
	 * Updates the cached flag first, then sends +notify or -notify for the handle to match the new
	 * switch state.
	 */
	private void switchFriend(UISwitch sw){
		FICSPlayer player = this.player;
		player.isFriend = sw.isOn();
		FICS.fics.do_write("1 "+(sw.isOn()?'+':'-')+"notify "+player.handle+"\n");
	}
	/**
	 * Same pattern as switchFriend, with +censor or -censor to match the Blocked switch.
	 */
	private void switchCensored(UISwitch sw){
		FICSPlayer player = this.player;
		player.isCensored = sw.isOn();
		FICS.fics.do_write("1 "+(sw.isOn()?'+':'-')+"censor "+player.handle+"\n");
	}
	private void handleChat(){
	}
	private void handleMessage(){
		// The static field is written before the screen is pushed, the same hand-off pattern as
		// static_player.
		FICSMessageSendViewController.static_handle = player.handle;//one handle at a time
		Intent intent = new Intent(this,FICSMessageSendViewController.class);
		pushModalIntent(intent);
	}
	private void handleChallenge(){
		FICSMatchViewController.static_handle = player.handle;//one handle at a time
		Intent intent = new Intent(this,FICSMatchViewController.class);
		pushModalIntent(intent);
	}
	private void handleFollow(){
		// Sends a follow command for this player's handle and changes no local state.
		FICS.fics.do_write("1 follow "+ player.handle +"\n");
	}
	/**
	 * Requests the player's finger information from the server each time the screen is pushed.
	 */
	private void appeared(){
		FICS.fics.do_write("1 finger "+ player.handle +"\n");
	}
	@Override
	public void viewDidPush() {
		appeared();
	}
	
}
