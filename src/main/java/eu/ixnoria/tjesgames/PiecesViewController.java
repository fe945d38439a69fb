/*
 * Lists the piece fonts from PiecesFonts, one row each, with a checkmark on the row whose index
 * equals Settings.piecesFont; tapping a row stores its index and reloads the table so the
 * checkmark moves. Without the Pro unlock the list is cut to the first three rows.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgameschess.R;

public class PiecesViewController extends UITableViewController {
	private byte ____ANDROID_APP_ACTIVITY____;
		
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view.setBackgroundColor(0xffdddddd);
        setContentView();

    	ActionBar actionbar = getActionBar();
    	actionbar.setDisplayHomeAsUpEnabled(false);
	 	actionbar.setDisplayShowHomeEnabled(true);
	 	actionbar.setDisplayShowTitleEnabled(true);
	 	actionbar.setSubtitle(R.string.kLoc_Pieces);
	 	
 		tableView.setBackgroundColor(0);
 		tableView.setDataSource(new UITableViewDataSource() {
			public int numberOfRowsInSection(int section) {
				int n = PiecesFonts.numberOfFonts();
				
				// When locked the count is set to 3 whatever numberOfFonts returns.
				if (!Pro.isUnlocked()) {
					n = 3;
				}
				return n;
			}
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				int row = indexPath.row();
				UITableViewAccessoryCell cell = new UITableViewAccessoryCell(PiecesViewController.this);

				cell.textLabel.setText(PiecesFonts.fontName(row));
				// Row indexes double as font indexes, so the stored setting maps straight to a
				// row.
				if (Settings.piecesFont == row) {
					// 3: checkmark accessory
					cell.setAccessoryType(PiecesViewController.this, 3);
				}
				return cell;				
			}
		});
		tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath(UITableView table, View tableCell, NSIndexPath indexPath) {
				int row = indexPath.row();
				
				// Only shown rows can be tapped, so when locked the stored value is 0 to 2.
				Settings.piecesFont = row;
         		// Each cell decides its checkmark when built, so all cells are rebuilt to move it.
         		tableView.reloadData();
         	}
 		});
	}
}
