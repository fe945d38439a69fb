/*
 * Declares the Java side of the native chess engine in the "tjesgames" library: integer constants
 * shared with native code and static native methods for position, move, clock, PGN game, game-tree
 * and opening-book access. Moves, games, nodes, tree pointers and position data cross the boundary
 * as long values. Several methods return extra results by filling a caller-supplied int array. The
 * static initializer loads the library when the class is initialized, which Java does before any
 * of these methods can run. ChessOpeningsProvider, for example, walks firstMove..lastMove through
 * movelist and readBookHash.
 */
package eu.ixnoria.tjesgameschess;

public class JNI {
	
	/**
	 * Game variant numbers exchanged with variantGet and variantSet.
	 */
	public static final int VARIANT_TRADITIONAL = 0;
	public static final int VARIANT_CHESS960 = 1;
	public static final int VARIANT_CHESS256 = 2;
	public static final int VARIANT_PEASANTS_REVOLT = 3;
	public static final int VARIANT_FORWARDS = 4;
	
	/**
	 * Player kinds as returned by playerType; TJ_EMPTY reuses the value 0 of TJ_HUMAN.
	 */
	public static final int TJ_HUMAN = 0;
	public static final int TJ_COMPUTER = 1;
	public static final int TJ_EMPTY = 0;
	
	/**
	 * Board size: N equals NX times NY, 8 × 8 = 64 squares.
	 */
	public static final int N = 64;
	public static final int NX = 8;
	public static final int NY = 8;
	
	/**
	 * Each piece code pairs with a bit equal to 1 << (5 - code): KING 0 gives 32 and PAWN 5 gives
	 * 1, so a set of piece kinds fits in six bits.
	 */
	public static final int PAWN = 5;
	public static final int PAWN_BIT = 1;
	public static final int KNIGHT = 4;
	public static final int KNIGHT_BIT = 2;
	public static final int KING = 0;
	public static final int KING_BIT = 32;
	public static final int ROOK = 2;
	public static final int ROOK_BIT = 8;
	public static final int QUEEN = 1;
	public static final int QUEEN_BIT = 16;
	public static final int BISHOP = 3;
	public static final int BISHOP_BIT = 4;
	
	/**
	 * Clock modes for gameClockSetType; the values are not in declaration order, since
	 * SIMPLE_DELAY is 3 and HOUR_GLASS is 4.
	 */
	public static final int CLOCK_STANDARD = 0;
	public static final int CLOCK_FISCHER = 1;
	public static final int CLOCK_BRONSTEIN = 2;
	public static final int CLOCK_HOUR_GLASS = 4;
	public static final int CLOCK_SIMPLE_DELAY = 3;
	
	/**
	 * PGN header field indices for the gameGetFieldValue, gameFieldSet and gameFieldClear family.
	 */
	public static final int PGN_FIELD_EVENT = 0;
	public static final int PGN_FIELD_SITE = 1;
	public static final int PGN_FIELD_DATE = 2;
	public static final int PGN_FIELD_ROUND = 3;
	public static final int PGN_FIELD_WHITE = 4;
	public static final int PGN_FIELD_BLACK = 5;
	public static final int PGN_FIELD_RESULT = 6;
	public static final int PGN_FIELD_WHITE_ELO = 7;
	public static final int PGN_FIELD_BLACK_ELO = 8;
	public static final int PGN_FIELD_ECO = 9;
	public static final int PGN_FIELD_FEN = 10;
	public static final int PGN_FIELD_VARIANT = 11;
	public static final int PGN_FIELD_PLY_COUNT = 12;
	/**
	 * Number of header fields, one past the last index (PLY_COUNT 12), suitable for sizing arrays
	 * or bounding loops.
	 */
	public static final int PGN_FIELD_SIZE = 13;
	
	/**
	 * Sentinel move value; it is -1, so it cannot collide with the non-negative constants above.
	 */
	public static final int NIL_MOVE = -1;
	
