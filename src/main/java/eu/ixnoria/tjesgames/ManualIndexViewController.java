/*
 * Shows the manual's table of contents as a one-section list built from help.xml, and opens a
 * chapter in ManualViewController when a row is tapped. The parsed XML tree lives in a static
 * field, so help.xml is read and parsed only on the first creation in a process and later
 * instances reuse it. Each top-level child of the tree becomes one row: its own children supply
 * localized titles, chosen by their lang attribute, and its anchor attribute is passed on as an
 * intent extra. The options menu adds an overflow entry that emails the device log.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNXMLDOM;
import eu.ixnoria.lib.mnkit.MNXMLNode;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgameschess.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ManualIndexViewController extends UITableViewController {
	/**
	 * Shared by all instances; stays null until the first onCreate parses help.xml.
	 */
	public static MNXMLNode tree = null;
	private byte ____ANDROID_APP_ACTIVITY____;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		view.setBackgroundColor(0xffdddddd);
		setContentView();
		ActionBar actionbar = getActionBar();
		actionbar.setSubtitle(R.string.kLoc_Manual);
		actionbar.setDisplayShowTitleEnabled(true);
	
		if (tree == null) {
			String string = NSFileHandle.readAsString(this, "help.xml");
			tree = MNXMLDOM.loadFromString(string);			
		}
		
		tableView.setBackgroundColor(0);
		tableView.setDataSource(new UITableViewDataSource() {
			public int numberOfRowsInSection(int section) {
				// One row per top-level XML node, e.g. a help.xml with 12 chapter nodes gives 12
				// rows.
				return tree.children.count();
			}
			public String titleForHeaderInSection(int section) {
				return null;
			}
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				int row = indexPath.row();
				
				if (row < tree.children.count()) {
					UITableViewCell cell = new UITableViewDefaultCell(ManualIndexViewController.this);
					MNXMLNode node = (MNXMLNode) tree.children.objectAtIndex(row);
					String lang = MNKit.getString(R.string.kLoc_lang_help);
					// Scans every child of the row's node; if several children match the language,
					// the last match sets the label, and with no match this loop sets no text.
					for (int i=0; i<node.children.count(); i++) {
						MNXMLNode child = (MNXMLNode) node.children.objectAtIndex(i);
						if (child.att("lang").equals(lang)) {
							cell.textLabel.setText(child.att("text"));
						}
					}
					return cell;
				}
				else {
					row -= tree.children.count();
					return null;
				}
			}			
		});
		tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath(UITableView table, View v, NSIndexPath indexPath) {
				int row = indexPath.row();
				
				if (row < tree.children.count()) {
					MNXMLNode node = (MNXMLNode) tree.children.objectAtIndex(row);
					Intent intent = new Intent(ManualIndexViewController.this, ManualViewController.class);
					// The anchor attribute becomes the "anchor" extra, which ManualViewController
					// appends to the page address as a fragment.
					intent.putExtra("anchor", node.att("anchor"));
					ManualIndexViewController.this.pushIntent(intent);
				}
				else {
					row -= tree.children.count();
				}
			}
		});
	}
	/**
	 * Logs a line, then lets the ArithmeticException from the integer division escape to the
	 * caller.
	 */
	public void handleCrash() {
		Log.v("Tjesgames", "Crashing...");

		// Deliberate division by zero to force a crash
		int a = 0;
		int b = (1 / a);

		return;
	}
	/**
	 * Runs "logcat -d", which dumps the current log and exits, reads all of its output into one
	 * string and offers it as an email body through a chooser. An IOException from starting or
	 * reading the process is swallowed, so in that case no chooser appears.
	 */
	public void handleEmail() {
		Process process;
		BufferedReader bufferedReader;
		StringBuilder log;
		String line;
		try {
			process = Runtime.getRuntime().exec("logcat -d");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			log = new StringBuilder();
			line=""; 
			// Reading to end of stream before destroy captures the whole dump.
			while ((line = bufferedReader.readLine()) != null) { 
				log.append(line).append('\n'); 
			}
			bufferedReader.close();
			process.destroy();
			String to = "support@mail.example";
			String subject = "logcat";
			String message = log.toString();
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
       	  	// The message/rfc822 type limits the chooser to apps that handle email.
       	  	emailIntent.setType("message/rfc822");
       	  	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to});
       	  	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
       	  	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        	Intent chooser = Intent.createChooser(emailIntent, null);
        	startActivity(chooser);
		} catch (IOException e) {

		}
	}
    private MenuItem menuItem_Crash;
 	private MenuItem menuItem_Email;
   /**
    * Adds only the email entry, kept in the overflow menu by SHOW_AS_ACTION_NEVER; the item is
    * stored so onOptionsItemSelected can match it by reference.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.add("Email log");
		menuItem_Email = item;
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Compares the selected item by identity with the stored fields; handled items return true,
	 * everything else goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == menuItem_Crash) {
			handleCrash();
		}
		else if (item == menuItem_Email) {
			handleEmail();
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
