package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

import eu.ixnoria.chat.ChatView;
import eu.ixnoria.chat.MessagesAdapter;
import eu.ixnoria.cloud.CloudChatController;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UINavigationBar;
import eu.ixnoria.lib.uikit.UIToolbar;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.fics.FICSObserveDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSPlayDelegate;

/**
 * Controller for the board screen. Each configureView_ variant lays out the same fields (board,
 * clocks, figurines, comment) for one mode, branching on orientation. Any orientation other than
 * portrait or landscape leaves the view untouched.
 */
public class BoardViewController extends UIViewController implements BoardDelegate, PtmDelegate, EngineDelegate, ClockDelegate, TablebasesProviderDelegate, NewGameDelegate,
		FICSObserveDelegate, FICSPlayDelegate, MNFileSelectorDelegate, GamesDelegate,  GameControllerListener
{
	
	private PlayBoardView boardView;
	public int kind;
	private UILabel _timeLabel[];
	private UILabel commentLabel;
	private UINavigationBar navbar;
	private CloudChatController chatController;

	private int _clockColor;

	private UIToolbar toolbar2;
	private UILabel _clockStart,_clockStop,_clockSet;
	private UIView v;
	private FigurinesView figurinesView[];

	private void configureView_FICSPlay(Configuration c)
	{
		int w = MNDisplay.getWidth();
		int h = MNDisplay.getHeight();

		ActionBar actionBar = getActionBar();

		if(kind == 10)
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Observe);
		else
			actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Play);

		// Figurines are optional. Only element 0 is checked, so element 1 must be non-null
		// whenever element 0 is.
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

				// Before centering, (48+60) units scaled by MNDisplay.scale are taken off the
				// height. At scale 2.0 that is 216 px.
				h-= (int)(MNDisplay.scale * (48.0f +  60.0f));

				int hw = w/2;
				// ph is the band left above and below the board, and each clock label fills one
				// band. For h 1000 and a board 720 high, ph is 140.
				int ph = (h-boardView.height())/2;

				v.addSubview(boardView);
				UIView.setCenter(boardView, w/2, h/2);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].linear = true; // horizontal
					figurinesView[1].linear = true; // horizontal

					int d = (int)(boardView.d/2);
					// The gap above the board (minY) is split into p, a strip of height d, and p,
					// which centers the strip. For minY 140 and d 40, p is 50 and the upper strip
					// occupies y 50 to 90.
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
				// Index 0 is the bottom clock and index 1 the top clock, matching the lower and
				// upper figurines views.
				UIView.setFrame(timeLabel, 0, h-ph, w, ph);
				// The same label objects are reused in every layout, so portrait sets rotation
				// back to 0 explicitly.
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
				// After halving, h is both the board's center y and the height of each clock
				// label. The labels stack in the left margin of width p: index 1 on top, index 0
				// below.
				h = h/2;

				v.addSubview(boardView);
				UIView.setCenter(boardView, w/2, h);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].linear = false; // vertical
					figurinesView[1].linear = false; // vertical

					int bbx = (int)(CGRect.GetMinX(boardView.frame) + boardView.frame.size().width());

					int d = (int)(boardView.d/2);

					// This centers a 4d-wide column in the right margin. For board right edge
					// 1000, w 1280 and d 30, the midpoint is 1140, so vx is 1080 and the column
					// spans 1080 to 1200.
					int vx = (int)(bbx + w)/2 - 2*d;

					FigurinesView vlower = figurinesView[0];
					v.addSubview(vlower);
					// The lower view's bottom edge sits d above the board's bottom edge. The upper
					// view's top edge sits d below the board's top edge.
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

				// On phones the action bar is hidden in landscape and the toolbar is removed from
				// layout too. Tablets keep both and subtract their heights from h first.
				if(MNDisplay.isPhone())
					toolbar.setVisibility(View.GONE);
				else
					toolbar.setVisibility(View.VISIBLE);

				break;

			default:
				break;

		}

	}

	private void configureView_Official(Configuration c)
	{
		int w = MNDisplay.getWidth();
		int h = MNDisplay.getHeight();

		ActionBar actionBar = getActionBar();

		// Official mode always hides the action bar and uses a black background with grey clocks.
		actionBar.hide();

		view.setBackgroundColor(Color.BLACK);

		switch(c.orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:

				boardView.resizeToFullPortrait();

				// p is half the width, so the clock buttons are a quarter of the width, flush
				// right at w-p/2. For w 800 they are 200 wide, starting at x 600.
				int p = w/2;
				int ph = (h-(int)(boardView.height()))/2;

				v.addSubview(boardView);

				UIView.setCenter(boardView, w/2, h/2);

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

				// The set, start and stop labels are added only when kind is 7 and
				// JNI.useClockGet() is true.
				if(kind == 7 && JNI.useClockGet())
				{
					timeLabel=_clockSet;
					timeLabel.setFont(timeFont2);
					timeLabel.setTextColor(_clockColor);
					v.addSubview(timeLabel);
					// The buttons are ph/2 high at offsets 0 (set), ph/2 (start) and ph/4 (stop)
					// within the bottom clock band.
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

				if(kind == 7 && JNI.useClockGet())
				{
					timeLabel=_clockSet;
					timeLabel.setFont(timeFont2);
					timeLabel.setTextColor(_clockColor);
					v.addSubview(timeLabel);
					// Size comes first so the setCenter call below can position the label. The
					// centers lie on the midline y=h at x p/4, 3p/4 and p/2 in the left margin.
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

	private void configureView_Cloud_Slow(Configuration c)
	{
		int w = MNDisplay.getWidth();
		int h = MNDisplay.getHeight();

		ActionBar actionBar = getActionBar();

		actionBar.setSubtitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Play);

		// Each call creates a new chat controller and view and replaces the field. The chat view
		// is attached only in landscape.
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

					int d = (int)(boardView.d/2);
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
				// Both coordinates are h/2, so the board's x center depends on height, not width.
				// This leaves the right side free for the chat panel.
				UIView.setCenter(boardView, hc, hc);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].setHidden(true); // unused
					figurinesView[1].setHidden(true); // unused
				}

				// dd_ is the margin above and below the board, and ww_ = h-dd_ is the width kept
				// for the board on the left. For w 1280, h 720 and a 640 board: dd_ 40, ww_ 680,
				// ww 520, xx 980, so the chat frame covers x 720 to 1240.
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

				// The panel is refilled from CloudSession's current chat text on every layout.
				String s = CloudSession.sharedInstance().chat();
				chatController.setString(s);


				if(MNDisplay.isPhone())
					toolbar.setVisibility(View.GONE);
				else
					toolbar.setVisibility(View.VISIBLE);

				break;

			default:
				break;

		}

	}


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

					int d = (int)(boardView.d/2);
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
				UIView.setCenter(boardView, hc, hc);

				// FigurinesView
				if(figurinesView[0]!=null)
				{
					figurinesView[0].setHidden(true); // unused
					figurinesView[1].setHidden(true); // unused
				}

				// The division is done in int before assignment, so d_ is the vertical margin
				// around the board rounded down. For h 720 and a 640 board, d_ is 40.
				float d_ = (h -  (boardView.height()))/2;
				float h_ = 0.1f * MNDisplay.getMinSize();

				_clockColor = Color.BLACK;
				timeFontSize = 0.1f * MNDisplay.getMinSize();

				timeFont = UIFont.fontWithName_size(this, "ArialRoundedMTBold", timeFontSize);

				timeLabel = _timeLabel[0];
				timeLabel.setFont(timeFont);
				timeLabel.setTextColor(_clockColor);
				v.addSubview(timeLabel);
				// Clocks sit right of the board. With h 720, d_ 40 and h_ 72, the lower clock's y
				// is 720-(36+40)-30 = 614 and the upper clock's y (next label) is 36+40-30 = 46.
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

				UIView vv = new UIView(this);
				// The chat panel starts 2*d_ lower and is 3*d_ shorter than the board so it fits
				// between the two clocks. In the example it spans y 120 to 640, while the clocks
				// cover 46 to 118 and 614 to 686.
				UIView.setFrame(vv,  xx-ww/2, yy-hh/2+d_+d_, ww, hh-2*d_-d_);
				v.addSubview(vv);

				vv.addSubview(chatView);

				String s = CloudSession.sharedInstance().chat();
				chatController.setString(s);

				if(MNDisplay.isPhone())
					toolbar.setVisibility(View.GONE);
				else
					toolbar.setVisibility(View.VISIBLE);

				break;

			default:
				break;

		}

	}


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
				hh = (int)boardView.height();

				// h is reused as padding: half of what is left after the navbar, toolbar and
				// board. For 1200 - 100 - 100 with an 800 board, it is 100. The comment label
				// below the board gets the same height.
				h = hhh  - MNDisplay.navbarHeight - MNDisplay.toolbarHeight;
				h = (h-hh)/2; // used for padding

				v.addSubview(boardView);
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

				ww = (int)boardView.width();

				v.addSubview(boardView);
				// The board's left edge is at -boardView.l and its right edge at -boardView.l +
				// ww. The navbar, comment label and toolbar2 all start at that right edge and fill
				// the rest of the width.
				UIView.setCenter(boardView, -boardView.l + ww/2, hhh/2);

				// ---------------

				navbar = new UINavigationBar(this);
				v.addSubview(navbar);

				UIView.setFrame(navbar, -boardView.l + ww, 0, www - (-boardView.l + ww), MNDisplay.navbarHeight);

				v.addSubview(commentLabel);
				UIView.setFrame(commentLabel, -boardView.l + ww, 0, www - (-boardView.l + ww), hhh-MNDisplay.toolbarHeight);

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

}
