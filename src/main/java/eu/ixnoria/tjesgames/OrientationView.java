/*
 * Draws one preview cell for a pieces-orientation option: a grey board holding two piece images,
 * two player icons outside the board and a circle marking whose turn it is. The option number nr,
 * fixed at construction, chooses one of four layouts in configureView and the animation done by
 * direction. The owning controller sets width and height, then calls configureView and direction;
 * a changed layout reruns configureView. A touch reports nr to the delegate.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.view.MotionEvent;

import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.coregraphics.CGSize;
import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.tjesgameschess.R;

public class OrientationView extends UIView {
	public OrientationDelegate delegate;
	private final int PLAYER0 = R.drawable.glyphish_111_user_white;
	private final int PLAYER1 = R.drawable.glyphish_111_user_black;
	/**
	 * Fixed arguments to PiecesFonts.imageWithFont; both piece images use them and differ only in
	 * the side argument 0 or 1.
	 */
	private final int FONT = 0;
	private final int PIECE = 5;
	/**
	 * Indexed by side: 0 holds the PLAYER0 icon, 1 the PLAYER1 icon.
	 */
	private UIImageView[] player = new UIImageView[2];
	private UIImageView[] piece = new UIImageView[2];
    private int nr;
    /**
     * Set by the controller before configureView; while both are 0 the board is centered at (0,0).
     */
    public int width;
    public int height;
	private int centerX;
	private int centerY;
	private int boardSize;
    private OrientationCircleView circle;
    private UIView board;
	
	public OrientationView(Context context, int nr) {
		super(context);
	
		this.nr = nr;
		
		circle = new OrientationCircleView(context);
		addSubview(circle);

        UIImageView tmp;
        
        tmp = new UIImageView(context);
        player[0] = tmp;
        tmp.setImageResource(PLAYER0, 48, 42);
        addSubview(tmp);
        
        tmp = new UIImageView(context);
        player[1] = tmp;
        tmp.setImageResource(PLAYER1, 48, 42);
        addSubview(tmp);
        
        board = new UIView(context);
        board.setBackgroundColor(0xff888888);
        board.userInteractionEnabled = false; 
        addSubview(board);

		// The pieces are subviews of the board, so their centers below are in board coordinates,
		// not in this view's.
		tmp = new UIImageView(context);
        piece[0] = tmp;        
        int img = PiecesFonts.imageWithFont(FONT, 0, PIECE);
        tmp.setImageResource(img, 80, 80);
        board.addSubview(tmp);
        
        tmp = new UIImageView(context);
        piece[1] = tmp;        
        img = PiecesFonts.imageWithFont(FONT, 1, PIECE);
        tmp.setImageResource(img, 80, 80);
        board.addSubview(tmp);
	}
	
	/**
	 * Centers the 280-unit board in width by height and puts the player icons 60 units beyond the
	 * board edge. Example: width 540, height 856 gives center (270,428); the board spans y 288 to
	 * 568, bottom icons sit at y 428+140+60 = 628, and the pieces at board y 220 and 60.
	 */
	public void configureView() {
		boardSize = 280;
		centerX = width / 2;
		centerY = height / 2;

        setSize(circle, CGSize.Make(80,80));
        
 		setSize(board, CGSize.Make(boardSize, boardSize));
		setCenter(board, CGPoint.Make(centerX, centerY));

		
		switch(nr) {
		// Both player icons sit below the board, 40 units left and right of center; the pieces
		// stay put with side 0 at the bottom.
		case 0:
			setCenter(player[0], CGPoint.Make(centerX - 40, centerY + boardSize/2 + 60));
	        setCenter(player[1], CGPoint.Make(centerX + 40, centerY + boardSize/2 + 60));

	        setCenter(piece[0], CGPoint.Make(boardSize/2, boardSize - 60));
	        setCenter(piece[1], CGPoint.Make(boardSize/2, 60));
	        break;
		// The pieces are not placed here, because direction swaps their positions on every tick.
		case 1:
			setCenter(player[0], CGPoint.Make(centerX - 40, centerY + boardSize/2 + 60));
	        setCenter(player[1], CGPoint.Make(centerX + 40, centerY + boardSize/2 + 60));

	        break;
		// The players face each other across the board, and the side-1 piece is turned 180 degrees
		// for good.
		case 2:
			setCenter(player[0], CGPoint.Make(centerX, centerY + boardSize/2 + 60));
	        setCenter(player[1], CGPoint.Make(centerX, centerY - (boardSize/2 + 60)));

	        setCenter(piece[0], CGPoint.Make(boardSize/2, boardSize - 60));
	        setCenter(piece[1], CGPoint.Make(boardSize/2, 60));
	        piece[1].setRotation(180);
	        
	        break;
		// Same places as option 2 without a fixed rotation; direction turns both pieces together.
		case 3:
			setCenter(player[0], CGPoint.Make(centerX, centerY + boardSize/2 + 60));
	        setCenter(player[1], CGPoint.Make(centerX, centerY - (boardSize/2 + 60)));

	        setCenter(piece[0], CGPoint.Make(boardSize/2, boardSize - 60));
	        setCenter(piece[1], CGPoint.Make(boardSize/2, 60));
	        break;
		}
	}
	/**
	 * Moves the circle onto player[0] when dir is true and player[1] otherwise, copying the icon
	 * centers, so configureView must have run first. Option 1 also swaps the two pieces and option
	 * 3 turns both by 180 degrees when dir is false; options 0 and 2 only move the circle.
	 */
	public void direction(boolean dir) {
		switch(nr) {
		case 0:
		case 2:
	        if (dir) {
				setCenter(circle, center(player[0]));
	        }
	        else {
				setCenter(circle, center(player[1]));
	        }
	        break;
		case 1:
	        if (dir) {
				setCenter(circle, center(player[0]));
				setCenter(piece[0], CGPoint.Make(boardSize/2, boardSize - 60));
    	        setCenter(piece[1], CGPoint.Make(boardSize/2, 60));
	        }
	        else {
				setCenter(circle, center(player[1]));
				setCenter(piece[0], CGPoint.Make(boardSize/2, 60));
    	        setCenter(piece[1], CGPoint.Make(boardSize/2, boardSize - 60));
	        }
			break;
		case 3:
	        if (dir) {
				setCenter(circle, center(player[0]));
				piece[0].setRotation(0);
    	        piece[1].setRotation(0);
    	    }
	        else {
				setCenter(circle, center(player[1]));
				piece[0].setRotation(180);
    	        piece[1].setRotation(180);
	        }
			break;
		}
	}
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
	        configureView();
		}
        super.onLayout(changed, left, top, right, bottom);
	}
	/**
	 * The height spec is replaced by an exact 856 before the superclass measures, so children see
	 * it too; the width is the spec's size whatever its mode.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed height for every orientation cell
        int hSize = 856;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY));
        
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), hSize);        
    }
	/**
	 * The delegate must be set before any touch, as the controller does on creation; a null
	 * delegate throws here.
	 */
	protected void touchesEnded(MotionEvent event) {
		delegate.pushed(nr);
	}
}