	// our globals
	public static native void init();
	/**
	 * posdataCreate returns a native handle that posdataCopy, the posdataBoard accessors and
	 * posdataDelete take back; the caller owns it until it is deleted.
	 */
	public static native long posdataCreate();

	public static native void posdataCopy(long posdata);
	public static native long posdataDelete(long posdata);
	
	public static native int ply();
	public static native int variantGet();
	public static native void variantSet(int variant);
	public static native int playerType(int side);
	
	/**
	 * Both act on the engine's current position; undomove reverses the last playmove.
	 */
	public static native void playmove(long move);
	public static native void undomove();
	public static native void legalMovegen();
	
	public static native int pieceIndex(int sq);
	public static native int side();
	public static native void swapSides();
	
	public static native int initialKingX();
	public static native int initialRook0X();
	public static native int initialRook1X();
	
	public static native int strengthDepthGet();
	public static native void strengthDepthSet(int depth);
	
	public static native int Time();
	public static native void setAllowedTime();
	public static native int gameClockGetTime(int player);
	public static native void gameClockSetTime(int player, int ms);
	public static native boolean gameClockIsRunning();
	public static native void gameClockSetSide(int player);
	public static native void gameClockStart();
	public static native void gameClockSetType(int type);
	public static native void gameClockSwap();
	public static native void gameClockStop();
	public static native void timeInitSet(int player, int ms);
	public static native void timeMoveSet(int ms);
	public static native void timeIncSet(int player, int ms);
	public static native int timeInitGet(int player);
	public static native int timeIncGet(int player);
	public static native int timeMoveGet();
	public static native boolean useClockGet();
	public static native void useClockSet(boolean yesno);
	public static native void setPlayerTypeHumanHuman();
	public static native void setPlayerTypeComputerComputer();
	public static native void setPlayerTypeHumanComputer();
	/**
	 * Like findMove, findMove2 and exactEval, the boolean reports success and further values come
	 * back in the result array, which the caller must allocate large enough.
	 */
	public static native boolean smartMove(int sq, int result[]);
	
	public static native int getPiece(int color, int i);
	public static native int COLOR(int piece);
	/**
	 * Square helpers: SQ packs x and y into a square number, and SQX and SQY unpack it.
	 */
	public static native int SQ(int x, int y);
	public static native int SQX(int sq);
	public static native int SQY(int sq);
	/**
	 * Extract the from/to squares and from/to pieces of a move value.
	 */
	public static native int SQFR(long move);
	public static native int SQTO(long move);
	public static native int PIFR(long move);
	public static native int PITO(long move);
	
	public static native String movestr(long move);
	public static native String movestrfics(long move);
	
	/**
	 * ChessOpeningsProvider treats these as a half-open range: it reads movelist(i) for first ≤ i
	 * < last.
	 */
	public static native int firstMove();
	public static native int lastMove();
	public static native long movelist(int n);
	public static native boolean findMove(long lm, int result[]);
	public static native boolean findMove2(byte piece, byte promote, byte from_x, byte from_y, byte to_x, byte to_y, int result[]);
	
	public static native boolean weAreInCheck();
	public static native int bruteForceSearch();
	
	public static native void chess256NrSet(int i);
	public static native int chess256NrGet();
	public static native void chess960NrSet(int i);
	public static native int chess960NrGet();
	
		
	public static native void setupInitialPositionForGame(long gamePtr);
	public static native void setupFenPosition(String string);
	
	public static native String board2fen();

	public static native  void makeMainLine(long root);
	/**
	 * posixMalloc hands out a native block as a long; it is returned with posixFree.
	 */
	public static native void posixFree(long ptr);
	public static native long posixMalloc(int size);
	
	/**
	 * These calls take a tree-pointer handle, while the ourPtr family works on one engine-held
	 * pointer without a handle.
	 */
	public static native void ptrGotoRef(long ptr);
	public static native void ptrUpdate(long ptr);
	public static native long ptrNode(long ptr);
	public static native long ptrGame(long ptr);
	public static native int ptrDepth(long ptr);
	public static native void ptrDoMove(long ptr, long move, boolean tree);
	
