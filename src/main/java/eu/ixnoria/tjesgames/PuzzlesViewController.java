package eu.ixnoria.tjesgames;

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

/**
 * One row per puzzle, solved ones checked. A pick makes it the current puzzle and opens it on the
 * board (kind 15) through BoardViewController's static puzzle fields.
 */
public class PuzzlesViewController extends UITableViewController {
	private PuzzlesModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		model = new Puzzles(this);

		view.setBackgroundColor(0xffdddddd);
		setContentView();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Puzzles);

		tableView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

		tableView.setDataSource(new UITableViewDataSource() {
			public int numberOfRowsInSection(int section) {
				return model.count();
			}
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				int row = indexPath.row();
				UITableViewCell cell = new UITableViewDefaultCell(PuzzlesViewController.this);
				cell.textLabel.setText((row + 1) + "/" + model.count() + (model.isSolved(row) ? "  \u2713" : ""));
				return cell;
			}
		});

		tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
				model.setCurrent(indexPath.row());
				// The board reads these in onCreate, so they are set before the push.
				BoardViewController.static_model = model;
				BoardViewController.static_epd = model.epd();
				BoardViewController.static_title = model.title();
				BoardViewController.static_hint = model.hint();
				BoardViewController.static_hasNext = model.hasNext();
				Intent intent = new Intent(PuzzlesViewController.this, BoardViewController.class);
				intent.putExtra("kind", 15);
				pushIntent(intent);
			}
		});
	}

	/** Shows the marks of puzzles solved on the board. */
	@Override
	public void viewDidAppear() {
		tableView.reloadData();
	}
}
