/*
 * Draws a light grey ellipse on a transparent background, filling the view's bounds.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import eu.ixnoria.lib.coregraphics.CGContext;
import eu.ixnoria.lib.coregraphics.CGContextRef;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.uikit.UIView;

/** A light disc filling the view; OrientationView moves it behind the player who is to move. */
public class OrientationCircleView extends UIView {
	private Paint paint;

	public OrientationCircleView(Context context) {
		super(context);
		setBackgroundColor(android.graphics.Color.TRANSPARENT);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A context is made over each canvas passed in, reusing the anti-aliased paint built once
		// in the constructor.
		context = new CGContextRef(canvas, paint);
		CGContext.SetFillColorWithColor(context, 0xffeeeeee);
		// The ellipse fills the whole bounds, so it is a circle only when the view is square.
		CGContext.FillEllipseInRect(context, CGRect.Make(0, 0, getWidth(), getHeight()));
	}
}
