/*
 * Lets the user type a message to one handle and sends it through FICS.fics. The recipient comes
 * from static_handle, which is copied in onCreate, so it must be set before the activity starts.
 * Cancel and Send sit in the action bar. Cancel closes the modal screen; Send writes the command
 * and closes the screen once its toast has finished.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import eu.ixnoria.lib.mnkit.MNToast;
import eu.ixnoria.lib.uikit.UITextView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.R;

public class FICSMessageSendViewController extends UIViewController {
	public static String static_handle;
	public String handle;
	private MenuItem menuItem_Cancel;
	private MenuItem menuItem_Send;
	private UITextView textView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.handle = FICSMessageSendViewController.static_handle;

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

		this.textView = new UITextView(this);
		this.textView.setEditable(true);
		this.contentView.addView(this.textView, RLparams);
	}
	/**
	 * Closes the screen without writing anything to the server.
	 */
	private void handleCancel() {
		this.dismissModalViewController();
	}
	private void handleSend() {
		// Called before the text is read and the screen is closed.
		this.textView.resignFirstResponder();

		// Example: handle "abc" and text "hi" give "1 message abc hi\n"; the text goes out exactly
		// as typed.
		FICS.fics.do_write("1 message "+this.handle+" "+this.textView.getText()+"\n");

		// Dismissal waits for onFinish, so the confirmation stays visible before the screen goes
		// away.
		MNToast toast = new MNToast(this, "Message sent!", Toast.LENGTH_SHORT) {
			@Override
			public void onFinish() {
				FICSMessageSendViewController.this.dismissModalViewController();
			}
		};
		toast.show();
	}
// ---------------------------------------------------------------------------------------------------------------------
// option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.add(R.string.kLoc_APPLE_Cancel);
		this.menuItem_Cancel = item;
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		item = menu.add(R.string.kLoc_APPLE_Send);
		this.menuItem_Send = item;
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;

		if      (item == this.menuItem_Cancel) { this.handleCancel(); r = true; }
		else if (item == this.menuItem_Send) { this.handleSend(); r = true; }

		else { r = super.onOptionsItemSelected(item); }

		return r;
	}
}
