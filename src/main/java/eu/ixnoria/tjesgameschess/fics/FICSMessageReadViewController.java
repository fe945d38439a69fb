/*
 * Shows one message's text and lets the user reply to it or delete it. The message and its
 * zero-based list position arrive through the statics static_message and static_nr, which are
 * copied in onCreate, so both must be set before the activity starts. Reply passes the handle to
 * FICSMessageSendViewController and opens it modally. Delete tells the server, removes the entry
 * from FICSData.messages and returns to the previous screen.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.R;

public class FICSMessageReadViewController extends UIViewController {
	public static FICSMessage static_message;
	public FICSMessage message;
	public static int static_nr;
	public int nr;
	private MenuItem menuItem_Reply;
	private MenuItem menuItem_Delete;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.message = FICSMessageReadViewController.static_message;
		this.nr = FICSMessageReadViewController.static_nr;

		this.view.setBackgroundColor(0xffdddddd); // LIGHT_GRAY

// -----------------------------------------------------------------------------
// setup ui

		this.setContentView();

		ActionBar ab = this.getActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setSubtitle(R.string.kLoc_Message);

	RelativeLayout.LayoutParams RLparams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		UILabel label = new UILabel(this);
		label.setNumberOfLines(0);
		this.contentView.addView(label, RLparams);

		label.setText(message.text);
	}
	private void handleReply() {
		// Set before pushModalIntent, because the send screen reads static_handle only in its
		// onCreate.
		FICSMessageSendViewController.static_handle = this.message.handle;
		Intent intent = new Intent(this, FICSMessageSendViewController.class);
		this.pushModalIntent(intent);
	}
	private void handleDelete() {
		// nr is the zero-based list row, so the server gets nr + 1; row 0 sends "clearmessage 1".
		FICS.fics.do_write("1 clearmessage "+(this.nr + 1)+"\n");

		// Removing the local entry keeps FICSData.messages in step with the list, which reloads in
		// FICSMessagesViewController.viewDidAppear after the pop.
		FICSData.messages.removeObjectAtIndex(this.nr);
		this.popViewController();
	}
// ---------------------------------------------------------------------------------------------------------------------
// option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menuItem_Reply = menu.add(R.string.kLoc_Reply);
		this.menuItem_Delete = menu.add(R.string.kLoc_Delete);

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;

		if      (item == this.menuItem_Reply) { this.handleReply(); r = true; }
		else if (item == this.menuItem_Delete) { this.handleDelete(); r = true; }

		else { r = super.onOptionsItemSelected(item); }

		return r;
	}
}
