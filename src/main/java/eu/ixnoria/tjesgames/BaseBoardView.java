/*
 * Draws a chess-style board, its square colors, a last-move highlight and file and rank labels,
 * using the geometry fields it inherits and colors from Skins. It also tracks a selected square
 * whose piece image, from the imageView array, can wiggle by rotating back and forth. Kind 0 draws
 * nothing in onDraw and keeps a transparent background. setLastMove and clearLastMove store the
 * move and ask for a redraw only when Settings.showLastMove is on.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import eu.ixnoria.lib.coregraphics.CGContext;
import eu.ixnoria.lib.coregraphics.CGContextRef;
import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.coregraphics.CGSize;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.tjesgameschess.JNI;

public class BaseBoardView extends SquareBoardView
{
    public BaseBoardView(Context context, int kind)
    {
        // Kind 0 also gets a transparent background.
        super(context, kind);

        if (kind == 0) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            setBackgroundColor(Color.BLACK);
        }

        state = 0;

        isWiggling = false;

        paint = new Paint();
        paint.setAntiAlias(true);

        fileIndicator = new UIView(context);
        fileIndicator.setBackgroundColor(Color.GRAY);
        fileIndicator.setVisibility(INVISIBLE);
        addSubview(fileIndicator);

        rankIndicator = new UIView(context);
        rankIndicator.setBackgroundColor(Color.GRAY);
        rankIndicator.setVisibility(INVISIBLE);
        addSubview(rankIndicator);

        lastMoveFlag = false;
    }

    private Paint paint;

    public int state;

    private byte view;

    private byte accessibilityNodeProvider;

    private long lastMove;

    private boolean lastMoveFlag;

    public boolean isWiggling;

    public boolean selected;

    public boolean dragging;

    public boolean active;

    public int sel_sq;

    /**
     * deselectSquare runs before sel_sq changes because stopWiggling clears the animation on
     * imageView[sel_sq]; in the other order the old piece would keep wiggling.
     */
    public void selectSquare(int sq)
    {
        deselectSquare();
        sel_sq = sq;
        selected = true;
    }

    public void deselectSquare()
    {
        stopWiggling();
        selected = false;
    }

    /**
     * Acts on the current sel_sq, so selectSquare must come first; the piece rotates between +deg
     * and -deg around (d/2, d/2), 140 ms per swing, reversing until stopWiggling clears it.
     */
    public void startWiggling()
    {
        UIImageView v = imageView[sel_sq];
        float deg = 4.583662F;

        Animation animation = new RotateAnimation(deg, -deg, d/2, d/2);
        animation.setDuration(140);

        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        v.startAnimation(animation);

        isWiggling = true;
    }

    public void stopWiggling()
    {
        if (isWiggling)
        {
            UIImageView v = imageView[sel_sq];
            v.clearAnimation();
            isWiggling = false;
        }
    }

    public CGPoint touch_point;

    public CGPoint touch_offset;

    public UIView rankIndicator;

    public UIView fileIndicator;

    /**
     * The move is kept even when Settings.showLastMove is off, so the next redraw after turning
     * the setting on can show it.
     */
    public void setLastMove(long m)
    {
        lastMove = m;

        lastMoveFlag = true;

        if (Settings.showLastMove)
        {
            setNeedsDisplay();
        }
    }

    /**
     * Uses this class's own private lastMoveFlag, separate from the one in AbstractBoardView, and
     * redraws only when a highlight is actually being removed.
     */
    @Override
    public void clearLastMove()
    {
        if (lastMoveFlag)
        {
            lastMoveFlag = false;

            if (Settings.showLastMove)
            {
                setNeedsDisplay();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (kind != 0)
        {
            context = new CGContextRef(canvas, paint);

            int ox=l;
            int oy=l;

            // Clipping to the board plus border keeps all fills and labels inside the area between
            // the outer margins.
            canvas.save(Canvas.CLIP_SAVE_FLAG);

            canvas.clipRect(ox, oy,
                            ox + b + 8*d,
                            oy + 8*d + b);

            boolean flip_ = isFlipped();

            int x0 = 0;
            int y0 = 0;
            int x1 = 0;
            int y1 = 0;

            if (lastMoveFlag)
            {
                // SQFR and SQTO give the from and to squares of the move, SQX and SQY their column
                // and row; flipping maps x to 7 - x, so column 1 becomes 6.
                long m = lastMove;
                byte sq0 = (byte) JNI.SQFR(m);
                byte sq1 = (byte) JNI.SQTO(m);

                x0 = JNI.SQX(sq0);
                y0 = JNI.SQY(sq0);
                x1 = JNI.SQX(sq1);
                y1 = JNI.SQY(sq1);

                if (flip_) x0 = 7-x0;
                if (flip_) y0 = 7-y0;
                if (flip_) x1 = 7-x1;
                if (flip_) y1 = 7-y1;

            }

            if ( Settings.showCoordinates )
            {
                CGContext.SetFillColorWithColor(context, Skins.borderColor());

                // One rectangle behind the whole board; the squares then cover all of it except a
                // strip b wide on the left and b high at the bottom.
                CGContext.FillRect(context, CGRect.Make(l, l, b + dx*8, dy * 8 + b));
            }

            for (int y=0; y<8; y++) {
                for (int x=0; x<8; x++) {

                    // Colors go through the paint the context wraps; row 0 is drawn at the bottom
                    // via (7 - y), so the bottom-left square, with x + y = 0, is dark.
                    if ((x+y) %2 == 0) {
                        paint.setColor(Skins.darkColor());
                    }
                    else {
                        paint.setColor(Skins.lightColor());
                    }

                    CGContext.FillRect(context, CGRect.Make(b + ox + x*d, (7-y)*d + oy, d, d));
                }
            }

            /* Highlight last move. */

            if (Settings.showLastMove && lastMoveFlag == true)
            {
                // The origin square gets the light accent and the destination the dark one, each
                // painted over its normal square color.
                paint.setColor(Skins.lightAccentColor());
                CGContext.FillRect(context, CGRect.Make(b + ox + dx * x0, (7-y0)*dy + oy, dx, dy));

                paint.setColor(Skins.darkAccentColor());
                CGContext.FillRect(context, CGRect.Make(b + ox + dx * x1, (7-y1)*dy + oy, dx, dy));
            }

            if ( Settings.showCoordinates )
            {
                CGContext.SetFillColorWithColor(context, Skins.lightColor());

                // Label size follows the square, e.g. 0.30 * 128 = 38.4 for d = 128.
                UIFont font = UIFont.systemFontOfSize(d * 0.30F);

                /* First the file letters. */

                for( int x=0; x<8; x++ )
                {
                    x0 = l + b + x * d;
                    // Letters are centered in the bottom border strip, just below the lowest row.
                    y0 = l + 7 * d + d;

                    // Unflipped, x = 0 gives 65, 'A'; flipped, it gives 72, 'H', so the letters
                    // run from right to left.
                    String str = Character.toString((char) (flip_ ? 72 - x : 65 + x));

                    CGSize si = UIView.sizeWithFont(context, str, font);

                    float xx = x0 + d / 2 - si.x / 2.0F;
                    float yy = y0 + (b/2) - si.y/2.0F;

                    UIView.drawAtPoint_withFont(context, str, CGPoint.Make(xx, yy), font);
                }

                /* Then the rank numbers. */

                for( int y=0; y<8; y++ )
                {
                    x0 = l + b + 0 * d;
                    y0 = l +       ( 7 - y ) * d;

                    // Unflipped, y = 0 gives 49, '1'; flipped, it gives 56, '8'; each number is
                    // centered in the left border strip at its row's height.
                    String str = Character.toString((char) (flip_ ? 48+8 - y : 48+1 + y));

                    CGSize si = UIView.sizeWithFont(context, str, font);

                    float xx = x0 - (b/2) - si.x/2.0F;
                    float yy = y0 + d / 2 - si.y/2.0F;

                    UIView.drawAtPoint_withFont(context, str, CGPoint.Make(xx, yy), font);
                }
            }
        }
    }
}
