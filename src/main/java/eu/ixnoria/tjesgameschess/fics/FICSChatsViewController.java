/*
 * Shows the chats held in FICSChatsController.array as a list of contact handles and opens the
 * chosen chat when a row is tapped. The data source and the delegate both map a row to a chat
 * through objectAtReverseIndex. The chosen chat reaches FICSChatViewController through that
 * class's static field, not through the intent. The activity also stores itself in
 * FICSMainViewController.chatsActivity.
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
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgameschess.R;

public class FICSChatsViewController extends UITableViewController
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The opaque light grey background shows through the table, because the table's background
        // is set to 0 below, which is fully transparent in ARGB.
        view.setBackgroundColor(0xFFDDDDDD);
        setContentView();

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Chats);

        // This is a static field, so it holds the most recently created instance of this screen.
        FICSMainViewController.chatsActivity = this;

        tableView.setBackgroundColor(0);
        tableView.setDataSource(new UITableViewDataSource() {
            @Override
            public int numberOfRowsInSection(int section) {
                return FICSChatsController.array.count();
            }
            @Override
            public View cellForRowAtIndexPath(NSIndexPath indexPath) {
                int row = indexPath.row();
                // This must stay the same lookup as in didSelectRowAtIndexPath; if the two
                // differed, tapping a row would open a different chat from the one shown.
                FICSChatController chatController = FICSChatsController.array.objectAtReverseIndex(row);
                UITableViewCell cell = new UITableViewDefaultCell(FICSChatsViewController.this);
                cell.textLabel.setText(chatController.contactHandle);
                return cell;
            }
        });
        tableView.setDelegate(new UITableViewDelegate() {
            @Override
            public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
                int row = indexPath.row();
                FICSChatController chatController = FICSChatsController.array.objectAtReverseIndex(row);
                // The intent carries no extras, so the new activity can only find its chat here;
                // this field must be set before pushIntent.
                FICSChatViewController.static_chatController = chatController;
                Intent intent = new Intent(FICSChatsViewController.this, FICSChatViewController.class);
                pushIntent(intent);
            }
        });

    }
}
