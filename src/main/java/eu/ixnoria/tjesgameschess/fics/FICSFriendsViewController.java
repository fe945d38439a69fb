/*
 * Lists the handles in FICSData.notifyList, each with that player's standard rating, and opens the
 * player screen when a row is tapped. Both drawing and selection turn a row's handle into a player
 * with FICSPlayers.playerForHandle. The chosen player reaches FICSPlayerViewController through
 * that class's static field. The overlay text is chosen once in onCreate, and updateOverlay runs
 * again every time the view appears.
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

public class FICSFriendsViewController extends UITableViewController
{

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view.setBackgroundColor(0xFFDDDDDD);
        setContentView();

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Friends);

        FICSMainViewController.friendsActivity = this;

        // Guests and registered users get different empty-list texts. FICS.fics must already be
        // set, as it is by FICSLogin.login, before this screen is created.
        int resid;
        if(FICS.fics.guest) {
            resid = R.string.kLoc_No_guest_friends;
        } else {
            resid = R.string.kLoc_No_friends;
        }
        setOverlayText(resid);

        tableView.setBackgroundColor(0);
        tableView.setDataSource(new UITableViewDataSource() {
            @Override
            public int numberOfRowsInSection(int section) {
                return FICSData.notifyList.count();
            }
            @Override
            public String titleForHeaderInSection(int section) {
                return null;
            }
            @Override
            public View cellForRowAtIndexPath(NSIndexPath indexPath) {
                int row = indexPath.row();
                String handle = FICSData.notifyList.objectAtIndex(row);
                // The player is used without a null check, so every handle in notifyList is
                // expected to resolve to a player.
                FICSPlayer player = FICSPlayers.playerForHandle(handle);
                UITableViewCell cell = new UITableViewSubtitleCell(FICSFriendsViewController.this);
                cell.textLabel.setText(player.handle);
                cell.detailTextLabel.setText(player.standardRating);
                return cell;
            }
        });
        tableView.setDelegate(new UITableViewDelegate() {
            @Override
            public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
                int row = indexPath.row();
                String handle = FICSData.notifyList.objectAtIndex(row);
                FICSPlayer player = FICSPlayers.playerForHandle(handle);
                // The same static hand-off as for chats: the intent carries no data, so this field
                // must be set before the push.
                FICSPlayerViewController.static_player = player;
                Intent intent = new Intent(FICSFriendsViewController.this, FICSPlayerViewController.class);
                pushIntent(intent);
            }
        });
    }



    /**
     * The overlay is refreshed on every appearance, so it follows any change to the list made
     * while another screen was in front.
     */
    @Override
    public void viewDidAppear() {
        updateOverlay();
    }
}
