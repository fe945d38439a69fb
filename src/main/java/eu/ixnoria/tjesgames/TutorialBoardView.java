/*
 * Draws a transparent, non-interactive board overlay. It fills one dot at the centre of each of
 * the 64 squares, coloured at the 0.50 mix of the skin's light and dark square colours. Dot
 * positions follow isFlipped and are computed from d, l and b.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import eu.ixnoria.lib.coregraphics.CGContext;
import eu.ixnoria.lib.coregraphics.CGContextRef;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.uikit.UIColor;
import eu.ixnoria.tjesgameschess.JNI;

public class TutorialBoardView extends AbstractBoardView
{
	public int sq;
	private Paint paint;

	public TutorialBoardView(Context context)
	{
		super(context, -1);
		setBackgroundColor(0x00000000);
		userInteractionEnabled = false;

		int lightColor = Skins.lightColor();
		int darkColor = Skins.darkColor();
		int midColor = UIColor.scaleFromColor_toColor_factor
			(lightColor, darkColor, 0.50f);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(midColor);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Each canvas passed to onDraw gets a new drawing context, and all drawing uses the single
		// paint built in the constructor.
		context = new CGContextRef(canvas, paint);

		boolean flip_ = isFlipped();

		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 8; x++)
			{
				int x_, y_;

				JNI.SQ(x, y);

				// Scans the moves from sq to this square; the result is not used
				for (int i = JNI.firstMove(); i < JNI.lastMove(); i++)
				{
					long m = JNI.movelist(i);

					if
					(
						JNI.SQX(JNI.SQFR(m)) == JNI.SQX(sq) &&
						JNI.SQY(JNI.SQFR(m)) == JNI.SQY(sq) &&
						JNI.SQX(JNI.SQTO(m)) == x &&
						JNI.SQY(JNI.SQTO(m)) == y
					)
					{
					}
				}

				boolean doit = true;

				if (doit)
				{
					// Unflipped, row 0 is drawn at the bottom (y_ = 7 - y) and columns keep their
					// order. Flipped, columns are mirrored and rows are not.
					if (flip_)
						x_ = 7 - x;
					else
						x_ = x;
					if (flip_)
						y_ = y;
					else
						y_ = 7 - y;

					// The radius is d / 7, so d = 70 gives dots 20 across. The horizontal centre
					// adds b, but the vertical one does not.
					float r = (float)(d * 1.0 / 7.0);
					float px = l + b + d * x_ + d / 2;
					float py = l + d * y_ + d / 2;

					CGContext.FillEllipseInRect
					(
						context,
						CGRect.Make
						(
							px - r,
							py - r,
							2.0f * r,
							2.0f * r
						)
					);
				}
			}
		}
	}
}
