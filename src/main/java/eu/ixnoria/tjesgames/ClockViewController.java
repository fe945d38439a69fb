/*
 * Lets the user edit the game clock settings in a table, working on private copies of the values
 * until the user confirms. onCreate reads the times, the clock flag, the clock type and the
 * advanced flag from JNI and GameController into fields. The data source builds rows from those
 * fields, and the delegate sends each tap to a handler that opens a choice dialog or a
 * TimePickerDialog. Each picker handler sets tag first, so onTimeSet knows which field to
 * overwrite before the table reloads. Done writes every field back and resets the native game
 * clock; Cancel writes nothing.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UISwitch;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewCellStyleValue1;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

/**
 * Acts as its own OnTimeSetListener, so every picker it opens reports back to onTimeSet.
 */
public class ClockViewController extends UITableViewController implements
		TimePickerDialog.OnTimeSetListener {

	/**
	 * Receives dismissClock after Done; it is copied from static_delegate in onCreate, so
	 * static_delegate must be set before this screen starts.
	 */
	public ClockDelegate delegate;

	public static ClockDelegate static_delegate;
	public MenuItem menuItem_Cancel;
	public MenuItem menuItem_Done;

	/**
	 * Initial time per side in milliseconds, index 0 for white and 1 for black, matching the row
	 * labels.
	 */
	private int[] _t_init = new int[2];
	/**
	 * Increment or delay per side in milliseconds, indexed like _t_init.
	 */
	private int[] _t_inc = new int[2];
	/**
	 * Time per move in whole seconds, not milliseconds; 0 is displayed as infinite.
	 */
	private int _t_move;
	/**
	 * Working copy of the use-clock flag; it selects between the three-section and two-section
	 * table layouts.
	 */
	private boolean _isClockOn;
	/**
	 * Index into the list built in handleClockType, compared against the JNI clock constants.
	 */
	private int _clockType;
	private boolean _isAdvanced;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		delegate = static_delegate;

		final int gray = 0xFFDDDDDD;

		view.setBackgroundColor(gray);

		setContentView();

		ActionBar actionBar = getActionBar();

		actionBar.setSubtitle(R.string.kLoc_Clock);
		actionBar.setDisplayShowTitleEnabled(true);

		// data

		_t_init[0] = JNI.timeInitGet(0);
		_t_init[1] = JNI.timeInitGet(1);

		_t_inc[0] = JNI.timeIncGet(0);
		_t_inc[1] = JNI.timeIncGet(1);

		_t_move = JNI.timeMoveGet();

		_isClockOn = JNI.useClockGet();

		// These are only copies; nothing goes back to JNI or GameController until handleDone,
		// which is what lets Cancel discard changes.
		_clockType = GameController.clockType;

		_isAdvanced = GameController.isAdvancedClock;

		// tableview

		tableView.setBackgroundColor(Color.TRANSPARENT);

		// With the clock on, section 0 holds the use-clock switch, section 1 the clock type, and
		// section 2 the advanced switch followed by time rows; with the clock off, section 1 holds
		// only the time-per-move row.
		tableView.setDataSource(new UITableViewDataSource() {

			@Override
			public int numberOfSectionsInTableView() {
				return _isClockOn ? 3 : 2;
			}

			@Override
			public int numberOfRowsInSection(int section) {
				int rows = 0;

				switch (section) {
				case 0:
					rows = 1; // Use clock [ ]
					break;

				case 1:
					rows = 1; // Single value.
					break;

				case 2:
					if (_isClockOn) {
						// One advanced-switch row, plus one initial-time row and one increment row
						// if useDelay holds, each doubled in advanced mode for white and black;
						// for example, a delay type in advanced mode gives 1 + 2 * 2 = 5 rows, and
						// a standard clock in simple mode gives 1 + 1 * 1 = 2.
						rows = 1 + (useDelay() ? 2 : 1)
								* (_isAdvanced ? 2 : 1);
					}

					break;

				default:
					break;
				}

				return rows;
			}

			@Override
			public String titleForHeaderInSection(int section) {
				String s;

				switch (section) {
				case 0:
					s = getResources().getString(R.string.kLoc_APPLE_General);
					break;

				case 1:
					s = getResources().getString(
							_isClockOn ? R.string.kLoc_Type
									: R.string.kLoc_Engine);
					break;

				case 2:
					s = _isClockOn ? getResources().getString(R.string.kLoc_Time)
							: "";
					break;

				default:
					s = "";
					break;
				}

				return s;
			}

			@Override
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				int section = indexPath.section();
				int row = indexPath.row();

				UITableViewCell cell;

				int i = section;

				if (i == 0) {
					// Each block tests row against zero and then decrements it, so successive
					// blocks claim successive row indices; for row 3 of the advanced time section,
					// the switch and both initial-time tests fail and the white increment block
					// matches.
					if (row-- == 0) {
						// Use clock
						final int key = R.string.kLoc_Use_clock;
						final UISwitch toggle;

						UITableViewAccessoryCell acc = new UITableViewAccessoryCell(
								uivc_this);

						cell = acc;

						acc.textLabel.setText(getResources().getString(key));

						toggle = new UISwitch(uivc_this);
						toggle.setOn(_isClockOn);

						toggle.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The switch changes only the working flag; reloadData rebuilds
								// the table so the section count follows the new value.
								_isClockOn = toggle.isOn();
								tableView.reloadData();
							}
						});

						acc.setAccessoryView(toggle);

						return acc;
					}
				}

				// j and k are the section index relative to sections 1 and 2, so j == 0 picks
				// section 1 and k == 0 picks section 2.
				int j = i - 1;

				if (_isClockOn) {
					int k = j - 1;

					if (j == 0) {
						// clock type

						if (row-- == 0) {

							ClockModel model = ClockModel
									.singleton(uivc_this);
							String value = model.name(_clockType);
							UITableViewCellStyleValue1 val1 = new UITableViewCellStyleValue1(
									uivc_this);

							cell = val1;

							val1.textLabel.setText(getResources()
									.getString(R.string.kLoc_Clock_type));
							val1.detailTextLabel.setText(value);

							return val1;
						}
					}

					if (k == 0) {
						if (row-- == 0) {
							UITableViewAccessoryCell acc = new UITableViewAccessoryCell(
									uivc_this);

							cell = acc;

							acc.textLabel.setText(getResources()
									.getString(R.string.kLoc_Advanced));

							final UISwitch toggle = new UISwitch(uivc_this);

							toggle.setOn(_isAdvanced);

							toggle.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									_isAdvanced = toggle.isOn();
									tableView.reloadData();
								}
							});

							acc.setAccessoryView(toggle);

							return acc;

						}

						if (_isAdvanced) {
							if (row-- == 0) {
								final int key = R.string.kLoc_Initial_time;
								final int color = R.string.kLoc_White;

								UITableViewCellStyleValue1 val1 = new UITableViewCellStyleValue1(
										uivc_this);

								cell = val1;

								val1.textLabel.setText(String.format(
										"%s (%s)",
										getResources().getString(key),
										getResources().getString(color)));

								// Milliseconds are truncated to whole seconds and shown as
								// minutes:seconds; for example, 90500 becomes 90 and displays as
								// 1:30.
								int t_short = _t_init[0] / 1000;
								int m = t_short / 60;
								int s = t_short % 60;

								String value = String.format("%d:%02d",
										m, s);

								val1.detailTextLabel.setText(value);

								return val1;
							}

							if (row-- == 0) {
								final int key = R.string.kLoc_Initial_time;
								final int color = R.string.kLoc_Black;

								UITableViewCellStyleValue1 val1 = new UITableViewCellStyleValue1(
										uivc_this);

								cell = val1;

								val1.textLabel.setText(String.format(
										"%s (%s)",
										getResources().getString(key),
										getResources().getString(color)));

								int t_short = _t_init[1] / 1000;
								int m = t_short / 60;
								int s = t_short % 60;

								String value = String.format("%d:%02d",
										m, s);

								val1.detailTextLabel.setText(value);

								return val1;
							}

							// The increment rows are counted only when useDelay is true; otherwise
							// numberOfRowsInSection stops after the initial-time rows and these
							// blocks are never reached.
							if (row-- == 0) {
								final String key = delayString();
								final int color = R.string.kLoc_White;

								UITableViewCellStyleValue1 val1 = new UITableViewCellStyleValue1(
										uivc_this);

								cell = val1;

								val1.textLabel
										.setText(String.format(
												"%s (%s)", key,
												getResources()
														.getString(color)));

								int t_short = _t_inc[0] / 1000;
								int m = t_short / 60;
								int s = t_short % 60;

								String value = String.format("%d:%02d",
										m, s);

								val1.detailTextLabel.setText(value);

								return val1;
							}

							if (row-- == 0) {
								final String key = delayString();
								final int color = R.string.kLoc_Black;

								UITableViewCellStyleValue1 val1 = new UITableViewCellStyleValue1(
										uivc_this);

								cell = val1;

								val1.textLabel
										.setText(String.format(
												"%s (%s)", key,
												getResources()
														.getString(color)));

								int t_short = _t_inc[1] / 1000;
								int m = t_short / 60;
								int s = t_short % 60;

								String value = String.format("%d:%02d",
										m, s);

								val1.detailTextLabel.setText(value);

								return val1;
							}
						} else {
							// In simple mode only white's values are shown; the pickers opened
							// from these rows (tags 4 and 5) write the same value to both sides.
							if (row-- == 0) {
								final int key = R.string.kLoc_Initial_time;

								UITableViewCellStyleValue1 val1 = new UITableViewCellStyleValue1(
										uivc_this);

								cell = val1;

								val1.textLabel.setText(getResources()
										.getString(key));

								int t_short = _t_init[0] / 1000;
								int m = t_short / 60;
								int s = t_short % 60;

								String value = String.format("%d:%02d",
										m, s);

								val1.detailTextLabel.setText(value);

								return val1;
							}

							if (row-- == 0) {

								final String key = delayString();

								UITableViewCellStyleValue1 val1 = new UITableViewCellStyleValue1(
										uivc_this);

								cell = val1;

								val1.textLabel.setText(key);

								int t_short = _t_inc[0] / 1000;
								int m = t_short / 60;
								int s = t_short % 60;

								String value = String.format("%d:%02d",
										m, s);

								val1.detailTextLabel.setText(value);

								return val1;
							}
						}

					}

				} else {
					if (j == 0) {
						if (row-- == 0) {
							UITableViewCellStyleValue1 val1 = new UITableViewCellStyleValue1(
									uivc_this);

							cell = val1;

							val1.textLabel.setText(getResources()
									.getString(R.string.kLoc_Time_per_move));

							{
								// _t_move is already in seconds, so there is no division by 1000,
								// and zero shows as infinite rather than 0:00.
								int t_short = _t_move;

								if (t_short == 0) {
									val1.detailTextLabel.setText("infinite");
								} else {
									int m = t_short / 60;
									int s = t_short % 60;

									String value = String.format("%d:%02d", m,
											s);

									val1.detailTextLabel.setText(value);
								}
							}
							return val1;

						}
					}
				}

				// Any row index not claimed above gets an empty default cell.
				UITableViewCell cellx = new UITableViewDefaultCell(uivc_this);

				cell = cellx;

				return cellx;
			}

		});

		// delegate

		tableView.setDelegate(new UITableViewDelegate() {
			// Repeats the row-- walk of cellForRowAtIndexPath so each tap reaches the handler for
			// the row that displays it.
			@Override
			public void didSelectRowAtIndexPath(UITableView tableView,
					View view, NSIndexPath indexPath) {

				int section = indexPath.section();
				int row = indexPath.row();
				int i, j, k;
				i = section;

				if (i == 0) {
					// The use-clock row reacts only through its switch listener, so a tap on the
					// row itself is ignored.
					if (row-- == 0) {
						// handled by the switch
						return;
					}
				}

				j = i - 1;

				if (_isClockOn) {
					k = j - 1;

					if (j == 0) {
						if (row-- == 0) {
							handleClockType();
							return;
						}
					}

					if (k == 0) {
						// Skips the advanced-switch row, which its own listener handles, so row 0
						// in the blocks below is the first time row.
						--row;

						if (!_isAdvanced) {

							// Simple mode: row 1 opens the shared initial-time picker and row 2
							// the shared increment picker.
							if (row-- == 0) {
								handleTime();
								return;
							}

							if (row-- == 0) {
								handleIncrement();
								return;
							}

						} else {
							// Advanced mode follows the display order: white initial time, black
							// initial time, white increment, black increment.
							if (row-- == 0) {
								handleTimeWhite();
								return;
							}

							if (row-- == 0) {
								handleTimeBlack();
								return;
							}

							if (row-- == 0) {
								handleIncrementWhite();
								return;
							}

							if (row-- == 0) {
								handleIncrementBlack();
								return;
							}
						}
					}

				} else {

					if (j == 0) {
						if (row-- == 0) {
							handleMoveTime();
							return;
						}
					}
				}
			}

		});
	}

	/**
	 * Closes without writing anything, so all edits held in the working fields are dropped.
	 */
	private void handleCancel() {
		dismissModalViewController();
	}

	private void handleDone() {
		JNI.useClockSet(_isClockOn);

		// clock
		{
			// Stored in GameController so the next opening of this screen reads them back in
			// onCreate.
			GameController.clockType = _clockType;
			GameController.isAdvancedClock = _isAdvanced;

			JNI.timeInitSet(0, _t_init[0]);
			JNI.timeInitSet(1, _t_init[1]);

			JNI.timeIncSet(0, _t_inc[0]);
			JNI.timeIncSet(1, _t_inc[1]);

			JNI.timeMoveSet(_t_move);

			int i;

			int[] t = new int[2];

			// A separate array keeps the hour-glass adjustment below out of _t_init and out of the
			// values already sent to timeInitSet.
			t[0] = _t_init[0];
			t[1] = _t_init[1];

			// initial time
			{
				// hour glass starts half a second below the initial time
				if (_clockType == JNI.CLOCK_HOUR_GLASS) {
					// For the hour glass, each side starts 500 ms lower; for example, 300000
					// becomes 299500, while timeInitSet above still received 300000.
					for (i = 0; i < 2; i++) {
						t[i] -= 500;
					}
				}
			}

			// Sets the type before loading the starting times into the running game clock.
			JNI.gameClockSetType(_clockType);

			JNI.gameClockSetTime(0, t[0]);
			JNI.gameClockSetTime(1, t[1]);
		}

		// The screen is dismissed before the delegate is told, and delegate must be non-null here
		// or Done throws a NullPointerException.
		dismissModalViewController();

		delegate.dismissClock();
	}

	private void handleClockType() {

		// The five entries are built in a fixed order: standard, Fischer, Bronstein, simple delay,
		// hour glass.
		CharSequence[] items = new CharSequence[5];
		int i;

		for (i = 0; i < 5; i++) {
			switch (i) {
			case 0:
				items[i] = MNKit.getString(R.string.kLoc_Standard) + ": ("
						+ MNKit.getString(R.string.kLoc_clock_text_Standard)
						+ ")";
				break;

			case 1:
				items[i] = MNKit.getString(R.string.kLoc_Fischer) + ": ("
						+ MNKit.getString(R.string.kLoc_clock_text_Fischer)
						+ ")";
				break;

			case 2:
				items[i] = MNKit.getString(R.string.kLoc_Bronstein) + ": ("
						+ MNKit.getString(R.string.kLoc_clock_text_Bronstein)
						+ ")";
				break;

			case 3:
				items[i] = MNKit.getString(R.string.kLoc_Simple_Delay) + ": ("
						+ MNKit.getString(R.string.kLoc_clock_text_Simple_Delay)
						+ ")";
				break;

			case 4:
				items[i] = MNKit.getString(R.string.kLoc_Hour_Glass) + ": ("
						+ MNKit.getString(R.string.kLoc_clock_text_Hour_Glass)
						+ ")";
				break;
			}
		}

		final UIAlertView alert = new UIAlertView(this);

		alert.setTitle(R.string.kLoc_Clock_type);

		// The chosen index is stored directly as _clockType, so this item order must line up with
		// the JNI clock constants; the current _clockType preselects its entry.
		alert.setSingleChoiceItems(items, _clockType,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						_clockType = which;

						// Reloading matters because the type changes useDelay and delayString, and
						// so the row count and labels of the time section.
						tableView.reloadData();
					}
				});

		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();
	}

	/**
	 * The picker's hour field carries minutes and its minute field seconds, since onTimeSet reads
	 * them back the same way.
	 */
	private void handleTimeWhite() {
		int t = _t_init[0];

		int t_short = t / 1000;
		int m = t_short / 60;
		int s = t_short % 60;

		// Tag 0 makes onTimeSet write white's initial time.
		tag = 0;

		TimePickerDialog timepicker = new TimePickerDialog(this, this, m, s ,
				true);

		timepicker.show();

	}

	private void handleTimeBlack() {
		int t = _t_init[1];

		int t_short = t / 1000;
		int m = t_short / 60;
		int s = t_short % 60;

		// Tag 1 makes onTimeSet write black's initial time.
		tag = 1;

		TimePickerDialog timepicker = new TimePickerDialog(this, this, m, s,
				true);

		timepicker.show();

	}

	private void handleIncrementWhite() {
		int t = _t_inc[0];

		int t_short = t / 1000;
		int m = t_short / 60;
		int s = t_short % 60;

		// Tag 2 makes onTimeSet write white's increment.
		tag = 2;

		TimePickerDialog timepicker = new TimePickerDialog(this, this, m, s,
				true);

		timepicker.show();

	}

	private void handleIncrementBlack() {
		int t = _t_inc[1];

		int t_short = t / 1000;
		int m = t_short / 60;
		int s = t_short % 60;

		// Tag 3 makes onTimeSet write black's increment.
		tag = 3;

		TimePickerDialog timepicker = new TimePickerDialog(this, this, m, s,
				true);

		timepicker.show();

	}

	private void handleTime() {
		int t = _t_init[0];

		int t_short = t / 1000;
		int m = t_short / 60;
		int s = t_short % 60;

		// Tag 4 makes onTimeSet write the same initial time to both sides.
		tag = 4;

		TimePickerDialog timepicker = new TimePickerDialog(this, this, m, s,
				true);

		timepicker.show();

	}

	private void handleIncrement() {
		int t = _t_inc[0];

		int t_short = t / 1000;
		int m = t_short / 60;
		int s = t_short % 60;

		// Tag 5 makes onTimeSet write the same increment to both sides.
		tag = 5;

		TimePickerDialog timepicker = new TimePickerDialog(this, this, m, s,
				true);

		timepicker.show();

	}

	private void handleMoveTime() {
		int t = _t_move;

		// _t_move is already in seconds, so it is split without dividing by 1000.
		int t_short = t;
		int m = t_short / 60;
		int s = t_short % 60;

		// Tag 6 makes onTimeSet store the result in seconds, not milliseconds.
		tag = 6;

		TimePickerDialog timepicker = new TimePickerDialog(this, this, m, s,
				true);

		timepicker.show();

	}

	/**
	 * True only for types strictly between standard and hour glass, which are the types that get
	 * increment rows.
	 */
	private boolean useDelay() {
		return (_clockType > JNI.CLOCK_STANDARD && _clockType < JNI.CLOCK_HOUR_GLASS);
	}

	/**
	 * Labels the increment rows Delay for the simple-delay clock and Increment for every other
	 * type.
	 */
	private String delayString() {
		return getResources()
				.getString(
						_clockType == JNI.CLOCK_SIMPLE_DELAY ? R.string.kLoc_Delay
								: R.string.kLoc_Increment);
	}

	@Override
	public void configureScreen(Configuration config) {
		super.configureScreen(config);

	}

	@Override
	public void viewDidAppear() {
		configureScreen();
	}

	@Override
	public void viewDidDisappear() {

	}

	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);

		configureScreen(newconfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Both buttons are always shown in the action bar, and they are the only way out because
		// onBackPressed does nothing.
		menuItem_Cancel = menu.add(R.string.kLoc_APPLE_Cancel);
		menuItem_Cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menuItem_Done = menu.add(R.string.kLoc_APPLE_Done);
		menuItem_Done.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Matches by object identity against the items created in onCreateOptionsMenu.
		if (item == menuItem_Cancel)
			handleCancel();
		else if (item == menuItem_Done)
			handleDone();
		else
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Left empty without calling super, so the back key does not close the screen.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay,
			int minute) {
		int h = hourOfDay;
		int m = minute;

		// The hour field is read as minutes and the minute field as seconds; for example, a picker
		// set to 5:30 gives 330 seconds.
		int t_short = 60 * h + m;

		switch (tag) {
		case 0:
			// Tags 0 to 5 store milliseconds, so 330 seconds becomes 330000.
			_t_init[0] = 1000 * t_short;
			break;

		case 1:
			_t_init[1] = 1000 * t_short;
			break;

		case 2:
			_t_inc[0] = 1000 * t_short;
			break;

		case 3:
			_t_inc[1] = 1000 * t_short;
			break;

		case 4:
			_t_init[0] = 1000 * t_short;
			_t_init[1] = 1000 * t_short;
			break;

		case 5:
			_t_inc[0] = 1000 * t_short;
			_t_inc[1] = 1000 * t_short;
			break;

		case 6:
			// Time per move stays in seconds, matching how cellForRowAtIndexPath and
			// handleMoveTime read _t_move.
			_t_move = t_short;
			break;
		}

		// Rebuilds the rows so the new value is displayed.
		tableView.reloadData();

	
	}

}
