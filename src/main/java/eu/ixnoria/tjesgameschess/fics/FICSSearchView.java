/*
 * Plots seek ads as small ball subviews on a chart of estimated game time (x) against rating (y),
 * over a dashed grid with rating and time labels. Each of the three pages covers its own time
 * range from timeValues and shows only ads of one type, so toPage repaints and repositions every
 * child. The geometry fields are set by toPortrait or toLandscape from the current frame height,
 * so these must run after the frame is set and before position or onDraw give usable coordinates.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import eu.ixnoria.lib.coregraphics.CGContext;
import eu.ixnoria.lib.coregraphics.CGContextRef;
import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.coregraphics.CGSize;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.uikit.UIColor;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.tjesgameschess.R;

@SuppressWarnings("deprecation")
public class FICSSearchView extends UIView {
	/**
	 * Indexes timeValues, timeLabels and the page-to-type table in position, so it must stay in
	 * 0..2.
	 */
	public int page;
	/**
	 * offy is the chart's bottom edge, which is rating 800, and heighty is the height of one
	 * 200-point rating band; with heighty = offy / 8 the chart holds eight bands.
	 */
	private float offy, heighty;
	private float margin_left, margin_right, margin_top;
	private float fontSize;
	private Paint paint;
	private UIFont font;
	/**
	 * Grid times in seconds per page; the first and last entries span the plot width and every
	 * entry gets a vertical grid line.
	 */
	private int[][] timeValues = new int[][] {
		new int[] { 0, 1*60, 2*60, 3*60 },
		new int[] { 3*60, 9*60, 15*60 },
		new int[] { 15*60, 20*60, 25*60, 30*60 }
	};
	/**
	 * Labels pair by index with timeValues, so each row must have the same length as its
	 * timeValues row.
	 */
	private String[][] timeLabels = new String[][] {
		new String[] { "0:00", "1:00", "2:00", "3:00" },
		new String[] { "3:00", "9:00", "15:00" },
		new String[] { "15:00", "20:00", "25:00", "30:00+" }
	};

	public FICSSearchView(Context context) {
		super(context);
		
		setBackgroundColor(0xffaaaaaa);
		paint = new Paint();
		paint.setAntiAlias(true);
		page = 0;

		// Scales a 20 px font to the screen width against a 720 px reference, e.g. 30 px on a 1080
		// px wide screen.
		fontSize = 20.0f * MNDisplay.widthPixels / 720.0f;
		font = UIFont.boldSystemFontOfSize(fontSize);
	}
	
	private void position(FICSAdView adView) {
		FICSAd ad = adView.ad;
		int rating = ad.rating;
		// Estimated game length in minutes as base time plus two thirds of the increment, e.g.
		// tim0 = 5, tim1 = 3 gives 7.
		float tim = ad.tim0 + ad.tim1 * 2 / 3.0f;
		// Ratings are clamped to 900..2300 and times to at most 30 minutes so the balls stay
		// inside the drawn bands; there is no lower clamp on time.
		if (rating < 900) rating = 900;
		if (rating > 2300) rating = 2300;
		if (tim > 30) tim = 30;
		
		int[] values = timeValues[page];
		int av = values[0]; 
		int bv = values[values.length - 1];
		CGRect ourBounds = this.bounds();
		float width = ourBounds.size().width() - (margin_left + margin_right);
		float xFactor = width / (bv - av);
		// Converts to seconds and shifts to the page origin: 7 minutes on page 1 becomes 420 - 180
		// = 240 s, placed at 240 / 720 of the plot width.
		tim = (float) (tim * 60.0);
		tim -= av;
		// Maps page to the ad type it shows: page 0 shows typ 2, page 1 typ 0, page 2 typ 1.
		int[] timType = new int[] { 2, 0, 1 };
		adView.setHidden(ad.typ != timType[page]);
		// Rating 1200 gives offy - 2 * heighty, the same y as the "1200" label drawn in onDraw.
		UIView.setCenter(adView, CGPoint.Make(margin_left + tim * xFactor, offy - heighty * (rating - 800) / 200.0f));
	}
	/**
	 * Every child is cast to FICSAdView, so only ad views may be added to this view.
	 */
	public void toPage(int page) {
		this.page = page;
		this.setNeedsDisplay();
		
		int n = super.getChildCount();
		for (int i = 0; i < n; ++i) {
			FICSAdView adView = (FICSAdView) super.getChildAt(i);
			position(adView);
		}
	}
	
	/**
	 * Margins scale with screen width against 720 px, and the bottom and band height come from the
	 * frame, so the frame must already be set.
	 */
	public void toPortrait() {
		margin_left = MNDisplay.widthPixels * 90 / 720;
		margin_right = MNDisplay.widthPixels * 32 / 720;
		margin_top = 2.0f * fontSize;

		offy = this.frame.size().height();
		heighty = offy / 8.0f;
	}
	
	public void toLandscape() {
		margin_left = MNDisplay.widthPixels * 90 / 720;
		margin_right = MNDisplay.widthPixels * 32 / 720;
		margin_top = 2.0f * fontSize;
		
		offy = this.frame.size().height();
		heighty = offy / 8.0f;
	}

	public void handleClearAds() {
		this.removeAllViews();
	}

	/**
	 * A computer ad gets the computer icon even if rated; otherwise rated ads get the rated icon
	 * and the rest the unrated one.
	 */
	public void handleCreateAd(FICSAd ad) {
		int imgId = R.drawable.fics_ball_u;
		if (ad.computer) {
			imgId = R.drawable.fics_ball_c;
		} else {
			if (ad.rated) imgId = R.drawable.fics_ball_r;
		}
		FICSAdView adView = new FICSAdView(this.getContext(), imgId);
		adView.ad = ad;
		this.addSubview(adView);
		// Sizes the ball to 42 x 42 before positioning, since setCenter places it by its center.
		UIView.setSize(adView, 3.5f * 12, 3.5f * 12);
		position(adView);
	}
	
	/**
	 * Marks the first ad with this number invalid and removes its view; the loop must stop there,
	 * because the removal shifts the child indices and makes n stale.
	 */
	public void handleRemoveAd(int nr) {
		int n = super.getChildCount();
		for (int i = 0; i < n; ++i) {
			View v = super.getChildAt(i);
			FICSAdView adView = (FICSAdView) v;
			FICSAd ad = adView.ad;
			if (ad.nr == nr) {
				ad.valid = false;
				super.removeView(v);
				break;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		CGRect ourBounds;

		context = new CGContextRef(canvas, paint);
		
		// The 0.5 offsets below put one-pixel lines on pixel centers so they stay crisp.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		
		
		ourBounds = this.bounds();
		
		CGContext.SetStrokeColorWithColor(context, UIColor.lightGrayColor);
		
		

		int[] values = timeValues[page];
		int av = values[0]; 
		int bv = values[values.length - 1];
		float width = ourBounds.size().width() - margin_left - margin_right;
		float xFactor = width / (bv - av);

		{
			float a[] = { 2.0f, 2.0f };
			CGContext.SetLineDash(context, 1.0f, a, a.length);
		}
		CGContext.SetStrokeColorWithColor(context, UIColor.whiteColor);
		// Seven horizontal lines sit at the tops of the rating bands and run across the whole
		// width, left margin included.
		CGPoint points[] = new CGPoint[7*2];
		int pi;
		for (pi = 0; pi < 7; ++pi) {
			float y = (float) (0.5 + offy - (pi + 1) * heighty);
			points[pi*2+0] = CGPoint.Make(0.5f, y);
			points[pi*2+1] = CGPoint.Make(0.5f + ourBounds.size().width(), y);
		}
		CGContext.StrokeLineSegments(context, points, 7*2);
		
		// Vertical lines go at each page time, from below the time labels (margin_top) to the
		// bottom, reusing the same points array.
		for (pi = 0; pi < values.length; ++pi) {
			int val = values[pi] - av;
			float x = 0.5f + margin_left + val * xFactor;
			points[pi*2+0] = CGPoint.Make(x, 0.5f + margin_top);
			points[pi*2+1] = CGPoint.Make(x, 0.5f + ourBounds.size().height());
		}
		CGContext.StrokeLineSegments(context, points, 8);
		
		// Turns the dash off again so the text below is not drawn with a dash pattern.
		CGContext.SetLineDash(context, 0.0f, null, 0);
		
		
		
		CGContext.SetFillColorWithColor(context, UIColor.whiteColor);
		
		// Label i sits on the line of band i, so "1000" lines up with rating 1000; the bottom
		// line, rating 800, is labelled "None".
		String[] y  = { "None", "1000", "1200", "1400", "1600", "1800", "2000", "2200" };
		CGSize siz;
		float x;
		float w;
		String s;

		context.paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 8; ++i) {
			float y1 = 0.5f + offy - i * heighty;
			s = y[i];
			siz = NSString.sizeWithFont(this.getContext(), s, font);
			// Centers each rating label in the left margin and raises it by 0.4 font sizes so it
			// sits about centered on its line.
			UIView.drawAtPoint_withFont(context, s, CGPoint.Make((margin_left - siz.width()) / 2.0f, y1 - 0.40f * fontSize),  font);
		}
		
		w = 1.0f * fontSize;
		String[] v = timeLabels[page];
		for (int i = 0; i < v.length; ++i) {
			int val = values[i] - av;
			x = 0.5f + margin_left + val * xFactor;
			s = v[i];
			siz = NSString.sizeWithFont(this.getContext(), s, font);
			// Centers each time label on its vertical line, one font size plus 2 px below the top.
			UIView.drawAtPoint_withFont(context, s, CGPoint.Make(x - siz.width() / 2.0f, 2.0f + w),  font);
		}
	}
}
