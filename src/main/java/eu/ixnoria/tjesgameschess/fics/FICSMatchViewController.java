/*
 * Builds a challenge form for one opponent and sends it as a match command. The opponent handle
 * comes from the static static_handle, which is copied in onCreate. The form state lives in
 * isRated, colorIndex, _t_init and _t_inc: the table cells read these fields when drawn, and the
 * segmented-control listeners and the time dialog write them. Tapping the time row opens a
 * TimePickerDialog, whose onTimeSet stores the result and reloads the table. The Create menu item
 * saves the times to Settings, writes the command to FICS.fics, shows a toast and closes the
 * screen.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewCellStyleValue1;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class FICSMatchViewController extends UITableViewController implements TimePickerDialog.OnTimeSetListener {
	/**
	 * Read only once, in onCreate, so it must be set before the activity starts; later changes do
	 * not reach an open screen.
	 */
	public static String static_handle;
	private String handle;
	private boolean isRated;
	/**
	 * Index of the checked Color button: 0 is random, and 1 and 2 are the colorName(0) and
	 * colorName(1) buttons. handleCreateChallenge maps 1 to "white", 2 to "black" and any other
	 * value to no color word.
	 */
	private int colorIndex;
	/**
	 * _t_init and _t_inc are shown as "%d:%02d" and sent as the first and second time numbers;
	 * they start from Settings and are written back only when a challenge is created.
	 */
	private int _t_init;
	private int _t_inc;
	private MenuItem menuItem_Create;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.handle = static_handle;
		this.isRated = true;
		this.colorIndex = 0;

		this._t_init = Settings.fics_time0_index;
		this._t_inc = Settings.fics_time1_index;

		this.view.setBackgroundColor(0xffdddddd); // LIGHT_GRAY

