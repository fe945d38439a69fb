/*
 * Lets the user build a chess position on an 8x8 board. Two model arrays hold the position being
 * edited, and two view arrays record what the piece images currently show. updatePiecesViews
 * redraws only the squares where the two differ, unless it is forced. A position can come from
 * JNI.board2fen, the standard start, an empty board or any FEN string, and setup_getFenPosition
 * writes the model back as FEN. Touches drag a piece to another square, or on a tap place or
 * remove the piece chosen in piecesModel; setup_IsCorrectPosition checks king, pawn and piece
 * counts.
 */
package eu.ixnoria.tjesgames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNSoundPool;
import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

import util.sscanf.Sscanf;

//**************************************************************************************

public class SetupBoardView extends BaseBoardView {

    //------------------------------------------------------------------------------------

    private byte abstractBoardViewMarker;
    private byte uiViewMarker;

    /**
     * Shared by all instances and created only by the first constructor call, so the tap sound is
     * loaded once.
     */
    static private MNSoundPool soundPool = null;
    static private int errorSoundId;

    /**
     * Position being edited, indexed [row][column], with row 0 as rank 1 and row 7 as rank 8.
     * Color 0 is white, 1 is black and EMPTY_COLOR marks an empty square; the piece code on an
     * empty square is ignored and may be stale.
     */
    private int[][] modelColor;
    private int[][] modelPiece;

    /**
     * Color and piece last drawn on each square. updatePiecesViews compares these with the model
     * to find squares to redraw, and the FEN parser copies them back to undo a failed parse.
     */
    private int[][] viewColor;
    private int[][] viewPiece;

    private Activity activity;

    /**
     * Invisible overlay that adjustToSize keeps at the same geometry and size as this board.
     */
    private LegalBoardView legalView;

    /**
     * Palette selection read by putPiece; it must be assigned before the first tap reaches the
     * board.
     */
    public SetupPiecesModel piecesModel;

    //------------------------------------------------------------------------------------

    public SetupBoardView(Activity a)
    {
        super(a,5);

        activity = a;
        Context ctx = a;

        if (SetupBoardView.soundPool == null) {
            SetupBoardView.soundPool = new MNSoundPool();
            errorSoundId = SetupBoardView.soundPool.load(ctx, R.raw.tap);
        }

        legalView = new LegalBoardView(ctx);
        legalView.setVisibility(View.INVISIBLE);
        addSubview(legalView);

        // The arrays must exist before setup_CurrentPosition below writes into them.
        modelColor = new int[8][];
        for (int i = 0; i < 8; i++)
            modelColor[i] = new int[8];

        modelPiece = new int[8][];
        for (int i = 0; i < 8; i++)
            modelPiece[i] = new int[8];

        viewColor = new int[8][];
        for (int i = 0; i < 8; i++)
            viewColor[i] = new int[8];

        viewPiece = new int[8][];
        for (int i = 0; i < 8; i++)
            viewPiece[i] = new int[8];

        setup_CurrentPosition();
        // Overrides the full-move number just parsed from board2fen, so a setup always starts at
        // move 1.
        move_number=1;
    }


    //------------------------------------------------------------------------------------

    public  void playErrorSound()
    {
        soundPool.play(errorSoundId);
    }


    //**************************************************************************************
    // setup boardview
    //**************************************************************************************

    public int setupSide;                                      // 0 (white) or 1 (black)
    /**
     * Full-move number, emitted as the last FEN field; it is parsed from input FEN and reset to 1
     * by the start and empty setups.
     */
    public int move_number;

    //------------------------------------------------------------------------------------

    public void setup_CurrentPosition()
    {
        String fen =  JNI.board2fen();
        setup_FenPosition(fen);
        // Forced redraw after the parse's own unforced one, so every image is rebuilt even where
        // the view arrays already match.
        updatePiecesViews(true);
    }

    //------------------------------------------------------------------------------------

