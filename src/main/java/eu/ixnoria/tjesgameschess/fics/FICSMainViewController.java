/*
 * Runs the FICS main menu and receives the FICS session's callbacks for as long as it is the
 * registered delegate. onCreate fills a table with the fixed menu titles, maps each tapped row
 * either to logout or to launching a sub-screen, and then registers itself as FICS.fics.delegate.
 * Each callback updates shared state in FICSData, FICSPlayers or FICSChatsController where needed,
 * then reloads the matching screen's table only when that screen's static field is non-null.
 * Game-start and observe callbacks set global game state and open a BoardViewController modally,
 * while offers and alerts appear as dialogs on the application's active activity.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSRange;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgames.BoardViewController;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.Global;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.MyApplication;
import eu.ixnoria.tjesgameschess.R;

public class FICSMainViewController extends UITableViewController implements FICSDelegate {

	 /**
	  * These static screen references are null-checked before every reload below, so a callback
	  * that arrives while a field is null still updates the shared data but refreshes nothing.
	  */
	 public static FICSGamesViewController gamesActivity = null;
	 public static FICSSeeksViewController seeksActivity = null;
	public static FICSMessagesViewController messagesActivity = null;
	 public static FICSChatsViewController chatsActivity = null;
	 public static FICSPlayerViewController playerActivity = null;
	 public static FICSPlayersViewController playersActivity = null;
	public static FICSFriendsViewController friendsActivity = null;
	public static FICSProfileViewController profileActivity = null;
	public static FICSCensorViewController censorActivity = null;
	public static FICSStoredViewController storedActivity = null;
	
	/**
	 * The order of these titles must match the post-decrement chain in didSelectRowAtIndexPath,
	 * with index 0 being logout; the row count comes from titles.length, so a title added without
	 * a matching branch gives a row that does nothing.
	 */
	private static final String[] titles = new String[] { 
		"Log out",
		"Profile", 
        "Play",
		"Observe",
        "Chats", 
        "Messages",
        "Players", 
        "Friends", 
        "Blocked",
        "Adjourned", 
        
    };
    
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // As a 32-bit ARGB int, -0x222223 equals 0xFFDDDDDD, an opaque light gray.
        view.setBackgroundColor(-0x222223);
        setContentView();
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle("FICS");
        
        // Zero is fully transparent ARGB, so the gray background set above shows through the
        // table.
        tableView.setBackgroundColor(0);
        tableView.setDataSource(new UITableViewDataSource() {
			
			@Override public int numberOfRowsInSection(int section) {
				return titles.length;
			}
			
			@Override public View cellForRowAtIndexPath(NSIndexPath indexPath)
			{
				int row = indexPath.row();
				// A fresh cell is built on every call and no cells are reused.
				UITableViewCell cell = new UITableViewDefaultCell(FICSMainViewController.this);
				cell.textLabel.setText(titles[row]);
				return cell;
			}
		});
        
        tableView.setDelegate(new UITableViewDelegate() {
        	
			@Override public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
				int row = indexPath.row();
				
				// Each test compares row before decrementing it, so at most one branch fires. For
				// example, row 3 fails here (3 becomes 2), then at the next two lines (2 becomes
				// 1, 1 becomes 0), and matches on the games screen, listed as "Observe". Rows past
				// 9 fire nothing.
				if (row-- == 0) handle_logout();
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSProfileViewController.class); pushIntent(intent); }
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSSeeksViewController.class); pushIntent(intent); }
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSGamesViewController.class); pushIntent(intent); }
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSChatsViewController.class); pushIntent(intent); }
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSMessagesViewController.class); pushIntent(intent); }
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSPlayersViewController.class); pushIntent(intent); }
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSFriendsViewController.class); pushIntent(intent); }
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSCensorViewController.class); pushIntent(intent); }
				if (row-- == 0) { Intent intent = new Intent(FICSMainViewController.this, FICSStoredViewController.class); pushIntent(intent); }
			}
		});
        
        // Registration happens last, after the table is set up, and routes every later FICS event
        // to the handlers below.
        FICS.fics.delegate = this;
    }
	
	/**
	 * Stops the session, clears the slave flag and closes this menu; this is the only way out of
	 * it, because back presses are ignored.
	 */
	private void handle_logout() {
		Log.v("Tjesgames", "FICS LOGOUT");
		FICS.fics.requestStop();
		GameController.weAreSlave = false;
		dismissModalViewController();
	}
	
	/**
	 * Left empty so the hardware back button cannot leave the menu without logging out.
	 */
	@Override public void onBackPressed() {
	}

    public void ficsHandleFinger() {
        if (profileActivity != null) profileActivity.tableView.reloadData();
        if (playerActivity != null) playerActivity.tableView.reloadData();
    }
    
    public void ficsHandleMessageReceived() {
        if (messagesActivity != null) messagesActivity.tableView.reloadData();
    }
    
    public void ficsHandleFriendsUpdated() {
        if (friendsActivity != null) friendsActivity.tableView.reloadData();
    }
    
    public void ficsHandleCensorUpdated() {
        if (censorActivity != null) censorActivity.tableView.reloadData();
    }
    
    public void ficsHandleClearAds() {
        if (seeksActivity != null) seeksActivity.ficsHandleClearAds();
    }
    
    public void ficsHandleCreateAd(FICSAd ad) {
        if (seeksActivity != null) seeksActivity.ficsHandleCreateAd(ad);
    }
    
    public void ficsHandleRemoveAd(int nr) {
        if (seeksActivity != null) seeksActivity.ficsHandleRemoveAd(nr);
    }
    
    /**
     * Replaces the whole shared list instead of merging, so earlier entries are dropped.
     */
    public void ficsHandleGamesUpdated(NSMutableArray<FICSGame> games) {
        FICSData.games = games;
        
        if (gamesActivity != null) gamesActivity.tableView.reloadData();
    }
    
    public void ficsHandleCreateGame(FICSGame game) {
        FICSData.games.addObject(game);
        
        if (gamesActivity != null) gamesActivity.tableView.reloadData();
    }
    
    /**
     * Removes only the first game whose number matches; if none matches, nothing changes and no
     * reload happens.
     */
    public void ficsHandleRemoveGame(int number) {
        for (int i = 0; i < FICSData.games.count(); i++) {
            FICSGame game = FICSData.games.objectAtIndex(i);
            if (game.number == number) {
                FICSData.games.removeObjectAtIndex(i);
                
                if (gamesActivity != null) {
                	gamesActivity.tableView.reloadData();
                }
                break;
            }
        }
    }
    
    /**
     * Narrows a range over the response past "(" and reads up to a space to get the challenger's
     * handle for the toast.
     */
    public void ficsHandleSeekResponse(String response) {
        NSRange range = NSString.range(response);
        range = NSString.skip_range(response, "(", range);
        String handle = NSString.Till_range(response, " ", range);
        
        Toast toast = Toast.makeText(this, handle + " " + MNKit.getString(R.string.kLoc_AN_Challenge_message), Toast.LENGTH_SHORT);
        toast.show();
    }
    
    public void ficsHandleOpponentNotLoggedIn() {
        
        Toast toast = Toast.makeText(this, R.string.kLoc_Player_not_logged_in, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * Global state is configured before the board is pushed: no engine, two human players, clocks
     * on, and the board flipped when ourColor() returns 1. The native game is then reset from the
     * FEN and its position copied into GameController.p_posdata.
     */
    public void ficsHandleGameStart(String fen) {
    
        Global.engine = false;
        GameController.players = 2;
        JNI.setPlayerTypeHumanHuman();
        Settings.flip = (FICS.fics.ourColor() == 1);
        Global.mode = Global.MODE_FICS;
        JNI.useClockSet(true);
        
        GameController.gameFen = fen;
        JNI.gameReset(JNI.ourGame(), fen);
        JNI.posdataCopy(GameController.p_posdata);
        
        GameController.phase = GameController.PHASE_PLAY;
        
        // If a playing screen is already shown, it sends unfollow, dismisses the modal and clears
        // the flag before the new board opens, so two boards are not stacked.
        if (GameController.ficsPlayingScreenVisible) {
        	FICS.fics.do_write("1 unfollow\n");
            dismissModalViewController();
            GameController.ficsPlayingScreenVisible = false;
        }
        
        // Called only so that a chat controller for the opponent exists; the return value is not
        // used.
        FICSChatsController.controllerForHandle(FICS.fics.opponent.handle); // add controller for chat with opponent
        
        Intent intent = new Intent(this, BoardViewController.class);
        // Kind 9 opens the board for a played game; the observe handler passes 10.
        intent.putExtra("kind", 9);
        pushModalIntent(intent);
    
    }
    
    /**
     * Only MATCH offers produce a dialog; any other action falls through the switch and is
     * ignored.
     */
    public void ficsHandleOffer(final FICSOffer offer) {
    	Activity act;
    	switch (offer.action) {
    	case FICSOffer.MATCH:{
    		String message;
    		UIAlertView alert;
    		
    		String title  = NSString.exclamationString(MNKit.getString(R.string.kLoc_Challenge_NOUN));
    		message = offer.info;
    		
    		// The dialog is attached to the application's active activity, since this menu may not
    		// be the screen in front.
    		MyApplication app = (MyApplication)getApplication();
        	act = app.getActiveActivity(); 
    		alert = new UIAlertView(act);
    		alert.setTitle(title);
    		alert.setMessage(message);
    		
    	
    		alert.setPositiveButton(R.string.kLoc_Accept,  new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) { 
        			
        			// The offer number chosen when the dialog was built is sent back, so each
        			// button answers exactly that offer.
        			FICS.fics.do_write("1 accept " + offer.nr + "\n");
        		}});
        		
    		alert.setNegativeButton(R.string.kLoc_Decline,  new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) { 
        			FICS.fics.do_write("1 decline " + offer.nr + "\n");
        		}});
    		
    		alert.setIcon(android.R.drawable.ic_dialog_alert);
    		alert.show(); 
    		break; 
    	}
    	}
    
    }
    
    public void ficsHandleObserveStart() {
        Intent intent = new Intent(this, BoardViewController.class);
        intent.putExtra("kind", 10);
        pushModalIntent(intent);
    }
    
    public void ficsHandleAlert(String alertText) {
    	Activity act;
    	String message;
    	UIAlertView alert;
    	
    	String title  = NSString.exclamationString(MNKit.getString(R.string.kLoc_Alert));
		message = alertText;
		
		MyApplication app = (MyApplication)getApplication();
    	act = app.getActiveActivity(); 
		alert = new UIAlertView(act);
		alert.setTitle(title);
		alert.setMessage(message);
		
		
		// The listener does nothing; pressing the button only closes the dialog.
		alert.setPositiveButton(R.string.kLoc_Dismiss,  new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) { }});
    		
    	
		
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show(); 
    }
    
    
    public void ficsHandleMessage_from(String message, String handle) {
    	// Messages are filed under the short form of the handle, so chats are grouped by that
    	// form.
    	FICSChatsController.addMessage_from(message, FICS.fics.shortHandle(handle));
        if (chatsActivity != null) chatsActivity.tableView.reloadData();
    }
    
    public void ficsHandlePlayersUpdated() {
    	if (playersActivity != null)
    		playersActivity.tableView.reloadData();
    }
    
    /**
     * Parses an arrival line by skipping the five-character "<wa> " prefix and scanning until a
     * character from "^~:#. &" marks the end of the handle. It then skips that separator, treats
     * the next two characters "01" as guest, and reads three digit runs separated by one character
     * each. For example, "<wa> bob 001500 1600 1700" gives handle "bob", not a guest, and ratings
     * "1500", "1600" and "1700".
     */
    public void ficsHandlePlayerArrived(String line) {
        int i = 0;
        char c;
        NSRange range;
        String handle;
        boolean isGuest;
        String blitzRating, standardRating, lightningRating;
        FICSPlayer player;

        i +=  "<wa> ".length();

        int start = i;
        for (;;) {
            c = NSString.characterAtIndex(line, i);
            String ch = "" + c;
            range = NSString.rangeOfString("^~:#. &", ch);
            if (range.location != Integer.MAX_VALUE) {
                handle = NSString.substringWithRange(line, NSRange.NSMakeRange(start, i - start));
                
                i++;
                // Guest?
                isGuest = NSString.isEqualToString(NSString.substringWithRange(line, NSRange.NSMakeRange(i, 2)), "01") ? true : false;
                i += 2;
                
                start = i;
                while ((c = NSString.characterAtIndex(line, i)) >= '0' && c <= '9') i++;
                blitzRating = NSString.substringWithRange(line, NSRange.NSMakeRange(start, i - start));
                i++;
                
                start = i;
                while ((c = NSString.characterAtIndex(line, i)) >= '0' && c <= '9') i++;
                standardRating = NSString.substringWithRange(line, NSRange.NSMakeRange(start, i - start));
                i++;
                
                start = i;
                while ((c = NSString.characterAtIndex(line, i)) >= '0' && c <= '9') i++;
                lightningRating = NSString.substringWithRange(line, NSRange.NSMakeRange(start, i - start));
                
                // The player object comes from FICSPlayers by handle, gets its fields overwritten
                // and is appended to FICSData.players.
                player = FICSPlayers.playerForHandle(handle);
                player.fullHandle = handle;
                player.isGuest = isGuest;
                player.blitzRating     = blitzRating;
                player.standardRating  = standardRating;
                player.lightningRating = lightningRating;
                player.isOnline = true;
                FICSData.players.addObject(player);
                
                if (playersActivity != null)
                	playersActivity.tableView.reloadData();

                return;
            }
            i++;
        }
    }

    
    public void ficsHandlePlayerLeft(String handle) {
        int i = 0;
        FICSPlayer p;
        // The index is tracked by hand so the match can be removed by position, and the loop
        // breaks at once so iteration does not go on over the changed list.
        for (FICSPlayer player : FICSData.players) {
            p = player;
            if (NSString.isEqualToString(p.handle, handle)) {
                FICSData.players.removeObjectAtIndex(i);
                p.isOnline = false;
                break;
            }
            i++;
        }
        // The reload runs whether or not a player was removed.
        if (playersActivity != null) playersActivity.tableView.reloadData();
    }
}
