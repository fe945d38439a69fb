/*
 * Draws the material difference computed by FigurinesModel as small piece images beside the board.
 * onDraw picks the colour to draw and a sign that turns the matching side's difference positive,
 * then draws each piece type as many times as that positive count, in either a compact grid or a
 * single row. Piece size is half of boardView.d, so boardView must be set before the view is
 * drawn.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import eu.ixnoria.lib.coregraphics.CGContextRef;
import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.lib.uikit.UIView;

//////////////////////
public class FigurinesView extends UIView
{
	private byte androidViewView;
	public boolean linear;
	public boolean bottom;
    private Paint paint;
    private Rect src,dst;

	public PlayBoardView boardView;
	
	private UIImageView[][] imageView;

	public FigurinesView(Context context) 
	{
		super(context);
		
		setBackgroundColor(android.graphics.Color.TRANSPARENT);

		paint = new Paint();
        paint.setAntiAlias(true);
		src = new Rect(0,0,0,0);
		dst = new Rect(0,0,0,0);
	}
	///////////////////////////
	private void drawPiece(Canvas canvas,int color,int piece,int x,int y)
	{
		// The bitmap is decoded on every call; src keeps left and top at 0, so the whole bitmap is
		// scaled into a w by w square.
		int id=PiecesFonts.imageWithFont(Settings.piecesFont,color,piece);
		Bitmap bm = BitmapFactory.decodeResource(getResources(),id);
		
		src.right = bm.getWidth ();
		src.bottom= bm.getHeight();

		int w = boardView.d/2;
		dst.left   = x;
		dst.top    = y;
		dst.right  = x+w;
		dst.bottom = y+w;
		
		canvas.drawBitmap(bm,src,dst,paint);
 
    }

	@Override
    protected void onDraw(Canvas canvas) 
    {
		context = new CGContextRef(canvas,paint);
		
		final int w = boardView.d/2;
		
		FigurinesModel model = FigurinesModel.sharedInstance();
		
		boolean flipped = boardView.isFlipped();
		
		int color,sign,piece,index,i,j;
		
		// the side with the material surplus is drawn; sign turns its surplus positive
		if((bottom ^ flipped))
		{
			color = 1;
			sign  = 1;
		}
		else
		{	
			color = 0;
			sign  = -1;
		}
		
		if(!linear)
		{
			// queens and rooks in the first column
			index=0;
			for(i=sign*model.d[0];i>0;--i)
			{
				// Vertical position: with bottom set, pieces stack upward from row 3; otherwise
				// downward from row 0.
				drawPiece(canvas,color,1,w*0,w*(bottom ? 3-index++ : index++));
			}
			for(i=sign*model.d[1];i>0;--i)
			{
				drawPiece(canvas,color,2,w*0,w*(bottom ? 3-index++ : index++));
			}
			// bishops and knights in the second column
			index=0;
			for(i=sign*model.d[2];i>0;--i)
			{
				drawPiece(canvas,color,3,w*1,w*(bottom ? 3-index++ : index++));
			}
			for(i=sign*model.d[3];i>0;--i)
			{
				drawPiece(canvas,color,4,w*1,w*(bottom ? 3-index++ : index++));
			}
			index=0;
			for(i=sign*model.d[4],j=0;i>0;)
			{
				// Pawns fill columns 2 and 3, two per row: three pawns with bottom unset land at
				// cells (2,0), (3,0) and (2,1).
				drawPiece(canvas,color,5,w*(2+j),w*(bottom ? 3-index : index));
				--i;
				if(++j==2){j=0;++index;} // 2 pawns in a row
			}
			return;
		}
		
		// all pieces in a single row
        for(piece=1,index=0;piece<=5;piece++)
        {
    		// Piece codes 1 to 5 match d slots 0 to 4; index keeps counting across types, so all
    		// pieces form one left-to-right row.
    		for(i=sign*model.d[piece-1];i>0;--i)drawPiece(canvas,color,piece,w*index++,0);
        }
	}
}