    // piece codes: 0 king, 1 queen, 2 rook, 3 bishop, 4 knight, 5 pawn
    public void setup_InitialPosition()
    {
        // Index 4 stays 0, the king code, so the back rank reads R N B Q K B N R from column 0 to
        // 7.
        int[] setupPiece = {0,0,0,0,0,0,0,0};

        setupPiece[0] = JNI.ROOK;
        setupPiece[1] = JNI.KNIGHT;
        setupPiece[2] = JNI.BISHOP;
        setupPiece[3] = JNI.QUEEN;
        setupPiece[5] = JNI.BISHOP;
        setupPiece[6] = JNI.KNIGHT;
        setupPiece[7] = JNI.ROOK;

        for (int y=0; y<2; y++)
            for (int x=0; x<8; x++)  modelColor[y][x] = 0;

        for(int y=2;y<6; y++)
            for (int x=0; x<8; x++)  modelColor[y][x] = EMPTY_COLOR;

        for(int y=6;y<8; y++)
            for (int x=0; x<8; x++)  modelColor[y][x] = 1;

        for (int x=0; x<8; x++)
        {
            modelPiece[0][x] = setupPiece[x];       // rank
            modelPiece[1][x] = JNI.PAWN;            // pawns
            modelPiece[6][x] = JNI.PAWN;            // pawns
            modelPiece[7][x] = setupPiece[x];       // rank
        }

        setupSide=0;

        move_number=1;

        updatePiecesViews(true);
    }

    //------------------------------------------------------------------------------------

    public void setup_EmptyPosition()
    {
        // Only the colors are cleared; stale piece codes remain but are ignored on empty squares,
        // and setupSide keeps its value.
        for(int y=0;y<8; y++)
            for (int x=0; x<8; x++)  modelColor[y][x] = EMPTY_COLOR;

        move_number=1;
        updatePiecesViews(true);
    }

    //------------------------------------------------------------------------------------

    //converts fen notation to array
    public boolean setup_FenPosition(String fen)
    {

        if ("".equals(fen))
            return false;

        Object[] variables = Sscanf.scan(fen, "%s %s %s %s %s %s", "1","2","3","4","5","6");

        String board_fen = ((String) variables[0]);
        String color_fen = ((String) variables[1]);
        String castli_fen = ((String) variables[2]);
        String epassa_fen = ((String) variables[3]);
        String halfmv_fen = ((String) variables[4]);
        String fulmov_fen = ((String) variables[5]);

        // Parsing starts at column 0 of row 7 (rank 8), because FEN lists ranks from 8 down to 1.
        int x=0;
        int y=7;



        //set squares to empty
        for (int y_=0; y_<8; y_++)
            for (int x_=0; x_<8; x_++)  modelColor[y_][x_] = EMPTY_COLOR;


        int len = board_fen.length();
        for (int i = 0; i <len ; i++) {

            char ch = board_fen.charAt(i);
            switch(ch) {
                case 'q':
                    modelColor[y][x] = 1;
                    modelPiece[y][x] = JNI.QUEEN;
                    x++;
                    break;
                case 'Q':
                    modelColor[y][x] = 0;
                    modelPiece[y][x] = JNI.QUEEN;
                    x++;
                    break;
                case 'k':
                    modelColor[y][x] = 1;
                    modelPiece[y][x] = JNI.KING;
                    x++;
                    break;
                case 'K':
                    modelColor[y][x] = 0;
                    modelPiece[y][x] = JNI.KING;
                    x++;
                    break;
                case 'r':
                    modelColor[y][x] = 1;
                    modelPiece[y][x] = JNI.ROOK;
                    x++;
                    break;
                case 'R':
                    modelColor[y][x] = 0;
                    modelPiece[y][x] = JNI.ROOK;
                    x++;
                    break;
                case 'b':
                    modelColor[y][x] = 1;
                    modelPiece[y][x] = JNI.BISHOP;
                    x++;
                    break;
                case 'B':
                    modelColor[y][x] = 0;
                    modelPiece[y][x] = JNI.BISHOP;
                    x++;
                    break;
                case 'n':
                    modelColor[y][x] = 1;
                    modelPiece[y][x] = JNI.KNIGHT;
                    x++;
                    break;
                case 'N':
                    modelColor[y][x] = 0;
                    modelPiece[y][x] = JNI.KNIGHT;
                    x++;
                    break;
                case 'p':
                    modelColor[y][x] = 1;
                    modelPiece[y][x] = JNI.PAWN;
                    x++;
                    break;
                case 'P':
                    modelColor[y][x] = 0;
                    modelPiece[y][x] = JNI.PAWN;
                    x++;
                    break;
                case '/':
                    y--;
                    x=0;
                    break;
                // A digit skips that many squares, which were already cleared above; for "4k3" the
                // king lands at x=4 and x ends at 8. The single '1's written by
                // setup_getFenPosition are read back the same way.
                case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':
                    int empty_nr = ch - '0';
                    x+=empty_nr;
                    break;
                // Any other character aborts: the model is put back from the views, so the board
                // stays as it was, and setupSide is not updated.
                default:
                    for (int y_=0; y_<8; y_++) for (int x_=0; x_<8; x_++)
                        { modelColor[y_][x_] = viewColor[y_][x_]; modelPiece[y_][x_] = viewPiece[y_][x_]; }
                    return false;
            }
        }


        // Any side field not starting with 'w' makes black the side to move.
        setupSide = (color_fen.charAt(0)=='w')?0:1;

        move_number=NSString.intValue(fulmov_fen);
        // An unforced update redraws only the squares whose color or piece changed.
        updatePiecesViews(false);
        return true;
    }

