/*
 * Shows a two-row form for username and password and logs in to the cloud server from the Login
 * menu item. Text watchers write each edit straight into the username and password fields, so
 * handleLogin reads whatever was last typed. The request sends both through TGWS. A reply with
 * retval 0 stores the user and profile and opens the games screen; any other reply raises an
 * alert, and no reply shows a toast. Cancel closes the screen without a request.
 */
package eu.ixnoria.cloud;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNJSON;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNToast;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITextField;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.R;

import org.json.JSONArray;

/**
 * Logs in to the cloud server with a username and password; a wrong password or an unknown name
 * gets an alert. On success the username is stored in Settings.app42username and the session, and the games screen
 * replaces this one.
 */
public class CloudLoginViewController extends UITableViewController
{
	/**
	 * These start empty, so a fresh form shows blank fields, and a login with nothing typed sends
	 * empty values.
	 */
	private String username = "";
	private String password = "";
	private MenuItem menuItem_Cancel;
	private MenuItem menuItem_Login;
	/**
	 * True while a login request is out; handleLogin ignores further taps until the callback
	 * clears it.
	 */
	private boolean loggingIn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view.setBackgroundColor(0xFFDDDDDD);
		setContentView();
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Login);
		tableView.setBackgroundColor(Color.TRANSPARENT);
		tableView.setDataSource(new UITableViewDataSource() {
			@Override
			public int numberOfRowsInSection(int section) {
				return 2;
			}
			@Override
			public String titleForHeaderInSection(int section) {
				return MNKit.getString(R.string.kLoc_Multi);
			}
			@Override
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				UITableViewAccessoryCell cell = new UITableViewAccessoryCell(CloudLoginViewController.this);
				// Row 0 is the username field and row 1 the password field. Each call builds a new
				// cell and field and seeds the field from the stored value, so a rebuilt row keeps
				// what was typed.
				final boolean isUsername = indexPath.row() == 0;
				UITextField textField = new UITextField(CloudLoginViewController.this);
				textField.setText(isUsername ? username : password);
				textField.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					@Override
					public void afterTextChanged(Editable editable) {
						// Updating on every edit keeps the stored values current without reading
						// the views back at login time.
						if (isUsername)
							username = editable.toString();
						else
							password = editable.toString();
					}
				});
				cell.textLabel.setText(isUsername ? R.string.kLoc_Username : R.string.kLoc_Password);
				cell.setAccessoryView(textField);
				return cell;
			}
		});
	}

	/** One request at a time; the reply decides between the games screen and an alert. */
	private void handleLogin()
	{
		if (loggingIn)
			return;
		loggingIn = true;
		// The name is captured so the callback stores the name that was sent, even if the field
		// changes while the request is out.
		final String name = username;
		MNToast toast = new MNToast(this, MNKit.getString(R.string.kLoc_Connecting), 2);
		setToast(toast);
		TGWS tgws = TGWS.sharedInstance();
		String url = tgws.urlWithAction("login&spel=1&username=" + Uri.encode(name) + "&password=" + Uri.encode(password));
		tgws.doit(uivc_this, url, new TGWS.Callback() {
			@Override
			public void onResult(boolean ok, String result) {
				clearToast();
				// This is cleared before the result is judged, so a failed attempt can be retried
				// at once.
				loggingIn = false;
				if (!ok) {
					MNToast toast = new MNToast(uivc_this, MNKit.getString(R.string.kLoc_No_internet), 0);
					toast.show();
					return;
				}
				JSONArray jsonArray = MNJSON.arrayFromString(result);
				// retval 0 means success; 1 selects the incorrect-password message, and any other
				// value the generic failure text.
				int retval = MNJSON.intForKey(MNJSON.objectAtIndex(jsonArray, 0), "retval");
				if (jsonArray != null && retval == 0) {
					Settings.app42username = name;
					CloudSession.sharedInstance().username = name;
					CloudSession.sharedInstance().setProfileDict(MNJSON.objectAtIndex(jsonArray, 1));
					// The games screen is pushed before this one is dismissed, so it takes this
					// screen's place.
					pushIntent(new Intent(uivc_this, CloudGamesViewController.class));
					dismissModalViewController();
				}
				else {
					UIAlertView alertView = new UIAlertView(uivc_this);
					alertView.setTitle(R.string.kLoc_Login_failed);
					alertView.setMessage(retval == 1 ? R.string.kLoc_Incorrect_password : R.string.kLoc_Login_failed);
					alertView.setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertView.setIcon(android.R.drawable.ic_dialog_alert);
					alertView.show();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menuItem_Cancel = menu.add(R.string.kLoc_APPLE_Cancel);
		// Both items stay in the action bar and show their text.
		menuItem_Cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menuItem_Login = menu.add(R.string.kLoc_Login);
		menuItem_Login.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Items are matched by identity against the stored ones; any other item goes to the
		// superclass, whose answer is returned.
		if (menuItem == menuItem_Cancel) {
			dismissModalViewController();
		}
		else if (menuItem == menuItem_Login) {
			handleLogin();
		}
		else {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}
}