// -----------------------------------------------------------------------------
// setup ui

		this.setContentView();

		ActionBar ab = this.getActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setSubtitle(R.string.kLoc_Challenge_VERB);

		this.tableView.setBackgroundColor(Color.TRANSPARENT);

		// Three sections: section 0 holds the opponent row, section 1 the Rated and Color rows,
		// and section 2 the time row.
		this.tableView.setDataSource(new UITableViewDataSource() {
			@Override
			public int numberOfSectionsInTableView() {
				return 3;
			}

			@Override
			public int numberOfRowsInSection(int section) {
				int r = 0;

				// n is the section minus one, so n == 0 means section 1 and n - 1 == 0 means
				// section 2.
				int n = section - 1;
				if (section == 0) { r = 1; }
				else if (n == 0) { r = 2; }
				else if (n - 1 == 0) { r = 1; }

				return r;
			}

			@Override
			public View cellForRowAtIndexPath(NSIndexPath _ip) {
				View r = null;
				UITableViewCell cell;
				UITableViewCellStyleValue1 cell_1;
				UITableViewAccessoryCell cell_2;

				int section = _ip.section();
				int row = _ip.row();

				int n = section - 1;
				int m = row;
				if (section == 0) { // Header

					m = row - 1;
					if (row == 0) { // Opponent

						r = cell_1 = new UITableViewCellStyleValue1(uivc_this);
						cell = cell_1;

						cell_1.textLabel.setText(MNKit.getString(R.string.kLoc_Opponent));
						cell_1.detailTextLabel.setText(FICSMatchViewController.this.handle);

						return r;
					}
				}

				if (n == 0) { // Game setup

					// In section 1, m equals the row, so row 0 is Rated; the decrement below makes
					// row 1 match as Color.
					if (m == 0) { // Rated

						r = cell_2 = new UITableViewAccessoryCell(uivc_this);
						cell = cell_2;
						cell_2.textLabel.setText(R.string.kLoc_Rated);

						SegmentedGroup sg = new SegmentedGroup(uivc_this);
						sg.setOrientation(LinearLayout.HORIZONTAL);

						RadioButton rb;

						rb = (RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
						rb.setText(MNKit.getString(R.string.kLoc_No));
						sg.addView(rb);

						rb = (RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
						rb.setText(MNKit.getString(R.string.kLoc_Yes));
						sg.addView(rb);

						sg.updateBackground();

						cell_2.setAccessoryView(sg);

						// Child 1 is the Yes button and child 0 is No; this must follow the
						// addView calls, or getChildAt would find nothing.
						rb = (RadioButton)sg.getChildAt(FICSMatchViewController.this.isRated ? 1 : 0);
						sg.check(rb.getId());

						// The listener is attached after check(), so the preselection does not run
						// it.
						sg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								RadioButton rb;

								int n;
								// Finds the index of the checked button. If no child matches, for
								// example checkedId -1, n ends at the child count, which leaves
								// isRated false.
								for (n = 0; n < group.getChildCount(); n++) {
									rb = (RadioButton)group.getChildAt(n);
									if (rb.getId() == checkedId) { break; }
								}

								FICSMatchViewController.this.isRated = (n == 1);
							}
						});

						return r;
					}

					m = m - 1;
					if (m == 0) { // Color

						r = cell_2 = new UITableViewAccessoryCell(uivc_this);
						cell = cell_2;
						cell_2.textLabel.setText(MNKit.getString(R.string.kLoc_Color));

						SegmentedGroup sg = new SegmentedGroup(uivc_this);
						sg.setOrientation(LinearLayout.HORIZONTAL);

						RadioButton rb;

						rb = (RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
						rb.setText(MNKit.getString(R.string.kLoc_Color_random));
						sg.addView(rb);

						rb = (RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
						rb.setText(GameController.colorName(0));
						sg.addView(rb);

						rb = (RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
						rb.setText(GameController.colorName(1));
						sg.addView(rb);

						sg.updateBackground();

						cell_2.setAccessoryView(sg);

						rb = (RadioButton)sg.getChildAt(FICSMatchViewController.this.colorIndex);
						sg.check(rb.getId());

						sg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								RadioButton rb;

								int n;
								for (n = 0; n < group.getChildCount(); n++) {
									rb = (RadioButton)group.getChildAt(n);
									if (rb.getId() == checkedId) { break; }
								}

								// With three children an unmatched id gives 3, which
								// handleCreateChallenge treats like random.
								FICSMatchViewController.this.colorIndex = n;
							}
						});

						return r;
					}
				}

				if (n - 1 == 0) { // Time

					if (m == 0) { // Start/Inc.

						r = cell_1 = new UITableViewCellStyleValue1(uivc_this);
						cell = cell_1;

						cell_1.textLabel.setText(MNKit.getString(R.string.kLoc_Time_increment));

						int t_m = FICSMatchViewController.this._t_init;
						int t_s = FICSMatchViewController.this._t_inc;

						// Example: values 5 and 3 show as "5:03".
						cell_1.detailTextLabel.setText(String.format("%d:%02d", t_m, t_s));

						return r;
					}
				}

				// Index paths outside the three layouts return null.
				return r;
			}

			@Override
			public String titleForHeaderInSection(int section) {
				String r = "";

				int n = section - 1;
				// Every branch is empty, so every header title is "".
				if (section == 0) {}
				else if (n == 0) {}
				else if (n - 1 == 0) {}

				return r;
			}
		});

		this.tableView.setDelegate(new UITableViewDelegate() {
			@Override
			public void didSelectRowAtIndexPath(UITableView uitv, View cell, NSIndexPath ip) {
				int section = ip.section();
				int row = ip.row();

				int n = section - 1;
				// The row shifts do not change the section test below: only section 2 reaches it,
				// with row unchanged, so only row 0 of section 2 opens the picker.
				if (section == 0) {
					row--;
				}
				else if (n == 0) {
					row--;
					row--;
				}

				if (n - 1 == 0) { // Time

					n = row - 1;
					if (row == 0) { FICSMatchViewController.this.handleTime(); return; } // Start/Inc.
				}
			}
		});
	}
	private void handleCreateChallenge() {

// -----------------------------------------------------------------------------
// remember settings

		Settings.fics_time0_index = this._t_init;
		// Saved before sending, so the next challenge form starts with these times.
		Settings.fics_time1_index = this._t_inc;

// -----------------------------------------------------------------------------
// create challenge

		int t0 = this._t_init;
		int t1 = this._t_inc;

		// Guests can only play unrated games
		String rated = (this.isRated && !FICS.fics.guest) ? "rated" : "unrated";

		String color = "";
		// Index 0 and any unmatched value leave color empty, and no color word is sent.
		switch (this.colorIndex) {
		case 1:
			color = "white";
			break;
		case 2:
			color = "black";
			break;
		default:
			break;
		}

		// e.g. handle "abc", times 5 and 3, rated and colorIndex 1 give "1 match abc 5 3 rated
		// white\n".
		FICS.fics.do_write("1 match "+this.handle+" "+t0+" "+t1+" "+rated+" "+color+"\n");

// -----------------------------------------------------------------------------
// give feedback

		String message = MNKit.getString(R.string.kLoc_Challenge_sent);
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();

		// Closes the form right after sending; the toast is already showing.
		this.finish();
	}
	/**
	 * Opens a 24-hour picker with the hour set to _t_init and the minute to _t_inc, so the picker
	 * limits them to 0–23 and 0–59. tag 4 marks the request for onTimeSet.
	 */
	private void handleTime() {
		int t_m = this._t_init;
		int t_s = this._t_inc;

		this.tag = 4;

		TimePickerDialog dialog = new TimePickerDialog(this, this, t_m, t_s, true);
		dialog.setTitle(MNKit.getString(R.string.kLoc_Time_increment));

		dialog.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.add(R.string.kLoc_Create);
		this.menuItem_Create = item;

		// Keeps Create visible in the action bar with its text.
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;

		// Only Create is handled here; every other item goes to the superclass.
		if      (item == this.menuItem_Create) { this.handleCreateChallenge(); }

		else { return super.onOptionsItemSelected(item); }

		return r;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onTimeSet(TimePicker view, int t_m, int t_s) {
		// Only tag 4 updates the times, but every call still reloads the table.
		switch (this.tag) {
		case 4:
			this._t_init = t_m;
			this._t_inc = t_s;
			break;
		}

		// Redraws the time cell with the new values.
		this.tableView.reloadData();
	}
}
