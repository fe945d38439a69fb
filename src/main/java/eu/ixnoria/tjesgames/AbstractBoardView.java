/*
 * Holds the pixel geometry of an 8x8 board view and derives it from the screen. Each resize method
 * picks a square size d, a coordinate border b and an outer margin l for phone or tablet and for
 * orientation. adjustToSize then copies them into the origin (ox, oy) and step (dx, dy), sizes the
 * view and asks for a piece refresh. ourOrientation and isFlipped decide which way the board faces
 * from the player count, the kind and Settings.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;

import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.tjesgameschess.JNI;

public class AbstractBoardView extends UIView {

    public AbstractBoardView(Context context, int kind) {
        super(context);

        this.kind = kind;
        lastMoveFlag = false;
    }

    public int kind;

    public int l; // outer margin

    public int b; // coordinate border

    public int d; // square size

    public int dx;

    public int dy;

    public int ox;

    public int oy;

    /**
     * Standard unless there are two players; then kind 7 always faces the opposite way, and other
     * kinds follow Settings.piecesOrientation.
     */
    public int ourOrientation()
    {
        int orientation = Settings.ORIENTATION_STANDARD;

        if ( GameController.players == 2 )
        {
            if ( kind == 7 )
            {
                orientation = Settings.ORIENTATION_OPPOSITE;
            }
            else
            {
                orientation = Settings.piecesOrientation;
            }
        }

        return orientation;
    }

    /**
     * Settings.flip applies except in side-by-side orientation, where the board flips exactly when
     * JNI.side() returns 1.
     */
    public boolean isFlipped()
    {
        boolean flip_ = Settings.flip;

        if (ourOrientation() == Settings.ORIENTATION_SIDEBYSIDE)
        {
            if (JNI.side() == 1)
            {
                flip_ = true;
            }
            else
            {
                flip_ = false;
            }
        }


        return flip_;
    }

    private boolean lastMoveFlag;

    /**
     * Margin on both sides plus the border plus eight squares; height() uses the same terms,
     * because the border lies along one side in each direction (left and bottom when drawn).
     */
    public int width()
    {
        return l + b + 8 * d + l;
    }

    public int height()
    {
        return l +         8 * d + b + l;
    }

    public void resizeToFullPortrait ()
    {
        if (MNDisplay.isPhone())
        {
            resizeToFullPortraitPhone();
        }
        else
        {
            resizeToFullPortraitTablet();
        }
    }

    public void resizeToFullLandscape ()
    {
        if (MNDisplay.isPhone())
        {
            resizeToFullLandscapePhone();
        }
        else
        {
            resizeToFullLandscapeTablet();
        }
    }

    public void resizeToFullPortraitPhone ()
    {
        int w = MNDisplay.getWidth();

        if (kind == 0) {
            d = w/8;
            b = 0;
            l = 0;
        }
        else if (Settings.showCoordinates) {
            // Example with coordinates and w = 1080: d starts at 135, the border becomes 54, then
            // d shrinks to (1080 - 54) / 8 = 128 to leave room for it, and l = round(6.75) = 7.
            d = w/8;
            b = (int) (0.4 * d);
            d = (w - b) / 8;
            l = (int) Math.round(w * 1.0 / 160.0);
        }
        else {
            d = w / 8;
            b = 0;
            l = (int) Math.round(w * 1.0 / 160.0);
        }
        adjustToSize();
    }

    public void resizeToFullLandscapePhone ()
    {
        int h = MNDisplay.getHeight();

        if (kind == 0) {
            d = h/8;
            b = 0;
            l = 0;
        }
        else if (Settings.showCoordinates) {
            d = h/8;
            b = (int) (0.4 * d);
            d = (h - b) / 8;
            l = (int) Math.round(h * 1.0 / 160.0);
        }
        else {
            d = h / 8;
            b = 0;
            l = (int) Math.round(h * 1.0 / 160.0);
        }
        adjustToSize();
    }

    public void resizeToFullPortraitTablet ()
    {
        int w = MNDisplay.getWidth();

        if (kind == 0) {
            d = w/8;
            b = 0;
            l = 0;
        }
        else {
            d = w / 8;
            b = 0;
            l = (int) Math.round(1.0 * w / 160.0);
        }
        adjustToSize();
    }

    public void resizeToLandscapeTablet ()
    {
        int h = MNDisplay.getContentHeight();

        // Seven eighths of the content height is split into eight squares; for h = 1200, d = 1050
        // / 8 = 131 and l = round(7.5) = 8.
        d = (h *7/8) / 8;
        b = 0;
        l = (int) Math.round(1.0 * h / 160.0);

        adjustToSize();
    }

    public void resizeToFullLandscapeTablet ()
    {
        int h = MNDisplay.getHeight();

        if (kind == 0) {
            d = h/8;
            b = 0;
            l = 0;
        }
        else {
            d = h / 8;
            b = 0;
            l = (int) Math.round(1.0 * h / 160.0);
        }
        adjustToSize();
    }

    /**
     * Must run after d, b and l are set, since the copied origin and step and width() and height()
     * all read them; updatePiecesViews gets force = true and is empty in this class.
     */
    public void adjustToSize()
    {
        ox= l;
        oy= l;

        dx= d;
        dy= d;

        UIView.setSize(this, width(), height());

        updatePiecesViews(true);
    }

    public void clearLastMove() {
        if (lastMoveFlag) {
            lastMoveFlag = false;
        }
    }

    public void updateData() {

    }

    public void updatePiecesViews(boolean force) {
    }
}
