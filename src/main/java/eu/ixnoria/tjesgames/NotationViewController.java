package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

/**
 * Notation of the current game (JNI.ourGame): section 0 holds the PGN fields 0 to 9, a tap edits
 * one; section 1 has a row per move, with its comments and variations as the PGN writes them
 * (a game without moves has one row, its result).
 * Tapping a move opens the game at that move on the annotation board (kind 12).
 */
public class NotationViewController extends UITableViewController {
	/** One row per move: its text and the moves from the start that reach it. */
	private ArrayList<String> moves = new ArrayList<String>();
	private ArrayList<ArrayList<String>> paths = new ArrayList<ArrayList<String>>();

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
				return (section == 0) ? 10 : moves.size();
			}
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				int row = indexPath.row();
				if (indexPath.section() == 1) {
					UITableViewCell cell = new UITableViewDefaultCell(NotationViewController.this);
					cell.textLabel.setText(moves.get(row));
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
				if (indexPath.section() == 0) {
					handleEditField(indexPath.row());
				} else {
					gotoMoves(paths.get(indexPath.row()));
					Intent intent = new Intent(NotationViewController.this, BoardViewController.class);
					intent.putExtra("kind", 12);
					pushIntent(intent);
				}
			}
		});
	}

	/** Asks for the new value of a PGN field; OK sets it in the game, an empty one clears it. */
	private void handleEditField(final int field) {
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setText(GameController.sharedInstance().pgnFieldValue(field));
		UIAlertView alertView = new UIAlertView(this);
		alertView.setTitle(GameController.pgnLocalizedFieldName(field));
		alertView.setView(input);
		alertView.setPositiveButton(R.string.kLoc_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				JNI.gameFieldSet(JNI.ourGame(), field, input.getText().toString().trim());
				tableView.reloadData();
			}
		});
		alertView.setNegativeButton(R.string.kLoc_APPLE_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alertView.show();
	}

	/** Puts the game pointer and the board on the move reached by these moves from the start. */
	private void gotoMoves(ArrayList<String> path) {
		int[] out = new int[1];
		JNI.ourPtrNew();
		JNI.setupInitialPositionForGame(JNI.ourGame());
		for (String san : path) {
			JNI.ascii2move(san, out);
			// The move is in the tree already, so the pointer steps onto it and adds nothing.
			GameController.sharedInstance().playMove(JNI.movelist(out[0]), true);
		}
		GameController.copyPosdata();
	}

	/**
	 * The moves are read from the PGN of the game again on every appearance, so changes made on
	 * the board show when coming back. A variation "( ... )" replaces the move before it.
	 */
	@Override
	public void viewDidAppear() {
		String pgn = NSString.initWithData_encoding(GameController.sharedInstance().gameAsData(), 4);
		StringBuilder text = new StringBuilder();
		for (String line : NSString.componentsSeparatedByString(pgn, "\n")) {
			if (!line.startsWith("[")) {
				text.append(line).append("\n");
			}
		}
		moves.clear();
		paths.clear();
		ArrayList<String> line = new ArrayList<String>();
		ArrayList<ArrayList<String>> stack = new ArrayList<ArrayList<String>>();
		String prefix = "";
		int i = 0, n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			int j = i + 1;
			if (Character.isWhitespace(c)) {
				i = j;
				continue;
			}
			if (c == '{') {
				j = text.indexOf("}", i);
				j = (j < 0) ? n : j + 1;
			} else if (c != '(' && c != ')') {
				while (j < n && !Character.isWhitespace(text.charAt(j)) && "(){".indexOf(text.charAt(j)) < 0) {
					j++;
				}
			}
			String word = text.substring(i, j);
			i = j;
			if (c == '(') {
				stack.add(new ArrayList<String>(line));
				line.remove(line.size() - 1);
				prefix += word;
			} else if (c == ')') {
				line = stack.remove(stack.size() - 1);
				appendToLastMove(word);
			} else if (c == '{') {
				if (moves.isEmpty()) {
					prefix += word + " ";
				} else {
					appendToLastMove(" " + word);
				}
			} else if (word.matches("\\d+\\.+")) {
				prefix += word + " ";
			} else if (word.matches("1-0|0-1|1/2-1/2|\\*")) {
				// A game without moves gets the result as its one row, which opens the start.
				if (moves.isEmpty()) {
					moves.add(prefix + word);
					paths.add(new ArrayList<String>());
				}
			} else {
				line.add(word);
				moves.add(prefix + word);
				paths.add(new ArrayList<String>(line));
				prefix = "";
			}
		}
		tableView.reloadData();
	}

	private void appendToLastMove(String s) {
		int last = moves.size() - 1;
		moves.set(last, moves.get(last) + s);
	}
}
