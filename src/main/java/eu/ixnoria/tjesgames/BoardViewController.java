/*
 * Runs the chess board screen as an Android activity whose integer `kind` extra, read once in
 * onCreate, chooses the layout, the toolbar, the menu and how moves are handled. onCreate sets up
 * engine, clock and provider state for that kind. initScreen then builds the views,
 * configureScreen places them for the current orientation, and setToolbar fills the bottom bar;
 * viewDidAppear later starts clocks, cloud polling or the demo engine. Moves from the board and
 * from FICS enter through doMove, engine moves through doneThinking, and each one ends in an
 * animation callback that feeds GameController and redraws through update. Shared state lives in
 * statics: the native game tree behind JNI, GameController's phase, act and players, CloudSession,
 * FICS.fics and Settings.flip.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.ixnoria.chat.ChatView;
import eu.ixnoria.chat.MessagesAdapter;
import eu.ixnoria.cloud.CloudChatController;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.cloud.TGWS;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.foundation.NSData;
import eu.ixnoria.lib.foundation.NSDate;
import eu.ixnoria.lib.foundation.NSDateFormatter;
import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.foundation.NSTimer;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.mnkit.MNJSON;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.lib.mnkit.MNTextOverlay;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UIBarButtonItem;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UINavigationBar;
import eu.ixnoria.lib.uikit.UISwitch;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.lib.uikit.UIToolbar;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.ChessOpeningsProvider;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.TablebasesEntry;
import eu.ixnoria.tjesgameschess.TablebasesProvider;
import eu.ixnoria.tjesgameschess.fics.FICS;
import eu.ixnoria.tjesgameschess.fics.FICSChatViewController;
import eu.ixnoria.tjesgameschess.fics.FICSChatsController;
import eu.ixnoria.tjesgameschess.fics.FICSData;
import eu.ixnoria.tjesgameschess.fics.FICSObserveDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSOffer;
import eu.ixnoria.tjesgameschess.fics.FICSPlayDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSPlayerViewController;
import eu.ixnoria.utils.ScreenShot;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller of the board screen; `kind` picks the mode, and the handlers branch on it: 8 follows
 * CloudSession, 9 compares the side to move with FICS.fics.ourColor(), 15 checks moves against
 * puzzleEpd best moves, 17 lets the engine play itself in demo mode.
 *
 * Board screen controller: lays out the board, side panels and toolbars for each orientation, and
 * keeps the toolbar buttons, clocks and text labels in step with the game tree.
 *
 * Controller for the board screen. Each configureView_ variant lays out the same fields (board,
 * clocks, figurines, comment) for one mode, branching on orientation. Any orientation other than
 * portrait or landscape leaves the view untouched.
 */