    //------------------------------------------------------------------------------------

    public boolean setup_IsCorrectPosition(boolean doAlert)
    {
        // Suffix 1 counts white (color 0) and suffix 2 black; the pieces totals count every
        // occupied square, kings and pawns included.
        int kings1,kings2,pawns1,pawns2,pieces1,pieces2;

        kings1 = kings2 = pawns1 = pawns2 = pieces1 = pieces2 = 0;

        for(int y=0;y<8; y++) for (int x=0; x<8; x++)
            {
                int color = modelColor[y][x];
                if(color!=EMPTY_COLOR)
                {
                    if (modelPiece[y][x] == JNI.KING) { if (color == 0) kings1++; else kings2++; }
                    else if (modelPiece[y][x] == JNI.PAWN) { if (color == 0) pawns1++; else pawns2++; }
                    if (color == 0) pieces1++; else pieces2++;
                }
            }

        String error="";
        // The checks run in order and only the first failure sets the message: two white kings and
        // nine white pawns report only the king error.
        if  ( ( error=="")    && (kings1!=1             || kings2 != 1)           )   error= MNKit.getString(eu.ixnoria.tjesgameschess.R.string.kLoc_SetupErrorKings);
        if  ( ( error=="")    && (pawns1 >8             || pawns2 >8  )           )   error= MNKit.getString(eu.ixnoria.tjesgameschess.R.string.kLoc_SetupErrorPawns);
        if  ( ( error=="")    && (pieces1>16            || pieces2>16 )           )   error= MNKit.getString(eu.ixnoria.tjesgameschess.R.string.kLoc_SetupErrorPieces);

        if (error!="")
        {
            // With doAlert false the result is returned without showing anything.
            if (doAlert)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setTitle(eu.ixnoria.tjesgameschess.R.string.kLoc_Error)
                        .setMessage(error)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(eu.ixnoria.tjesgameschess.R.string.kLoc_OK, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
            return false;
        }
        return  true;
    }


    //------------------------------------------------------------------------------------

    public String setup_getFenPosition()
    {
        // The worst case is 64 squares plus 7 slashes, then the side, four castling letters, en
        // passant, clock and separators, well under 160 characters.
        char[]cc = new char[160];
        int pos = 0;

        for (int y=7; y>=0; y--)
        {
            for (int x=0; x<8; x++)
            {
                // Piece codes index into "KQRBNP", so code 0 gives 'K'. Each empty square is
                // written as its own '1' rather than merged, so an empty rank becomes "11111111",
                // which setup_FenPosition reads back correctly.
                if(modelColor[y][x] == 0)       cc[pos++]="KQRBNP".charAt(modelPiece[y][x]);
                else if(modelColor[y][x] == 1)  cc[pos++]="kqrbnp".charAt(modelPiece[y][x]);
                else                            cc[pos++]='1';
            }

            if(y!=0)         cc[pos++]='/';
        }

        // number of castling rights that are not available
        int cr=0;

        cc[pos++]=' ';
        cc[pos++]= setupSide==0?'w':'b';
        cc[pos++]=' ';

        // Castling rights are inferred from placement only: a white king on e1 with a rook on a1
        // gives 'Q' and with one on h1 gives 'K'. Black uses e8, a8 and h8 for 'q' and 'k'.
        if (modelColor[0][4] == 0 && modelPiece[0][4] == JNI.KING)
        {
            if (modelColor[0][0] == 0 && modelPiece[0][0] == JNI.ROOK)
            {
                cc[pos++]= 'Q';
            }
            else  cr++;

            if (modelColor[0][7] == 0 && modelPiece[0][7] == JNI.ROOK)
            {
                cc[pos++]= 'K';
            }
            else  cr++;
        }
        else cr+=2;

        if (modelColor[7][4] == 1 && modelPiece[7][4] == JNI.KING)
        {
            if (modelColor[7][0] == 1 && modelPiece[7][0] == JNI.ROOK)
            {
                cc[pos++]= 'q';
            }
            else cr++;

            if (modelColor[7][7] == 1 && modelPiece[7][7] == JNI.ROOK)
            {
                cc[pos++]= 'k';
            }
            else cr++;
        }
        else cr+=2;

        // cr reaches 4 only when no letter was written. For example, a white king on e1 with both
        // rooks home and no black king gives cr = 2 and the field "QK".
        if (cr==4)  cc[pos++]='-';

        cc[pos++]=' ';
        // En passant is always '-' and the halfmove clock always 0; move_number is appended after
        // the final space.
        cc[pos++]= '-' ;
        cc[pos++]=' ';

        cc[pos++]='0';          //halfmove clock
        cc[pos++]=' ';

        return new String(cc,0,pos) + move_number;
    }

    //**************************************************************************************
    // piecesModel and piecesSetup view
    //**************************************************************************************

    private static final int EMPTY_COLOR = 255;

    //------------------------------------------------------------------------------------

    private void putPiece(int sq)
    {
        int x = JNI.SQX(sq);
        int y = JNI.SQY(sq);

        // With nothing selected in the palette, a tap clears the square.
        if (! piecesModel.selected()) {
            modelColor[y][x] = EMPTY_COLOR;

        } else {
            // Pawns may not stand on rank 1 or 8, so such a tap only plays the error sound and
            // leaves the square unchanged.
            if (piecesModel.piece() == JNI.PAWN && (y == 0 || y == 7)) {
                playErrorSound();
            } else {
                // Tapping a square that already holds the selected piece in the selected color
                // toggles it off; anything else there is replaced by the selection.
                if (modelColor[y][x] == (piecesModel.color() ? 1 : 0) && modelPiece[y][x] == piecesModel.piece()) {
                    modelColor[y][x] = EMPTY_COLOR;
                } else {
                    modelColor[y][x] = (piecesModel.color() ? 1 : 0);
                    modelPiece[y][x] = piecesModel.piece();
                }
            }
        }
    }


    //------------------------------------------------------------------------------------

    // adjust view if setup changed size
    @Override
    public void adjustToSize()
    {
        // The base class recomputes the geometry first, and the overlay then copies it so its
        // squares line up with this board.
        super.adjustToSize();

        legalView.l = l;
        legalView.b = b;
        legalView.d = d;
        legalView.ox= ox;
        legalView.oy= oy;
        legalView.dx= dx;
        legalView.dy= dy;

        UIView.setSize(legalView,l+b+d*8+l,l+d*8+b+l);

        legalView.setNeedsDisplay();
    }

    //------------------------------------------------------------------------------------

    //  update views from model
    @Override
    public void updatePiecesViews(boolean force)
    {
        // Walks all 64 squares; a redrawn square first loses its old image, so a square never
        // holds two image views.
        for (int sq=0; sq<64; sq++)
        {
            int x = JNI.SQX(sq);
            int y = JNI.SQY(sq);

            boolean changed = ( viewPiece[y][x] != modelPiece[y][x]) ||
                              ( viewColor[y][x] != modelColor[y][x]) ;

            if (force || changed)
            {
                if (imageView[sq]!=null)
                {
                    removeView(imageView[sq]);
                    imageView[sq]=null;
                }
                if ( modelColor[y][x] == EMPTY_COLOR)
                {
                    viewColor[y][x] = EMPTY_COLOR;
                }
                else
                {
                    int color       = modelColor[y][x];
                    int pieceIndex  = modelPiece[y][x];
                    int img         = PiecesFonts.imageWithFont(Settings.piecesFont,color,pieceIndex);

                    // Screen column and row. Unflipped, row 7 (rank 8) is drawn at the top and
                    // column 0 at the left; flipped mirrors both, putting rank 1 at the top and
                    // column 7 at the left.
                    int x_ = Settings.flip?7-x:x;
                    int y_ = Settings.flip?y:7-y;

                    imageView[sq] =  new UIImageView(getContext());
                    imageView[sq].setImageResource(img);
                    UIView.setFrame(imageView[sq], l +b+ x_*dx, l+ y_*dy, d, d);
                    addSubview(imageView[sq]);

                    //update view
                    viewColor[y][x] = modelColor[y][x];
                    viewPiece[y][x] = modelPiece[y][x];

                }
            }
        }
    }

    //------------------------------------------------------------------------------------
    private boolean down;
    private boolean moved;

    // touch states: 0 idle, 1 dragging a piece, 2 touched an empty square

    @Override
    protected void touchesBegan(MotionEvent event) {

        // moved records whether the finger leaves its start point, which touchesEnded uses to tell
        // a tap from a drag.
        down=true;
        moved=false;

        // board geometry
        int offx = l + b;
        int offy = l;
        int sq_dx = d;
        int sq_dy = d;

        // coordinate and square
        int x = (int) event.getX();
        int y = (int) event.getY();
        touch_point = CGPoint.Make(x, y);
        boolean flipped = Settings.flip;

        // Pixel position relative to the top-left square; x0 and y0 keep it before the division so
        // touch_offset can be computed.
        x -= offx;
        y -= offy;
        int x0 = x;
        int y0 = y;
        x /= sq_dx;
        y /= sq_dy;


        // Touches outside the board clamp to the nearest edge square; small negative values
        // already truncate to 0 by integer division.
        if (x < 0) x = 0;
        if (x >= 8) x = 7;
        if (y < 0) y = 0;
        if (y >= 8) y = 7;

        // Offset of the touch from the touched square's center. With sq_dx 40, a touch at x0 = 95
        // is in column 2, whose center is 100, giving -5; touchesMoved subtracts it so the piece
        // keeps its grip point.
        touch_offset = CGPoint.Make(x0 - (x * sq_dx + sq_dx / 2), y0 - (y * sq_dy + sq_dy / 2));


        // Converts screen cells to board indices, the inverse of the mapping in updatePiecesViews;
        // unflipped, the top-left cell becomes x=0, y=7.
        if (flipped) x = 7 - x;
        if (!flipped) y = 7 - y;

        int sq = JNI.SQ(x,y);

        // act on state

        switch (state) {

            case 0:

                // Touching an empty square only records state 2; the placement happens on release.
                if (modelColor[y][x] == EMPTY_COLOR) {
                    state = 2;
                    break;
                }
                state = 1;
                // Raising the image at sel_sq keeps the dragged piece drawn above the other
                // pieces.
                selectSquare(sq);
                bringSubviewToFront(imageView[sel_sq]);
                break;

            default:
                break;
        };
    }

    //------------------------------------------------------------------------------------

    @Override
    protected void touchesMoved(MotionEvent event)
    {
        if (down == true) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            CGPoint point = CGPoint.Make(x, y);
            x = (int) touch_point.x;
            y = (int) touch_point.y;

            // Once the pointer has gone more than 2 pixels from the start in either axis, moved
            // stays true for the rest of the gesture.
            moved |= Math.abs((int) point.x - x) > 2;
            moved |= Math.abs((int) point.y - y) > 2;

            // act on state

            switch (state) {

                case 1:

                    // Puts the image center at the pointer minus the start offset, so the piece
                    // follows the finger without jumping.
                    point = CGPoint.Subtract(point, touch_offset);
                    UIView.setCenter(imageView[sel_sq], point);
                    break;

                default:
                    break;
            };
        }
    }

