package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgameschess.R;

/**
 * Notation of the current game (JNI.ourGame): section 0 holds the PGN fields 0 to 9, section 1 the
 * moves. Tapping the moves opens the game on the annotation board (kind 12).
 */
public class NotationViewController extends UITableViewController {
	private String moves = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view.setBackgroundColor(0xffdddddd);
		setContentView();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Annotate);

		tableView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

		tableView.setDataSource(new UITableViewDataSource() {
			public int numberOfSectionsInTableView() {
				return 2;
			}
			public int numberOfRowsInSection(int section) {
				return (section == 0) ? 10 : 1;
			}
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				int row = indexPath.row();
				if (indexPath.section() == 1) {
					UITableViewCell cell = new UITableViewDefaultCell(NotationViewController.this);
					cell.textLabel.setText(moves);
					return cell;
				}
				UITableViewCell cell = new UITableViewSubtitleCell(NotationViewController.this);
				GameController gc = GameController.sharedInstance();
				// Field 6 is the result, shown with the board's result marks.
				cell.textLabel.setText(row == 6 ? gc.formattedStringResult() : gc.pgnFieldValueOrDefault(row));
				cell.detailTextLabel.setText(GameController.pgnLocalizedFieldName(row));
				return cell;
			}
		});

		tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
				if (indexPath.section() == 1) {
					Intent intent = new Intent(NotationViewController.this, BoardViewController.class);
					intent.putExtra("kind", 12);
					pushIntent(intent);
				}
			}
		});
	}

	/**
	 * The move text is the PGN of the game without its tag lines. It is read again on every
	 * appearance, so changes made on the board show when coming back.
	 */
	@Override
	public void viewDidAppear() {
		String pgn = NSString.initWithData_encoding(GameController.sharedInstance().gameAsData(), 4);
		StringBuilder text = new StringBuilder();
		for (String line : NSString.componentsSeparatedByString(pgn, "\n")) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("[")) {
				text.append(text.length() > 0 ? " " : "").append(line);
			}
		}
		moves = text.toString();
		tableView.reloadData();
	}
}
