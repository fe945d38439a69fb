package eu.ixnoria.tjesgames;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.foundation.NSTimer;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UIBarButtonItem;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UISwitch;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UIToolbar;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.fics.FICSObserveDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSPlayDelegate;
import eu.ixnoria.utils.ScreenShot;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class BoardViewController extends UIViewController implements
		BoardDelegate, PtmDelegate, EngineDelegate, ClockDelegate,
		TablebasesProviderDelegate, NewGameDelegate, FICSObserveDelegate,
		FICSPlayDelegate, MNFileSelectorDelegate, GamesDelegate,
		GameControllerListener {

	private PlayBoardView boardView;
	public int kind;
	private UIBarButtonItem backwardAllButton;
	private UIBarButtonItem backwardButton;
	private UIBarButtonItem forwardButton;
	private UIBarButtonItem playButton;
	private UIBarButtonItem forwardAllButton;
	private UIToolbar toolbar2;

	private int tim[];
	private UILabel _timeLabel[];
	private NSTimer _clockTimer;
	private UILabel _clockSet;
	private UILabel _clockStart;
	private UILabel _clockStop;

	private int _clockColor;

	private int toolbarState;

	private boolean isFullScreen;

	ToggleButton color_sw;
	private boolean weWantWhite;
	private int orig_variant;
	private boolean uitstapje;

	private void setButtonBar() {
		toolbar2 = new UIToolbar(this);

		// Define button
		backwardAllButton = new UIBarButtonItem(this);
		{
			backwardAllButton
					.setImageResource(R.drawable.subway_icon_150);
			backwardAllButton.setContentDescription(MNKit
					.getString(R.string.kLoc_acc_Beginning));
			backwardAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(
						View v) {
					handleBackwardAll();
				}
			});
		}

		backwardButton = new UIBarButtonItem(this);
		{
			backwardButton
					.setImageResource(R.drawable.subway_icon_145_2);
			backwardButton.setContentDescription(MNKit
					.getString(R.string.kLoc_acc_Backward));
			backwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(
						View v) {
					handleBackward();
				}
			});
		}

		forwardButton = new UIBarButtonItem(this);
		{
			forwardButton
					.setImageResource(R.drawable.subway_icon_145);
			forwardButton.setContentDescription(MNKit
					.getString(R.string.kLoc_acc_Forward));
			forwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(
						View v) {
					handleForward();
				}
			});
		}

		// Define button
		forwardAllButton = new UIBarButtonItem(this);
		{
			forwardAllButton
					.setImageResource(R.drawable.subway_icon_151);
			forwardAllButton.setContentDescription(MNKit
					.getString(R.string.kLoc_acc_End));
			forwardAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(
						View v) {
					handleForwardAll();
				}
			});
		}

		playButton = new UIBarButtonItem(this);
		{
			playButton
					.setImageResource(R.drawable.glyphish_20_gear2_gray);
			playButton.setContentDescription(MNKit
					.getString(R.string.kLoc_acc_move));
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(
						View v) {
					handleEngine();
				}
			});
		}

		// Kind 15 gets an empty toolbar. Kind 11 adds jump-to-start and jump-to-end only on
		// tablets, plus the engine button. All other kinds get just back and forward, centred
		// between spacers.
		if (kind == 15) {
			// no toolbar items for this kind
		} else if (kind == 11) {
			ArrayList<View> items = new ArrayList<View>();

			if (MNDisplay.isTablet()) {
				items.add(backwardAllButton);
			}

			items.add(backwardButton);
			items.add(forwardButton);
			
			if (MNDisplay.isTablet()) {
				items.add(forwardAllButton);
			}

			items.add(playButton);

			toolbar2.setToolbarItems(items);
		} else {
			ArrayList<View> items = new ArrayList<View>();
			items.add(UIBarButtonItem.space(this));
			items.add(backwardButton);
			items.add(forwardButton);
			items.add(UIBarButtonItem.space(this));

			toolbar2.setToolbarItems(items);
		}
	}

	private void handleBackwardAll() {
		if (GameController.act == 1)
			return;

		boardView.deselectSquare();

		if (!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {

			// The clock is paused while the position changes and restarted afterwards, so it
			// follows whichever side is to move at the new position.
			if (JNI.useClockGet()) {
				stop();
			}

			// A do-while is sound here because the enclosing check guarantees at least one step
			// back before the root is reached.
			do {
				JNI.ourPtrMoveBackward();
			} while (!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr())));

			if (JNI.useClockGet()) {
				start();
			}

			// A multi-move jump redraws the whole board instead of animating it.
			GameController ctrl = GameController.sharedInstance();
			ctrl.update(this);
		}
	}

	private void handleBackward() {
		if (GameController.act == 1)
			return;

		boardView.deselectSquare();

		if (!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {
			// The move must be read before stepping back, because afterwards the pointer sits on
			// the earlier node. The animation needs it to undo that move.
			long move = JNI.nodeM(JNI.ptrNode(JNI.ourPtr()));

			if (JNI.useClockGet()) {
				stop();
			}

			JNI.ourPtrMoveBackward();

			if (JNI.useClockGet()) {
				start();
			}

			// Buttons stay blocked while the animation runs.
			blockButtons();
			boardView.startComputerAnimationBackward(move);
		}
	}

	// move forward.
	private void handleForward() {
		if (GameController.act == 1)
			return;

		boardView.deselectSquare();

		if (!JNI.nodeIsLeaf(JNI.ptrNode(JNI.ourPtr()))) {

			if (JNI.useClockGet()) {
				stop();
			}

			JNI.ourPtrMoveForward();

			if (JNI.useClockGet()) {
				start();
			}

			// fetch the next move, then step back so it can be animated
			long move = JNI.nodeM(JNI.ptrNode(JNI.ourPtr()));
			JNI.ourPtrMoveBackward();

			blockButtons();
			boardView.startComputerAnimationForward_mute(move, true);
		}
	}

	private void handleForwardAll() {

		if (GameController.act == 1)
			return;

		boardView.deselectSquare();

		if (!JNI.nodeIsLeaf(JNI.ptrNode(JNI.ourPtr()))) {

			if (JNI.useClockGet()) {
				stop();
			}

			// The enclosing check guarantees at least one forward step before the leaf is reached.
			do {
				JNI.ourPtrMoveForward();
			} while (!JNI.nodeIsLeaf(JNI.ptrNode(JNI.ourPtr())));

			if (JNI.useClockGet()) {
				start();
			}

			GameController.sharedInstance().update(this);
		}
	}

	private void handleZoomIn() {
		isFullScreen = true;
		configureScreen();
	}

	private void handleZoomOut() {
		isFullScreen = false;
		configureScreen();
	}

	private void handlePtm() {
		handleEngine();
	}

	private void handleEngine() {

		Engine e = Engine.sharedInstance();
		// While the engine holds its lock, the same button asks it to stop instead of starting a
		// new search.
		if (e.engineIsLocked()) {
			e.requestStop();
		} else {

			// In these kinds or phase the engine button has no effect.
			if ((kind == 6 && GameController.players == 2) || kind == 15
					|| kind == 8 || kind == 10 || kind == 9
					|| GameController.phase == 1) {
				// do nothing
			} else {
				boardView.clearLastMove();
				boardView.deselectSquare();
				Engine eng = Engine.engine(this, this);
				eng.startThink();

			}
		}
	}

	private void handleSetup() {
		Intent intent = new Intent(this, SetupViewController.class);
		pushModalIntent(intent);
	}

	private void handleNewGame() {

		// The colour and variant are snapshotted so Cancel can undo them. The variant spinner
		// writes JNI.variantSet immediately, so Cancel must restore orig_variant. weWantWhite is
		// the inverse of Settings.flip.
		weWantWhite = (Settings.flip == false);
		orig_variant = JNI.variantGet();

		UITableView tbl = new UITableView(this);
		{
			tbl.setBackgroundColor(Color.TRANSPARENT);
			tbl.setDataSource(new UITableViewDataSource() {
				@Override
				public int numberOfSectionsInTableView() {
					int count = 2;
					return count;
				}

				// Sections are counted down one at a time: section 0 has two rows (colour,
				// engine), section 1 has one (variant), and any other section has none.
				public int numberOfRowsInSection(int section) {
					int count = 0;

					if (section == 0) {
						count += 1; // Color
						count += 1; // engine
					}
					--section;

					if (section == 0) {
						count += 1; // variant
					}
					return count;
				}

				public String titleForHeaderInSection(int section) {
					String ret = "";
					if (section == 0) {
						ret = getResources().getString(
								R.string.kLoc_APPLE_Settings);
					}
					--section;

					if (section == 0) {
						ret = getResources()
								.getString(R.string.kLoc_Variant);
					}

					return ret;
				}

				public View cellForRowAtIndexPath(NSIndexPath ip) {

					UITableViewCell cell = null;

					// We maken het eenvoudig
					int sec = ip.section();
					int row = ip.row();

					// Rows and sections are consumed by decrementing, the same way as in
					// numberOfRowsInSection. Any index not matched falls through to an empty
					// default cell.
					if (sec == 0) {
						if (row == 0) {
							UITableViewAccessoryCell acc = new UITableViewAccessoryCell(
									BoardViewController.this);
							cell = acc;

							final ToggleButton sw = new ToggleButton(
									BoardViewController.this);
							color_sw = sw;

							acc.textLabel
									.setText(getResources().getString(
											R.string.kLoc_Color));

							// Checked shows colour 0's name and means playing white.
							sw.setTextOn(GameController.colorName(0));
							sw.setTextOff(GameController.colorName(1));

							sw.setChecked(weWantWhite); // true: we want white

							sw.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(
										View v) {
									weWantWhite = sw.isChecked();
								}
							});

							acc.setAccessoryView(sw);

							return cell;
						}

						--row;
						if (row == 0) {
							UITableViewAccessoryCell acc = new UITableViewAccessoryCell(
									BoardViewController.this);
							cell = acc;

							acc.textLabel.setText(getResources().getString(
									R.string.kLoc_Engine));

							final UISwitch sw = new UISwitch(
									BoardViewController.this);
							sw.setOn(GameController.players == 1);

							sw.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(
										View v) {
									// Switch on means one player against the engine; off means two
									// players.
									GameController.players = ((sw.isOn()) ? 1
											: 2);
								}
							});

							acc.setAccessoryView(sw);
							return cell;
						}
						--row;
					}

					--sec;
					if (sec == 0) {
						if (row == 0) {
							UITableViewAccessoryCell acc = new UITableViewAccessoryCell(
									BoardViewController.this);
							cell = acc;

							acc.textLabel
									.setText(getResources().getString(
											R.string.kLoc_Variant));

							final Spinner spin = new Spinner(
									BoardViewController.this,
									Spinner.MODE_DIALOG);

							// create an adapter from strings available. There
							// must be a better way, but this works...
							List<String> list = new ArrayList<String>();

							list.add(MNKit
									.getString(R.string.kLoc_Traditional));
							list.add(MNKit
									.getString(R.string.kLoc_Chess960));
							list.add(MNKit.getString(R.string.kLoc_Chess256));
							list.add(MNKit
									.getString(R.string.kLoc_Peasants_revolt));
							// The spinner position is passed straight to JNI.variantSet, so this
							// list order must match the variant numbering. The last entry only
							// exists when Pro is unlocked.
							if (Pro.isUnlocked()) {
								list.add(MNKit
										.getString(R.string.kLoc_Forwards_chess));
							}

							ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
									BoardViewController.this,
									android.R.layout.simple_spinner_item, list);

							dataAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

							spin.setAdapter(dataAdapter);

							spin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> parent,
										View view, int pos, long id) {
									JNI.variantSet(pos);
								}

								public void onNothingSelected(
										AdapterView<?> parent) {
								}
							});

							spin.setSelection(JNI.variantGet());
							acc.setAccessoryView(spin);
							return cell;
						}
					}

					cell = new UITableViewDefaultCell(BoardViewController.this);
					return cell;
				}
			});
		}

		UIAlertView alert = new UIAlertView(this);
		{
			alert.setTitle(R.string.kLoc_New_game);

			alert.setView(tbl);

			alert.setPositiveButton(R.string.kLoc_Create,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Board orientation only changes on Create; Cancel leaves
							// Settings.flip as it was.
							Settings.flip = (weWantWhite == false);
							uitstapje = true;
							handleCreateNewGame();
						}
					});

			alert.setNegativeButton(R.string.kLoc_APPLE_Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							JNI.variantSet(orig_variant);
							handleCancelNewGame();
						}
					});
		}
		alert.show();
	}

	private void handleSaveGame() {
		// The delegate is handed over through a static field before the activity is pushed.
		SaveViewController.staticDelegate = this;
		Intent intent = new Intent(this, SaveViewController.class);
		pushModalIntent(intent);
	}

	private void handleLoadGame() {
		DatabasesViewController.static_gamesDelegate = this;
		Intent intent = new Intent(this, DatabasesViewController.class);
		pushModalIntent(intent);
	}

	private void handleExportPxnToClipboard() {

		String pxn = NSString.initWithData_encoding(GameController
				.sharedInstance().gameAsData(), 4);

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData clip = ClipData.newPlainText("PXN", pxn);
		clipboard.setPrimaryClip(clip);

		String msg = MNKit.getString(R.string.kLoc_Game_copied);

		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(this, msg, duration);
		toast.show();
	}

	private void handleImportPgnFromClipboard() {

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		if (clipboard != null) {
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != null) {
				ClipData.Item item = clip.getItemAt(0);
				if (item != null) {
					CharSequence text = item.getText();
					if (text != null) {
						text.toString();
					}
				}
			}
		}
	}

	private void handleRotateBoard() {
		Settings.flip = (Settings.flip == false);
		boardView.updatePiecesViews(true);
	}

	private void handleExportBoardToStorage() {

		ScreenShot m = new ScreenShot(boardView);
		Bitmap bitmap = m.snap();

		String file_path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + "image.png";

		try {
			FileOutputStream fos = new FileOutputStream(file_path);
			// PNG is lossless, so Bitmap.compress ignores the quality value of 0.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
			fos.close();

			MediaStore.Images.Media.insertImage(getContentResolver(),
					file_path, "image.png", MNKit
							.getString(R.string.app_name) + " image");

			String msg = MNKit.getString(R.string.kLoc_Image_saved);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, msg, duration);
			toast.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void updateTimeLabels() {

		tim[0] = JNI.gameClockGetTime(0);
		tim[1] = JNI.gameClockGetTime(1);

		boolean isFlipped = boardView.isFlipped();
		int color;
		String timeLabelTextWhite = "";
		String timeLabelTextBlack = "";
		if (tim[0] < 0) {
			timeLabelTextWhite = "00:00";
			color = Color.RED;
		} else {
			// Rounds up so any remaining fraction of a second still shows, e.g. 61500 ms becomes
			// 62 s, shown as "01:02", and 1 ms shows "00:01". Exactly 0 ms shows "00:00" in the
			// normal colour, because only negative times turn red. Minutes are not capped, so 6000
			// s shows "100:00".
			int wt = (int) Math.ceil((double) tim[0] / 1000);
			int min = wt / 60; // integer division
			int sec = wt - min * 60;
			timeLabelTextWhite = String.format("%02d", min) + ":"
					+ String.format("%02d", sec);

			color = _clockColor;
		}
		// Slot 0 holds white's time unless the board is flipped, so the two labels swap when the
		// board is rotated.
		_timeLabel[isFlipped ? 1 : 0].setTextColor(color);
		_timeLabel[isFlipped ? 1 : 0].setText(timeLabelTextWhite);

		if (tim[1] < 0) {
			timeLabelTextBlack = "00:00";
			color = Color.RED;
		} else {
			int bt = (int) Math.ceil((double) tim[1] / 1000);

			int min = bt / 60; // integer division
			int sec = bt - min * 60;
			timeLabelTextBlack = String.format("%02d", min) + ":"
					+ String.format("%02d", sec);
			color = _clockColor;
		}
		_timeLabel[isFlipped ? 0 : 1].setTextColor(color);
		_timeLabel[isFlipped ? 0 : 1].setText(timeLabelTextBlack);
	}

	private void start() {
		// The clock side is taken from the current position, so callers stop the clock, move the
		// game pointer, then call start() to charge the new side to move.
		JNI.gameClockSetSide(JNI.side());
		JNI.gameClockStart();
		// Any earlier timer is cancelled first, so only one repeating tick updates the labels at a
		// time.
		if (_clockTimer != null) {
			_clockTimer.invalidate();
			_clockTimer = null;
		}

		TimerTask t = new TimerTask() {
			@Override
			public void run() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						updateTimeLabels();

						// Once either side reaches zero or below, stop() cancels this timer, so no
						// further ticks happen until start() runs again.
						if (tim[0] <= 0 || tim[1] <= 0) {
							stop();
						}

						if (kind == 8) {

							CloudSession cl = CloudSession.sharedInstance();
							if (cl.isFast) {
								int our_color = CloudSession.sharedInstance()
										.ourColor();
								// This assumes the two colours are 0 and 1, which are also the
								// indexes into tim.
								int opp_color = 1 - our_color;

								if (tim[opp_color] <= 0) {
									// Cloud, flag
									handleCloudClockWin();
								}
							}
						}

					}
				});
			}
		};
		// Repeats every 1/20 s (50 ms). The task runs off the UI thread, which is why the labels
		// are updated through runOnUiThread.
		_clockTimer = NSTimer.timerWithTimeInterval_task_repeats(
				1.0 / 20.0, t, true);
		// Clearing act lets the navigation and clock handlers run again, since each of them
		// returns early while act == 1.
		GameController.act = 0;
	}

	private void stop() {
		JNI.gameClockStop();
		if (_clockTimer != null) {
			_clockTimer.invalidate();
			_clockTimer = null;
		}
	}

	private void handleClock() {

		if (GameController.act == 1)
			return;

		ClockViewController.static_delegate = this;

		Intent intent = new Intent(this, ClockViewController.class);
		pushModalIntent(intent);
	}

	private void handleTapClockSet() {
		handleClock();
	}

	private void handleTapClockStart() {
		// Pressing start always swaps the visible labels, but the clock itself only runs outside
		// phase 1.
		_clockSet.setHidden(true);
		_clockStart.setHidden(true);
		_clockStop.setHidden(false);

		if (GameController.phase != 1) {
			start();
		}
	}

	private void handleTapClockStop() {
		_clockSet.setHidden(false);
		_clockStart.setHidden(false);
		_clockStop.setHidden(true);
		stop();
	}

	private void cloudFinishGameGui() {
		toolbarState = 2;

		// Rebuilds the options menu so it reflects the new toolbarState.
		invalidateOptionsMenu();
	}

}
