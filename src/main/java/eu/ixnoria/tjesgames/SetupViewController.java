/*
 * Runs the position set-up screen. A SetupBoardView sits in the middle, with two palettes of six
 * piece images each, one per colour index, placed above and below it in portrait or left and right
 * of it in landscape. Tapping a palette image selects it through the SetupPiecesModel that the
 * board view also holds, and the selected image wiggles until it is tapped again or another one is
 * chosen. Action-bar items change the side to move, reset or clear the board, flip it, set the
 * move number, and copy a FEN to or from the clipboard. Done hands the FEN to the engine and
 * starts a game.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.Toast;

import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

public class SetupViewController extends UIViewController
{
	/**
	 * Pieces per colour in the palette. setupPieces holds twice this many, indexed as colour * 6 +
	 * piece.
	 */
	private static final int N_SETUP_PIECES = 6;

	private SetupPiecesModel piecesModel;

	private SetupBoardView boardView;
	private UIImageView setupPieces[];
	private UIView setupPiecesView[];

	/**
	 * Icon resources for the side-to-move item, indexed by boardView.setupSide (0 or 1).
	 */
	private int ptmImage[];

	/**
	 * These items are kept so that onOptionsItemSelected can match the tapped item by reference.
	 */
	private MenuItem menuItem_Cancel;
	private MenuItem menuItem_Done;
	private MenuItem menuItem_Ptm;
	private MenuItem menuItem_Initial;
	private MenuItem menuItem_Clear;
	private MenuItem menuItem_Rotate;
	private MenuItem menuItem_FEN_from_Clipboard;
	private MenuItem menuItem_FEN_to_Clipboard;
	private MenuItem menuItem_Move_number;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait, and the landscape branch of configureScreen is laid out
		// for tablets.
		if (MNDisplay.isPhone())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		UIView container = new UIView(this);
		view.addView(container);
		view.setBackgroundColor(0xffdddddd);

		boardView = new SetupBoardView(this);
		boardView.resizeToFullPortraitPhone();
		container.addSubview(boardView);
		Log.v("Tjesgames", "ON CREATE !!!");

		piecesModel = new SetupPiecesModel();
		// The board view gets the same model that handleTouch selects into.
		boardView.piecesModel = piecesModel;

		// The images are created here but not attached to any view; layoutSetupPieces adds them to
		// the two palette views on each layout.
		setupPieces = new UIImageView[N_SETUP_PIECES * 2];
		createSetupPiecesViews();

		setupPiecesView = new UIView[2];
		setupPiecesView[0] = new UIView(this);
		setupPiecesView[1] = new UIView(this);

		container.addSubview(setupPiecesView[0]);
		container.addSubview(setupPiecesView[1]);

		setContentView();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Setup);

		ptmImage = new int[2];
		ptmImage[0] = R.drawable.ptm_white;
		ptmImage[1] = R.drawable.ptm_black;

		toolbar.setVisibility(View.GONE);
	}

	/**
	 * Builds the twelve palette images with j = c * 6 + i, so colour index 1, piece 2 gets slot 8.
	 * That slot is also its tag, which handleTouch reads.
	 */
	public void createSetupPiecesViews()
	{
		for (int c = 0; c < 2; c++)
		{
			for (int i = 0; i < N_SETUP_PIECES; i++)
			{
				final int j = c * N_SETUP_PIECES + i;

				int img = PiecesFonts.imageWithFont
					(Settings.piecesFont, c, i);

				UIImageView imageView = new UIImageView(this);
				imageView.setImageResource(img);
				setupPieces[j] = imageView;
				imageView.tag = j;
				imageView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Selection acts on finger-up only. Returning true consumes the whole
						// gesture, so ACTION_UP is delivered to this listener.
						if (event.getAction() == MotionEvent.ACTION_UP)
							handleTouch(imageView);
						return true;
					}

				} );
			}
		}
	}

	/**
	 * Centres the twelve palette images inside a width by height area, spacing them evenly along
	 * one axis chosen by horizontal. When emptySpot is set, each palette gets seven slots for its
	 * six pieces. The fixedEmptySpot flag decides whether the free slot shifts between palettes.
	 */
	private void layoutSetupPieces
	(
		int width,
		int height,
		boolean together,
		boolean horizontal,
		boolean emptySpot,
		boolean fixedEmptySpot
	)
	{
		int selected = -1;

		// The selection is cleared before the images are detached and restored at the end, so the
		// wiggle restarts on the re-added image.
		if (piecesModel.selected())
		{
			selected = piecesModel.nr();
			stopWiggle(setupPieces[selected]);
			piecesModel.deselect();
		}

		setupPiecesView[0].removeAllViews();
		setupPiecesView[1].removeAllViews();

		int i, m;

		// Both colours go into palette 0 as twelve slots centred on i - f, with f = 5.5. Example:
		// height 1300 and d 100 give dd = (1300 - 1200) / 13 + 100 = 107 in integer arithmetic.
		if (together)
		{
			float f = (N_SETUP_PIECES * 2 - 1) / 2.0f;
			int d = boardView.d;
			int dd = (height - N_SETUP_PIECES * 2 * d) /
				(N_SETUP_PIECES * 2 + 1) + d;

			if (!Settings.flip)
				m = N_SETUP_PIECES;
			else
				m = 0;

			for (i = 0; i < N_SETUP_PIECES; i++)
			{
				UIImageView imageView = setupPieces
					[m + (N_SETUP_PIECES - 1 - i)];
				setupPiecesView[0].addSubview(imageView);
				UIView.setSize(imageView, d, d);
				if (horizontal)
					UIView.setCenter(imageView, width / 2 - dd * (i - f),
						height / 2);
				else
					UIView.setCenter(imageView, width / 2,
						height / 2 + dd * (i - f));
			}


			if (!Settings.flip)
				m = 0;
			else
				m = N_SETUP_PIECES;

			for (i = 0; i < N_SETUP_PIECES; i++)
			{
				UIImageView imageView = setupPieces
					[m + i];
				setupPiecesView[0].addSubview(imageView);
				UIView.setSize(imageView, d, d);
				if (horizontal)
					UIView.setCenter(imageView, width / 2 - dd * (i +
						N_SETUP_PIECES - f), height / 2);
				else
					UIView.setCenter(imageView, width / 2,
						height / 2 + dd * (i + N_SETUP_PIECES - f));
			}
		}
		else
		{
			// Separate palettes. In the landscape call (vertical, emptySpot set, not fixed), f = 3
			// and movable_empty_ shifts palette 0 down one slot. Palette 0 then fills slots -2..3
			// times dd from the centre, leaving the top slot free, and palette 1 fills -3..2,
			// leaving the bottom slot free.
			int movable_empty_;
			if (emptySpot && !fixedEmptySpot)
				movable_empty_ = 1;
			else
				movable_empty_ = 0;

			int empty_;
			if (emptySpot)
				empty_ = 1;
			else
				empty_ = 0;

			float f = (N_SETUP_PIECES + empty_ - 1) / 2.0f;
			float d = boardView.d;
			// Portrait example with width 720, d 80 and no empty slot: dd = (720 - 480) / 7 + 80 ≈
			// 114.3, so the six centres run from 360 - 2.5 * dd ≈ 74.3 to ≈ 645.7.
			float dd = (((horizontal) ? width : height) - (N_SETUP_PIECES +
				empty_) * d) / (N_SETUP_PIECES + empty_ + 1) + d;

			// Unflipped, palette 0 takes colour index 0 (slots 0..5). A flip hands it colour index
			// 1.
			if (Settings.flip)
				m = N_SETUP_PIECES;
			else
				m = 0;

			for (i = 0; i < N_SETUP_PIECES; i++)
			{
				// The index counts down while the offset counts up. In the horizontal case palette
				// 0 therefore reads m..m+5 from left to right, the same as palette 1.
				UIImageView imageView = setupPieces
					[m + N_SETUP_PIECES - 1 - i];
				setupPiecesView[0].addSubview(imageView);
				UIView.setSize(imageView, (int)d, (int)d);
				if (horizontal)
					UIView.setCenter(imageView, CGPoint.Make(width / 2 - (i -
						f) * dd, height / 2));
				else
					UIView.setCenter(imageView, CGPoint.Make(width / 2,
						height / 2 + (i + movable_empty_ - f) * dd));
			}

			if (Settings.flip)
				m = 0;
			else
				m = N_SETUP_PIECES;

			for (i = 0; i < N_SETUP_PIECES; i++)
			{
				UIImageView imageView = setupPieces
					[m + i];
				setupPiecesView[1].addSubview(imageView);
				UIView.setSize(imageView, (int)d, (int)d);
				if (horizontal)
					UIView.setCenter(imageView, CGPoint.Make((int)(width /
						2 + (i + movable_empty_ - f) * dd), height / 2));
				else
					UIView.setCenter(imageView, CGPoint.Make(width / 2,
						height / 2 + (i - f) * dd));
			}
		}

		// -1 means nothing was selected; real piece numbers are 0..11.
		if (selected != -1)
		{
			piecesModel.select(selected);
			startWiggle(setupPieces[selected]);
		}
	}

	// Rotates the piece back and forth around its centre to mark it as selected
	private void startWiggle(UIImageView v)
	{
		float deg = 4.583662f;
		Animation animation = new RotateAnimation(deg, - deg,
			boardView.d / 2, boardView.d / 2);
		// Each swing takes 140 ms, and REVERSE makes it swing back. This repeats until stopWiggle
		// clears the animation.
		animation.setDuration(140);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		v.startAnimation(animation);
	}

	private void stopWiggle(UIImageView v)
	{
		v.clearAnimation();
	}

	private void handleCancel()
	{
		dismissModalViewController();
	}

	private void handleDone()
	{
		// If the position is not correct, the method returns here: the screen stays open and no
		// engine call is made.
		if (boardView.setup_IsCorrectPosition(true) == false)
			return;

		// Switches the engine to the traditional variant and gives it the FEN. Move generation and
		// the copy into GameController.p_posdata follow that call.
		JNI.variantSet(JNI.VARIANT_TRADITIONAL);
		String fen = boardView.setup_getFenPosition();
		JNI.setupFenPosition(fen);
		GameController.gameFen = fen;
		JNI.legalMovegen();
		JNI.posdataCopy(GameController.p_posdata);
		GameController.startNewGame(fen);
		dismissModalViewController();
	}

	private void handlePtm()
	{
		// Toggles between 0 and 1. The value indexes ptmImage.
		boardView.setupSide = 1 - boardView.setupSide;
		updatePtm();
	}

	private void handleInitial()
	{
		boardView.setup_InitialPosition();
		// updateAll refreshes the side-to-move icon after the board reset.
		updateAll();
	}

	private void handleClear()
	{
		boardView.setup_EmptyPosition();
		updateAll();
	}

	private void handleRotate()
	{
		Settings.flip = ! Settings.flip;

		boardView.adjustToSize();

		// Re-running the layout with the current configuration moves each colour to the other
		// palette, because layoutSetupPieces picks m from Settings.flip.
		Configuration config = getResources().getConfiguration();
		configureScreen(config);
	}

	private void handleMoveNumber()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.kLoc_Enter_move_number);
		// The field is prefilled with the current number and fully selected, so typing replaces
		// it. The keyboard is numeric.
		String str = "" + boardView.move_number;
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText(str);
		input.setSelection(0, str.length());
		alert.setView(input);
		alert.setPositiveButton(R.string.kLoc_OK,
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String text = input.getText().toString();
				// Stored as parsed, with no range check. Cancel leaves the value unchanged.
				boardView.move_number =
					NSString.integerValue(text);
			}
		});

		alert.setNegativeButton(R.string.kLoc_APPLE_Cancel,
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		alert.show();
	}

	private void handleFENtoClipboard()
	{
		// Copies the board's FEN as plain text labelled FEN and confirms it with a short toast.
		String fen = boardView.setup_getFenPosition();
		ClipboardManager clipboard = (ClipboardManager)
			getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("FEN", fen);
		clipboard.setPrimaryClip(clip);
		String text = MNKit.getString(R.string.kLoc_FEN_copied);
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(this, text, duration);
		toast.show();
	}

	private void handleFENfromClipboard()
	{
		ClipboardManager clipboard = (ClipboardManager)
			getSystemService(CLIPBOARD_SERVICE);
		// A null clipboard, clip, first item or item text ends the method without changing the
		// board.
		if (clipboard == null)
			return;
		ClipData data = clipboard.getPrimaryClip();
		if (data != null)
		{
			ClipData.Item item = data.getItemAt(0);
			if (item != null)
			{
				CharSequence text = item.getText();
				if (text != null)
				{
					String fen = "" + text.toString();
					// Hands the FEN to the board view and refreshes the side-to-move icon. The
					// toast reuses the kLoc_FEN_copied message.
					boardView.setup_FenPosition(fen);
					updateAll();
					String message = MNKit.getString
						(R.string.kLoc_FEN_copied);
					int duration = Toast.LENGTH_SHORT;

					Toast toast = Toast.makeText(this,
						message, duration);
					toast.show();
				}
			}
		}
	}

	/**
	 * Tapping the selected piece deselects it, and tapping another piece moves the selection,
	 * stopping the old wiggle first. Example: with piece 3 selected, a tap on 8 stops 3 and leaves
	 * 8 selected and wiggling.
	 */
	private void handleTouch(UIImageView imageView)
	{
		int tag = imageView.tag;

		if (piecesModel.selected())
		{
			int i = piecesModel.nr();
			stopWiggle(setupPieces[i]);
			if (i == tag)
			{
				piecesModel.deselect();
				return;
			}
		}

		piecesModel.select(tag);
		startWiggle(imageView);
	}

	private void updatePtm()
	{
		int c = boardView.setupSide;

		// menuItem_Ptm stays null until onCreateOptionsMenu has run.
		if (menuItem_Ptm != null)
			menuItem_Ptm.setIcon(ptmImage[c]);
	}

	private void updateAll()
	{
		updatePtm();
	}

	@Override
	public void configureScreen(Configuration config)
	{
		super.configureScreen(config);

		int w, h;

		// Orientations other than portrait and landscape leave the layout as it is.
		switch (config.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			boardView.resizeToFullPortraitPhone();
			w = MNDisplay.getWidth();
			h = MNDisplay.getHeight() - MNDisplay.navbarHeight;
			// Portrait example: a screen 1280 high with a navbar of 96 and a board 720 high gives
			// h = (1184 - 720) / 2 = 232. Palette 1 then fills 0..232, the board is centred at 592
			// (232..952), and palette 0 fills 952..1184.
			h = (h - boardView.height()) / 2;
			int y = h;
			layoutSetupPieces(w, h, false, true, false, false);
			UIView.setFrame(setupPiecesView[0], 0, boardView.height() +
				y, w, h);
			UIView.setFrame(setupPiecesView[1], 0, 0, w, h);
			h = MNDisplay.getHeight() - MNDisplay.navbarHeight;
			UIView.setCenter(boardView, MNDisplay.getWidth() / 2, h / 2);
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			h = MNDisplay.getHeight();
			h -= MNDisplay.actionBarHeight;
			boardView.resizeToLandscapeTablet();
			w = MNDisplay.getWidth();
			// Splits the width left and right of the board: palette 0 goes on the left and palette
			// 1 on the right. Each is h tall, which is the screen height minus the action bar.
			w = (w - boardView.width()) / 2;
			int x = w;
			layoutSetupPieces(w, h, false, false, true, false);

			UIView.setFrame(setupPiecesView[0], 0, 0, w, h);
			UIView.setFrame(setupPiecesView[1], boardView.width() + x,
				0, w, h);
			w = MNDisplay.getWidth();
			UIView.setCenter(boardView, w / 2, h / 2);
			break;
		}
	}

	@Override
	public void viewDidAppear()
	{
		// Lays out for the current configuration before refreshing the icon.
		configureScreen();
		updatePtm();
	}

	@Override
	public void viewDidDisappear()
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		configureScreen(newConfig);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Cancel and Done always show as text in the bar.
		MenuItem cancelItem = menu.add(R.string.kLoc_APPLE_Cancel);
		menuItem_Cancel = cancelItem;
		cancelItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS |
			MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem doneItem = menu.add(R.string.kLoc_APPLE_Done);
		menuItem_Done = doneItem;
		doneItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS |
			MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem ptmItem = menu.add("");
		menuItem_Ptm = ptmItem;
		ptmItem.setIcon(ptmImage[boardView.setupSide]);
		ptmItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem initialItem = menu.add("");
		menuItem_Initial = initialItem;
		initialItem.setIcon(R.drawable.subway_icon_196);
		initialItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem clearItem = menu.add("");
		menuItem_Clear = clearItem;
		clearItem.setIcon(R.drawable.subway_icon_163);
		clearItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// On phones the rotate item has text only and no show-as-action flag. On tablets it is an
		// icon in the bar.
		if (MNDisplay.isPhone())
		{
			menuItem_Rotate = menu.add(R.string.kLoc_Rotate_board);
		}
		else
		{
			MenuItem rotateItem = menu.add("");
			menuItem_Rotate = rotateItem;
			rotateItem.setIcon(R.drawable.ic_rotate);
			rotateItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		menuItem_Move_number = menu.add("Move number");

		menuItem_FEN_from_Clipboard = menu.add(R.string.kLoc_FEN_from_Clipboard);
		menuItem_FEN_to_Clipboard = menu.add(R.string.kLoc_FEN_to_Clipboard);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items are matched against the references stored in onCreateOptionsMenu; any other item
		// goes to the superclass.
		if (item == menuItem_Cancel)
			handleCancel();
		else
		if (item == menuItem_Done)
			handleDone();
		else
		if (item == menuItem_Ptm)
			handlePtm();
		else
		if (item == menuItem_Initial)
			handleInitial();
		else
		if (item == menuItem_Clear)
			handleClear();
		else
		if (item == menuItem_Rotate)
			handleRotate();
		else
		if (item == menuItem_Move_number)
			handleMoveNumber();
		else
		if (item == menuItem_FEN_to_Clipboard)
			handleFENtoClipboard();
		else
		if (item == menuItem_FEN_from_Clipboard)
			handleFENfromClipboard();
		else
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Back is swallowed. The screen closes through Cancel or Done, which call
	 * dismissModalViewController.
	 */
	@Override
	public void onBackPressed()
	{
	}
}