public class BoardViewController extends UIViewController
		implements BoardDelegate, PtmDelegate, EngineDelegate, ClockDelegate, TablebasesProviderDelegate,
		NewGameDelegate, FICSObserveDelegate, FICSPlayDelegate, MNFileSelectorDelegate, GamesDelegate, GameControllerListener {

	/**
	 * When false, onCreateOptionsMenu adds only the last-move label and the side-to-move item.
	 * ficsHandlePlayEnd clears it and invalidates the menu, so a finished FICS game shows no
	 * resign, draw or request actions.
	 */
	public boolean showMenu = true;

	/**
	 * Set to the current instance by initScreen when kind is 11; being static, it is shared by
	 * every instance of this class.
	 */
	private static BoardViewController analyzeViewController = null;

	/**
	 * Read from the launching intent in onCreate and never changed afterwards. A value without its
	 * own branch in configureScreen, such as 6 or 15, is laid out by configureView_Play.
	 */
	public int kind;

	/**
	 * Puzzle state for kind 15. The EPD, title, hint and next flag are copied from the static_
	 * fields by configureEpd_title_hint_hasNext. puzzleIsGood is recomputed in doMove for each
	 * move and read in userAnimationEnded to grade it.
	 */
	private EPD puzzleEpd;
	private String puzzleTitle;
	private String puzzleHint;
	private boolean puzzleHasNext;
	private PuzzlesModel puzzleModel;
	private boolean puzzleIsGood;

	/**
	 * Guards the Confirm and Cancel pair of the cloud send bar. setCloudSendToolbar sets it to
	 * true and the first tap on either button clears it, so a quick second tap cannot send or take
	 * back the move twice.
	 */
	private boolean sendButtonsEnabled;
	/**
	 * Clock refresh rate in ticks per second: start() schedules its repeating timer every 1.0 /
	 * FREQ seconds, which is 0.05 s at 20.
	 */
	private final int FREQ = 20;

	/**
	 * States of the cloud (kind 8) bottom bar that setToolbar switches on. Default shows the draw,
	 * flag and chat buttons, send shows Cancel and Confirm for a move not yet sent, and empty
	 * shows only chat once the game has ended.
	 */
	private final int TOOLBAR_STATE_CLOUD_DEFAULT = 0;
	private final int TOOLBAR_STATE_CLOUD_SEND = 1;
	private final int TOOLBAR_STATE_CLOUD_EMPTY = 2;

	/**
	 * True from blockButtons until the next updateButtons, that is while a move animation or
	 * engine search is running; onBackPressed ignores Back while it is set.
	 */
	private boolean isButtonsBlocked = false;

	/**
	 * Written by handleZoomIn and handleZoomOut just before they ask for a new layout.
	 */
	private boolean isFullScreen;

	private PlayBoardView boardView;

	/**
	 * Message drawn over the move table in the openings and tablebases layouts. update shows it
	 * when the book has no entry for the position or the tablebase provider does not know the
	 * position.
	 */
	private MNTextOverlay textOverlay;

	/**
	 * Captured-piece strips. Index 0 sits at the lower edge of the board and index 1 at the upper
	 * edge. They stay null for kinds 13, 14 and 15, so every layout tests index 0 before touching
	 * them.
	 */
	private FigurinesView figurinesView[] = new FigurinesView[2];

	private Figurines figurines;
	private PtmItem ptmItem;
	private UILabel commentLabel;
	private UILabel ecoLabel;
	/**
	 * Created in onCreateOptionsMenu, so it only exists once the action bar menu has been built;
	 * update checks menuItem_Last_move before writing to it.
	 */
	private UILabel last_move_label;
	/**
	 * Both buttons are created again by each setCloudDefaultToolbar call; disableCloudActions and
	 * enableCloudActions act on the claim-flag button from the latest bar.
	 */
	private Button cloudAcceptDrawButton;
	private Button cloudClaimFlagButton;

	/**
	 * Filled by whoever opens a kind 15 screen before the activity starts; onCreate copies the
	 * model, and configureEpd_title_hint_hasNext copies the rest into the instance fields.
	 */
	public static PuzzlesModel static_model;
	public static EPD static_epd;
	public static String static_title;
	public static String static_hint;
	public static boolean static_hasNext;

	/**
	 * Only the provider for the current kind is created: openings for 13 in onCreate, tablebases
	 * for 14 as the shared instance with this controller as its delegate.
	 */
	private TablebasesProvider tablebasesProvider;
	private ChessOpeningsProvider openingsProvider;

	/**
	 * Each cloud layout call makes a new chat controller and chat view, so a rotation replaces
	 * both; the chat fetch in pollTimerFired writes into whichever controller is current at that
	 * moment.
	 */
	private CloudChatController chatController;
	private ChatView cloudChatView;

	/**
	 * Set when the FICS opponent profile or chat screen is pushed. viewDidDisappear then leaves
	 * clocks, polling and the visibility flag alone, and the next viewDidAppear only clears the
	 * flag instead of refreshing the screen.
	 */
	private boolean uitstapje;

	// Cloud state
	private int cloud_state;
	/**
	 * cloud_str, cloud_cntr and cloud_id are captured from the position and CloudSession in
	 * doMove, so handleCloudSend posts the move, counter and game id that were current when the
	 * move was made.
	 */
	private String cloud_str;
	private String cloud_str2;
	private int cloud_cntr;
	private int cloud_id;
	/**
	 * Result sent to finish_game; it is kept in a field so the reply callback can pass the same
	 * value to tgws_finish_game.
	 */
	private int cloud_result;
	/**
	 * Number of moves still to be replayed as animations after the pointer was stepped back;
	 * computerAnimationForwardEnded counts it down and chains the next move until it reaches zero.
	 */
	private int cloud_animation_n;
	private NSTimer cloudAnimationTimer;
	/**
	 * One of the TOOLBAR_STATE_CLOUD_ values; setToolbar and onCreateOptionsMenu read it, and the
	 * poll skips applying a fetched game while it is the send state.
	 */
	private int toolbarState;
	private int orig_variant;
	/**
	 * Server move string last applied to the board. The poll compares the fetched string with it,
	 * both to decide whether to stop the fast clock and whether to replay the game from the root.
	 */
	private String cloud_moves;

	// Menu items
	private MenuItem newGameMenuItem;
	/**
	 * The menu items are stored so onOptionsItemSelected can match the tapped item by identity.
	 * Items this kind never creates stay null, so they never equal a tapped item.
	 */
	private MenuItem loadGameMenuItem;
	private MenuItem saveGameMenuItem;
	private MenuItem exportPxnMenuItem;
	private MenuItem exportImageMenuItem;
	private MenuItem rotateBoardMenuItem;
	private MenuItem menuItem_Last_move;
	private MenuItem setupMenuItem;

	/**
	 * Created only while toolbarState is the default state; disableCloudActions and
	 * enableCloudActions expect them to exist when a cloud action runs.
	 */
	private MenuItem cloudResignMenuItem;
	private MenuItem cloudOfferDrawMenuItem;
	private MenuItem cloudAbortMenuItem;

	/**
	 * FICS game actions. Adjournment is offered only when neither we nor the opponent are guests,
	 * and the claim-on-time item only when Settings.fics_claim_flag is off.
	 */
	private MenuItem ficsResignMenuItem;
	private MenuItem ficsOfferDrawMenuItem;
	private MenuItem ficsRequestTakebackMenuItem;
	private MenuItem ficsRequestAdjournMenuItem;
	private MenuItem ficsRequestAbortMenuItem;
	private MenuItem ficsClaimFlagMenuItem;

	// UIBarButtonItems
	private UIBarButtonItem playButton;
	/**
	 * Navigation buttons are created anew by setToolbar or setButtonBar. Whichever ran last owns
	 * these fields, and blockButtons and updateButtons enable or disable that set.
	 */
	private UIBarButtonItem forwardAllButton;
	private UIBarButtonItem forwardButton;
	private UIBarButtonItem backwardButton;
	private UIBarButtonItem backwardAllButton;
	private UIBarButtonItem ficsChatButton;
	private UIBarButtonItem ficsPlayerProfileButton;
	private UIBarButtonItem cloudChatButton;
	private UIBarButtonItem clockButton;
	private UIBarButtonItem buttonZoomIn;

	// Fics stuff
	private UILabel ficsTitleLabel;

	private boolean weWantWhite;

	// Section markers
	private byte ____ANDROID_APP_ACTIVITY____;
	private byte ____GAME_CONTROLLER_LISTENER____;
	private byte ____ENGINE_DELEGATE____;
	private byte ____BOARD_DELEGATE____;
	private byte ____PTM_DELEGATE____;
	private byte ____TABLEBASES_DELEGATE____;
	private byte ____NEW_GAME_DELEGATE____;
	private byte ____BOARD_PUZZLE____;
	private byte ____BOARD_CLOUD_PLAY____;
	private byte ____BOARD_FICS_PLAY____;
	private byte ____BOARD_ANALYZE____;
	private byte ____FILE_SELECTOR_DELEGATE____;
	private byte ____GAMES_DELEGATE____;
	private byte ____UIVIEWCONTROLLER____;

	/**
	 * Created anew by the landscape analyze and annotation layouts; configureScreen empties the
	 * previous one before a relayout.
	 */
	private UINavigationBar navbar;
	/**
	 * Lists book moves for kind 13 or tablebase moves for kind 14; the data source and delegate
	 * are attached in initScreen.
	 */
	private UITableView tableView;
	/**
	 * Side toolbar of the landscape layouts, built by setButtonBar; the activity toolbar is hidden
	 * while it is shown.
	 */
	private UIToolbar toolbar2;

	private Button zoomOutButton;
	/**
	 * Container for every board-screen view. configureScreen removes all its children before a
	 * layout method adds them back, which is why each layout calls addSubview again for views that
	 * already exist.
	 */
	private UIView v;

	// Clock stuff
	private int[] tim = new int[2];
	/**
	 * Clock readouts: index 0 is the lower or lower-left label and index 1 the upper one.
	 * updateTimeLabels swaps which colour's time goes where when the board is flipped. tim holds
	 * the latest readings in milliseconds, White's at 0 and Black's at 1.
	 */
	private UILabel _timeLabel[] = new UILabel[2];
	/**
	 * Normal digit colour for the active layout: black, or mid grey on the black official-clock
	 * screen. updateTimeLabels switches to red for a negative time.
	 */
	private int _clockColor;
	/**
	 * Tap targets of the kind 7 clock. Set opens the clock screen, start runs the clock, and stop
	 * halts it; only stop, or the set and start pair, is visible at one time.
	 */
	private UILabel _clockStart;
	private UILabel _clockStop;
	private UILabel _clockSet;
	/**
	 * Repeating refresh timer owned by start() and cleared by stop(); at most one exists, because
	 * start() cancels the previous one first.
	 */
	private NSTimer _clockTimer;
	private boolean _clockAutostart;

	private byte ____FICS_OBSERVE_DELEGATE____;
	private byte ____FICS_PLAY_DELEGATE____;
	/**
	 * Set when viewDidAppear schedules the cloud catch-up animation. Polling then starts only
	 * after the last replayed move has finished animating, in computerAnimationForwardEnded,
	 * instead of straight away.
	 */
	private boolean delayedPoll;
	private byte ____CLOCK_DELEGATE____;

	private NSTimer pollTimer;

	/**
	 * Seconds until the next poll. startPollTimer resets it to 3, and each createPollTimer call
	 * for a slow game multiplies it by 1.5 after using it, so the delays run 3, 4.5, 6.75 and so
	 * on until a reply with news restarts at 3. Fast games keep 3.
	 */
	private float pollInterval;

	/**
	 * Colour toggle of the new-game dialog, kept once its cell has been created.
	 */
	ToggleButton color_sw;

	private final Handler mHandler = new Handler();
	/**
	 * One-element output array for JNI.ascii2move, reused by the puzzle check in doMove and by the
	 * FICS move handlers.
	 */
	private int[] parsedMove = new int[1];
	/**
	 * Makes the FICS part of viewDidAppear run once per activity: on the first appearance it
	 * registers the observe delegate, marks the FICS screen visible and releases the animation
	 * lock.
	 */
	private boolean pushed = false;

	private void actionDone() {

	}

	/**
	 * Takes FICS.fics.animationConditionLock once its condition is 1 and gives it back with
	 * condition 0. It is called after a FICS animation ends, after a takeback, and on first
	 * appearance, so the FICS side can go on to its next event.
	 */
	private void unlock() {
		Log.v("Tjesgames", "UNLOCK");
		FICS.fics.animationConditionLock.lockWhenCondition(1);
		FICS.fics.animationConditionLock.unlockWithCondition(0);
		Log.v("Tjesgames", "UNLOCKED");
	}

	private void finishObserve() {
		dismissModalViewController();

	}

	/**
	 * Leaves observe mode: FICS is marked idle and unobserve is sent. When following is on, the
	 * bare follow command is written first.
	 */
	private void handleObserveDone() {
		FICS.fics.state = FICS.STATE_IDLE;
		if (FICS.fics.follow)
			FICS.fics.do_write("1 follow\n");
		FICS.fics.do_write("1 unobserve\n");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content is set, so this comes before
		// super.onCreate; startThinking and doneThinking turn this progress spinner on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// Every launcher must put an int "kind" extra in the intent; nothing else in onCreate can
		// run before it is known.
		kind = getIntent().getExtras().getInt("kind");

		// Only kind 9 registers for play callbacks here; observe mode (10) registers its delegate
		// on first appearance in viewDidAppear.
		if (kind == 9)
			FICS.fics.playDelegate = this;

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);

		if (MNDisplay.isPhone())
			actionBar.setDisplayShowTitleEnabled(false);
		else
			actionBar.setDisplayShowTitleEnabled(true);

		uitstapje = false;
		// Only the official clock screen (7) is marked for autostart. Kind 6 sets the strength
		// value and every other kind resets it.
		_clockAutostart = (kind == 7);
		if (kind == 6)
			StrengthModel.setValue();
		else
			StrengthModel.resetValue();

		// Cloud games start on the default bar. A server state of 3 or more, which the poll also
		// treats as a finished game, starts them on the chat-only bar.
		toolbarState = TOOLBAR_STATE_CLOUD_DEFAULT;
		if (kind == 8) {
			cloud_state = CloudSession.sharedInstance().state();
			cloud_moves = CloudSession.sharedInstance().moves();

			if (CloudSession.sharedInstance().state() >= 3)
				toolbarState = TOOLBAR_STATE_CLOUD_EMPTY;

		}

		// A fast cloud game loads the native clock with the server's remaining times, converted
		// from seconds to milliseconds, and charges the side to move for the seconds since the
		// game timestamp. Example: time1 120 s, 7 s elapsed, White to move gives t1 = 120000 -
		// 7000 = 113000 ms. Increments are set to zero and the standard clock type is chosen.
		if ((kind == 8) && CloudSession.sharedInstance().isFast) {
			JNI.useClockSet(true);

			int t1 = CloudSession.sharedInstance().time1() * 1000;
			int t2 = CloudSession.sharedInstance().time2() * 1000;

			// seconds elapsed since the game timestamp
			int td = -(int) CloudSession.sharedInstance().gameTimestamp.timeIntervalSinceNow();

			if (JNI.side() == 0)
				t1 -= td * 1000;
			else
				t2 -= td * 1000;

			JNI.timeInitSet(0, t1);
			JNI.timeInitSet(1, t2);
			JNI.timeIncSet(0, 0);
			JNI.timeIncSet(1, 0);
			JNI.gameClockSetType(JNI.CLOCK_STANDARD);
			JNI.gameClockSetTime(0, t1);
			JNI.gameClockSetTime(1, t2);

		}

		// The openings browser (13) and the tablebase browser (14) both switch the engine off and
		// set two human players, so no move made on these screens is answered by the engine.
		if (kind == 13) {
			Global.engine = false;
			GameController.players = 2;
			JNI.setPlayerTypeHumanHuman();
			openingsProvider = new ChessOpeningsProvider();
		}

		// The tablebase provider is shared; making this controller its delegate routes results to
		// handleTablebasesProviderUpdated.
		if (kind == 14) {
			Global.engine = false;
			GameController.players = 2;
			JNI.setPlayerTypeHumanHuman();
			tablebasesProvider = TablebasesProvider.sharedInstance();
			tablebasesProvider.delegate = this;
		}

		// The demo always starts from a fresh game at the standard start position (null FEN)
		// before any view exists.
		if (kind == 17) {
			GameController.startNewGame(null);
		}

		// The views must exist before configureScreen places them; configureScreen ends with a
		// GameController update, so the first layout already shows the current position.
		initScreen();

		Configuration config = this.getResources().getConfiguration();

		configureScreen(config);

		// Pairs with removeListener in onDestroy; game changes reach this controller through
		// handleGameChanged.
		GameController.sharedInstance().addListener(this);

		isFullScreen = false;
		setContentView();

		setToolbar();
		// Puzzle setup runs last, because it starts a new game from the EPD's FEN and replaces the
		// toolbar items that setToolbar has just set.
		if (kind == 15) {
			puzzleModel = static_model;

			configureEpd_title_hint_hasNext(static_epd, static_title,
					static_hint, static_hasNext);

		}

	}

	/**
	 * Play layout, also used for every kind without a dedicated layout. In portrait the board is
	 * centred, the clocks fill the bands above and below it, and the figurine strips sit between
	 * them. In landscape phones hide the action bar and toolbar while tablets subtract their
	 * heights; the clocks then stack in the left margin and the figurine boxes in the right one.
	 */
	private void configureView_Play(Configuration config) {
		int h;
		int i;
		int w;

		int d;
		int wi;
		int _w = MNDisplay.getWidth();
		int _h = MNDisplay.getHeight();

		UIFont font;
		UILabel label;
		ActionBar actionBar = getActionBar();

		if (kind == 10)
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Observe);
		else
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Play);

		if ((figurinesView[0] != null)) {
			figurinesView[0].setHidden(!Settings.useFigurines);
			figurinesView[1].setHidden(!Settings.useFigurines);
		}

		switch (config.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			actionBar.show();
			boardView.resizeToFullPortrait();
			// 108 scaled points (48 + 60, as configureView_FICSPlay writes it) are reserved for
			// the bars before the board is centred, so the board sits in the remaining space.
			_h -= (int) (108.0f * MNDisplay.scale);
			i = _w / 2;
			// h is the free band above and below the board, and each clock takes one band. With _h
			// 1000 and a board 700 high, h is 150: label 0 covers y 850 to 1000 and label 1 covers
			// 0 to 150.
			h = (_h - boardView.height()) / 2;

			v.addSubview(boardView);
			UIView.setCenter(boardView, _w / 2, _h / 2);

			if ((figurinesView[0] != null)) {
				figurinesView[0].linear = true;
				figurinesView[1].linear = true;
				// d is half of boardView.d. r centres a strip of height d in the band above the
				// board: r = (top - d) / 2. With the board top at 150 and d 40, r is 55, so the
				// upper strip covers y 55 to 95, and the lower one starts 55 below the board, both
				// inset r from each side.
				d = boardView.d / 2;
				int r = (int) (CGRect.GetMinY(boardView.frame) - d) / 2;
				FigurinesView fv = figurinesView[0];
				v.addSubview(fv);
				UIView.setFrame(fv, r, CGRect.GetMaxY(boardView.frame) + r,
						_w - r * 2, d);

				fv = figurinesView[1];
				v.addSubview(fv);
				UIView.setFrame(fv, r, CGRect.GetMinY(boardView.frame) - (r + d),
						_w - r * 2, d);
			}

			_clockColor = Color.BLACK;

			float fontSize = 0.1f * MNDisplay.getMinSize();

			font = UIFont.fontWithName_size(this, "ArialRoundedMTBold",
					fontSize);

			label = _timeLabel[0];
			label.setFont(font);
			label.setTextColor(_clockColor);
			v.addSubview(label);

			UIView.setFrame(label, 0.0f, _h - h, _w, h);

			label.setRotation(0.0f);

			label = _timeLabel[1];
			label.setFont(font);
			label.setTextColor(_clockColor);
			v.addSubview(label);

			UIView.setFrame(label, 0.0f, 0.0f, _w, h);

			label.setRotation(0.0f);

			v.addSubview(commentLabel);

			this.toolbar.setVisibility(View.VISIBLE);

			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (MNDisplay.isPhone()) {
				actionBar.hide();

				boardView.resizeToFullLandscapePhone();
			} else {
				actionBar.show();
				_h -= MNDisplay.actionBarHeight;
				_h -= MNDisplay.toolbarHeight;
				boardView.resizeToLandscapeTablet();
			}

			// w is the margin left of the centred board, where both clocks stack at half height
			// each.
			w = (_w - boardView.width()) / 2;
			h = _h / 2;

			v.addSubview(boardView);
			UIView.setCenter(boardView, _w / 2, _h / 2);

			// The figurine boxes are 4d squares centred in the right margin at x = (boardRight +
			// _w) / 2 - 2d. The lower box ends d above the board's bottom and the upper box starts
			// d below its top.
			if ((figurinesView[0] != null)) {
				figurinesView[0].linear = false;
				figurinesView[1].linear = false;
				wi = (int) (CGRect.GetMinX(boardView.frame) + boardView.frame
						.size().width());
				d = boardView.d / 2;
				FigurinesView fv = figurinesView[0];
				v.addSubview(fv);
				UIView.setFrame(fv, (wi + _w) / 2 - d * 2,
						CGRect.GetMaxY(boardView.frame) - d - d * 4, d * 4,
						d * 4);

				fv = figurinesView[1];
				v.addSubview(fv);
				UIView.setFrame(fv, (wi + _w) / 2 - d * 2,
						CGRect.GetMinY(boardView.frame) + d, d * 4, d * 4);
			}

			_clockColor = Color.BLACK;

			fontSize = 0.1f * MNDisplay.getMinSize();

			font = UIFont.fontWithName_size(this, "ArialRoundedMTBold",
					fontSize);

			label = _timeLabel[0];
			label.setFont(font);
			label.setTextColor(_clockColor);
			v.addSubview(label);

			UIView.setFrame(label, 0.0f, h, w, h);

			label.rotate(false);

			label = _timeLabel[1];
			label.setFont(font);
			label.setTextColor(_clockColor);
			v.addSubview(label);

			UIView.setFrame(label, 0.0f, 0.0f, w, h);

			label.rotate(false);

			// On phones the landscape board takes the full height, so the bottom toolbar is
			// hidden; tablets keep it, matching the height subtracted above.
			if (MNDisplay.isPhone()) {
				this.toolbar.setVisibility(View.GONE);
			} else {
				this.toolbar.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Observe layout for kind 10, identical line for line to configureView_Play, so a geometry
	 * change meant for both must be made in each.
	 */
	private void configureView_FICSObserve(Configuration config) {
		int h;
		int i;
		int w;
		int d;
		int wi;
		int _w = MNDisplay.getWidth();
		int _h = MNDisplay.getHeight();

		ActionBar actionBar = getActionBar();

		UIFont font;
		UILabel label;

		// configureScreen sends only kind 10 here, so this subtitle always reads Observe.
		if (kind == 10)
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Observe);
		else
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Play);

		if ((figurinesView[0] != null)) {
			figurinesView[0].setHidden(!Settings.useFigurines);
			figurinesView[1].setHidden(!Settings.useFigurines);
		}

		switch (config.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			actionBar.show();
			boardView.resizeToFullPortrait();
			_h -= (int) (108.0f * MNDisplay.scale);
			i = _w / 2;
			h = (_h - boardView.height()) / 2;

			v.addSubview(boardView);
			UIView.setCenter(boardView, _w / 2, _h / 2);

			if ((figurinesView[0] != null)) {
				figurinesView[0].linear = true;
				figurinesView[1].linear = true;
				d = boardView.d / 2;
				int r = (int) (CGRect.GetMinY(boardView.frame) - d) / 2;
				FigurinesView fv = figurinesView[0];
				v.addSubview(fv);
				UIView.setFrame(fv, r, CGRect.GetMaxY(boardView.frame) + r,
						_w - r * 2, d);

				fv = figurinesView[1];
				v.addSubview(fv);
				UIView.setFrame(fv, r, CGRect.GetMinY(boardView.frame) - (r + d),
						_w - r * 2, d);
			}

			_clockColor = Color.BLACK;

			float fontSize = 0.1f * MNDisplay.getMinSize();

			font = UIFont.fontWithName_size(this, "ArialRoundedMTBold",
					fontSize);

			label = _timeLabel[0];
			label.setFont(font);
			label.setTextColor(_clockColor);
			v.addSubview(label);

			UIView.setFrame(label, 0.0f, _h - h, _w, h);

			label.setRotation(0.0f);

			label = _timeLabel[1];
			label.setFont(font);
			label.setTextColor(_clockColor);
			v.addSubview(label);

			UIView.setFrame(label, 0.0f, 0.0f, _w, h);

			label.setRotation(0.0f);

			v.addSubview(commentLabel);

			this.toolbar.setVisibility(View.VISIBLE);

			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (MNDisplay.isPhone()) {
				actionBar.hide();

				boardView.resizeToFullLandscapePhone();
			} else {
				actionBar.show();
				_h -= MNDisplay.actionBarHeight;
				_h -= MNDisplay.toolbarHeight;
				boardView.resizeToLandscapeTablet();
			}

			w = (_w - boardView.width()) / 2;
			h = _h / 2;

			v.addSubview(boardView);
			UIView.setCenter(boardView, _w / 2, _h / 2);

			if ((figurinesView[0] != null)) {
				figurinesView[0].linear = false;
				figurinesView[1].linear = false;
				wi = (int) (CGRect.GetMinX(boardView.frame) + boardView.frame
						.size().width());
				d = boardView.d / 2;
				FigurinesView fv = figurinesView[0];
				v.addSubview(fv);
				UIView.setFrame(fv, (wi + _w) / 2 - d * 2,
						CGRect.GetMaxY(boardView.frame) - d - d * 4, d * 4,
						d * 4);

				fv = figurinesView[1];
				v.addSubview(fv);
				UIView.setFrame(fv, (wi + _w) / 2 - d * 2,
						CGRect.GetMinY(boardView.frame) + d, d * 4, d * 4);
			}

			_clockColor = Color.BLACK;

			fontSize = 0.1f * MNDisplay.getMinSize();

			font = UIFont.fontWithName_size(this, "ArialRoundedMTBold",
					fontSize);

			label = _timeLabel[0];
			label.setFont(font);
			label.setTextColor(_clockColor);
			v.addSubview(label);

			UIView.setFrame(label, 0.0f, h, w, h);

			label.rotate(false);

			label = _timeLabel[1];
			label.setFont(font);
			label.setTextColor(_clockColor);
			v.addSubview(label);

			UIView.setFrame(label, 0.0f, 0.0f, w, h);

			label.rotate(false);

			if (MNDisplay.isPhone()) {
				this.toolbar.setVisibility(View.GONE);
			} else {
				this.toolbar.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Layout for a FICS game (kind 9). It has the same geometry as configureView_Play under
	 * clearer names: ph is the band above and below the board in portrait, and p is the side
	 * margin in landscape.
	 */
	private void configureView_FICSPlay(Configuration c)
	{
		int w = MNDisplay.getWidth();
		int h = MNDisplay.getHeight();

		ActionBar actionBar = getActionBar();

		if(kind == 10)
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Observe);
		else
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Play);

		if(figurinesView[0]!=null)
		{
			figurinesView[0].setHidden(!Settings.useFigurines);
			figurinesView[1].setHidden(!Settings.useFigurines);
		}

		switch(c.orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:

				actionBar.show();

				boardView.resizeToFullPortrait();

				// 48 + 60 scaled points are reserved for the bars, the same 108 the play layout
				// subtracts.
				h-= (int)(MNDisplay.scale * (48.0f +  60.0f));

				int hw = w/2;
				int ph = (h-boardView.height())/2;

				v.addSubview(boardView);
				UIView.setCenter(boardView, w/2, h/2);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].linear = true; // horizontal
					figurinesView[1].linear = true; // horizontal

					int d = boardView.d/2;
					int p = ((int)(CGRect.GetMinY(boardView.frame) - d))/2;

					FigurinesView vlower = figurinesView[0];
					v.addSubview(vlower);
					UIView.setFrame(vlower, p, CGRect.GetMaxY(boardView.frame) + p,  w-2*p,  d);

					FigurinesView vupper = figurinesView[1];
					v.addSubview(vupper);
					UIView.setFrame(vupper, p, CGRect.GetMinY(boardView.frame) - (p+d),  w-2*p, d);


				}
				_clockColor = Color.BLACK;
				float timeFontSize = 0.1f * MNDisplay.getMinSize();


				UIFont timeFont = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize);

				UILabel timeLabel = _timeLabel[0];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel, 0, h-ph, w, ph);
				timeLabel.setRotation(0.0f);

				timeLabel = _timeLabel[1];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel,  0, 0,  w, ph);
				timeLabel.setRotation(0.0f);

				v.addSubview(commentLabel);

				toolbar.setVisibility(View.VISIBLE);

				break;

			case Configuration.ORIENTATION_LANDSCAPE:


				if(MNDisplay.isPhone())
				{
					actionBar.hide();

					boardView.resizeToFullLandscapePhone();

				}
				else
				{
					actionBar.show();

					h-=MNDisplay.actionBarHeight;

					h-=MNDisplay.toolbarHeight;

					boardView.resizeToLandscapeTablet();

				}

				// In landscape h is halved once here. The board is centred at that half height,
				// and each clock takes one half of the left margin p: label 1 on top, label 0
				// below.
				int p = (w-boardView.width())/2;
				h = h/2;

				v.addSubview(boardView);
				UIView.setCenter(boardView, w/2, h);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].linear = false; // vertical
					figurinesView[1].linear = false; // vertical

					int bbx = (int)(CGRect.GetMinX(boardView.frame) + boardView.frame.size().width());

					int d = boardView.d/2;

					int vx = (bbx + w)/2 - 2*d;

					FigurinesView vlower = figurinesView[0];
					v.addSubview(vlower);
					UIView.setFrame(vlower, vx, CGRect.GetMaxY(boardView.frame) - d - 4*d , 4*d, 4*d);

					FigurinesView vupper = figurinesView[1];
					v.addSubview(vupper);
					UIView.setFrame(vupper, vx, CGRect.GetMinY(boardView.frame) + d, 4*d, 4*d);

				}

				_clockColor = Color.BLACK;
				timeFontSize = 0.1f * MNDisplay.getMinSize();

				timeFont = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize);

				timeLabel = _timeLabel[0];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel, 0, h, p, h);
				timeLabel.rotate(false);

				timeLabel = _timeLabel[1];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel,  0, 0,  p, h);
				timeLabel.rotate(false);

				if(MNDisplay.isPhone())
					toolbar.setVisibility(View.GONE);
				else
					toolbar.setVisibility(View.VISIBLE);

				break;

			default:
				break;

		}

	}

	/**
	 * Full-screen referee clock for kind 7: the action bar and toolbar are hidden, the background
	 * is black, the digits are grey and no figurines are shown. When the clock is on, three
	 * half-size tap labels (set, start, stop) sit in the right quarter of the lower band in
	 * portrait and across the left margin in landscape.
	 */
	private void configureView_Official(Configuration c)
	{
		int w = MNDisplay.getWidth();
		int h = MNDisplay.getHeight();

		ActionBar actionBar = getActionBar();

		actionBar.hide();

		// This replaces the light grey that configureScreen set just before calling this method.
		view.setBackgroundColor(Color.BLACK);

		switch(c.orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:

				boardView.resizeToFullPortrait();

				int p = w/2;
				int ph = (h-boardView.height())/2;

				v.addSubview(boardView);

				UIView.setCenter(boardView, w/2, h/2);

				// Opaque mid grey, so the digits stay readable on the black background.
				_clockColor = 0xFF808080;
				float timeFontSize = 0.1f * MNDisplay.getMinSize();

				UIFont timeFont = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize);

				UIFont timeFont2 = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize*0.5f);

				UILabel timeLabel = _timeLabel[0];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel, 0, h-ph, w, ph);
				timeLabel.setRotation(0.0f);

				timeLabel = _timeLabel[1];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel,  0, 0,  w, ph);
				timeLabel.setRotation(0.0f);

				// configureScreen sends only kind 7 here, so the tap labels depend only on whether
				// the clock is enabled.
				if(kind == 7 && JNI.useClockGet())
				{
					timeLabel=_clockSet;
					timeLabel.setFont(timeFont2);
					timeLabel.setTextColor(_clockColor);
					v.addSubview(timeLabel);
					UIView.setFrame(timeLabel,  w-p/2, h-ph,  p/2, ph/2);
					timeLabel.setRotation(0.0f);

					timeLabel=_clockStart;
					timeLabel.setFont(timeFont2);
					timeLabel.setTextColor(_clockColor);
					v.addSubview(timeLabel);
					UIView.setFrame(timeLabel,  w-p/2, h-ph+ph/2 ,  p/2, ph/2);
					timeLabel.setRotation(0.0f);

					timeLabel=_clockStop;
					timeLabel.setFont(timeFont2);
					timeLabel.setTextColor(_clockColor);
					v.addSubview(timeLabel);
					// Stop sits between set and start and overlaps both. The tap handlers show
					// either stop alone or the set and start pair, never all three.
					UIView.setFrame(timeLabel,  w-p/2, h-ph+ph/4 , p/2, ph/2);
					timeLabel.setRotation(0.0f);
				}

				v.addSubview(commentLabel);

				toolbar.setVisibility(View.GONE);

				break;

			case Configuration.ORIENTATION_LANDSCAPE:

				boardView.resizeToFullLandscape();

				p = (w-boardView.width())/2;
				h = h/2;

				v.addSubview(boardView);
				UIView.setCenter(boardView, w/2, h);

				_clockColor = 0xFF808080;

				timeFontSize = 0.1f * MNDisplay.getMinSize();

				timeFont = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize);

				timeFont2 = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize*0.5f);

				timeLabel = _timeLabel[0];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel, 0, h, p, h);
				timeLabel.rotate(false);

				timeLabel = _timeLabel[1];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel,  0, 0,  p, h);
				timeLabel.rotate(false);

				// In landscape the three labels share the vertical middle of the left margin: set
				// is centred at p/4, start at 3p/4 and stop at p/2. With p 200 that is x 50, 150
				// and 100.
				if(kind == 7 && JNI.useClockGet())
				{
					timeLabel=_clockSet;
					timeLabel.setFont(timeFont2);
					timeLabel.setTextColor(_clockColor);
					v.addSubview(timeLabel);
					UIView.setFrame(timeLabel,  0, 0, p/2, h/2);
					UIView.setCenter(timeLabel,  p/4, h);
					timeLabel.rotate(false);

					timeLabel=_clockStart;
					timeLabel.setFont(timeFont2);
					timeLabel.setTextColor(_clockColor);
					v.addSubview(timeLabel);
					UIView.setFrame(timeLabel,  0, 0, p/2, h/2);
					UIView.setCenter(timeLabel, 3*p/4, h);
					timeLabel.rotate(false);

					timeLabel=_clockStop;
					timeLabel.setFont(timeFont2);
					timeLabel.setTextColor(_clockColor);
					v.addSubview(timeLabel);
					UIView.setFrame(timeLabel,  0, 0, p/2, h/2);
					UIView.setCenter(timeLabel, p/2, h);
					timeLabel.rotate(false);
				}


				toolbar.setVisibility(View.GONE);

				break;

			default:
				break;

		}

	}

	/**
	 * Correspondence cloud layout for games that are not fast. Portrait shows the board, the
	 * figurines and the comment label with no clocks. Landscape hides the figurines and puts the
	 * chat in a panel to the right of the board.
	 */
	private void configureView_Cloud_Slow(Configuration c)
	{
		int w = MNDisplay.getWidth();
		int h = MNDisplay.getHeight();

		ActionBar actionBar = getActionBar();

		actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Play);

		// A new chat controller and view are made on every layout, so the landscape branch reloads
		// the chat text from CloudSession; portrait builds the view but does not show it.
		chatController = new CloudChatController(this);
		chatController.adapterMessages = new MessagesAdapter(this);
		ChatView chatView = new ChatView(this, chatController);
		chatController.chatView = chatView;

		switch(c.orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:

				actionBar.show();

				boardView.resizeToFullPortrait();

				h-= (int)(MNDisplay.scale * (48.0f +  60.0f));

				int hw = w/2;
				int ph = (h-boardView.height())/2;

				v.addSubview(boardView);
				UIView.setCenter(boardView, w/2, h/2);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].setHidden(!Settings.useFigurines);
					figurinesView[1].setHidden(!Settings.useFigurines);

					figurinesView[0].linear = true; // horizontal
					figurinesView[1].linear = true; // horizontal

					int d = boardView.d/2;
					int p = ((int)(CGRect.GetMinY(boardView.frame) - d))/2;

					FigurinesView vlower = figurinesView[0];
					v.addSubview(vlower);
					UIView.setFrame(vlower, p, CGRect.GetMaxY(boardView.frame) + p,  w-2*p,  d);

					FigurinesView vupper = figurinesView[1];
					v.addSubview(vupper);
					UIView.setFrame(vupper, p, CGRect.GetMinY(boardView.frame) - (p+d),  w-2*p, d);


				}

				v.addSubview(commentLabel);

				toolbar.setVisibility(View.VISIBLE);

				break;

			case Configuration.ORIENTATION_LANDSCAPE:


				if(MNDisplay.isPhone())
				{
					actionBar.hide();

					boardView.resizeToFullLandscapePhone();

				}
				else
				{
					actionBar.show();

					h-=MNDisplay.actionBarHeight;

					h-=MNDisplay.toolbarHeight;

					boardView.resizeToLandscapeTablet();

				}

				int p = (w-boardView.width())/2;
				int hc = h/2;

				v.addSubview(boardView);
				// Centring at (h/2, h/2) places the board in the h by h square at the left edge,
				// leaving the width to its right for the chat panel.
				UIView.setCenter(boardView, hc, hc);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].setHidden(true); // unused
					figurinesView[1].setHidden(true); // unused
				}

				// dd_ is the vertical margin around the board, and ww_ = h - dd_ is the right edge
				// of that square minus the margin. The panel gets the remaining width less two
				// margins and the board's height, centred right of ww_. Example: h 700, board 600
				// gives dd_ 50 and ww_ 650; with w 1200 the panel is 450 wide, centred at x 925.
				int dd_=  (h -  (boardView.height()))/2;
				int ww_ = h -  dd_;

				int ww = w- ww_         -  dd_*2;
				int hh = boardView.height();

				int xx = ww_ + (w-ww_)/2;
				int yy = h/2;

				UIView vv = new UIView(this);
				UIView.setFrame(vv,  xx-ww/2, yy-hh/2, ww, hh);
				v.addSubview(vv);

				vv.addSubview(chatView);

				chatController.setString(CloudSession.sharedInstance().chat());


				if(MNDisplay.isPhone())
					toolbar.setVisibility(View.GONE);
				else
					toolbar.setVisibility(View.VISIBLE);

				break;

			default:
				break;

		}

	}

	/**
	 * Fast cloud layout: the slow layout plus clocks. In portrait the clocks fill the bands above
	 * and below the board. In landscape they sit at the top and bottom of the right side, and the
	 * chat panel between them is shortened to make room.
	 */
	private void configureView_Cloud_Fast(Configuration c)
	{
		int w = MNDisplay.getWidth();
		int h = MNDisplay.getHeight();

		ActionBar actionBar = getActionBar();

		actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Play);

		chatController = new CloudChatController(this);
		chatController.adapterMessages = new MessagesAdapter(this);
		ChatView chatView = new ChatView(this, chatController);
		chatController.chatView = chatView;

		switch(c.orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:

				actionBar.show();

				boardView.resizeToFullPortrait();

				h-= (int)(MNDisplay.scale * (48.0f +  60.0f));

				int hw = w/2;
				int ph = (h-boardView.height())/2;

				v.addSubview(boardView);
				UIView.setCenter(boardView, w/2, h/2);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].setHidden(!Settings.useFigurines);
					figurinesView[1].setHidden(!Settings.useFigurines);

					figurinesView[0].linear = true; // horizontal
					figurinesView[1].linear = true; // horizontal

					int d = boardView.d/2;
					int p = ((int)(CGRect.GetMinY(boardView.frame) - d))/2;

					FigurinesView vlower = figurinesView[0];
					v.addSubview(vlower);
					UIView.setFrame(vlower, p, CGRect.GetMaxY(boardView.frame) + p,  w-2*p,  d);

					FigurinesView vupper = figurinesView[1];
					v.addSubview(vupper);
					UIView.setFrame(vupper, p, CGRect.GetMinY(boardView.frame) - (p+d),  w-2*p, d);


				}
				_clockColor = Color.BLACK;
				float timeFontSize = 0.1f * MNDisplay.getMinSize();


				UIFont timeFont = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize);

				UILabel timeLabel = _timeLabel[0];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel, 0, h-ph, w, ph);
				timeLabel.setRotation(0.0f);

				timeLabel = _timeLabel[1];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel,  0, 0,  w, ph);
				timeLabel.setRotation(0.0f);

				v.addSubview(commentLabel);

				toolbar.setVisibility(View.VISIBLE);

				break;

			case Configuration.ORIENTATION_LANDSCAPE:


				if(MNDisplay.isPhone())
				{
					actionBar.hide();

					boardView.resizeToFullLandscapePhone();

				}
				else
				{
					actionBar.show();

					h-=MNDisplay.actionBarHeight;

					h-=MNDisplay.toolbarHeight;

					boardView.resizeToLandscapeTablet();

				}

				int p = (w-boardView.width())/2;
				int hc = h/2;

				v.addSubview(boardView);
				// As in the slow layout, the board is centred in the left h by h square.
				UIView.setCenter(boardView, hc, hc);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].setHidden(true); // unused
					figurinesView[1].setHidden(true); // unused
				}

				// d_ is the margin around the board and h_ is one clock line, 10% of the smaller
				// screen side. Clock 1 is placed near the top and clock 0 near the bottom, both
				// starting half a margin p to the right of the board.
				float d_ = (h -  (boardView.height()))/2;
				float h_ = 0.1f * MNDisplay.getMinSize();

				_clockColor = Color.BLACK;
				timeFontSize = 0.1f * MNDisplay.getMinSize();

				timeFont = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize);

				timeLabel = _timeLabel[0];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel, boardView.width()+p/2, h-(h_/2f+d_)-3f*d_/4f, p, h_);

				timeLabel = _timeLabel[1];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				UIView.setFrame(timeLabel, boardView.width()+p/2, h_/2f+d_-3f*d_/4f,  p, h_);

				int ww_ = h -  (int)d_;

				int ww = w- ww_         -  (int)d_*2;
				int hh = boardView.height();

				int xx = ww_ + (w-ww_)/2;
				int yy = h/2;

				// The chat panel starts two margins below the centred board box and is three
				// margins shorter than it. With h 700 and a board 600 high, d_ is 50 and the panel
				// covers y 150 to 600.
				UIView vv = new UIView(this);
				UIView.setFrame(vv,  xx-ww/2, yy-hh/2+d_+d_, ww, hh-2*d_-d_);
				v.addSubview(vv);

				vv.addSubview(chatView);

				chatController.setString(CloudSession.sharedInstance().chat());

				if(MNDisplay.isPhone())
					toolbar.setVisibility(View.GONE);
				else
					toolbar.setVisibility(View.VISIBLE);

				break;

			default:
				break;

		}

	}

	/**
	 * Analyze layout (kind 11). Portrait centres the board in the space left after the navigation
	 * and toolbar heights, with the comment label in the band below. Landscape hides the action
	 * bar, puts the board at the left edge, and fills the column to its right with a new
	 * navigation bar, the comment label and toolbar2.
	 */
	private void configureView_Analyze(Configuration c)
	{
		int ww, h, hh, www, hhh;

		switch(c.orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:

				ActionBar actionBar = getActionBar();
				actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Analyze);
				actionBar.show();

				boardView.resizeToFullPortrait();

				www = MNDisplay.getWidth();
				hhh = MNDisplay.getHeight();
				hh = boardView.height();

				h = hhh  - MNDisplay.navbarHeight - MNDisplay.toolbarHeight;
				h = (h-hh)/2; // used for padding

				v.addSubview(boardView);
				// A centre of hh/2 + h puts the board's top at the padding h. With 900 usable
				// after the bars and a board 700 high, h is 100, the board covers y 100 to 800 and
				// the comment label 800 to 900.
				UIView.setCenter(boardView, www/2, hh/2+h);

				v.addSubview(commentLabel);
				UIView.setFrame(commentLabel, 0, h+hh, www,h);

				toolbar.setVisibility(View.VISIBLE);

				break;

			case Configuration.ORIENTATION_LANDSCAPE:

				actionBar = getActionBar();
				actionBar.hide();

				boardView.resizeToFullLandscape();

				www = MNDisplay.getWidth();
				hhh = MNDisplay.getHeight();

				ww = boardView.width();

				v.addSubview(boardView);
				// Centring at -boardView.l + ww/2 puts the board's left edge at -boardView.l and
				// its right edge at -boardView.l + ww, where the right column begins.
				UIView.setCenter(boardView, -boardView.l + ww/2, hhh/2);

				// ---------------

				navbar = new UINavigationBar(this);
				// A fresh navigation bar is made on each landscape layout; configureScreen empties
				// the previous one before this runs.
				v.addSubview(navbar);

				UIView.setFrame(navbar, -boardView.l + ww, 0, www - (-boardView.l + ww), MNDisplay.navbarHeight);

				v.addSubview(commentLabel);
				UIView.setFrame(commentLabel, -boardView.l + ww, MNDisplay.navbarHeight, www - (-boardView.l + ww), hhh-MNDisplay.toolbarHeight-MNDisplay.navbarHeight);

				// ----------------

				setButtonBar();
				v.addSubview(toolbar2);
				UIView.setFrame(toolbar2, -boardView.l + ww, hhh-MNDisplay.toolbarHeight, www - (-boardView.l + ww), MNDisplay.toolbarHeight);

				toolbar.setVisibility(View.GONE);

				break;

			default:
				break;

		}
	}

	/**
	 * configureView_Annotation
	 **/
	private void configureView_Annotation(Configuration cfg) {
		// Annotation layout (kind 12), with the same geometry as the analyze layout; toolbar2 gets
		// setButtonBar's centred back and forward pair because the kind is neither 11 nor 15.
		switch (cfg.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			{
				ActionBar actionBar = this.getActionBar();		// create navbar
				actionBar.hide();								// hide navbar
				
				boardView.resizeToFullLandscape();				// board - need this for height
				int w = MNDisplay.getWidth();
				int h = MNDisplay.getHeight();
				int board_w = boardView.width();
				
				v.addSubview(boardView);
				UIView.setCenter(boardView, -boardView.l + (board_w / 2), h / 2);
				
				navbar = new UINavigationBar(this);
				v.addSubview(navbar);
				UIView.setFrame(
					navbar,
					-boardView.l + board_w,
					0.0f,
					w - (-boardView.l + board_w),
					MNDisplay.navbarHeight
				);
				
				// - comment label
				v.addSubview(commentLabel);
				// The label starts below the navbar and stops one toolbar height above the bottom so
				// toolbar2 fits beneath it.
				UIView.setFrame(
					commentLabel,
					-boardView.l + board_w,
					MNDisplay.navbarHeight,
					w - (-boardView.l + board_w),
					h - MNDisplay.toolbarHeight - MNDisplay.navbarHeight
				);
				

				// - toolbar (custom)
				this.setButtonBar();
				
				v.addSubview(toolbar2);
				UIView.setFrame(
					toolbar2,
					-boardView.l + board_w,
					h - MNDisplay.toolbarHeight,
					w - (-boardView.l + board_w),
					MNDisplay.toolbarHeight
				);
				
				toolbar.setVisibility(View.GONE);	// hide toolbar
				break;
			}
		case Configuration.ORIENTATION_PORTRAIT:
			{
				ActionBar actionBar = getActionBar();
				actionBar.setSubtitle(R.string.kLoc_Annotate);
				actionBar.show();
				
				boardView.resizeToFullPortrait();
				
				int w = MNDisplay.getWidth();
				int h = MNDisplay.getHeight();
				int board_h = boardView.height();
				h = h - MNDisplay.navbarHeight - MNDisplay.toolbarHeight;
				int dh = (h - board_h) / 2;
				
				// - board view
				v.addSubview(boardView);
				UIView.setCenter(boardView, w / 2, board_h / 2 + dh);
				
				// - comment label
				v.addSubview(commentLabel);
				UIView.setFrame(commentLabel, 0.0f, board_h + dh, w, dh);
				
				// - toolbar
				toolbar.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * configureView_Openings
	 **/
	private void configureView_Openings(Configuration cfg) {
		// Openings layout (kind 13). Its landscape right column is the move table with textOverlay
		// laid exactly over it for the not-in-book message, with no navigation bar; portrait shows
		// the book moves as text in the comment label.
		switch (cfg.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			{
				ActionBar actionBar = this.getActionBar();			// create navbar
				actionBar.hide();									// hide navbar
				
				boardView.resizeToFullLandscape();					// board - need this for height
				int w = MNDisplay.getWidth();
				int h = MNDisplay.getHeight();
				int board_w = boardView.width();
				
				v.addSubview(boardView);
				UIView.setCenter(boardView, -boardView.l + (board_w / 2), h / 2);
				
				// - table view (for opening names)
				v.addSubview(tableView);
				UIView.setFrame(
					tableView,
					-boardView.l + board_w,
					0.0f,
					w - (-boardView.l + board_w),
					h - MNDisplay.toolbarHeight
					);
				// The overlay copies the table's frame, so it has to be framed after the table.
				v.addSubview(textOverlay);
				UIView.setFrame(textOverlay, tableView.frame);
				
				// - toolbar (custom)
				this.setButtonBar();
				
				v.addSubview(toolbar2);
				UIView.setFrame(
					toolbar2,
					-boardView.l + board_w,
					h - MNDisplay.toolbarHeight,
					w - (-boardView.l + board_w),
					MNDisplay.toolbarHeight
				);
				

				toolbar.setVisibility(View.GONE);	// hide toolbar
				break;
			}
		case Configuration.ORIENTATION_PORTRAIT:
			{
				ActionBar actionBar = getActionBar();
				actionBar.setSubtitle(R.string.kLoc_Openings);
				actionBar.show();
				
				boardView.resizeToFullPortrait();
				
				int w = MNDisplay.getWidth();
				int h = MNDisplay.getHeight();
				int board_h = boardView.height();
				h = h - MNDisplay.navbarHeight - MNDisplay.toolbarHeight;
				int dh = (h - board_h) / 2;
				
				// - board view
				v.addSubview(boardView);
				UIView.setCenter(boardView, w / 2, board_h / 2 + dh);
				
				// - comment label
				v.addSubview(commentLabel);
				UIView.setFrame(commentLabel, 0.0f, board_h + dh, w, dh);
				
				// - toolbar
				toolbar.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * configureView_Tablebases
	 **/
	private void configureView_Tablebases(Configuration cfg) {
		// Tablebases layout (kind 14), shaped like the openings layout. In portrait the comment
		// label gets a bold font at 5% of the smaller screen side, since
		// handleTablebasesProviderUpdated writes the provider's result text there.
		switch (cfg.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			{
				ActionBar actionBar = this.getActionBar();
				actionBar.hide();
				
				boardView.resizeToFullLandscape();
				int w = MNDisplay.getWidth();
				int h = MNDisplay.getHeight();
				int board_w = boardView.width();
				
				v.addSubview(boardView);
				UIView.setCenter(boardView, -boardView.l + (board_w / 2), h / 2);
				
				// - table view
				v.addSubview(tableView);
				UIView.setFrame(
					tableView,
					-boardView.l + board_w,
					0.0f,
					w - (-boardView.l + board_w),
					h - MNDisplay.toolbarHeight
				);
				v.addSubview(textOverlay);
				UIView.setFrame(textOverlay, tableView.frame);
				
				// - toolbar (custom)
				this.setButtonBar();
				
				v.addSubview(toolbar2);
				UIView.setFrame(
					toolbar2,
					-boardView.l + board_w,
					h - MNDisplay.toolbarHeight,
					w - (-boardView.l + board_w),
					MNDisplay.toolbarHeight
				);
				
				toolbar.setVisibility(View.GONE);	// hide toolbar
				break;
			}
		case Configuration.ORIENTATION_PORTRAIT:
			{
				ActionBar actionBar = getActionBar();
				actionBar.setSubtitle(R.string.kLoc_Endgames);
				actionBar.show();
				
				boardView.resizeToFullPortrait();
				
				int w = MNDisplay.getWidth();
				int h = MNDisplay.getHeight();
				int board_h = boardView.height();
				h = h - MNDisplay.navbarHeight - MNDisplay.toolbarHeight;
				int dh = (h - board_h) / 2;
				
				// - board view
				v.addSubview(boardView);
				UIView.setCenter(boardView, w / 2, board_h / 2 + dh);
				
				// - comment label
				float font_size = 0.05f * MNDisplay.getMinSize();
				// The label's font is set only in this portrait branch and is kept after a
				// rotation, because the label object is created once in initScreen.
				commentLabel.setFont(UIFont.boldSystemFontOfSize(font_size));
				v.addSubview(commentLabel);
				UIView.setFrame(commentLabel, 0.0f, board_h + dh, MNDisplay.getWidth(), dh);
				
				// - toolbar
				toolbar.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * configureView_Demo
	 **/
	private void configureView_Demo(Configuration cfg) {
		// Demo layout (kind 17): the play layout's geometry under the subtitle Demo. The board
		// stays inactive and no toolbar items are set for this kind.
		int w0 = MNDisplay.getWidth();
		int h0 = MNDisplay.getHeight();
		ActionBar actionBar = this.getActionBar();				// create navbar
		actionBar.setSubtitle("Demo");
		switch (cfg.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			{
				if (MNDisplay.isPhone()) {
					actionBar.hide();								// hide navbar
					
					boardView.resizeToFullLandscapePhone();				// board - need this for height
				}
				else {
					actionBar.show();								// show navbar

					h0 -= MNDisplay.actionBarHeight;
					h0 -= MNDisplay.toolbarHeight;
					
					boardView.resizeToLandscapeTablet();				// board - need this for height
				}
				
				int dx = (w0 - boardView.width()) / 2;
				int h = h0 / 2;
				
				// board
				v.addSubview(boardView);
				UIView.setCenter(boardView, w0 / 2, h0 / 2);
				
				// figurines, beside the board
				if (figurinesView[0] != null) {
					figurinesView[0].linear = false;
					figurinesView[1].linear = false;
					int x = (int) (CGRect.GetMinX(boardView.frame) + boardView.frame.size().width());
					int d = boardView.d / 2;
					
					FigurinesView fv = figurinesView[0];
					v.addSubview(fv);
					UIView.setFrame(
						fv,
						(x + w0) / 2 - d * 2,
						CGRect.GetMaxY(boardView.frame) - d - d * 4,
						d * 4,
						d * 4
					);
					
					fv = figurinesView[1];
					v.addSubview(fv);
					UIView.setFrame(
						fv,
						(x + w0) / 2 - d * 2,
						CGRect.GetMinY(boardView.frame) + d,
						d * 4,
						d * 4
					);
				}
				
				_clockColor = Color.BLACK;
				
				float font_size = 0.1f * MNDisplay.getMinSize();
				UIFont font = UIFont.fontWithName_size(this, "ArialRoundedMTBold", font_size);
				int y = h;
				
				UILabel l = _timeLabel[0];		// player
				l.setFont(font);
				l.setTextColor(_clockColor);
				v.addSubview(l);
				UIView.setFrame(l, 0.0f, y, dx, h);
				l.rotate(false);
				
				l = _timeLabel[1];				// direct opponent
				l.setFont(font);
				l.setTextColor(_clockColor);
				v.addSubview(l);
				UIView.setFrame(l, 0.0f, 0.0f, dx, h);
				l.rotate(false);
				
				if (MNDisplay.isPhone()) {
					toolbar.setVisibility(View.GONE);
				}
				else {
					toolbar.setVisibility(View.VISIBLE);
				}
				break;
			}
		case Configuration.ORIENTATION_PORTRAIT:
			{
				actionBar.show();
				boardView.resizeToFullPortrait();
				
				h0 -= (int) (MNDisplay.scale * 108.0f);
				int cx = w0 / 2;
				int dh = (h0 - boardView.height()) / 2;
				
				// - board view
				v.addSubview(boardView);
				UIView.setCenter(boardView, w0 / 2, h0 / 2);
				
				// - figurines, above and below the board
				FigurinesView fv;
				
				if (figurinesView[0] != null) {
					figurinesView[0].linear = true;
					figurinesView[1].linear = true;
					int d = boardView.d / 2;
					int x = (int) (CGRect.GetMinY(boardView.frame) - d) / 2;
					
					fv = figurinesView[0];		// player
					v.addSubview(fv);
					UIView.setFrame(
						fv,
						x,
						CGRect.GetMaxY(boardView.frame) + x,
						w0 - 2 * x,
						d
					);
					
					fv = figurinesView[1];		// direct opponent
					v.addSubview(fv);
					UIView.setFrame(
						fv,
						x,
						CGRect.GetMinY(boardView.frame) - (x + d),
						w0 - 2 * x,
						d
					);
				}
				
				_clockColor = Color.BLACK;
				
				float font_size = 0.1f * MNDisplay.getMinSize();
				UIFont font = UIFont.fontWithName_size(this, "ArialRoundedMTBold", font_size);
				
				UILabel l = _timeLabel[0];		// player
				l.setFont(font);
				l.setTextColor(_clockColor);
				v.addSubview(l);
				UIView.setFrame(l, 0.0f, h0 - dh, w0, dh);
				l.setRotation(0.0f);
				
				l = _timeLabel[1];						// direct opponent
				l.setFont(font);
				l.setTextColor(_clockColor);
				v.addSubview(l);
				UIView.setFrame(l, 0.0f, 0.0f, w0, dh);
				l.setRotation(0.0f);
				
				// - comment label
				v.addSubview(commentLabel);
				
				// - toolbar
				toolbar.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	// setToolbar
	private void setToolbar() {
		// Cloud games pick one of three bars by toolbarState and the demo gets none. Every other
		// kind gets a fresh set of buttons, of which only the part listed for its kind is shown.
		// All of them are created even when hidden, because blockButtons and updateButtons enable
		// the navigation and engine buttons without null checks.
		if (kind == 8) {
			switch (toolbarState) {
			case TOOLBAR_STATE_CLOUD_DEFAULT:
				setCloudDefaultToolbar();	// class-specific
				break;
			case TOOLBAR_STATE_CLOUD_SEND:
				setCloudSendToolbar();		// class-specific
				break;
			case TOOLBAR_STATE_CLOUD_EMPTY:
				setCloudEmptyToolbar();		// class-specific
				break;
			default:
				break;
			}
		}
		else if (kind != 17) {
			backwardAllButton = new UIBarButtonItem(this);
			backwardAllButton.setImageResource(R.drawable.subway_icon_150);
			backwardAllButton.setContentDescription(MNKit.getString(R.string.kLoc_acc_Beginning));
			backwardAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleBackwardAll();
				}
			});
			
			backwardButton = new UIBarButtonItem(this);
			backwardButton.setImageResource(R.drawable.subway_icon_145_2);
			backwardButton.setContentDescription(MNKit.getString(R.string.kLoc_acc_Backward));
			backwardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleBackward();
				}
			});
			
			forwardButton = new UIBarButtonItem(this);
			forwardButton.setImageResource(R.drawable.subway_icon_145);
			forwardButton.setContentDescription(MNKit.getString(R.string.kLoc_acc_Forward));
			forwardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleForward();
				}
			});
			
			forwardAllButton = new UIBarButtonItem(this);
			forwardAllButton.setImageResource(R.drawable.subway_icon_151);
			forwardAllButton.setContentDescription(MNKit.getString(R.string.kLoc_acc_End));
			forwardAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleForwardAll();
				}
			});
			
			clockButton = new UIBarButtonItem(this);
			clockButton.setImageResource(R.drawable.ic_action_time);
			clockButton.setContentDescription(MNKit.getString(R.string.kLoc_Clock));
			clockButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleClock();
				}
			});
			
			playButton = new UIBarButtonItem(this);
			playButton.setImageResource(R.drawable.glyphish_20_gear2_gray);
			playButton.setContentDescription(MNKit.getString(R.string.kLoc_acc_move));
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleEngine();
				}
			});
			
			buttonZoomIn = new UIBarButtonItem(this);
			buttonZoomIn.setContentDescription(MNKit.getString(R.string.kLoc_acc_zoom_in));
			buttonZoomIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleZoomIn();
				}
			});
			
			ficsTitleLabel = new UILabel(this);
			ficsTitleLabel.setNumberOfLines(2);
			
			ficsPlayerProfileButton = new UIBarButtonItem(this);
			ficsPlayerProfileButton.setImageResource(R.drawable.ic_action_person);
			ficsPlayerProfileButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleFicsPlayerProfile();
				}
			});
			
			ficsChatButton = new UIBarButtonItem(this);
			ficsChatButton.setImageResource(R.drawable.ic_action_chat);
			ficsChatButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleFicsChat();
				}
			});
			
			ArrayList<View> items = new ArrayList<View>();
			// Item sets by kind: 6 shows step back, step forward and the clock; 10 shows the
			// observed game's title, centred with spaces on tablets; 9 shows the title, the
			// opponent profile and chat; 11 shows full navigation plus the engine; all others show
			// full navigation.
			if (kind == 6) {
				items.add(UIBarButtonItem.space(this));
				items.add(backwardButton);
				items.add(forwardButton);
				items.add(clockButton);
			}
			else if (kind == 10) {
				if (MNDisplay.isTablet()) {
					items.add(UIBarButtonItem.space(this));
				}
				
				items.add(ficsTitleLabel);
				
				if (MNDisplay.isTablet()) {
					items.add(UIBarButtonItem.space(this));
				}
			}
			else if (kind == 9) {
				items.add(ficsTitleLabel);
				
				items.add(ficsPlayerProfileButton);
				items.add(ficsChatButton);
			}
			else if (kind == 11) {
				items.add(backwardAllButton);
				items.add(backwardButton);
				items.add(forwardButton);
				items.add(forwardAllButton);
				items.add(playButton);
			}
			else {
				items.add(backwardAllButton);
				items.add(backwardButton);
				items.add(forwardButton);
				items.add(forwardAllButton);
			}
			
			setToolbarItems(items);
		}
	}

	/**
	 * checkEndOfGame
	 **/
	private void checkEndOfGame() {
		if (GameController.checkEndOfGame() == false) {
		}
	}

	/**
	 * blockButtons
	 **/
	private void blockButtons() {
		// Cloud and demo screens never get navigation buttons from setToolbar, so both blocking
		// and updating return at once for them.
		if (kind == 8 || kind == 17) {
			return;
		}
		
		isButtonsBlocked = true;
		backwardAllButton.setEnabled(false);
		backwardButton.setEnabled(false);
		forwardButton.setEnabled(false);
		forwardAllButton.setEnabled(false);
		playButton.setEnabled(false);
	}

	/**
	 * updateButtons
	 **/
	private void updateButtons() {
		if (kind == 8 || kind == 17) {
			return;
		}
		
		isButtonsBlocked = false;
		
		if (GameController.act == GameController.ACT_THINK) {
		}
		// Navigation needs a finished game, or a game in play with the engine idle (ACT_WAIT).
		// Back is off at the root and forward is off at a leaf, and the engine button needs play
		// with an idle engine. Mid-game, engine idle, pointer on the last move: both back buttons
		// on, both forward buttons off.
		boolean engine_waiting = (GameController.act == GameController.ACT_WAIT ? true : false);
		boolean game_play = (GameController.phase == GameController.PHASE_PLAY ? true : false);
		boolean game_done = (GameController.phase == GameController.PHASE_DONE ? true : false);
		boolean tree_at_root = JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()));
		boolean tree_at_leaf = JNI.nodeIsLeaf(JNI.ptrNode(JNI.ourPtr()));
		
		boolean navigation_allowed = (((game_play && engine_waiting) || game_done));
		
		backwardAllButton.setEnabled((tree_at_root == false && navigation_allowed));
		backwardButton.setEnabled((tree_at_root == false && navigation_allowed));
		forwardButton.setEnabled((tree_at_leaf == false && navigation_allowed));
		forwardAllButton.setEnabled((tree_at_leaf == false && navigation_allowed));
		playButton.setEnabled((game_play && engine_waiting));
	}

	/**
	 * update
	 **/
	private void update() {
		// Redraws the board, the kind-specific panels, the side-to-move item and the last-move
		// label from the current tree pointer, then sets the buttons. It is called from
		// handleGameChanged, viewDidAppear, onCreateOptionsMenu and ficsHandleObserveFen.
		boardView.updateData();
		boardView.updatePiecesViews(true);
		boardView.setNeedsDisplay();
		
		checkEndOfGame();
		boardView.updateGameOverView();
		
		switch (kind) {
		case 6:
		case 7:
			// Only the play (6) and official clock (7) screens refresh their clocks here; other
			// clocks are refreshed by start()'s timer or by FICS time events.
			if (JNI.useClockGet()) {
				updateTimeLabels();
			}
			break;
		case 13:
			openingsProvider.update();
			if (openingsProvider.count() == 0) {
				textOverlay.setText(R.string.kLoc_Position_not_in_book);
				textOverlay.setHidden(false);
			}
			else {
				textOverlay.setHidden(true);
			}
			
			tableView.reloadData();
			
			// Each book move is shown with its share of the total, rounded to the nearest percent:
			// num 7 of total 16 gives (int)(0.5 + 43.75) = 44, shown as "(move 44%) ".
			if (openingsProvider.count() != 0) {
				String s = "";
				for (OpeningsMove openingsMove : openingsProvider.moves) {
					s = s + "(" + openingsMove.s + " " + (int) (0.5f + 100.0f * openingsMove.num / openingsProvider.total) + "%) ";
				}
				commentLabel.setText(s);
			}
			else {
				commentLabel.setText(R.string.kLoc_Position_not_in_book);
			}
			break;
		case 14:
			// isKnownPosition() counts the pieces of the position GameController copied before
			// this refresh and names the limit it breaks, so the overlay is for this position.
			if (tablebasesProvider.isKnownPosition() == false) {
				textOverlay.setText(tablebasesProvider.resultString);
				textOverlay.setHidden(false);
			}
			else {
				textOverlay.setHidden(true);
			}
			
			// The provider is asked to update after the overlay check; its results are shown when
			// it calls handleTablebasesProviderUpdated.
			tablebasesProvider.update();
			break;
		default:
			break;
		}
		
		ptmItem.setSide();
		
		// last move label - update
		if (menuItem_Last_move != null) {
			if (JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr())) == false) {
				// our_move_nr counts the plies up to the current node, and odd picks the formula
				// for the full-move number. The suffix is "..." when White is to move, meaning the
				// shown move was Black's. From the start position, after three plies Black is to
				// move: odd is true and (3+1)/2 = 2, giving "2." plus the move; after two plies it
				// gives "1..." plus the move.
				int our_move_nr = JNI.plyOffset() + JNI.ptrDepth(JNI.ourPtr());
				boolean odd = (!(JNI.side() == 0) ^ ((our_move_nr % 2) == 0));
				
				long ourMove = JNI.nodeM(JNI.ptrNode(JNI.ourPtr()));
				String lastMoveStr = JNI.movestr(ourMove);
				String moveNr = (JNI.side() == 0) ? "..." : ".";
				int move_number = (odd ? (our_move_nr + 1) / 2 : (our_move_nr + 2) / 2);
				lastMoveStr = move_number + moveNr + lastMoveStr;
				
				last_move_label.setText(lastMoveStr);
			}
			else {
				// A puzzle shows its title until its move is played.
				last_move_label.setText(kind == 15 ? puzzleTitle : "");
			}
		}
		
		this.updateButtons();		// handle buttons at bottom
	}

	/**
	 * Builds toolbar2 for the landscape side column and recreates the shared button fields, which
	 * from then on belong to toolbar2. Puzzles (15) get an empty bar. Analysis (11) gets back,
	 * forward and the engine button, with the jump-to-ends buttons on tablets only. Other kinds
	 * get a centred back and forward pair. The calling layout adds and frames toolbar2.
	 */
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

		// Kind 15 leaves toolbar2 without items.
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
		// Ignored while the engine is thinking. The pointer walks to the root one step at a time
		// with the clock paused, so start() picks up the side to move at the root. GameController
		// then refreshes the screen without animation.
		if (GameController.act == GameController.ACT_THINK)
			return;

		boardView.deselectSquare();

		if (!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {

			if (JNI.useClockGet()) {
				stop();
			}

			do {
				JNI.ourPtrMoveBackward();
			} while (!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr())));

			if (JNI.useClockGet()) {
				start();
			}

			GameController.sharedInstance().update(this);
		}
	}

	private void handleBackward() {
		if (GameController.act == GameController.ACT_THINK)
			return;

		boardView.deselectSquare();

		if (!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {
			// The move at the current node is read before stepping back, because the backward
			// animation needs the move it undoes. The buttons stay blocked until
			// computerAnimationBackwardEnded calls updateButtons.
			long move = JNI.nodeM(JNI.ptrNode(JNI.ourPtr()));

			if (JNI.useClockGet()) {
				stop();
			}

			JNI.ourPtrMoveBackward();

			if (JNI.useClockGet()) {
				start();
			}

			blockButtons();
			boardView.startComputerAnimationBackward(move);
		}
	}

	// move forward.
	private void handleForward() {
		// Ignored while the engine is thinking. The clock restarts while the pointer is one step
		// ahead, so start() sets the side to move after this move. The pointer then steps back,
		// and computerAnimationForwardEnded plays the move through GameController.
		if (GameController.act == GameController.ACT_THINK)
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

	/**
	 * Counterpart of handleBackwardAll: walks to the leaf of the current line without animation,
	 * with the clock paused during the walk and restarted at the leaf.
	 */
	private void handleForwardAll() {

		if (GameController.act == GameController.ACT_THINK)
			return;

		boardView.deselectSquare();

		if (!JNI.nodeIsLeaf(JNI.ptrNode(JNI.ourPtr()))) {

			if (JNI.useClockGet()) {
				stop();
			}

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

	/**
	 * The side-to-move item in the action bar works as an engine button.
	 */
	private void handlePtm() {
		handleEngine();
	}

	/**
	 * One button both starts and stops the engine: while the engine is locked, a tap only requests
	 * a stop. Otherwise, starting is refused for two-player kind 6, puzzles, cloud, both FICS
	 * kinds and finished games; in all other cases the highlight and selection are cleared and the
	 * engine thinks, reporting back through startThinking and doneThinking.
	 */
	private void handleEngine() {

		Engine e = Engine.sharedInstance();
		if (e.engineIsLocked()) {
			e.requestStop();
		} else {

			if ((kind == 6 && GameController.players == 2) || kind == 15
					|| kind == 8 || kind == 10 || kind == 9
					|| GameController.phase == GameController.PHASE_DONE) {
				// do nothing
			} else {
				boardView.clearLastMove();
				boardView.deselectSquare();
				Engine.engine(this, this).startThink();

			}
		}
	}

	private void handleSetup() {
		Intent intent = new Intent(this, SetupViewController.class);
		pushModalIntent(intent);
	}

	private void handleNewGame() {

		// The colour, players and variant are snapshotted so Cancel can undo them. The variant spinner
		// writes JNI.variantSet immediately, so Cancel must restore orig_variant. weWantWhite is
		// the inverse of Settings.flip.
		weWantWhite = (Settings.flip == false);
		orig_variant = JNI.variantGet();
		// Kept final so the Cancel listener below can read it when it restores the player count.
		final int orig_players = GameController.players;

		// Two sections: section 0 holds the colour toggle and the engine switch, section 1 the
		// variant spinner. The data source counts section and row numbers down, so each test
		// against 0 looks at the next entry.
		UITableView tbl = new UITableView(this);
		{
			tbl.setBackgroundColor(Color.TRANSPARENT);
			tbl.setDataSource(new UITableViewDataSource() {
				@Override
				public int numberOfSectionsInTableView() {
					return 2;
				}

				// Section 0 gives 2 rows. Section 1 becomes 0 after the decrement and gives 1. Any
				// other section gives 0.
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

				// Row 0 of section 0 is the colour toggle, row 1 (0 after one decrement) the
				// engine switch, and section 1 row 0 the variant spinner. Any other index gets an
				// empty default cell.
				public View cellForRowAtIndexPath(NSIndexPath ip) {

					UITableViewCell cell = null;

					// We maken het eenvoudig
					int sec = ip.section();
					int row = ip.row();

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

							// The toggle reads colour 0's name when on and colour 1's name when
							// off; on means the human plays from White's side.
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
							// On means one human player against the engine. The switch writes
							// GameController.players straight away, and Cancel restores
							// orig_players.
							sw.setOn(GameController.players == 1);

							sw.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(
										View v) {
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

							// The list order has to match the native variant numbers, because the
							// chosen position goes straight to JNI.variantSet and setSelection
							// reads JNI.variantGet. Forwards chess is added fifth, and only when
							// Pro is unlocked.
							list.add(MNKit
									.getString(R.string.kLoc_Traditional));
							list.add(MNKit
									.getString(R.string.kLoc_Chess960));
							list.add(MNKit.getString(R.string.kLoc_Chess256));
							list.add(MNKit
									.getString(R.string.kLoc_Peasants_revolt));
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

							// Setting the selection may fire onItemSelected, which then writes the
							// same variant back.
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

							// Only Create commits the colour to Settings.flip; handleCreateNewGame
							// then starts a game with the variant and player count the dialog has
							// already written.
							Settings.flip = (weWantWhite == false);
							handleCreateNewGame();
						}
					});

			alert.setNegativeButton(R.string.kLoc_APPLE_Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							JNI.variantSet(orig_variant);
							GameController.players = orig_players;
							handleCancelNewGame();
						}
					});
		}
		alert.show();
	}

	private void handleSaveGame() {
		SaveViewController.staticDelegate = this;
		Intent intent = new Intent(this, SaveViewController.class);
		pushModalIntent(intent);
	}

	/**
	 * The databases screen reports the chosen game to this controller through selectGame, or a
	 * cancel through selectGameCancelled.
	 */
	private void handleLoadGame() {
		DatabasesViewController.static_gamesDelegate = this;
		Intent intent = new Intent(this, DatabasesViewController.class);
		pushModalIntent(intent);
	}

	/**
	 * Copies the whole game, as produced by GameController.gameAsData, to the clipboard as plain
	 * text labelled PXN, then confirms with a short toast.
	 */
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

	/**
	 * Settings.flip is shared, so other screens that read it see the rotation too; only the pieces
	 * and the board are redrawn here.
	 */
	private void handleRotateBoard() {
		Settings.flip = (Settings.flip == false);
		boardView.updatePiecesViews(true);
		boardView.setNeedsDisplay();
	}

	/**
	 * Captures the board view to image.png in the public Pictures directory, overwriting any
	 * earlier export, then adds it to the media store. Any exception on the way shows the error
	 * toast.
	 */
	private void handleExportBoardToStorage() {

		Bitmap bitmap = new ScreenShot(boardView).snap();

		String file_path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + "image.png";

		try {
			FileOutputStream fos = new FileOutputStream(file_path);
			try {
				// PNG is lossless, so the quality argument 0 does not lower the image quality.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
			} finally {
				fos.close();
			}

			MediaStore.Images.Media.insertImage(getContentResolver(),
					file_path, "image.png", MNKit
							.getString(R.string.app_name) + " image");

			String msg = MNKit.getString(R.string.kLoc_Image_saved);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, msg, duration);
			toast.show();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, MNKit.getString(R.string.kLoc_Error), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Reads both clocks in milliseconds and writes them as mm:ss. A negative time shows 00:00 in
	 * red. White's time goes to label 0 unless the board is flipped.
	 */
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
			// Remaining time is rounded up to whole seconds: 61001 ms becomes 62 s and shows
			// 01:02, while 60000 ms shows 01:00.
			int wt = (int) Math.ceil((double) tim[0] / 1000);
			int min = wt / 60; // integer division
			int sec = wt - min * 60;
			timeLabelTextWhite = String.format("%02d", min) + ":"
					+ String.format("%02d", sec);

			color = _clockColor;
		}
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

	/**
	 * Points the native clock at the side to move and starts it, then replaces any earlier refresh
	 * timer with one that fires FREQ times a second. Each tick switches to the UI thread,
	 * refreshes the labels and stops the clock once either side reaches zero.
	 */
	private void start() {
		JNI.gameClockSetSide(JNI.side());
		JNI.gameClockStart();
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

						// Reaching zero stops the clock and cancels this timer; the cloud flag
						// check below still runs on the same tick.
						if (tim[0] <= 0 || tim[1] <= 0) {
							stop();
						}

						if (kind == 8) {

							if (CloudSession.sharedInstance().isFast) {
								int our_color = CloudSession.sharedInstance()
										.ourColor();
								int opp_color = 1 - our_color;

								// tim is indexed by colour, so tim[opp_color] is the opponent's
								// time however the board is turned. In a fast cloud game it
								// triggers the flag claim, which handleCloudClockWin skips once
								// the game has ended.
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
		_clockTimer = NSTimer.timerWithTimeInterval_task_repeats(
				1.0 / FREQ, t, true);
		// Running the clock leaves GameController waiting, so updateButtons treats the engine as
		// idle.
		GameController.act = GameController.ACT_WAIT;
	}

	/**
	 * Stops the native clock; the refresh timer is cancelled only if one exists.
	 */
	private void stop() {
		JNI.gameClockStop();
		if (_clockTimer != null) {
			_clockTimer.invalidate();
			_clockTimer = null;
		}
	}

	/**
	 * Refused while the engine is thinking; the clock screen reports back through dismissClock.
	 */
	private void handleClock() {

		if (GameController.act == GameController.ACT_THINK)
			return;

		ClockViewController.static_delegate = this;

		Intent intent = new Intent(this, ClockViewController.class);
		pushModalIntent(intent);
	}

	private void handleTapClockSet() {
		handleClock();
	}

	private void handleTapClockStart() {
		_clockSet.setHidden(true);
		_clockStart.setHidden(true);
		_clockStop.setHidden(false);

		// In a finished game the labels still switch, but the clock is not started.
		if (GameController.phase != GameController.PHASE_DONE) {
			start();
		}
	}

	private void handleTapClockStop() {
		_clockSet.setHidden(false);
		_clockStart.setHidden(false);
		_clockStop.setHidden(true);
		stop();
	}

	/**
	 * Switches to the chat-only state and rebuilds the options menu, which then leaves out abort,
	 * resign and draw because they are added only in the default state. The bar itself changes
	 * when the caller next runs setToolbar.
	 */
	private void cloudFinishGameGui() {
		toolbarState = TOOLBAR_STATE_CLOUD_EMPTY;

		invalidateOptionsMenu();
	}

    /**
     * Saves the cloud game, then shows the end reason taken from pstate 4 to 9 along with the
     * rating change stored in CloudSession. Any other pstate leaves the reason empty, and unrated
     * games or result 0 report no change.
     */
    private void cloudShowReason() {
        CloudSession.sharedInstance().saveGame();

        String reason="";
        switch(CloudSession.sharedInstance().pstate()) {
            case 4:
                reason=MNKit.getString(R.string.kLoc_Reason_aborted);
                break;
            case 5:
                reason=MNKit.getString(R.string.kLoc_Reason_resigned);
                break;
            case 6:
                reason=MNKit.getString(R.string.kLoc_Reason_draw_accepted);
                break;
            case 7:
                reason=MNKit.getString(R.string.kLoc_Reason_flag_claimed);
                break;
            case 8:
                reason=MNKit.getString(R.string.kLoc_Reason_legal_win);
                break;
            case 9:
                reason=MNKit.getString(R.string.kLoc_Reason_legal_draw);
                break;
        }

        String rating;
        if(CloudSession.sharedInstance().rated()==1) {
            if(CloudSession.sharedInstance().result()==0) {
                rating="No rating change.";
            }
            else {
                int rnew=CloudSession.sharedInstance().rating();
                int rdiff=CloudSession.sharedInstance().ratingDiff();
                rating="Rating changed ("+rdiff+") to "+rnew+".";
            }
        }
        else {
            rating="No rating change.";
        }

        {
            String title=MNKit.getString(R.string.kLoc_Game_over);
            String message=reason+"\n\n"+rating;

            UIAlertView alertView=new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(message);
            alertView.setPositiveButton(MNKit.getString(R.string.kLoc_Dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                }
            });
            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();
        }
    }

    /**
     * Reads the ratings from the finish_game reply for our colour: r1 keys for colour 0, r2 keys
     * for colour 1.
     */
    private void cloudShowGameOver(JSONObject reply) {
        int rnew;
        if(CloudSession.sharedInstance().ourColor()==0) {
            rnew=MNJSON.intForKey(reply, "r1n");
        }
        else {
            rnew=MNJSON.intForKey(reply, "r2n");
        }

        // ratings are stored in tenths
        rnew=(int)Math.round(rnew/10.0);

        int rold;
        int rnewRaw;
        if(CloudSession.sharedInstance().ourColor()==0) {
            rold=MNJSON.intForKey(reply, "r1o");
            rnewRaw=MNJSON.intForKey(reply, "r1n");
        }
        else {
            rold=MNJSON.intForKey(reply, "r2o");
            rnewRaw=MNJSON.intForKey(reply, "r2n");
        }
        // The difference is taken from the raw values before rounding. With r1o 15234 and r1n
        // 15357, rnew is round(1535.7) = 1536 and rdiff is round(12.3) = 12, so the shown
        // difference can be one off from the gap between the two rounded ratings.
        int rdiff=rnewRaw-rold;
        rdiff=(int)Math.round(rdiff/10.0);

        String rating;
        if(CloudSession.sharedInstance().rated()==1) {
            if(CloudSession.sharedInstance().result()==0) {
                rating="No rating change.";
            }
            else {
                rating="Rating changed ("+rdiff+") to "+rnew+".";
            }
        }
        else {
            rating="No rating change.";
        }

        {
            String title=MNKit.getString(R.string.kLoc_Game_over);
            String message=rating;

            UIAlertView alertView=new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(message);
            alertView.setPositiveButton(MNKit.getString(R.string.kLoc_Dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                }
            });
            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();
        }
    }

    /**
     * Cancels any pending poll and restarts the back-off at 3 seconds.
     */
    private void startPollTimer() {
        Log.v("", "start poll");
        if(pollTimer!=null) {
            pollTimer.invalidate();
            pollTimer=null;
        }
        pollInterval=3.0f;
        createPollTimer();
    }

    private void stopPollTimer() {
        Log.v("", "stop poll");
        if(pollTimer!=null) {
            pollTimer.invalidate();
            pollTimer=null;
        }
    }

    private void createPollTimer() {
        // The delay used now is the value before the growth below; the 1.5 factor applies to the
        // next timer.
        float interval=pollInterval;
        // slow games back off between polls
        if(!CloudSession.sharedInstance().isFast) {
            pollInterval*=1.5f;
        }
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pollTimerFired();
                    }
                });
            }
        };
        // The timer does not repeat. Every poll reply must call createPollTimer or startPollTimer,
        // or polling stops for good. A timer still pending (both fetches of one poll reschedule) is
        // dropped, so only one polling loop runs.
        if(pollTimer!=null) {
            pollTimer.invalidate();
        }
        pollTimer=NSTimer.timerWithTimeInterval_task_repeats(interval, task, false);
    }

    /**
     * One poll round. It fetches the counters, and when the server's move counter (mx) or chat
     * counter (cx) is ahead of CloudSession's, it fetches the game or the chat. Each fetch
     * schedules the next poll from its own reply. A round with no news, or a failed request,
     * reschedules through createPollTimer, which keeps backing off.
     */
    private void pollTimerFired() {
        Log.v("","poll");
        TGWS tgws=TGWS.sharedInstance();
        String url=tgws.urlWithAction("poll&spel=1&id="+CloudSession.sharedInstance().game_id);
        tgws.doit(uivc_this, url, new TGWS.Callback() {
            public void onResult(boolean success, String response) {
                if(success) {
                    JSONObject j_poll=MNJSON.objectFromString(response);
                    boolean b_moves_cntr_ok=false;
                    int moves_cntr=MNJSON.intForKey(j_poll, "mx");
                    int chat_cntr=MNJSON.intForKey(j_poll, "cx");
                    int id_=CloudSession.sharedInstance().game_id;
                    // A higher move counter means new moves or a changed game state. The game is
                    // applied only when no move of ours is waiting to be sent; in the send state
                    // polling just restarts and the board is left alone.
                    if(CloudSession.sharedInstance().moves_cntr()<moves_cntr) {
                        Log.v("", "poll moves_cntr: "+moves_cntr);
                        String url=tgws.urlWithAction("game&spel=1&id="+id_);
                        tgws.doit(uivc_this, url, new TGWS.Callback() {
                            public void onResult(boolean success, String response) {
                                if(success) {
                                    if(toolbarState!=TOOLBAR_STATE_CLOUD_SEND) {
                                        JSONObject j_game=MNJSON.objectFromString(response);

                                        // For fast games the clock is stopped before new moves or
                                        // the end are applied. After new moves it is restarted
                                        // below with the server's times; a fetch that brings
                                        // neither (a draw offer) leaves it running.
                                        if(CloudSession.sharedInstance().isFast&&(MNJSON.intForKey(j_game, "s")>=3||!NSString.isEqualToString(cloud_moves, MNJSON.stringForKey(j_game, "m")))) {
                                            stop();
                                        }

                                        CloudSession.sharedInstance().setGameDict(j_game);

                                        int state=MNJSON.intForKey(j_game, "s");
                                        int pta=CloudSession.sharedInstance().pta();
                                        // Only when CloudSession.pta() equals our colour does the
                                        // client acknowledge state 3 and report the end. Setting
                                        // cloud_state to 4 marks the end as shown, so later polls
                                        // do not open the dialog again.
                                        if(pta==CloudSession.sharedInstance().ourColor()) {
                                            // ack_finish

                                            if(state==3) {
                                                final TGWS tgws=TGWS.sharedInstance();
                                                String url=tgws.urlWithAction("ack_finish&spel=1&id="+id_);
                                                tgws.doit(uivc_this, url, new TGWS.Callback() {
                                                    public void onResult(boolean success, String response) {
                                                        if(success) {
                                                            CloudSession.sharedInstance().tgws_ack_finish();
                                                        }
                                                    }
                                                });
                                            }

                                            if(state>=3&&cloud_state!=4) {
                                                cloud_state=4;
                                                cloudShowReason();
                                                cloudFinishGameGui();
                                            }
                                        }

                                        String moves=CloudSession.sharedInstance().moves();
                                        // New moves are applied by rewinding to the root and
                                        // replaying every server move through the native tree. A
                                        // parsed index equal to JNI.lastMove() is not played.
                                        if(!NSString.isEqualToString(cloud_moves, moves)) {
                                            cloud_moves=moves;
                                            // replay the whole game from the root
                                            while(!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {
                                                JNI.ourPtrMoveBackward();
                                            }
                                            ArrayList<String> moves_array=CloudSession.arrayFromString(moves);
                                            int[] moveOut=new int[1];
                                            for(int i=0;i<moves_array.size();i++) {
                                                JNI.ascii2move(moves_array.get(i), moveOut);
                                                int m=moveOut[0];
                                                if(m!=JNI.lastMove()) {
                                                    long dm=JNI.movelist(m);
                                                    JNI.ptrDoMove(JNI.ourPtr(), dm, false);
                                                    JNI.playmove(dm);
                                                    JNI.legalMovegen();
                                                }
                                            }

                                            // The pointer is refreshed and the new position copied
                                            // into GameController.p_posdata before anything
                                            // redraws.
                                            JNI.ptrUpdate(JNI.ourPtr());
                                            JNI.posdataCopy(GameController.p_posdata);

                                            // In a fast game the clock restarts from the server's
                                            // times just as they are sent.
                                            if(CloudSession.sharedInstance().isFast) {
                                                int t1=CloudSession.sharedInstance().time1()*1000;
                                                int t2=CloudSession.sharedInstance().time2()*1000;
                                                JNI.timeInitSet(0, t1);
                                                JNI.timeInitSet(1, t2);
                                                JNI.timeIncSet(0, 0);
                                                JNI.timeIncSet(1, 0);
                                                JNI.gameClockSetType(JNI.CLOCK_STANDARD);
                                                JNI.gameClockSetTime(0, t1);
                                                JNI.gameClockSetTime(1, t2);
                                                start();
                                            }

                                            // setToolbar below rebuilds the toolbar for the new
                                            // position; a finished game keeps toolbarState 2.
                                            animateLastMove();
                                        }

                                        setToolbar();

                                        stopPollTimer();
                                        startPollTimer();
                                    }
                                    else {
                                        stopPollTimer();
                                        startPollTimer();
                                    }
                                }
                                else {
                                    createPollTimer();
                                }
                            }
                        });

                        b_moves_cntr_ok=true;
                    }
                    // The whole chat is fetched again for our side and replaces the adapter's
                    // messages; entries that raise JSONException are skipped.
                    if(CloudSession.sharedInstance().chat_cntr()<chat_cntr) {
                        Log.v("", "poll chat_cntr: "+chat_cntr);
                        TGWS tgws=TGWS.sharedInstance();
                        String url=tgws.urlWithAction("get_chat&spel=1&id="+id_+"&side="+chatController.ourColor);
                        tgws.doit(BoardViewController.this, url, new TGWS.Callback() {
                            public void onResult(boolean success, String response) {
                                if(success) {
                                    JSONObject j=MNJSON.objectAtIndex(MNJSON.arrayFromString(response), 0);
                                    String chatString=MNJSON.stringForKey(j, "chat");
                                    int chat_cntr=MNJSON.intForKey(j, "cx");
                                    CloudSession.sharedInstance().tgws_chat_cntr(chatString, chat_cntr);
                                    
                                    chatController.chatArray=MNJSON.arrayFromString(chatString);
                                    chatController.adapterMessages.clear();
                                    for(int i=0;i<chatController.chatArray.length();i++) {
                                        try {
                                            JSONObject jsonObj=(JSONObject)chatController.chatArray.get(i);
                                            chatController.processMessage(jsonObj);
                                        }
                                        catch(JSONException e) {
                                        }
                                    }

                                    stopPollTimer();
                                    startPollTimer();
                                }
                                else {
                                    createPollTimer();
                                }
                            }
                        });

                        b_moves_cntr_ok=true;
                    }
                        
                    // This round schedules the next poll itself only when neither fetch started;
                    // otherwise the fetch callbacks do it.
                    if(!b_moves_cntr_ok) {
                        createPollTimer();
                    }
                }
                else {
                    createPollTimer();
                }
            }
        });
    }

    /**
     * Steps back one move and animates it forward again to show the latest move. cloud_animation_n
     * = 1 makes computerAnimationForwardEnded end the sequence after this move and restore the
     * board's active flag.
     */
    private void animateLastMove() {
        cloud_animation_n=0;
        if(!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {
            cloud_animation_n++;
            JNI.ourPtrMoveBackward();
            boardView.updateData();
            boardView.updatePiecesViews(true);
            boardView.setNeedsDisplay();
            // After the step back, the move to replay belongs to the child of the current node.
            long m=JNI.nodeM(JNI.nodeChild(JNI.ptrNode(JNI.ourPtr())));
            boardView.startComputerAnimationForward_mute(m, true);
        }
    }

    /**
     * The actions are disabled before a request so a second tap cannot send another one; the
     * callers re-enable them when the request gets no reply.
     */
    private void disableCloudActions() {
        cloudAbortMenuItem.setEnabled(false);
        cloudResignMenuItem.setEnabled(false);
        cloudOfferDrawMenuItem.setEnabled(false);
        cloudClaimFlagButton.setEnabled(false);
    }

    private void enableCloudActions() {
        cloudAbortMenuItem.setEnabled(true);
        cloudResignMenuItem.setEnabled(true);
        cloudOfferDrawMenuItem.setEnabled(true);
        cloudClaimFlagButton.setEnabled(true);
    }

    /**
     * Builds the bar for a game in progress: chat, claim flag and, while a draw is pending, either
     * the accept button or a label.
     */
    private void setCloudDefaultToolbar() {
        final UIBarButtonItem item=new UIBarButtonItem(this);
        cloudChatButton=item;
        item.setImageResource(R.drawable.ic_action_chat);
        item.setContentDescription(MNKit.getString(R.string.kLoc_Chat));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloudChat();
            }
        });

        cloudAcceptDrawButton=UIBarButtonItem.titleButton(this, NSString.questionString(MNKit.getString(R.string.kLoc_Draw)));
        cloudAcceptDrawButton.setContentDescription(
                NSString.questionString(MNKit.getString(R.string.kLoc_Draw)));

        cloudAcceptDrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloudDrawOffer();
            }
        });

        cloudClaimFlagButton=UIBarButtonItem.titleButton(this, MNKit.getString(R.string.kLoc_Claim_flag));
        cloudClaimFlagButton.setContentDescription(MNKit.getString(R.string.kLoc_Claim_flag));

        cloudClaimFlagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloudClaimFlag();
            }
        });

        ArrayList<View> items;
        items=new ArrayList<View>();
        // With pstate 1, a pending draw offer, the side that may move gets the accept button and
        // the other side a plain "draw offered" label.
        if(CloudSession.sharedInstance().pstate()==1) {
            if(CloudSession.sharedInstance().weMayMove()) {
                items.add(UIBarButtonItem.space(this));
                items.add(cloudAcceptDrawButton);
            }
            else {
                items.add(UIBarButtonItem.space(this));
                Button label=UIBarButtonItem.titleButton(this,
                        MNKit.getString(R.string.kLoc_Draw_offered));
                items.add(label);
            }
        }
        // The claim button appears only while CloudSession.mayClaimFlag is set; chat is always the
        // last item.
        if(CloudSession.sharedInstance().mayClaimFlag) {
            items.add(UIBarButtonItem.space(this));
            items.add(cloudClaimFlagButton);
        }
        items.add(UIBarButtonItem.space(this));
        items.add(cloudChatButton);
        setToolbarItems(items);


    }

    private void setCloudSendToolbar() {
        Button cancelItem=UIBarButtonItem.titleButton(this, MNKit.getString(R.string.kLoc_APPLE_Cancel));
        Button confirmItem=UIBarButtonItem.titleButton(this, MNKit.getString(R.string.kLoc_Confirm));

        // Re-arms the double-tap guard each time the send bar is built, including after a send
        // that got no reply.
        sendButtonsEnabled=true;

        cancelItem.setContentDescription(MNKit.getString(R.string.kLoc_APPLE_Cancel));
        cancelItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelItem.setEnabled(false);
                confirmItem.setEnabled(false);
                if(sendButtonsEnabled) {
                    sendButtonsEnabled=false;
                    handleCloudCancel();
                }
            }
        });

        confirmItem.setContentDescription(MNKit.getString(R.string.kLoc_Confirm));
        confirmItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelItem.setEnabled(false);
                confirmItem.setEnabled(false);
                if(sendButtonsEnabled) {
                    sendButtonsEnabled=false;
                    handleCloudSend();
                }
            }
        });

        ArrayList<View> items;
        items=new ArrayList<View>();
        items.add(UIBarButtonItem.space(this));
        items.add(cancelItem);
        items.add(UIBarButtonItem.space(this));
        items.add(confirmItem);
        items.add(UIBarButtonItem.space(this));
        setToolbarItems(items);
    }

    private void setCloudEmptyToolbar() {
        final UIBarButtonItem item=new UIBarButtonItem(this);
        cloudChatButton=item;
        item.setImageResource(R.drawable.ic_action_chat);
        item.setContentDescription(MNKit.getString(R.string.kLoc_Chat));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloudChat();
            }
        });

        ArrayList<View> items;
        items=new ArrayList<View>();
        items.add(UIBarButtonItem.space(this));
        items.add(cloudChatButton);
        setToolbarItems(items);
    }

    private void handleCloudAbort() {
        {
            // Abort is refused from ply 6 on with an error alert; before that the user confirms
            // with Yes.
            if(CloudSession.sharedInstance().ply()>=6) {
                String title=MNKit.getString(R.string.kLoc_Error);
                String message=MNKit.getString(R.string.kLoc_Abort_game_error);

                UIAlertView alertView=new UIAlertView(this);
                alertView.setTitle(title);
                alertView.setMessage(message);
                alertView.setPositiveButton(MNKit.getString(R.string.kLoc_Dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                    }
                });
                alertView.setIcon(android.R.drawable.ic_dialog_alert);
                alertView.show();
            }
            else {
                String title=NSString.questionString(MNKit.getString(R.string.kLoc_Abort));
                String message=MNKit.getString(R.string.kLoc_Abort_question);
                TGWS.sharedInstance();

                UIAlertView alertView=new UIAlertView(this);
                alertView.setTitle(title);
                alertView.setMessage(message);
                {
                    alertView.setPositiveButton(R.string.kLoc_Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            handleCloudDoAbort();
                        }
                    });
                }
                {
                    alertView.setNegativeButton(R.string.kLoc_No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                        }
                    });
                }
                alertView.setIcon(android.R.drawable.ic_dialog_alert);
                alertView.show();
            }
        }
    }

    /**
     * Sends finish_game with reason 4 and result 0 for our side. On retval 0 the board is made
     * inactive, the result recorded, the game saved, the opponent notified and the rating dialog
     * shown. A request without a reply re-enables the actions.
     */
    private void handleCloudDoAbort() {
        disableCloudActions();
        int who=(CloudSession.sharedInstance().ourColor());
        int reason=4;
        cloud_result=(0);
        int id_=CloudSession.sharedInstance().game_id;
        TGWS tgws=TGWS.sharedInstance();
        String url=tgws.urlWithAction("finish_game&spel=1&id="+id_+"&who="+who+"&reason="+reason+"&result="+cloud_result);
        tgws.doit(uivc_this, url, new TGWS.Callback() {
            public void onResult(boolean success, String response) {
                if(success) {
                    JSONObject j=MNJSON.objectFromString(response);

                    int retval=MNJSON.intForKey(j, "retval");
                    switch(retval) {
                        case 0:
                            boardView.active=false;
                            CloudSession.sharedInstance().tgws_finish_game(cloud_result);
                            cloudFinishGameGui();
                            CloudSession.sharedInstance().saveGame();

                            String user=CloudSession.sharedInstance().opponent;
                            CloudSession.sharedInstance().sendAbortNotificationToUser(user);

                            cloudShowGameOver(j);
                            setToolbar();
                            break;
                    }
                }
                else {
                    enableCloudActions();
                }
            }
        });
    }

    /**
     * Ends the game the way handleCloudDoAbort does, with another reason (see cloudShowReason) and
     * result: 0 none, 1 white wins, 2 black wins, 3 draw.
     */
    private void cloudFinishGame(int reason, int result) {
        // The reply is handled like the abort reply, except that the opponent is not notified.
        int who=(CloudSession.sharedInstance().ourColor());
        cloud_result=result;
        int id_=CloudSession.sharedInstance().game_id;
        TGWS tgws=TGWS.sharedInstance();
        String url=tgws.urlWithAction("finish_game&spel=1&id="+id_+"&who="+who+"&reason="+reason+"&result="+cloud_result);
        tgws.doit(uivc_this, url, new TGWS.Callback() {
            public void onResult(boolean success, String response) {
                if(success) {
                    JSONObject j=MNJSON.objectFromString(response);
                    if(MNJSON.intForKey(j, "retval")==0) {
                        boardView.active=false;
                        CloudSession.sharedInstance().tgws_finish_game(cloud_result);
                        cloudFinishGameGui();
                        CloudSession.sharedInstance().saveGame();
                        cloudShowGameOver(j);
                        setToolbar();
                    }
                }
                else {
                    enableCloudActions();
                }
            }
        });
    }

    private void handleCloudResign() {
        disableCloudActions();
        // the opponent wins: white (1) when we are black, black (2) when we are white
        cloudFinishGame(5, 2-CloudSession.sharedInstance().ourColor());
    }

    /**
     * Accepts the pending draw offer (pstate 1).
     */
    private void handleCloudDrawOffer() {
        disableCloudActions();
        cloudFinishGame(6, 3);
    }

    private void handleCloudClaimFlag() {
        disableCloudActions();
        // we win: white (1) when we are white, black (2) when we are black
        cloudFinishGame(7, 1+CloudSession.sharedInstance().ourColor());
    }

    /**
     * The opponent's clock of a fast game ran out. A finished game (toolbar state 2) has nothing
     * left to claim.
     */
    private void handleCloudClockWin() {
        if(toolbarState!=TOOLBAR_STATE_CLOUD_EMPTY) {
            handleCloudClaimFlag();
        }
    }

    /**
     * Offers a draw; both sides see it as pstate 1 from the next game fetch on.
     */
    private void handleCloudOfferDraw() {
        // On success a poll runs at once instead of waiting for the timer, so the draw offer
        // appears without delay; the actions are re-enabled whether or not the request got a
        // reply.
        disableCloudActions();
        int id_=CloudSession.sharedInstance().game_id;
        TGWS tgws=TGWS.sharedInstance();
        String url=tgws.urlWithAction("offer_draw&spel=1&id="+id_+"&who="+CloudSession.sharedInstance().ourColor());
        tgws.doit(uivc_this, url, new TGWS.Callback() {
            public void onResult(boolean success, String response) {
                enableCloudActions();
                if(success) {
                    stopPollTimer();
                    pollTimerFired();
                }
            }
        });
    }

    /**
     * Sends the move captured in doMove. Without a reply Confirm and Cancel are offered again; a
     * move the server refuses (stale counter) is taken back.
     */
    private void handleCloudSend() {
        TGWS tgws=TGWS.sharedInstance();
        // Uri.encode escapes the move text so characters that have a meaning in a URL reach the
        // server unchanged.
        String url=tgws.urlWithAction("move&spel=1&id="+cloud_id+"&cntr="+cloud_cntr+"&move="+Uri.encode(cloud_str));
        tgws.doit(uivc_this, url, new TGWS.Callback() {
            public void onResult(boolean success, String response) {
                if(success) {
                    // When the server accepts the move, the default bar comes back and a poll runs
                    // at once to pick up the server's copy of the game.
                    if(MNJSON.intForKey(MNJSON.objectFromString(response), "retval")==0) {
                        toolbarState=TOOLBAR_STATE_CLOUD_DEFAULT;
                        setToolbar();
                        stopPollTimer();
                        pollTimerFired();
                    }
                    else {
                        handleCloudCancel();
                    }
                }
                else {
                    // With no reply the send bar is shown again, even for fast games, which
                    // otherwise send without showing it.
                    toolbarState=TOOLBAR_STATE_CLOUD_SEND;
                    setToolbar();
                }
            }
        });
    }

    /**
     * Takes back the move that was not sent.
     */
    private void handleCloudCancel() {
        // The unsent move is read before stepping back so the backward animation can undo it.
        long move=JNI.nodeM(JNI.ptrNode(JNI.ourPtr()));
        JNI.ourPtrMoveBackward();
        toolbarState=TOOLBAR_STATE_CLOUD_DEFAULT;
        setToolbar();
        // The board becomes active again only if CloudSession still lets us move.
        boardView.active=CloudSession.sharedInstance().weMayMove();
        boardView.startComputerAnimationBackward(move);
    }

    private void handleCloudChat() {
        chatController.setString(CloudSession.sharedInstance().chat());
        UIAlertView alertView=new UIAlertView(this);
        alertView.setTitle(MNKit.getString(R.string.kLoc_Chat));
        alertView.setView(new ChatView(this, chatController));
        alertView.setPositiveButton(MNKit.getString(R.string.kLoc_Dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });
        alertView.show();
    }

	/**
	 * Starts a puzzle: it stores the puzzle data, forces the traditional variant, starts a game
	 * from the EPD's FEN and flips the board when Black is to move. The toolbar then holds only a
	 * centred hint button, or nothing when the puzzle has no hint.
	 */
	private void configureEpd_title_hint_hasNext(EPD epd, String title, String hint, boolean hasNext) {
		
		puzzleEpd = epd;
		puzzleTitle = title;
		puzzleHint = hint;
		puzzleHasNext = hasNext;
			
		boardView.active = true;
		
		JNI.variantSet(JNI.VARIANT_TRADITIONAL);
		String fen = puzzleEpd.fen;
		GameController.startNewGame(fen);
		Settings.flip = JNI.side() == 1;
		
		if (puzzleHint!=null) {
			
			UIBarButtonItem item = new UIBarButtonItem(this);
			item.setImageResource(R.drawable.ic_action_accounts);
			item.setContentDescription(MNKit.getString(R.string.kLoc_Hint));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					handlePuzzleHint();
				}
			});
					
			ArrayList<View> items = new ArrayList<View>();
			items.add(UIBarButtonItem.space(this));
			items.add(item);
			items.add(UIBarButtonItem.space(this));

			setToolbarItems(items);
		
		}
		else {
			
			ArrayList<View> items = new ArrayList<View>();	
			setToolbarItems(items);
			
		}
	
	}

	private void handlePuzzleHint() {
		String title = MNKit.getString(R.string.kLoc_Hint);
		String message = puzzleHint;
		UIAlertView avc = new UIAlertView(this);
		avc.setTitle(title);
		avc.setMessage(message);
		avc.setPositiveButton(NSString.exclamationString(MNKit.getString(R.string.kLoc_Thanks)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		avc.setIcon(android.R.drawable.ic_dialog_alert);
		avc.show();
	}

	private void handlePuzzleAgain() {
	}

	private void handlePuzzleNext() {
	}

	private void handlePuzzleDone() {
	}

	/**
	 * Creates every view the layouts use (board, side-to-move item, figurines, clock and tap
	 * labels, comment label, table and overlay) without placing them; configureScreen does the
	 * placing. The board accepts touches except when observing (10) or in the demo (17).
	 */
	public void initScreen() {
		
		v = new UIView(this);
		view.addView(v);
		
		boardView = new PlayBoardView(this, kind);
		boardView.delegate = this;
		boardView.active = (kind!=10 && kind!=17);
		
		// In a cloud game the board is flipped when we play colour 1, and it stays inactive while
		// the opponent is to move.
		if (kind==8) {
			
			int sideWeAre = CloudSession.sharedInstance().ourColor();
			Settings.flip = sideWeAre==1;
			
			if (!CloudSession.sharedInstance().weMayMove()) {	
				boardView.active = false;
			}
			
		}
		
		ptmItem = new PtmItem(this);
		ptmItem.delegate = this;
		
		// Openings, tablebases and puzzles get no figurines, which leaves figurinesView null for
		// the layouts to test.
		if (kind!=13 && kind!=14 && kind!=15) {
			figurines = new Figurines(this, boardView);
			figurinesView[0] = figurines.viewForSide(0);
			figurinesView[1] = figurines.viewForSide(1);			
		}
		
		_timeLabel[0] = new UILabel(this);
		_timeLabel[0].setGravity(Gravity.CENTER);
		
		_timeLabel[1] = new UILabel(this);
		_timeLabel[1].setGravity(Gravity.CENTER);
		
		// The clock tap labels override handleClick so that tapping the text itself runs set,
		// start or stop.
		_clockSet = new UILabel(this) {
			@Override
			public void handleClick() {
				handleTapClockSet();
			}
		};
		_clockSet.setGravity(Gravity.CENTER);
		_clockSet.setText("set");
		
		_clockStart = new UILabel(this) {
			@Override
			public void handleClick() {
				handleTapClockStart();
			}
		};
		_clockStart.setGravity(Gravity.CENTER);
		_clockStart.setText("start");
		
		_clockStop = new UILabel(this) {
			@Override
			public void handleClick() {
				handleTapClockStop();
			}
		};
		_clockStop.setGravity(Gravity.CENTER);
		_clockStop.setText("stop");
		_clockStop.setHidden(true);
		
		commentLabel = new UILabel(this);
		commentLabel.setGravity(Gravity.CENTER);
		
		if (kind==11) {
			BoardViewController.analyzeViewController = this;
		}
		
		// Rows come from the openings provider for kind 13 or the tablebase provider for kind 14;
		// every other kind gets an empty table.
		tableView = new UITableView(this);
		tableView.setDataSource( new UITableViewDataSource() {	
			
			@Override
			public int numberOfRowsInSection(int section) {
				int result = 0;
				if (kind==13) {
					result = openingsProvider.count();
				}
				else if (kind==14) {
					result = tablebasesProvider.count();
				}
				return result;
			}

			@Override
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				UITableViewCell cell = null;
				int section = indexPath.section();
				int row = indexPath.row();
				if (kind==13) {
					OpeningsMove obj = openingsProvider.moves.objectAtIndex(row);
					cell = new UITableViewDefaultCell(BoardViewController.this);
					String pre = JNI.side()==0 ? "" : "... ";
					// "... " is put before the move when Black is to move. The share is rounded to
					// the nearest percent: num 3 of total 8 gives (int)(0.5 + 37.5) = 38.
					cell.textLabel.setText(pre + obj.s + " (" +  ((int)(0.5f + 100 * (float)obj.num/(float)openingsProvider.total)) + "%)");
				}
				else if (kind==14) {
					TablebasesEntry obj = tablebasesProvider.moves.objectAtIndex(row);
					int number_of_steps = obj.steps;
					cell = new UITableViewSubtitleCell(BoardViewController.this);
					// The row background follows the sign of steps: light green above zero, light
					// red below, light blue at zero.
					if (number_of_steps>0) {
						cell.setBackgroundColor(0xFFCCFFCC);
					}
					else if (number_of_steps<0) {
						cell.setBackgroundColor(0xFFFFCCCC);
					}
					else {
						cell.setBackgroundColor(0xFFCCCCFF);
					}
					String pre = JNI.side()==0 ? "" : "... ";
					cell.textLabel.setText(pre + obj.s);
					cell.detailTextLabel.setText(tablebasesProvider.text(row));
				}
				return cell;
			}
		});
				
		tableView.setDelegate(new UITableViewDelegate() {	
			@Override
			public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
				int section = indexPath.section();
				int row = indexPath.row();
				// Choosing a row plays that move into the tree, refreshes the pointer and the
				// native game, regenerates the legal moves, clears the provider's now stale list
				// and redraws through GameController.
				if (kind==13) {
					boardView.clearLastMove();
					boardView.deselectSquare();
					OpeningsMove obj = openingsProvider.moves.objectAtIndex(row);
					long m = obj.m;
					JNI.ptrDoMove(JNI.ourPtr(), m, true); 
					JNI.ptrUpdate(JNI.ourPtr());	
					JNI.gamePlaymove(m);
					JNI.legalMovegen();
					openingsProvider.clear();
					tableView.reloadData();
					GameController.sharedInstance().update(BoardViewController.this);
				}
				if (kind==14) {
					boardView.clearLastMove();
					boardView.deselectSquare();
					TablebasesEntry obj = tablebasesProvider.moves.objectAtIndex(row);
					long m = obj.m;
					JNI.ptrDoMove(JNI.ourPtr(), m, true); 
					JNI.ptrUpdate(JNI.ourPtr());	
					JNI.gamePlaymove(m);
					JNI.legalMovegen();
					tablebasesProvider.clear();
					tableView.reloadData();
					GameController.sharedInstance().update(BoardViewController.this);
				}
			}
		});
		
		
		textOverlay = new MNTextOverlay(this);
		textOverlay.setHidden(true);
			
	}

	/**
	 * Full relayout: the container and any navigation bar are emptied and the kind's layout method
	 * adds everything back, so each layout must add every view it wants shown. It ends with a
	 * GameController update so the new views show the current position.
	 */
	@Override
	public void configureScreen(Configuration newConfig) {
		super.configureScreen(newConfig);
		v.removeAllViews();
		if (navbar!=null) {
			navbar.removeAllViews();
		}
		// Light grey background for every layout; the official clock layout sets black afterwards.
		view.setBackgroundColor(0xFFDDDDDD);
		if (kind==7) {
			configureView_Official(newConfig);
		}
		else if (kind==8) {
			// Cloud games are laid out by their speed: correspondence without clocks, fast with
			// clocks.
			if (!CloudSession.sharedInstance().isFast) {
				configureView_Cloud_Slow(newConfig);
			}
			else {
				configureView_Cloud_Fast(newConfig);
			}
		}
		else if (kind==10) {
			configureView_FICSObserve(newConfig);
		}
		else if (kind==9) {
			configureView_FICSPlay(newConfig);
		}
		else if (kind==11) {
			configureView_Analyze(newConfig);
		}
		else if (kind==12) {
			configureView_Annotation(newConfig);
		}
		else if (kind==13) {
			configureView_Openings(newConfig);
		}
		else if (kind==14) {
			configureView_Tablebases(newConfig);
		}
		else if (kind==17) {
			configureView_Demo(newConfig);
		}
		else {
			configureView_Play(newConfig);
		}
		GameController.sharedInstance().update(this);
	}

	/**
	 * Returning from a FICS excursion only clears the flag. Otherwise the screen is refreshed, the
	 * clock started where needed, the cloud catch-up or polling set up, FICS registered once and
	 * the demo engine started.
	 */
	@Override
	public void viewDidAppear() {
		if (uitstapje) {
			uitstapje = false;
		}
		else {
			delayedPoll = false;
			update();
			// The clock starts only for a game not yet over with the clock enabled, and only for
			// kinds 6, fast 8 and 9.
			if (GameController.phase!=GameController.PHASE_DONE) {
				if (JNI.useClockGet()) {
					boolean should_start = false;
					if (kind==6) {
						should_start = true;
					}
					if (kind==8 && CloudSession.sharedInstance().isFast) {
						should_start = true;
					}
					if (kind==9) {
						should_start = true;
					}
					if (should_start) {
						start();
					}
				}
			}
			
			if (kind==8) {
				cloud_animation_n = 0;
				// needs_to_move begins as whether we may move now and flips with each step back.
				// The walk stops at a node where we would be to move, provided JNI.lastMove() is
				// not JNI.firstMove() + 1, or at the root.
				boolean needs_to_move = CloudSession.sharedInstance().weMayMove();
				// Step back over the moves made since our last turn, so they can be replayed as an animation
				while (true) {
					if (JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {
						break;
					}
					cloud_animation_n++;
					JNI.ourPtrMoveBackward();
					// Example: if we may move now, the first step makes the flag false and the
					// second makes it true, which can stop the walk, so our last move and the
					// reply are replayed (cloud_animation_n 2). If we are waiting, one step makes
					// it true and only our own move is replayed.
					if (needs_to_move) {
						needs_to_move = false;
					}
					else {
						needs_to_move = true;
					}
					if (needs_to_move && JNI.lastMove()!=JNI.firstMove()+1) {
						break;
					}
				}
				// The position before the replay is drawn first. The first move animates after 0.2
				// s on the UI thread, and each later one is chained by
				// computerAnimationForwardEnded, which starts polling after the last because
				// delayedPoll is set.
				if (cloud_animation_n>0) {
					boardView.updateData();
					boardView.updatePiecesViews(true);
					boardView.setNeedsDisplay();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									long m = JNI.nodeM(JNI.nodeChild(JNI.ptrNode(JNI.ourPtr())));
									boardView.startComputerAnimationForward_mute(m, true);
								}
							});
						}
					};
					delayedPoll = true;
					double delay = 0.2;
					cloudAnimationTimer = NSTimer.timerWithTimeInterval_task_repeats(delay, task, false);
				}
				else {
					startPollTimer();
				}
				// showReason is a one-shot flag: it is cleared before the dialog opens.
				if (CloudSession.sharedInstance().showReason) {
					CloudSession.sharedInstance().showReason = false;
					cloudShowReason();
				}
			}
			
			// Runs once per activity: observe mode registers its delegate, and both FICS kinds
			// mark the screen visible and release the animation lock.
			if (!pushed) {
				if (kind==10) {
					Log.v("Tjesgames", "DID APPEAR");
					FICS.fics.observeDelegate = this;	
				}
				if (kind==9 || kind==10) {
					GameController.ficsPlayingScreenVisible = true;
					unlock();
				}
				pushed = true;
			}
			
			// The demo engine plays the side to move; computerAnimationForwardEnded keeps it going
			// move after move.
			if (kind==17) {
				Engine engine = Engine.engine(this, this);
				engine.demoMode = true;
				engine.startThink();
			}
			
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the listener added in onCreate, so the GameController no longer notifies a
		// destroyed screen.
		GameController.sharedInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void viewDidDisappear() {
		// An excursion keeps everything running. Otherwise the clocks of timed kinds stop, cloud
		// polling stops and the FICS screen is marked hidden.
		if (!uitstapje) {
			if ((kind==7 || kind==9 || kind==6 || (kind==8 && CloudSession.sharedInstance().isFast)) && JNI.useClockGet()) {
				stop();
			}
			if (kind==8) {
				stopPollTimer();
			}
			if (kind==9 || kind==10) {
				GameController.ficsPlayingScreenVisible = false;
			}
		}
	}

	/**
	 * Each orientation change runs the full layout again for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configureScreen(newConfig);
	}

	/**
	 * Back while observing leaves observe mode first. During a FICS game that is still in play,
	 * Back is ignored. On other screens Back is ignored while the buttons are blocked by an
	 * animation or a search.
	 */
	@Override
	public void onBackPressed() {
		if (kind==10) {
			handleObserveDone();
			finishObserve();
		}
		else {
			if (kind==9) {
				if (GameController.phase==GameController.PHASE_PLAY) {
					return;
				}
				if(!isButtonsBlocked) {
					actionDone();
				}
			}
			if (!isButtonsBlocked) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Always adds the last-move label and the side-to-move item to the action bar, and the demo
	 * stops there. Further items depend on the kind and, for cloud games, on toolbarState.
	 * update() runs at the end because last_move_label only exists from this point on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItem item1 = menu.add("");
		menuItem_Last_move = item1;
		item1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		last_move_label = new UILabel(this);
		last_move_label.setFont(UIFont.boldSystemFontOfSize(16.0f * MNDisplay.scale));
		item1.setActionView(last_move_label);
		
		ptmItem.menuItem = menu.add("");
		ptmItem.setSide();
		ptmItem.menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		// The demo menu keeps only the last-move label and the side-to-move item.
		if (kind==17) {
			return super.onCreateOptionsMenu(menu);
		}
		if (showMenu) {
			if (kind==8) {
				if (toolbarState==TOOLBAR_STATE_CLOUD_DEFAULT) {
					cloudAbortMenuItem = menu.add(R.string.kLoc_Abort_game);
					cloudResignMenuItem = menu.add(R.string.kLoc_Resign);
					cloudOfferDrawMenuItem = menu.add(R.string.kLoc_Offer_a_draw);
				}
			}
			else if (kind==9) {	
				ficsResignMenuItem = menu.add(R.string.kLoc_Resign);
				ficsOfferDrawMenuItem = menu.add(R.string.kLoc_Offer_a_draw);
				ficsRequestTakebackMenuItem = menu.add(R.string.kLoc_Request_takeback);
				// Adjournment is offered only when neither we nor the opponent are FICS guests.
				if (!FICS.fics.guest && !FICS.fics.opponent.isGuest) {
					ficsRequestAdjournMenuItem = menu.add(R.string.kLoc_Request_adjournment);
				}
				ficsRequestAbortMenuItem = menu.add(R.string.kLoc_Request_abort);
				if (!Settings.fics_claim_flag) {
					ficsClaimFlagMenuItem = menu.add(R.string.kLoc_Claim_win_on_time);
				}
			}
			else if (kind==10) {
				rotateBoardMenuItem = menu.add(R.string.kLoc_Rotate_board);
			}
			else {		
				if (kind==14) {
					setupMenuItem = menu.add(R.string.kLoc_Setup);
				}
				newGameMenuItem = menu.add(R.string.kLoc_New_game);
				saveGameMenuItem = menu.add(R.string.kLoc_Save_game);
				loadGameMenuItem = menu.add(R.string.kLoc_Load_game);
				rotateBoardMenuItem = menu.add(R.string.kLoc_Rotate_board);
				String arg = "PGN";
				// "PGN" fills the argument of the localized export title.
				exportPxnMenuItem = menu.add(NSString.arrayArg(R.string.kLoc_PXN_to_Clipboard, new String[]{arg}));
				exportImageMenuItem = menu.add(R.string.kLoc_Export_IMG);
			}
		}
		update();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item==menuItem_Last_move) {
			return true;
		}
		if (item==ptmItem.menuItem) {
			handlePtm();
			return true;
		}
		if (item==cloudAbortMenuItem) {
			handleCloudAbort();
			return true;
		}
		if (item==cloudResignMenuItem) {
			handleCloudResign();
			return true;
		}
		if (item==cloudOfferDrawMenuItem) {
			handleCloudOfferDraw();
			return true;
		}

		if (item==ficsResignMenuItem) {
			handleFicsResign();
			return true;
		}
		if (item==ficsOfferDrawMenuItem) {
			handleFicsOfferDraw();
			return true;
		}
		if (item==ficsRequestTakebackMenuItem) {
			handleFicsRequestTakeback();
			return true;
		}
		if (item==ficsRequestAdjournMenuItem) {
			handleFicsRequestAdjourn();
			return true;
		}
		if (item==ficsRequestAbortMenuItem) {
			handleFicsRequestAbort();
			return true;
		}
		if (item==ficsClaimFlagMenuItem) {
			handleFicsClaimFlag();
			return true;
		}
		
		if (item==setupMenuItem) {
			handleSetup();
			return true;
		}
		
		if (item==newGameMenuItem) {
			handleNewGame();
			return true;
		}
		if (item==saveGameMenuItem) {
			handleSaveGame();
			return true;
		}
		if (item==loadGameMenuItem) {
			handleLoadGame();
			return true;
		}
		if (item==rotateBoardMenuItem) {
			handleRotateBoard();
			return true;
		}
		if (item==exportPxnMenuItem) {
			handleExportPxnToClipboard();
			return true;
		}
		if (item==exportImageMenuItem) {
			handleExportBoardToStorage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Takes a move given as an index into the native move list, from the board or from a FICS
     * message. Observed FICS moves and the opponent's FICS moves are animated as computer moves
     * and reach GameController when the animation ends; all other moves are played into
     * GameController at once and animated as user moves.
     */
    @Override
    public void doMove(int i) {
        // A running clock is handed to the other side, except in fast cloud games, whose clock is
        // restarted from the server's times by the poll.
        if ((kind != 8 || !CloudSession.sharedInstance().isFast) && JNI.gameClockIsRunning()) {
            JNI.gameClockSwap();
        }
        long m = JNI.movelist(i);

        // a puzzle move is good when it matches one of the best moves
        if (kind == 15) {
            puzzleIsGood = false;
            // Any one of the n_bm best moves counts. Each is parsed into the same index space as
            // i, so the two compare directly.
            for (int j = 0; j < puzzleEpd.n_bm; j++) {
                JNI.ascii2move(puzzleEpd.bm[j], parsedMove);
                int bm = parsedMove[0];
                if (bm == i) {
                    puzzleIsGood = true;
                }
            }
        }

        blockButtons();

        // Kinds 6, 7, 8, 9 and 10 play moves without adding tree variations.
        boolean tree = (kind != 6 && kind != 7 && kind != 8 && kind != 10 && kind != 9);

        // Observed moves, and FICS moves by the side that is not ours, skip playMove here because
        // computerAnimationForwardEnded plays them.
        if (kind == 10) {
            boardView.startComputerAnimationForward_mute(m, false);
        } else if (kind == 9) {
            if (JNI.side() == FICS.fics.ourColor()) {
                GameController.sharedInstance().playMove(m, tree);
                boardView.startUserAnimationForward(m);
            } else {
                boardView.startComputerAnimationForward_mute(m, false);
            }
        } else {
            GameController.sharedInstance().playMove(m, tree);
            // A cloud move locks the board until it is confirmed or the opponent replies. The game
            // id, server counter and move text are captured for handleCloudSend, and slow games
            // switch to the send bar.
            if (kind == 8) {
                boardView.active = false;
                if (!CloudSession.sharedInstance().isFast) {
                    toolbarState = TOOLBAR_STATE_CLOUD_SEND;
                }
                cloud_id = CloudSession.sharedInstance().game_id;
                cloud_cntr = CloudSession.sharedInstance().moves_cntr();
                JNI.ptrNode(JNI.ourPtr());
                cloud_str = JNI.movestr(m);
            }
            boardView.startUserAnimationForward(m);
        }
    }

    /**
     * Plays the animated move into GameController (the animation ran with the pointer before it),
     * marks the engine idle and redraws with the move highlighted. The cloud screen then chains
     * the next replay, or restores the board and starts the delayed poll. The demo lets the engine
     * answer, timed play lets it reply to a human move, and FICS releases its lock.
     */
    @Override
    public void computerAnimationForwardEnded(long m) {
        GameController.sharedInstance().update(this);
        boolean tree = (kind != 6 && kind != 7 && kind != 8 && kind != 10 && kind != 9);
        GameController.sharedInstance().playMove(m, tree);
        GameController.act = GameController.ACT_WAIT;
        GameController.sharedInstance().update(this);
        boardView.updateData();
        boardView.updatePiecesViews(true);
        boardView.setNeedsDisplay();
        boardView.setLastMove(m);

        checkEndOfGame();

        if (kind != 10 && kind != 9) {
            if (kind == 8) {
                if (cloud_animation_n > 0) {
                    cloud_animation_n--;
                }
                if (cloud_animation_n > 0) {
                    // animate the next move of the cloud game
                    long m_next = JNI.nodeM(JNI.nodeChild(JNI.ptrNode(JNI.ourPtr())));
                    boardView.startComputerAnimationForward_mute(m_next, true);
                } else {
                    boardView.active = CloudSession.sharedInstance().weMayMove();
                    if (delayedPoll) {
                        delayedPoll = false;
                        startPollTimer();
                    }
                }
            } else if (kind == 17) {
                Engine engine = Engine.engine(this, this);
                engine.demoMode = false;
                engine.unlockEngine();
                if (GameController.phase == GameController.PHASE_PLAY) {
                    engine.demoMode = true;
                    engine.startThink();
                } else {
                    // This sleep blocks the thread running the callback for 3 s before the
                    // finished demo game is replaced with a new one.
                    SystemClock.sleep(3000L);
                    GameController.startNewGame(null);
                    boardView.updateData();
                    boardView.updatePiecesViews(true);
                    boardView.setNeedsDisplay();
                    engine.demoMode = true;
                    engine.startThink();
                }
            } else {
                Engine engine = Engine.engine(this, this);
                engine.unlockEngine();
                // The engine answers only in kinds 6 and 7, while the game is in play and the
                // native side to move is a computer player; otherwise the buttons are re-enabled.
                if (kind != 6 && kind != 7 || GameController.phase != GameController.PHASE_PLAY || JNI.playerType(JNI.side()) != JNI.TJ_COMPUTER) {
                    updateButtons();
                } else {
                    engine.startThink();
                }
            }
        } else {
            unlock();
            updateButtons();
        }
        boardView.updateGameOverView();
    }

    /**
     * Runs after an undo animation: the tree already points before the move, so the screen only
     * needs redrawing and the buttons unblocking.
     */
    @Override
    public void computerAnimationBackwardEnded() {
        GameController.sharedInstance().update(this);
        boardView.updateData();
        boardView.updatePiecesViews(true);
        boardView.setNeedsDisplay();
        updateButtons();
    }

    /**
     * The move is already in GameController from doMove. Official clock games then save their
     * state, slow cloud games show Confirm and Cancel, fast cloud games send at once, and puzzles
     * lock the board and grade the move. The engine replies under the same rule as after a
     * computer animation.
     */
    @Override
    public void userAnimationEnded() {
        GameController.sharedInstance().update(this);
        if (kind == 7) {
            GameController.saveStateGame();
        } else if (kind == 8) {
            if (!CloudSession.sharedInstance().isFast) {
                toolbarState = TOOLBAR_STATE_CLOUD_SEND;
                setToolbar();
            } else {
                handleCloudSend();
            }
        } else if (kind == 15) {
            boardView.active = false;
            if (puzzleIsGood) {
                puzzleModel.solved();
                puzzleModel.save(this);
                last_move_label.setText(R.string.kLoc_Right_B);
            } else {
                last_move_label.setText(R.string.kLoc_Wrong_B);
            }
        }
        boardView.updateData();
        boardView.updatePiecesViews(true);
        boardView.setNeedsDisplay();
        if (kind != 6 && kind != 7 || GameController.phase != GameController.PHASE_PLAY || JNI.playerType(JNI.side()) != JNI.TJ_COMPUTER) {
            updateButtons();
        } else {
            Engine.engine(this, this).startThink();
        }
    }

    @Override
    public void actionPtm() {
        handlePtm();
    }

    @Override
    public void startThinking() {
        blockButtons();
        setProgressBarIndeterminateVisibility(true);
    }

    /**
     * The engine's move is animated here and only reaches GameController in
     * computerAnimationForwardEnded.
     */
    @Override
    public void doneThinking() {
        setProgressBarIndeterminateVisibility(false);
        boardView.startComputerAnimationForward_mute(Engine.sharedInstance().move_(), false);
    }

    /**
     * Runs after the clock screen closes. Kind 6 restarts a clock that is on, kind 7 hides set and
     * start when the clock is off, and both time labels are shown only while the clock is on.
     */
    @Override
    public void dismissClock() {
        if (kind == 6 && JNI.useClockGet()) {
            start();
        }
        if (kind == 7 && !JNI.useClockGet()) {
            _clockSet.setHidden(true);
            _clockStart.setHidden(true);
        }
        _timeLabel[0].setHidden(!JNI.useClockGet());
        _timeLabel[1].setHidden(!JNI.useClockGet());
    }

    @Override
    public void handleTablebasesProviderUpdated() {
        commentLabel.setText(tablebasesProvider.resultString);
        tableView.reloadData();
    }

    public void handleCancelNewGame() {
    }

    /**
     * Chess960 and Chess256 use the start number from Settings, or a random one when it is -1:
     * (int)(960 * random) gives 0 to 959. After the new game the engine starts at once if the
     * computer plays the side to move.
     */
    public void handleCreateNewGame() {
        boardView.clearLastMove();
        boardView.deselectSquare();
        switch (JNI.variantGet()) {
        case JNI.VARIANT_CHESS960:
            JNI.chess960NrSet(Settings.chess960Nr == -1 ? (int)(960 * Math.random()) : Settings.chess960Nr);
            break;
        case JNI.VARIANT_CHESS256:
            JNI.chess256NrSet(Settings.chess256Nr == -1 ? (int)(256 * Math.random()) : Settings.chess256Nr);
            break;
        default:
            break;
        }
        GameController.startNewGame(null);
        GameController.sharedInstance().update(this);
        boardView.updateData();
        boardView.updatePiecesViews(true);
        boardView.setNeedsDisplay();

        updateButtons();

        if (JNI.playerType(JNI.side()) == JNI.TJ_COMPUTER) {
            Engine.engine(this, this).startThink();
        }
    }

    public void ficsHandleObserveTitle(String title) {
        Log.v("Tjesgames", title);
        ficsTitleLabel.setText(title);
    }

    /**
     * Resets the native game to the observed FEN, captures it into GameController, redraws, and
     * restarts the clock for the observed game.
     */
    public void ficsHandleObserveFen(String str) {
        Log.v("Tjesgames", "FEN " + str);
        GameController.gameFen = str;
        long p_game = JNI.ourGame();
        JNI.gameReset(p_game, GameController.gameFen);
        GameController.sharedInstance().capture();
        boardView.updateData();
        boardView.updatePiecesViews(true);
        update();
        start();
    }

    public void ficsHandleObserveMove(String move) {
        JNI.ascii2move(move, parsedMove);
        int m = parsedMove[0];
        Log.v("Tjesgames", "MOVE # " + m + " " + move);
        doMove(m);
    }

    public void ficsHandleObserveTime() {
        updateTimeLabels();
    }

    /**
     * handleBackward animates the undo, pausing the clock during the step. The FICS lock is
     * released right away rather than after the animation.
     */
    public void ficsHandleObserveTakeback() {
        if (JNI.useClockGet()) {
            stop();
        }
        handleBackward();
        if (JNI.useClockGet()) {
            start();
        }
        unlock();
    }

    /**
     * When following a player the screen closes without a message; otherwise the server's message
     * is shown.
     */
    public void ficsHandleObserveDone(String message) {

        if (JNI.useClockGet()) {
            stop();
        }

        if (FICS.fics.follow) {
            finishObserve();
        } else {

            String title = MNKit.getString(R.string.kLoc_Alert);
            String text = message;

            UIAlertView alertView = new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(text);

            alertView.setPositiveButton(NSString.exclamationString(MNKit.getString(R.string.kLoc_Dismiss)),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });

            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();
        }
    }

    /**
     * The first four words go on the first line and the rest on a second line, so six words a b c
     * d e f become " a b c d" and " e f". With fewer than four words the string is kept and
     * followed by an empty second line.
     */
    public void ficsHandlePlayTitle(String str) {
        Log.v("Tjesgames", str);
        String[] wrd = NSString.words(str);
        String label = str;
        if (wrd.length >= 4) {
            label = " " + wrd[0] + " " + wrd[1] + " " + wrd[2] + " " + wrd[3];
        }
        label += "\n";
        String t = "";
        for (int i = 4; i < wrd.length; i++)
            t += " " + wrd[i];
        label += t;
        ficsTitleLabel.setText(label);
    }

    public void ficsHandlePlayTime() {
        updateTimeLabels();
    }

    public void ficsHandlePlayTakeback() {
        if (JNI.useClockGet()) {
            stop();
        }
        handleBackward();

        if (JNI.useClockGet()) {
            start();
        }
        unlock();
    }

    public void ficsHandlePlayMove(String move) {

        JNI.ascii2move(move, parsedMove);
        int m = parsedMove[0];
        doMove(m);
    }

    /**
     * Ends a FICS game locally: the board and menu are switched off, the phase set to done and the
     * clock stopped. The PGN headers are filled and the game is appended to fics.pgn in the data
     * directory. Disconnections and aborts get a plain alert, and other endings also offer a
     * rematch.
     */
    public void ficsHandlePlayEnd(String message) {
        boardView.active = false;

        showMenu = false;
        invalidateOptionsMenu();

        GameController.phase = GameController.PHASE_DONE;
        if (JNI.useClockGet()) {
            stop();
        }

        String text = message;

        // save game
        long p_game = JNI.ourGame();
        JNI.gameFieldSet(p_game, JNI.PGN_FIELD_EVENT, "FICS");
        JNI.gameFieldSet(p_game, JNI.PGN_FIELD_WHITE, FICSData.whiteName);
        JNI.gameFieldSet(p_game, JNI.PGN_FIELD_BLACK, FICSData.blackName);

        // The result is taken from the message's ending: 1-0, 0-1 or 1/2-1/2, and "*" for anything
        // else.
        if (NSString.hasSuffix(text, "1-0")) {
            JNI.gameFieldSet(p_game, JNI.PGN_FIELD_RESULT, "1-0");
        } else if (NSString.hasSuffix(text, "0-1")) {
            JNI.gameFieldSet(p_game, JNI.PGN_FIELD_RESULT, "0-1");
        } else if (NSString.hasSuffix(text, "1/2-1/2")) {
            JNI.gameFieldSet(p_game, JNI.PGN_FIELD_RESULT, "1/2-1/2");
        } else {
            JNI.gameFieldSet(p_game, JNI.PGN_FIELD_RESULT, "*");
        }

        NSDate date = NSDate.date();
        NSDateFormatter dateFormatter = new NSDateFormatter();
        // Dots separate the date parts, as the PGN Date tag expects.
        dateFormatter.setDateFormat("yyyy.MM.dd");
        String str = dateFormatter.stringFromDate(date);
        JNI.gameFieldSet(p_game, JNI.PGN_FIELD_DATE, str);
        if (FICSData.fen != null) {
            JNI.gameFieldSet(p_game, JNI.PGN_FIELD_FEN, FICSData.fen);
        }

        // Appending keeps every finished FICS game in the same file, one after another.
        NSData data = GameController.sharedInstance().gameAsData();
        NSString.initWithData_encoding(data, 4);
        MNPath path = MNPath.externalPath(Global.dataDir() + File.separator + "fics.pgn");
        NSFileHandle.appendData_toFileAtPath(data, path);

        String title = MNKit.getString(R.string.kLoc_Game_over);
        String msg = text;

        // An ending whose message mentions a disconnection or an abort offers no rematch.
        if (NSString.contains(msg, "disconnection") || NSString.contains(msg, "Aborted")) {
            UIAlertView alertView = new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(msg);
            alertView.setNegativeButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }

            });
            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();

        } else {
            UIAlertView alertView = new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(msg);
            alertView.setPositiveButton("Rematch!", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleAlert_GameEnd(1);
                }
            });
            alertView.setNegativeButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleAlert_GameEnd(0);
                }
            });

            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();
        }
    }

    /**
     * Both buttons send do_finger; only button 1 also asks for a rematch.
     */
    public void handleAlert_GameEnd(int i) {
        FICS.fics.do_finger();
        if (i == 1) {
            FICS.fics.do_write("1 rematch\n");
        }
    }

    public void ficsHandlePlayMessage(String message) {

        String title = MNKit.getString(R.string.kLoc_Alert);
        String text = message;

        UIAlertView alertView = new UIAlertView(this);
        alertView.setTitle(title);
        alertView.setMessage(text);

        alertView.setPositiveButton(R.string.kLoc_Reply, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleFicsChat();
            }
        });

        alertView.setNegativeButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        alertView.setIcon(android.R.drawable.ic_dialog_alert);
        alertView.show();
    }

    /**
     * Accept or decline quotes the offer's number, so the answer goes to that offer; an unknown
     * action leaves the title empty.
     */
    public void ficsHandlePlayOffer(final FICSOffer offer) {
        String msg = "";
        switch (offer.action) {
        case FICSOffer.TAKEBACK:
            msg = "Takeback?";
            break;
        case FICSOffer.ABORT:
            msg = "Abort?";
            break;
        case FICSOffer.ADJOURN:
            msg = "Adjourn?";
            break;
        case FICSOffer.DRAW:
            msg = "Draw?";
            break;
        default:
            break;
        }

        String title = msg;
        String text = offer.info;

        UIAlertView alertView = new UIAlertView(this);
        alertView.setTitle(title);
        alertView.setMessage(text);

        alertView.setPositiveButton(R.string.kLoc_Accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FICS.fics.do_write("1 accept " + offer.nr + "\n");
            }
        });
        alertView.setNegativeButton(R.string.kLoc_Decline, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FICS.fics.do_write("1 decline " + offer.nr + "\n");
            }
        });
        alertView.setIcon(android.R.drawable.ic_dialog_alert);
        alertView.show();
    }

    /**
     * Chat and profile leave the board as an excursion (uitstapje), so the clock runs on and the
     * board stays marked visible.
     */
    private void handleFicsPlayerProfile() {
        uitstapje = true;
        FICSPlayerViewController.static_player = FICS.fics.opponent;
        Intent intent = new Intent(this, FICSPlayerViewController.class);
        pushIntent(intent);
    }

    private void handleFicsChat() {
        uitstapje = true;
        FICSChatViewController.static_chatController = FICSChatsController.controllerForHandle(FICS.fics.opponent.handle);
        Intent intent = new Intent(this, FICSChatViewController.class);
        pushIntent(intent);
    }

    private void handleFicsResign() {
        // Every FICS request in this file is written as "1 " plus the command plus a newline.
        FICS.fics.do_write("1 resign\n");
    }

    private void handleFicsOfferDraw() {
        FICS.fics.do_write("1 draw\n");
    }

    private void handleFicsRequestTakeback() {
        FICS.fics.do_write("1 takeback\n");
    }

    private void handleFicsRequestAdjourn() {
        FICS.fics.do_write("1 adjourn\n");
    }

    private void handleFicsRequestAbort() {
        FICS.fics.do_write("1 abort\n");
    }

    private void handleFicsClaimFlag() {
        FICS.fics.do_write("1 flag\n");
    }

    /**
     * Closes the selector, then appends the current game to the chosen file under the data
     * directory rather than replacing the file.
     */
    @Override
    public void handleFileSelectorSelection(UIViewController sender, String path) {
        sender.dismissModalViewController();

        NSData data = GameController.sharedInstance().gameAsData();
        NSString.initWithData_encoding(data, 4);
        MNPath pth = MNPath.externalPath(Global.dataDir() + File.separator + path);
        NSFileHandle.appendData_toFileAtPath(data, pth);

        String text = MNKit.getString(R.string.kLoc_Game_saved);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    @Override
    public void handleFileSelectorCancelled(UIViewController sender) {
        sender.dismissModalViewController();
    }

    /**
     * Loading a game ends engine play and clocks: the engine goes off, both players become human,
     * and the clock is disabled and its labels hidden.
     */
    @Override
    public void selectGame(UIViewController sender, long p_game) {

        sender.dismissModalViewController();
        if (Global.engine) {
            Global.engine = false;
            GameController.players = 2;
            JNI.setPlayerTypeHumanHuman();
        }
        if (JNI.useClockGet()) {
            // stop() runs only when a refresh timer exists; the clock is disabled either way.
            if (_clockTimer != null) {
                stop();
            }
            JNI.useClockSet(false);
            _timeLabel[0].setHidden(true);
            _timeLabel[1].setHidden(true);
        }

        boardView.adjustToSize();
        boardView.setNeedsDisplay();

        boardView.clearLastMove();
        boardView.deselectSquare();

        // The native game and pointer are replaced and the initial position set up before
        // GameController refreshes the screen.
        JNI.ourGameSet(p_game);
        JNI.ourPtrNew();
        JNI.setupInitialPositionForGame(JNI.ourGame());
        GameController.sharedInstance().update(this);
    }

    @Override
    public void selectGameCancelled(UIViewController sender) {
        sender.dismissModalViewController();
    }

    /**
     * GameController listener callback; redraws the whole screen through update.
     */
    @Override
    public void handleGameChanged() {
        update();
    }

}
