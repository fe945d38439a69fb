/*
 * Lists the stored messages from FICSData.messages, one row per message showing its handle and
 * date, and opens a message when tapped. Selection hands the chosen message and its row to
 * FICSMessageReadViewController through that class's statics before pushing it. When the list is
 * empty, an overlay shows a text that differs for guests. viewDidAppear reloads the table, so
 * entries removed elsewhere, such as by a delete on the read screen, are gone when this screen
 * shows again.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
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

public class FICSMessagesViewController extends UITableViewController {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.view.setBackgroundColor(0xffdddddd); // LIGHT_GRAY

// -----------------------------------------------------------------------------
// setup ui

		this.setContentView();

		ActionBar ab = this.getActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setSubtitle(R.string.kLoc_Messages);

		FICSMainViewController.messagesActivity = this;

		int resId;
		if (FICS.fics.guest) { resId = R.string.kLoc_No_guest_messages; }
		else { resId = R.string.kLoc_No_messages; }
		this.setOverlayText(resId);

		this.tableView.setBackgroundColor(Color.TRANSPARENT);

		this.tableView.setDataSource(new UITableViewDataSource() {
			@Override
			public int numberOfRowsInSection(int section) {
				// One section whose row count is the current size of FICSData.messages, so row
				// indexes map directly to list indexes.
				return FICSData.messages.count();
			}

			@Override
			public View cellForRowAtIndexPath(NSIndexPath idxPath) {
				View r = null;
				UITableViewCell cell;
				UITableViewSubtitleCell cell_1;

				int row = idxPath.row();

				FICSMessage message = FICSData.messages.objectAtIndex(row);

				r = cell_1 = new UITableViewSubtitleCell(FICSMessagesViewController.this);

// -----------------------------------------------------------------------------
// Cell-text

			cell = cell_1;

			cell.textLabel.setText(message.handle);
			cell.detailTextLabel.setText(message.date);

				return r;
			}

			@Override
			public String titleForHeaderInSection(int section) {
				return null;
			}
		});

		this.tableView.setDelegate(new UITableViewDelegate() {
			@Override
			public void didSelectRowAtIndexPath(UITableView a_tableView, View cell, NSIndexPath ip) {
				int   row = ip.row();

				FICSMessage message = FICSData.messages.objectAtIndex(row);

				FICSMessageReadViewController.static_message = message;
				// The row doubles as the message number: the read screen deletes local index row
				// and sends row + 1 to the server.
				FICSMessageReadViewController.static_nr = row;

				Intent intent = new Intent(FICSMessagesViewController.this, FICSMessageReadViewController.class);
				FICSMessagesViewController.this.pushIntent(intent);
			}
		});
	}
	@Override
public void viewDidAppear() {
	  // Runs each time the screen appears, picking up messages added or removed while it was
	  // hidden.
	  this.tableView.reloadData();
		this.updateOverlay();
}
}
