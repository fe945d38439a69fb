package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.mnkit.MNKit;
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
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.TablebasesProvider;
import eu.ixnoria.tjesgameschess.fics.FICSObserveDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSPlayDelegate;
import java.util.ArrayList;

/**
 * Board screen controller: lays out the board, side panels and toolbars for each orientation, and
 * keeps the toolbar buttons, clocks and text labels in step with the game tree.
 */
public class BoardViewController extends UIViewController
implements
		BoardDelegate, PtmDelegate, EngineDelegate, ClockDelegate,
		TablebasesProviderDelegate, NewGameDelegate, FICSObserveDelegate,
		FICSPlayDelegate, MNFileSelectorDelegate, GamesDelegate,
		GameControllerListener {
	
	// {{{ Variables
	
	public int kind;
	
	private MNTextOverlay		textOverlay;
	private UITableView			tableView;
	private PlayBoardView		boardView;
	private UIView				v;
	private UINavigationBar		navbar;				// for landscape
	private UIBarButtonItem		backwardAllButton;	// for toolbar
	private UIBarButtonItem		backwardButton;		// for toolbar
	private UIBarButtonItem		forwardButton;		// for toolbar
	private UIBarButtonItem		forwardAllButton;	// for toolbar
	private UIBarButtonItem		clockButton;		// for toolbar
	private UIBarButtonItem		playButton;			// for toolbar
	private UIToolbar			toolbar2;
	private UIBarButtonItem		buttonZoomIn;
	private UILabel				ficsTitleLabel;		// for toolbar
	private UIBarButtonItem		ficsPlayerProfileButton;	// for toolbar
	private UIBarButtonItem		ficsChatButton;		// for toolbar
	
	private boolean		isButtonsBlocked;
	private int			toolbarState;
	
	private int			_clockColor;
	private UILabel		_timeLabel[];
	
	private UILabel commentLabel;
	private UILabel last_move_label;
	private MenuItem menuItem_Last_move;
	
	private PtmItem				ptmItem;
	
	// opening data
	private ChessOpeningsProvider	openingsProvider;
	
	// tablebases data
	private TablebasesProvider	tablebasesProvider;
	
	private FigurinesView		figurinesView[];
	
	// }}}
	
	
	/**
	 * configureView_Annotation
	 **/
	private void configureView_Annotation(Configuration cfg) {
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
				// A center of -l + board_w/2 puts the board's left edge at x = -l, so its right
				// edge is at -l + board_w.
				UIView.setCenter(boardView, -boardView.l + (board_w / 2), h / 2);
				
				navbar = new UINavigationBar(this);
				v.addSubview(navbar);
				// The right column starts at the board's right edge and takes the rest of the
				// width: with w 1280, board_w 800 and l 0 it starts at x 800 and is 480 wide.
				UIView.setFrame(
					navbar,
					-boardView.l + board_w,
					0.0f,
					w - (-boardView.l + board_w),
					MNDisplay.navbarHeight
				);
				
				// - comment label
				v.addSubview(commentLabel);
				// The label stops one toolbar height above the bottom so toolbar2 fits beneath it.
				UIView.setFrame(
					commentLabel,
					-boardView.l + board_w,
					0.0f,
					w - (-boardView.l + board_w),
					h - MNDisplay.toolbarHeight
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
				
				// In landscape toolbar2 in the right column takes the place of the standard
				// toolbar.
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
				// Height left between the navbar and toolbar; dh is half the space the board
				// leaves over.
				h = h - MNDisplay.navbarHeight - MNDisplay.toolbarHeight;
				int dh = (h - board_h) / 2;
				
				// - board view
				v.addSubview(boardView);
				// Centering at board_h/2 + dh leaves a gap of dh above the board: with h 1696 and
				// board_h 1080, dh is 308 and the board spans 308 to 1388.
				UIView.setCenter(boardView, w / 2, board_h / 2 + dh);
				
				// - comment label
				v.addSubview(commentLabel);
				// The label fills the dh-high band below the board.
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

					// On tablets the action bar and toolbar stay visible in landscape, so their
					// heights are taken out of the usable height.
					h0 -= MNDisplay.actionBarHeight;
					h0 -= MNDisplay.toolbarHeight;
					
					boardView.resizeToLandscapeTablet();				// board - need this for height
				}
				
				// dx is the free margin on each side of the centered board; the clock labels fill
				// the left one.
				int dx = (w0 - boardView.width()) / 2;
				// Each clock label gets half of the usable height.
				int h = h0 / 2;
				
				// board
				v.addSubview(boardView);
				UIView.setCenter(boardView, w0 / 2, h0 / 2);
				
				// figurines, beside the board
				if (figurinesView[0] != null) {
					figurinesView[0].linear = false;
					figurinesView[1].linear = false;
					// x is the board's right edge; the figurine squares are centered in the margin
					// between it and the screen edge.
					int x = (int) (CGRect.GetMinX(boardView.frame) + boardView.frame.size().width());
					int d = boardView.d / 2;
					
					FigurinesView fv = figurinesView[0];
					v.addSubview(fv);
					// A square of side 4d whose bottom sits d above the board's bottom edge.
					UIView.setFrame(
						fv,
						(x + w0) / 2 - d * 2,
						CGRect.GetMaxY(boardView.frame) - d - d * 4,
						d * 4,
						d * 4
					);
					
					fv = figurinesView[1];
					v.addSubview(fv);
					// A square of side 4d whose top sits d below the board's top edge.
					UIView.setFrame(
						fv,
						(x + w0) / 2 - d * 2,
						CGRect.GetMinY(boardView.frame) + d,
						d * 4,
						d * 4
					);
				}
				
				// Opaque black in ARGB form.
				_clockColor = 0xff000000;
				
				float font_size = 0.1f * MNDisplay.getMinSize();
				UIFont font = UIFont.fontWithName_size(this, "ArialRoundedMTBold", font_size);
				int y = h;
				
				UILabel l = _timeLabel[0];		// player
				l.setFont(font);
				l.setTextColor(_clockColor);
				v.addSubview(l);
				// The player's clock takes the lower half of the left margin, the opponent's the
				// upper half.
				UIView.setFrame(l, 0.0f, y, dx, h);
				// Resets any rotation the label may carry from an earlier layout.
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
				
				// Reserves a fixed 108 points, scaled to pixels, from the height before the board
				// is centered.
				h0 -= (int) (MNDisplay.scale * 108.0f);
				int cx = w0 / 2;
				// dh is the free band above and below the board, used for the clock labels.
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
					// x is used both as the side inset and as the gap to the board: with the board
					// top at 300 and d 60, x is 120.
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
				
				_clockColor = 0xff000000;
				
				float font_size = 0.1f * MNDisplay.getMinSize();
				UIFont font = UIFont.fontWithName_size(this, "ArialRoundedMTBold", font_size);
				
				UILabel l = _timeLabel[0];		// player
				l.setFont(font);
				l.setTextColor(_clockColor);
				v.addSubview(l);
				// The player's clock fills the bottom band of height dh and the opponent's the top
				// band.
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
		if (kind == 8) {
			// Only kind 8 uses toolbarState; values other than 0, 1 or 2 leave the toolbar
			// unchanged.
			switch (toolbarState) {
			case 0:
				setCloudDefaultToolbar();	// class-specific
				break;
			case 1:
				setCloudSendToolbar();		// class-specific
				break;
			case 2:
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
			
			// Every button is built above for all kinds; this chooses which ones appear and in
			// what order.
			ArrayList<View> items = new ArrayList<View>();
			if (kind == 6) {
				items.add(UIBarButtonItem.space(this));
				items.add(backwardButton);
				items.add(forwardButton);
				items.add(clockButton);
			}
			else if (kind == 10) {
				// On tablets the spaces on both sides center the title label.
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
		// setToolbar never creates the navigation buttons for kind 8 or 17, so there is nothing to
		// disable here.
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
		// Same guard as blockButtons: kinds 8 and 17 have no navigation buttons to enable.
		if (kind == 8 || kind == 17) {
			return;
		}
		
		isButtonsBlocked = false;
		
		if (GameController.act == 1) {
		}
		boolean engine_waiting = (GameController.act == 0 ? true : false);
		boolean game_play = (GameController.phase == 0 ? true : false);
		boolean game_done = (GameController.phase == 1 ? true : false);
		boolean tree_at_root = JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()));
		boolean tree_at_leaf = JNI.nodeIsLeaf(JNI.ptrNode(JNI.ourPtr()));
		
		// Moving through the tree is allowed while the game is in play and act is 0, or at any
		// time once the game is done.
		boolean b = (((game_play && engine_waiting) || game_done));
		
		// Backward buttons need a parent node; forward buttons below need a child.
		backwardAllButton.setEnabled((tree_at_root == false && b));
		backwardButton.setEnabled((tree_at_root == false && b));
		forwardButton.setEnabled((tree_at_leaf == false && b));
		forwardAllButton.setEnabled((tree_at_leaf == false && b));
		// The play button depends only on the game phase and act, not on the position in the tree.
		playButton.setEnabled((game_play && engine_waiting));
	}
	
	/**
	 * update
	 **/
	private void update() {
		boardView.updateData();
		boardView.updatePiecesViews(true);
		boardView.setNeedsDisplay();
		
		checkEndOfGame();
		// Refreshed after the end-of-game check above.
		boardView.updateGameOverView();
		
		switch (kind) {
		case 6:
		case 7:
			// Kinds 6 and 7 redraw the clock labels only while the clock is in use.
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
			
			if (openingsProvider.count() != 0) {
				String s = "";
				for (OpeningsMove openingsMove : openingsProvider.moves) {
					// Rounds the share to the nearest whole percent: num 1 of total 3 gives 33.3 +
					// 0.5, so 33%; num 2 of 3 gives 67%. This runs only when count() is nonzero.
					s = s + "(" + openingsMove.s + " " + (int) (0.5f + 100.0f * openingsMove.num / openingsProvider.total) + "%) ";
				}
				commentLabel.setText(s);
			}
			else {
				commentLabel.setText(R.string.kLoc_Position_not_in_book);
			}
			break;
		case 14:
			// The overlay is set from the provider's state before update() runs below, so it shows
			// the result known before this refresh.
			if (tablebasesProvider.isKnownPosition() == false) {
				textOverlay.setText(tablebasesProvider.resultString);
				textOverlay.setHidden(false);
			}
			else {
				textOverlay.setHidden(true);
			}
			
			tablebasesProvider.update();
			break;
		default:
			break;
		}
		
		ptmItem.setSide();
		
		// last move label - update
		if (menuItem_Last_move != null) {
			if (JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr())) == false) {
				int our_move_nr = JNI.plyOffset() + JNI.ptrDepth(JNI.ourPtr());
				// The parity of the ply count, flipped by side(), decides how the ply maps to a
				// move number.
				boolean odd = (!(JNI.side() == 0) ^ ((our_move_nr % 2) == 0));
				
				long ourMove = JNI.nodeM(JNI.ptrNode(JNI.ourPtr()));
				String lastMoveStr = JNI.movestr(ourMove);
				String moveNr = (JNI.side() == 0) ? "..." : ".";
				// Worked numbers: ply 4 with side() 0 gives odd true, so 4+1 over 2 is 2 and the
				// label reads "2..."; ply 4 with side() 1 gives odd false, so 4+2 over 2 is 3 and
				// it reads "3.".
				int move_number = (odd ? (our_move_nr + 1) / 2 : (our_move_nr + 2) / 2);
				lastMoveStr = move_number + moveNr + lastMoveStr;
				
				last_move_label.setText(lastMoveStr);
			}
			else {
				last_move_label.setText("");
			}
		}
		
		// Runs last so the button states reflect the tree position and game phase updated above.
		this.updateButtons();		// handle buttons at bottom
	}
	
}