	public  static native void ourPtrNew();
	public static native void ourPtrSave(String path);
	public static native void ourPtrMoveForward();
	public static native void ourPtrMoveBackward();
	public static native int ourPtrRow2path(int row);
	public static native int ourPtrRow2pathSize();
	public static native long ourPtrPath(int index);
	public static native long ourPtr();
	
	public static native long ourGame();
	public static native void ourGameNew();
	public static native void ourGameSet(long game);
	public static native int ourGamePlyCount();
	public static native void loadGame();
	
	/**
	 * gamesCreate makes a games collection; gamesSize and gamesGame(gamesPtr, index) read it after
	 * gamesReadHeadersFromString fills it.
	 */
	public static native long gamesCreate();
	public static native long gamesGame(long gamesPtr, int index);
	public static native String gameVariantNames(int i);
	public static native long gameRead(String pgn);
	
	public static native String gameGetFieldValue(long gamePtr, int field);
	public static native String gameGetFieldValueOrDefault(long gamePtr, int field);
	public static native void gamePlaymove(long lm);
	public static native void gameFieldClear(long gamePtr, int field);
	public static native int gameIdx(long gamePtr);
	public static native long gameRoot(long gamePtr);
	   
	public static native void gameFieldSet(long gamePtr, int field, String s);
	public static native String gameDefaultFieldValue(int field);
	public static native void gameReset(long gamePtr, String fen);
	
	public static native int numberOfPawns(int side);
	public static native int numberOfPieces(int side);
	public static native int plyOffset();
	public static native String nodeStr(long nodePtr);
	public static native boolean nodeIsLeaf(long nodePtr);
	public static native boolean nodeIsOnlyChild(long nodePtr);
	public static native boolean nodeIsRoot(long nodePtr);
	public static native long nodeParent(long nodePtr);
	public static native long nodeChild(long nodePtr);
	public static native long nodeSibling(long nodePtr);
	public static native long nodeM(long nodePtr);
	public static native String nodeCommentGet(long nodePtr);
	public static native void nodeCommentSet(long nodePtr, String s);
	public static native void removeChild(long parent, long child);
	/**
	 * The PGN text is passed as raw bytes, so the caller chooses the encoding.
	 */
	public static native long gamesReadGameFromString(byte[] data, int idx);
	public static native boolean gamesReadHeadersFromString(long gamesPtr, byte[] data);
	public static native int gamesSize(long gamesPtr);
	
	/**
	 * Read one square of a posdata handle; sq is a square number as produced by SQ.
	 */
	public static native int posdataBoard(long posdataPtr, int sq);
	public static native long posdataBoardAdr(long posdataPtr, int adr);
	public static native long posdataColorBitboardBAdr(long posdataPtr, int adr);
	public static native boolean posdataGetChanged(long posdataPtr, int sq);
	public static native void posdataSetChanged(long posdataPtr, int sq, boolean changed);
	public static native boolean posdataSquareEmpty(long posdataPtr, int sq);
	public static native int posdataSquareSide(long posdataPtr, int sq);
	public static native int exclGet(long nodePtr);
	public static native void exclSet(long nodePtr, int excl);
	
	public static native boolean exactEval(int i[]);
	
	public static native void ascii2move(String ascii, int result[]);
	
	public static native void loadBookVirtually(String path);
	/**
	 * ChessOpeningsProvider reads a nonzero result as the move's opening-book count and zero as
	 * absent from the book.
	 */
	public static native int readBookHash(long move);
	
	public static native String createChess960Fen();
	public static native String createChess256Fen();
	


	
	 // Load the tjesgames JNI library
    static {
        // Runs once, during class initialization, so no native method is reached before the
        // library is loaded.
        System.loadLibrary("tjesgames");
    }

}
