/*
 * A transparent overlay that puts a filled dot on each square that a legal move from the selected
 * square sq reaches. For each of the 64 cells, onDraw scans the native legal move list. A matching
 * cell is turned into a display file and rank according to isFlipped, and a circle is filled there
 * in a colour halfway between the skin's light and dark colours.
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

/* Display legal moves possibilities for selected piece on the current position */
public class LegalBoardView extends AbstractBoardView {

    private Paint paint;

    /**
     * Selected origin square in native encoding, compared through JNI.SQX and JNI.SQY. It must be
     * set, and the view redrawn, before the dots follow a new selection.
     */
    public int sq;

    public LegalBoardView(Context context) {
        super (context, 4);

        setBackgroundColor (0x00000000);
        userInteractionEnabled = false;

        final int color1 = Skins.lightColor();
        final int color2 = Skins.darkColor();
        // A factor of 0.5 gives the midpoint between the light and dark square colours.
        int color = UIColor.scaleFromColor_toColor_factor (color1, color2, 0.5f);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor (color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        context = new CGContextRef(canvas, paint);

        boolean flipped = isFlipped();

        int rank, file;

        for (int y=0; y<8; y++) {
            for (int x=0; x<8; x++) {

                JNI.SQ(x, y);

                boolean doit = false;

                // a dot where a legal move from the selected square lands
                for (int i=JNI.firstMove(); i<JNI.lastMove(); i++) {
                    long m = JNI.movelist(i);
                    if ((JNI.SQX(JNI.SQFR(m)) == JNI.SQX(sq)) && (JNI.SQY(JNI.SQFR(m)) == JNI.SQY(sq)) && (JNI.SQX(JNI.SQTO(m)) == x) && (JNI.SQY(JNI.SQTO(m)) == y)) {
                        doit = true;
                    }
                }

                if (doit) {
                    // Unflipped, x maps to file x and y to rank 7-y; flipped reverses both. For
                    // example, x=4, y=3 gives file 4, rank 4 unflipped and file 3, rank 3 flipped.
                    if (flipped)
                        file = (7-x);
                    else
                        file = x;
                    if (flipped)
                    rank = y;
                    else
                        rank = (7-y);
                    // The dot's radius is d/7, centred in the cell at that file and rank, offset
                    // by l and b.
                    float r = (float)(d*1.0/7.0);
                    float px = l+b+d*file+d/2;
                    float py = l+d*rank+d/2;
                    CGContext.FillEllipseInRect (context, CGRect.Make(px-r, py-r, 2*r, 2*r));
                }
            }
        }
    }
}
