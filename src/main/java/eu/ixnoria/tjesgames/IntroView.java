/*
 * Draws a full-screen checkerboard in the skin's light and dark colours, under a child view that
 * holds a diagonal gradient. The constructor builds the gradient view and reads the display size,
 * but frames are set only in configure. configure must run, and run again after the display size
 * changes, before either view covers the screen.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

import eu.ixnoria.lib.coregraphics.CGGradientRef;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.uikit.UIView;

public class IntroView extends UIView {

    private int width;
    private int height;
    private Paint paint;

    private UIView gradientView;

    public IntroView(Context context)  {
        super(context);

        this.setBackgroundColor (Color.rgb (0, 0, 0));

        width = MNDisplay.getWidth();
        height = MNDisplay.getHeight();

        paint = new Paint();
        paint.setAntiAlias(true);

        gradientView = new UIView(context);
        addSubview (gradientView);
        CGGradientRef drawable = new CGGradientRef();

        // Runs from top left to bottom right. The three colours share one RGB value and drop in
        // alpha, so the overlay fades out toward the bottom right.
        drawable.setOrientation(GradientDrawable.Orientation.TL_BR);
        drawable.setColors(new int[] {
                0xffe9d1a3, 0xd6e9d1a3, 0x00e9d1a3
        });
        gradientView.setBackground(drawable);
    }

    public void configure() {
        width = MNDisplay.getWidth();
        height = MNDisplay.getHeight();
        UIView.setFrame (this, 0, 0, width, height);
        UIView.setFrame (gradientView, 0, 0, width, height);
        invalidate();
    }

    @Override
    protected void onDraw (Canvas canvas) {
        /* Checkerboard pattern, tiled from the bottom right corner */
        int d;
        // The square side is one eighth of the width in portrait or of the height in landscape;
        // for example, 800 wide in portrait gives d = 100.
        if (MNDisplay.isPortrait()) {
            d = width/8;
        } else {
            d = height/8;
        }
        int x, y;
        for (y=0; y*d<frame.size().y; y++) {
            for (x=0; x*d<frame.size().x; x++) {
                // Columns and rows count from the bottom-right corner, so partial squares fall at
                // the top and left. With d = 100 on 800x1280, x = 0 and y = 0 fill
                // (700,1180)-(800,1280) in the light colour, since (0+0)%2 is 0.
                int px = width - x*d;
                int py = height - y*d;

                if ((x+y)%2 == 1) {
                    paint.setColor(Skins.darkColor());
                } else {
                    paint.setColor(Skins.lightColor());
                }
                canvas.drawRect(px-d, py-d, px, py, paint);
            }
        }
    }

}