    //------------------------------------------------------------------------------------

    @Override
    protected void touchesEnded(MotionEvent event)
    {
        if (down == true)
        {
            down=false;
            int sq;

            // board geometry
            int offx = l + b;
            int offy = l;
            int sq_dx = d;
            int sq_dy = d;

            // coordinate and square
            int x = (int) event.getX();
            int y = (int) event.getY();
            boolean flipped = Settings.flip;

            // Same clamped, flip-aware mapping as in touchesBegan, applied to the release point.
            x -= offx;
            y -= offy;
            x /= sq_dx;
            y /= sq_dy;

            if (x < 0) x = 0;
            if (x >= 8) x = 7;
            if (y < 0) y = 0;
            if (y >= 8) y = 7;

            if (flipped) x = 7 - x;
            if (!flipped) y = 7 - y;

            sq = JNI.SQ(x, y);


            // act on state
            switch (state) {

                case 1:
                    state = 0;

                    // Released on the start square: after a drag the forced redraw snaps the image
                    // back, while a plain tap goes to putPiece, which can toggle or replace the
                    // piece.
                    if (sq == sel_sq) {
                        if (moved) updatePiecesViews(true);
                        else putPiece(sq);

                    } else {
                        // Dropped elsewhere: the piece overwrites whatever was on the target
                        // square and the start square is emptied.
                        int _x = JNI.SQX(sel_sq);
                        int _y = JNI.SQY(sel_sq);
                        modelColor[y][x] = modelColor[_y][_x];
                        modelPiece[y][x] = modelPiece[_y][_x];
                        modelColor[_y][_x] = EMPTY_COLOR;
                    }
                    break;

                case 2:
                    state = 0;
                    // The release square is used, not the square first touched.
                    putPiece(sq);
                    break;

                default:
                    break;
            };

            // The unforced redraw rebuilds the changed source and target squares, which also
            // removes the dragged image from its start position.
            updatePiecesViews(false);
        }
    }

    @Override
    protected void touchesCancelled(MotionEvent event) {
        // The model is left unchanged; the touch state is reset and a dragged piece goes back to
        // its square.
        down = false;
        state = 0;
        updatePiecesViews(true);
    }

}

//**************************************************************************************
