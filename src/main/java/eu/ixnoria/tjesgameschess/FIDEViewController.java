/*
 * Shows a static 3×4 menu: three rating sections (Standard, Rapid, Blitz), each with four lists
 * (players, women, juniors, girls). The menu is built entirely by the inline data source.
 * Selecting a cell hands its index path to FIDERatingViewController, both through that class's
 * static field and as "section" and "row" Intent extras, then pushes it.
 */
package eu.ixnoria.tjesgameschess;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;

public class FIDEViewController extends UITableViewController {
	
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		view.setBackgroundColor(0xffdddddd);
		setContentView();
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle("FIDE");
		
		// tableView
		tableView.setBackgroundColor(Color.TRANSPARENT);
		
		// datasource
		tableView.setDataSource(new UITableViewDataSource() {
			public int numberOfSectionsInTableView() {
				return 3;
			}
			public int numberOfRowsInSection(int section) {
				return 4;
			}
			public String titleForHeaderInSection(int section) {
				// Each test compares the section and then decrements it, so section 1 fails the
				// first test, becomes 0 and yields "Rapid"; section 3 or above falls through to
				// "".
				return (section-- == 0) ? "Standard" : (section-- == 0) ? "Rapid" : (section-- == 0) ? "Blitz" : "";
			}
			public View cellForRowAtIndexPath (NSIndexPath indexPath) {			
				int section = indexPath.section();
				int row = indexPath.row();
				UITableViewCell cell = new UITableViewDefaultCell(FIDEViewController.this);
				
				// The same decrement chain sets exactly one label for rows 0–3. Row 2, for
				// example, fails twice, reaches 0 on the third test and gets "Top 100 Juniors".
				if (row-- == 0) cell.textLabel.setText("Top 100 Players");
				if (row-- == 0) cell.textLabel.setText("Top 100 Women");
				if (row-- == 0) cell.textLabel.setText("Top 100 Juniors");
				if (row-- == 0) cell.textLabel.setText("Top 100 Girls");
				
				return cell;
			}
			});
			// delegate
		tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath (UITableView tableView, View view, NSIndexPath indexPath) {
				int section = indexPath.section();
				int row = indexPath.row();
				
				// The static field and the extras carry the same index path;
				// FIDERatingViewController reads the static first and uses the extras only when it
				// is null.
				FIDERatingViewController.static_indexPath = indexPath;
				Intent intent = new Intent(FIDEViewController.this, FIDERatingViewController.class);
				intent.putExtra("section", section);
				intent.putExtra("row", row);
				pushIntent(intent);
			}
		});
	}
	
	/////////////
	// inherited
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
	public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
	
	//////////////
	// private
	private int dp2px (int value) {
		// Converts density-independent pixels to pixels with the screen's display metrics; the
		// cast truncates the result toward zero.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,value, getResources().getDisplayMetrics());
	}
}
