/*
 * Builds a settings screen as a four-section table whose cells are created on demand from static
 * fields in Settings and whose switches and spinner write straight back into those fields. The
 * data source decides the row count and the cell for each index path, and the delegate reacts to
 * taps by pushing the pieces or orientation screens. Row indices in the display section shift with
 * MNDisplay.isPhone() and MNDisplay.isTablet(), so the row count, the cell chain and the tap
 * handler must agree on the same numbering. The table is reloaded each time the screen appears, so
 * cells always reflect the current Settings values.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import eu.ixnoria.android.CustomExceptionHandler;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.uikit.UISwitch;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgameschess.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsViewController extends UITableViewController {

	private byte uiViewController, androidAppActivity;

	/**
	 * Uses view, tableView and toolbar, which are inherited from UITableViewController rather than
	 * declared here, so super.onCreate runs before any of them are touched.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view.setBackgroundColor(0xFFDDDDDD);

		setContentView();

		final ActionBar actionBar = getActionBar();
		 actionBar.setSubtitle(R.string.kLoc_APPLE_Settings);
		 actionBar.setDisplayShowTitleEnabled(true);

		 // Clearing the table background lets the light grey set on the root view show through
		 // behind the cells.
		 tableView.setBackgroundColor(Color.TRANSPARENT);

		 tableView.setDataSource(new UITableViewDataSource() {
				@Override
				public int numberOfSectionsInTableView() { return 4; }

				@Override
				public int numberOfRowsInSection(int section) {
					// Section counts must match the branches in cellForRowAtIndexPath; a row with
					// no matching branch falls through to the empty default cell at the end.
					if (section==0) return 2; // general
					if (section==1) { // display
						// Six rows are always shown; phones add the file/rank row and tablets add
						// the orientation row. A device reporting both gets 8 rows, and one
						// reporting neither gets 6.
						int rows = 6;
						if (MNDisplay.isPhone()) rows++;
						if (MNDisplay.isTablet()) rows++;
						return rows;
					}
					if (section==2) return 1; // pieces
					if (section==3) return 1; // FICS
					return 0;
				}

				@Override
				public String titleForHeaderInSection(int section) {
					final Resources resources = SettingsViewController.this.getResources();
					if (section==0) return resources.getString(R.string.kLoc_APPLE_General);
					if (section==1) return resources.getString(R.string.kLoc_Display);
					if (section==2) return resources.getString(R.string.kLoc_Pieces);
					if (section==3) return "FICS";
					return "";
				}

				@Override
				public View cellForRowAtIndexPath(NSIndexPath indexPath) {
					final Resources resources = SettingsViewController.this.getResources();
					if (indexPath.section()==0) {
						if (indexPath.row()==0) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Sound));
							final UISwitch sw = new UISwitch(uivc_this);
							// Each switch starts from the current Settings value and writes its
							// new state straight into that static field on every click; nothing
							// here saves it elsewhere.
							sw.setOn(Settings.useSound);
							sw.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Settings.useSound = sw.isOn();
								}
							});
							cell.setAccessoryView(sw);
							return cell;
						}
						else
						if (indexPath.row()==1) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Playing_strength));
							final Spinner spinner = new Spinner(uivc_this, Spinner.MODE_DIALOG);
							final List<String> list = new ArrayList<String>();
							// The spinner lists levels in reverse, so position p stands for value
							// n-1-p. With n=5, position 0 is value 4 and a stored strength of 1
							// selects position 3.
							final int n = StrengthModel.count();
							// strongest level first
							for(int i=0; i<n; ++i) list.add(StrengthModel.nameForValue(n-1-i));
							final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(uivc_this, android.R.layout.simple_spinner_item, list);
							dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(dataAdapter);
							spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id) {
									// Applies the same reversed mapping as the list, so a
									// selection callback for the initial position stores the value
									// that was already there before StrengthModel.setValue() runs.
									Settings.playingStrength = n-1-position;
									StrengthModel.setValue();
								}

								public void onNothingSelected(AdapterView<?> parent) {}

							});
							// Sets the starting position after the listener is attached, using the
							// inverse of the mapping in onItemSelected.
							spinner.setSelection(n-1-Settings.playingStrength);
							cell.setAccessoryView(spinner);
							return cell;
						}

					}
					else
					if (indexPath.section()==1) {
						if (indexPath.row()==0) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Coordinates));
							final UISwitch sw = new UISwitch(uivc_this);
							sw.setOn(Settings.showCoordinates);
							sw.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Settings.showCoordinates = sw.isOn();
								}
							});
							cell.setAccessoryView(sw);
							return cell;
						}
						else
						if (MNDisplay.isPhone() && indexPath.row()==1) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_File_Rank));
							final UISwitch sw = new UISwitch(uivc_this);
							sw.setOn(Settings.showFileRankIndicator);
							sw.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Settings.showFileRankIndicator = sw.isOn();
								}
							});
							cell.setAccessoryView(sw);
							return cell;
						}
						else
						if ((MNDisplay.isPhone() && indexPath.row()==2) || indexPath.row()==1) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Legal_moves));
							final UISwitch sw = new UISwitch(uivc_this);
							sw.setOn(Settings.showLegalMoves);
							sw.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Settings.showLegalMoves = sw.isOn();
								}
							});
							cell.setAccessoryView(sw);
							return cell;
						}
						else
						if ((MNDisplay.isPhone() && indexPath.row()==3) || indexPath.row()==2) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Smart_move_entry));
							final UISwitch sw = new UISwitch(uivc_this);
							sw.setOn(Settings.useSmartMove);
							sw.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Settings.useSmartMove = sw.isOn();
								}
							});
							cell.setAccessoryView(sw);
							return cell;
						}
						else
						if ((MNDisplay.isPhone() && indexPath.row()==4) || indexPath.row()==3) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Fast_animation));
							final UISwitch sw = new UISwitch(uivc_this);
							sw.setOn(Settings.fastAnimation);
							sw.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Settings.fastAnimation = sw.isOn();
								}
							});
							cell.setAccessoryView(sw);
							return cell;
						}
						else
						if ((MNDisplay.isPhone() && indexPath.row()==5) || indexPath.row()==4) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Last_move));
							final UISwitch sw = new UISwitch(uivc_this);
							sw.setOn(Settings.showLastMove);
							sw.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Settings.showLastMove = sw.isOn();
								}
							});
							cell.setAccessoryView(sw);
							return cell;
						}
						else
						if ((MNDisplay.isPhone() && indexPath.row()==6) || indexPath.row()==5) {
							UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Material_balance));
							final UISwitch sw = new UISwitch(uivc_this);
							sw.setOn(Settings.useFigurines);
							sw.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Settings.useFigurines = sw.isOn();
								}
							});
							cell.setAccessoryView(sw);
							return cell;
						}
						else
						if (MNDisplay.isTablet() && ((MNDisplay.isPhone() && indexPath.row()==7) || indexPath.row()==6)) {
							UITableViewDefaultCell cell = new UITableViewDefaultCell(uivc_this);
							cell.textLabel.setText(resources.getString(R.string.kLoc_Pieces_orientation));
							return cell;
						}
					}
					else
					if (indexPath.section()==2 && indexPath.row()==0) {
						UITableViewDefaultCell cell = new UITableViewDefaultCell(uivc_this);
						// Shows the name of the currently chosen pieces font. viewDidAppear
						// rebuilds this cell, so a choice made on the pieces screen shows up on
						// return.
						cell.textLabel.setText(PiecesFonts.fontName(Settings.piecesFont));
						return cell;
					}
					else
					if (indexPath.section()==3 && indexPath.row()==0) {
						UITableViewAccessoryCell cell = new UITableViewAccessoryCell(uivc_this);
						cell.textLabel.setText("Auto-login");
						final UISwitch sw = new UISwitch(uivc_this);
						sw.setOn(Settings.fics_auto_login);
						sw.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Settings.fics_auto_login = sw.isOn();
							}
						});
						cell.setAccessoryView(sw);
						return cell;
					}
					// Fallback for any index path not matched above, so the table always gets a
					// view.
					final UITableViewDefaultCell cell = new UITableViewDefaultCell(uivc_this);
					return cell;
				}

		 });

			tableView.setDelegate(new UITableViewDelegate() {
				@Override
				public void didSelectRowAtIndexPath(UITableView tableView, View rowView, NSIndexPath indexPath) {
					// Any row in the pieces section opens the pieces chooser.
					if ((MNDisplay.isPhone() && indexPath.section()==2) || indexPath.section()==2) {
						final Intent intent = new Intent(uivc_this, PiecesViewController.class);
						pushIntent(intent);
					}
					else
					if (MNDisplay.isTablet() && indexPath.section()==1 && indexPath.row()==(MNDisplay.isPhone() ? 7 : 6)) {
						final Intent intent = new Intent(uivc_this, OrientationViewController.class);
						pushIntent(intent);
					}
				}
			});

			toolbar.setVisibility(View.GONE);

	}

	/**
	 * When allowCrashReports is exactly 1, installs a CustomExceptionHandler that is given a
	 * crashes folder under external storage. Any other value removes the process-wide default
	 * handler.
	 */
	private void tryAddExceptionHandler() {
		if (Settings.allowCrashReports==1) {
			// catch uncaught exceptions
		    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
		        Log.v(Settings.TAG, "start exception handler");
		        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
		        		this,
		        		Environment.getExternalStorageDirectory().getPath() + "/crashes",
		        		"https://crash-reports.example/crashes/upload.php"));
		    }
		}
		else {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Override
	public void viewDidAppear() {
		// Rebuilds every cell from Settings so that changes made on pushed screens, such as the
		// pieces font, appear when this screen is shown again.
		tableView.reloadData();
	}

}
