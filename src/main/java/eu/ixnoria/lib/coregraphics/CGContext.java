package eu.ixnoria.lib.coregraphics;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

/** Drawing on a CGContextRef. Fill and stroke share the paint's one colour, which callers also set directly. */
public class CGContext {

	public static void SetFillColorWithColor(CGContextRef c, int color) {
		c.paint.setColor(color);
	}

	public static void SetStrokeColorWithColor(CGContextRef c, int color) {
		c.paint.setColor(color);
	}

	public static void FillRect(CGContextRef c, CGRect r) {
		c.paint.setStyle(Paint.Style.FILL);
		c.canvas.drawRect(rectF(r), c.paint);
	}

	public static void FillEllipseInRect(CGContextRef c, CGRect r) {
		c.paint.setStyle(Paint.Style.FILL);
		c.canvas.drawOval(rectF(r), c.paint);
	}

	/** count 0 turns dashing off. */
	public static void SetLineDash(CGContextRef c, float phase, float[] lengths, int count) {
		if (count == 0) {
			c.paint.setPathEffect(null);
			return;
		}
		float[] intervals = new float[count];
		System.arraycopy(lengths, 0, intervals, 0, count);
		c.paint.setPathEffect(new DashPathEffect(intervals, phase));
	}

	/** Draws a line between each pair of points: 0-1, 2-3, ... */
	public static void StrokeLineSegments(CGContextRef c, CGPoint[] points, int count) {
		c.paint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i + 1 < count; i += 2)
			c.canvas.drawLine(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, c.paint);
	}

	private static RectF rectF(CGRect r) {
		return new RectF(r.origin.x, r.origin.y, r.origin.x + r.size.x, r.origin.y + r.size.y);
	}
}
