package eu.ixnoria.lib.coregraphics;

import android.graphics.Canvas;
import android.graphics.Paint;

/** The canvas and paint that the CGContext functions and UIView's text helpers draw with. */
public class CGContextRef {

	public Canvas canvas;
	public Paint paint;

	public CGContextRef(Canvas canvas, Paint paint) {
		this.canvas = canvas;
		this.paint = paint;
	}
}
