/*
 * Lets the user pick an existing .pgn file or type a new name to save a game under. onCreate
 * copies the static delegate, lists the data folder once and wires up a two-section table. Tapping
 * a file, pressing OK in the name dialog, tapping Cancel in the action bar and pressing Back each
 * end in one delegate call. No code here finishes the screen itself.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import eu.ixnoria.lib.foundation.NSFileManager;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgameschess.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Modal file selector for saving a game: section 0 names a new .pgn file, section 1 lists the .pgn
 * files in Global.dataDir(). The choice, relative to that folder, or the cancellation goes to the
 * delegate, which dismisses this screen.
 */
public class SaveViewController extends UITableViewController {
	/** Set by the launcher before pushing; onCreate copies it. */
	public static MNFileSelectorDelegate staticDelegate;
	/**
	 * Set from staticDelegate in onCreate, so staticDelegate must be set before the push.
	 */
	public MNFileSelectorDelegate delegate;
	/**
	 * Holds bare names such as "games.pgn", read once in onCreate, so files added later show only
	 * on a new screen.
	 */
	private ArrayList<String> filenames = new ArrayList<String>();
	/**
	 * Kept so that onOptionsItemSelected can recognise the Cancel item by identity.
	 */
	private MenuItem menuItem_Cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copied at creation, so a later change to the static does not redirect this screen.
		delegate = staticDelegate;

		view.setBackgroundColor(0xffdddddd);
		setContentView();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Save_game);

		// A null result leaves section 1 empty instead of failing.
		File[] files = NSFileManager.contentsOfDirectoryAtPath_error(MNPath.externalPath(Global.dataDir()), null);
		if (files != null) {
			for (File file : files) {
				if (NSString.hasSuffix(file.getName(), ".pgn")) {
					filenames.add(file.getName());
				}
			}
		}

		tableView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

		tableView.setDataSource(new UITableViewDataSource() {
			public int numberOfSectionsInTableView() {
				return 2;
			}
			public int numberOfRowsInSection(int section) {
				// Section 0 is the single "Enter filename" row.
				return (section == 0) ? 1 : filenames.size();
			}
			public String titleForHeaderInSection(int section) {
				// Only section 1 gets a header.
				return (section == 0) ? null : MNKit.getString(R.string.kLoc_User_databases);
			}
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				UITableViewCell cell = new UITableViewDefaultCell(SaveViewController.this);
				if (indexPath.section() == 0) {
					cell.textLabel.setText(R.string.kLoc_Enter_filename);
				} else {
					cell.textLabel.setText(filenames.get(indexPath.row()));
				}
				return cell;
			}
		});

		tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
				if (indexPath.section() == 0) {
					handleNewFile();
				} else {
					// The name is passed as listed, so picking an existing file names that file as
					// the save target.
					delegate.handleFileSelectorSelection(SaveViewController.this, filenames.get(indexPath.row()));
				}
			}
		});
	}

	/** Asks for a name; ".pgn" is appended, as in the user databases' rename. */
	private void handleNewFile() {
		final EditText input = new EditText(this);
		UIAlertView alertView = new UIAlertView(this);
		alertView.setTitle(R.string.kLoc_Enter_filename);
		alertView.setView(input);
		alertView.setPositiveButton(R.string.kLoc_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty name is refused: the screen stays open.
				if (input.length() == 0) return;
				// For the input "mygames" this gives "mygames.pgn". The text is not trimmed first.
				String filename = NSString.stringByAppendingPathExtension(input.getText().toString(), "pgn");
				delegate.handleFileSelectorSelection(SaveViewController.this, filename);
			}
		});
		// Cancel only closes the dialog and leaves the file list open.
		alertView.setNegativeButton(R.string.kLoc_APPLE_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alertView.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuItem_Cancel = menu.add(R.string.kLoc_APPLE_Cancel);
		// Makes the item show in the action bar with its text, not in the overflow menu.
		menuItem_Cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == menuItem_Cancel) {
			delegate.handleFileSelectorCancelled(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back does not close the screen by itself; closing is left to the
		// delegate's cancel handling.
		delegate.handleFileSelectorCancelled(this);
	}
}
