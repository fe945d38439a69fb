package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import eu.ixnoria.chat.ChatView;
import eu.ixnoria.cloud.CloudChatController;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.foundation.NSTimer;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.mnkit.MNTextOverlay;
import eu.ixnoria.lib.uikit.UIBarButtonItem;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UINavigationBar;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UIToolbar;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.ChessOpeningsProvider;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.TablebasesProvider;
import eu.ixnoria.tjesgameschess.fics.FICS;
import eu.ixnoria.tjesgameschess.fics.FICSObserveDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSPlayDelegate;

public class BoardViewController extends UIViewController
		implements BoardDelegate, PtmDelegate, EngineDelegate, ClockDelegate, TablebasesProviderDelegate,
		NewGameDelegate, FICSObserveDelegate, FICSPlayDelegate, MNFileSelectorDelegate, GamesDelegate, GameControllerListener {

	public boolean showMenu = true;

	private static BoardViewController analyzeViewController = null;

	public int kind;

	private EPD puzzleEpd;
	private String puzzleTitle;
	private String puzzleHint;
	private boolean puzzleHasNext;
	private PuzzlesModel puzzleModel;
	private boolean puzzleIsGood;

	private boolean sendButtonsEnabled;
	private final int FREQ = 20;

	private final int TOOLBAR_STATE_CLOUD_DEFAULT = 0;
	private final int TOOLBAR_STATE_CLOUD_SEND = 1;
	private final int TOOLBAR_STATE_CLOUD_EMPTY = 2;

	private boolean isButtonsBlocked = false;

	private boolean isFullScreen;

	private PlayBoardView boardView;

	private MNTextOverlay textOverlay;

	private FigurinesView figurinesView[] = new FigurinesView[2];

	private Figurines figurines;
	private PtmItem ptmItem;
	private UILabel commentLabel;
	private UILabel ecoLabel;
	private UILabel last_move_label;
	private Button cloudAcceptDrawButton;
	private Button cloudClaimFlagButton;

	/**
	 * These hand-over fields are read once in onCreate when kind is 15. They are never cleared
	 * here.
	 */
	public static PuzzlesModel static_model;
	public static EPD static_epd;
	public static String static_title;
	public static String static_hint;
	public static boolean static_hasNext;

	private TablebasesProvider tablebasesProvider;
	private ChessOpeningsProvider openingsProvider;

	private CloudChatController chatController;
	private ChatView cloudChatView;

	private boolean uitstapje;

	// Cloud state
	private int cloud_state;
	private String cloud_str;
	private String cloud_str2;
	private int cloud_cntr;
	private int cloud_id;
	private int cloud_result;
	private int cloud_animation_n;
	private NSTimer cloudAnimationTimer;
	private int toolbarState;
	private int orig_variant;
	private String cloud_moves;

	// Menu items
	private MenuItem newGameMenuItem;
	private MenuItem loadGameMenuItem;
	private MenuItem saveGameMenuItem;
	private MenuItem exportPxnMenuItem;
	private MenuItem exportImageMenuItem;
	private MenuItem rotateBoardMenuItem;
	private MenuItem menuItem_Last_move;
	private MenuItem setupMenuItem;

	private MenuItem cloudResignMenuItem;
	private MenuItem cloudOfferDrawMenuItem;
	private MenuItem cloudAbortMenuItem;

	private MenuItem ficsResignMenuItem;
	private MenuItem ficsOfferDrawMenuItem;
	private MenuItem ficsRequestTakebackMenuItem;
	private MenuItem ficsRequestAdjournMenuItem;
	private MenuItem ficsRequestAbortMenuItem;
	private MenuItem ficsClaimFlagMenuItem;

	// UIBarButtonItems
	private UIBarButtonItem playButton;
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

	private UINavigationBar navbar;
	private UITableView tableView;
	private UIToolbar toolbar2;

	private Button zoomOutButton;
	private UIView v;

	// Clock stuff
	private int[] tim = new int[2];
	private UILabel _timeLabel[] = new UILabel[2];
	private int _clockColor;
	private UILabel _clockStart;
	private UILabel _clockStop;
	private UILabel _clockSet;
	private NSTimer _clockTimer;
	private boolean _clockAutostart;

	private byte ____FICS_OBSERVE_DELEGATE____;
	private byte ____FICS_PLAY_DELEGATE____;
	private boolean delayedPoll;
	private byte ____CLOCK_DELEGATE____;

	private NSTimer pollTimer;

	private float pollInterval;

	ToggleButton color_sw;

	private final Handler mHandler = new Handler();
	private int[] j_ = new int[1];
	private boolean pushed = false;

	private void actionDone() {

	}

	/**
	 * Blocks the calling thread until the animation lock holds condition 1, then releases it with
	 * condition 0 for the other side of the handshake.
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

	private void handleObserveDone() {
		FICS.fics.state = 0;
		// While following, the follow command is written before unobserve. The state is cleared
		// first, so replies that arrive afterwards see state 0.
		if (FICS.fics.follow)
			FICS.fics.do_write("1 follow\n");
		FICS.fics.do_write("1 unobserve\n");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android only accepts window features before any content is added, so this must stay
		// ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// The launching intent must carry a "kind" extra. Without any extras, getExtras() returns
		// null and this line throws.
		kind = getIntent().getExtras().getInt("kind");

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
		// The clock starts by itself only for kind 7.
		_clockAutostart = (kind == 7);
		if (kind == 6)
			StrengthModel.setValue();
		else
			StrengthModel.resetValue();

		toolbarState = TOOLBAR_STATE_CLOUD_DEFAULT;
		if (kind == 8) {
			cloud_state = CloudSession.sharedInstance().state();
			cloud_moves = CloudSession.sharedInstance().moves();

			// A cloud session in state 3 or higher starts with the empty toolbar. Lower states
			// keep the default toolbar.
			if (CloudSession.sharedInstance().state() >= 3)
				toolbarState = TOOLBAR_STATE_CLOUD_EMPTY;

		}

		// The clock is set up only for fast cloud games. Other cloud games keep the clock
		// untouched.
		if ((kind == 8) && CloudSession.sharedInstance().isFast) {
			JNI.useClockSet(true);

			// Cloud times arrive in seconds and are scaled to milliseconds here. The elapsed
			// seconds below are scaled the same way, so both stay in one unit.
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
			JNI.gameClockSetType(0);
			JNI.gameClockSetTime(0, t1);
			JNI.gameClockSetTime(1, t2);

		}

		// Kinds 13 and 14 turn the engine off and play human against human. Kind 13 adds an
		// openings provider, and kind 14 registers this controller with the tablebase provider.
		if (kind == 13) {
			Global.engine = false;
			GameController.players = 2;
			JNI.setPlayerTypeHumanHuman();
			openingsProvider = new ChessOpeningsProvider();
		}

		if (kind == 14) {
			Global.engine = false;
			GameController.players = 2;
			JNI.setPlayerTypeHumanHuman();
			tablebasesProvider = TablebasesProvider.sharedInstance();
			tablebasesProvider.delegate = this;
		}

		if (kind == 17) {
			// A new game is started before the screen is built, so the views are created for the
			// fresh position.
			GameController.startNewGame(null);
		}

		initScreen();

		Configuration config = this.getResources().getConfiguration();

		configureScreen(config);

		GameController.sharedInstance().addListener(this);

		isFullScreen = false;
		setContentView();

		setToolbar();
		if (kind == 15) {
			// Puzzle data reaches the new controller only through the static fields. They must be
			// filled before a kind 15 screen is opened.
			puzzleModel = static_model;

			configureEpd_title_hint_hasNext(static_epd, static_title,
					static_hint, static_hasNext);

		}

	}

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

		// Kind 10 is labelled Observe and every other kind Play.
		if (kind == 10)
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Observe);
		else
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Play);

		// figurinesView may be unset. Only index 0 is checked, so both entries must be set
		// together.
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
			// h is half the vertical space not taken by the board. The clocks fill these bands:
			// label 0 below the board and label 1 above it. For example, with _h = 1000 after the
			// reduction and a board 720 high, h = 140, so label 0 spans y 860 to 1000.
			h = (_h - boardView.height()) / 2;

			v.addSubview(boardView);
			UIView.setCenter(boardView, _w / 2, _h / 2);

			if ((figurinesView[0] != null)) {
				figurinesView[0].linear = true;
				figurinesView[1].linear = true;
				d = boardView.d / 2;
				// r is half the space left between the top edge and the top strip, which is d
				// high. The lower strip sits r below the board and the upper strip r + d above it.
				// Both are _w - 2r wide, so they end up centered.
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
				// On tablets the action bar and toolbar stay visible, so their heights are taken
				// off before the board is sized.
				_h -= MNDisplay.actionBarHeight;
				_h -= MNDisplay.toolbarHeight;
				boardView.resizeToLandscapeTablet();
			}

			// w is the width of each side margin, and the clocks stack in the left one, each half
			// the height. For example, with _w = 1280 and a board 720 wide, w = 280.
			w = (_w - boardView.width()) / 2;
			h = _h / 2;

			v.addSubview(boardView);
			UIView.setCenter(boardView, _w / 2, _h / 2);

			if ((figurinesView[0] != null)) {
				figurinesView[0].linear = false;
				figurinesView[1].linear = false;
				// wi is the right edge of the board. The figurine squares, 4d on a side, are
				// centered in the right margin at (wi + _w) / 2.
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

			// On phones in landscape both the action bar and the toolbar are hidden, leaving the
			// whole screen to the board.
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
	 * Lays out the same as configureView_Play, so a layout change must be made in both methods.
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

}
