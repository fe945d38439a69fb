/*
 * Holds the chess game's shared state in static fields and drives the native JNI wrapper for it.
 * startNewGame and loadStateGame set up the native game, reset phase and act, and copy the
 * position into p_posdata. playMove advances the game and its pointer, and checkEndOfGame reads
 * the legal move list and the evaluation to set phase and result. saveStateGame and loadStateGame
 * keep the game as PGN text in state.pgn. The one instance from sharedInstance holds only the
 * listener list, which update notifies after refreshing the position data and the figurines model.
 */
package eu.ixnoria.tjesgames;

import eu.ixnoria.lib.foundation.NSData;
import eu.ixnoria.lib.foundation.NSError;
import eu.ixnoria.lib.foundation.NSFileManager;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

import java.util.ArrayList;
import java.util.List;

public class GameController {

    /* Keep track of game player phase */
    public static final int PHASE_PLAY = 0;
    public static final int PHASE_DONE = 1;
    /**
     * PHASE_PLAY or PHASE_DONE. Only checkEndOfGame moves it to PHASE_DONE, while startNewGame and
     * loadStateGame set it back to PHASE_PLAY.
     */
    public static int phase;

    /* indicate game state */
    public static final int ACT_WAIT = 0;
    public static final int ACT_THINK = 1;
    /**
     * This class only ever sets it to ACT_WAIT, when a game is started or loaded.
     */
    public static int act;

    /* Keep track of game result */
    public static final int RESULT_WIN_WHITE = 0;
    public static final int RESULT_WIN_BLACK = 1;
    public static final int RESULT_DRAW = 2;
    /**
     * One of the RESULT_ constants, written only when checkEndOfGame ends the game; while phase is
     * PHASE_PLAY it can still hold an earlier game's result.
     */
    public static int result;

    /* FEN the current game was started from */
    public static String gameFen;

    /* Individual game clock */
    public static int clockType;
    public static boolean isAdvancedClock;

    /**
     * startNewGame picks human against computer when this is 1, and human against human for any
     * other value.
     */
    public static int players;

    /**
     * Set on the first sharedInstance call and never cleared here.
     */
    public static GameController _instance = null;

    /* position data */
    public static long p_posdata = JNI.posdataCreate();

    /**
     * When true, checkEndOfGame skips every check and reports that the game goes on, leaving phase
     * and result as they were.
     */
    public static boolean weAreSlave = false;
    public static boolean ficsPlayingScreenVisible = false;

    /**
     * Belongs to one instance, so update on the shared instance reaches only listeners added to
     * that instance.
     */
    private List<GameControllerListener> listeners = new ArrayList<GameControllerListener>();

    public static GameController sharedInstance() {
        if (null == _instance) {
            _instance = new GameController();
        }
        return _instance;
    }

    /**
     * Returns true when the side to move has no legal moves, or when the native evaluation is
     * exact with score 0, and sets phase and result to match. phase is first forced back to
     * PHASE_PLAY, so a stale PHASE_DONE cannot report an end.
     */
    public static boolean checkEndOfGame() {
        boolean ended = false;

        if (!GameController.weAreSlave) {
            phase = PHASE_PLAY;

            int[] eval_out = new int[1];
            boolean exact_eval = JNI.exactEval (eval_out);
            int eval_score = eval_out[0];

            // An empty move list (first index equals last) is checkmate when in check and
            // stalemate otherwise.
            if (JNI.lastMove() == JNI.firstMove()) {
                phase = PHASE_DONE;
                if (JNI.weAreInCheck()) {
                    int side = JNI.side();
                    // The side to move has lost. Side 0 gives RESULT_WIN_WHITE + 1 =
                    // RESULT_WIN_BLACK, and side 1 gives RESULT_WIN_WHITE + 0.
                    result = RESULT_WIN_WHITE + (1-side);
                } else {
                    result = RESULT_DRAW;
                }
            } else if (exact_eval && eval_score == 0) {
                phase = PHASE_DONE;
                result = RESULT_DRAW;
            }

            if (phase != PHASE_PLAY)
                ended = true;
        }
        return ended;
    }

    /**
     * Serialises the game through gameAsData and writes it to state.pgn, the same file
     * loadStateGame reads.
     */
    public static void saveStateGame() {
        NSData data = GameController.sharedInstance().gameAsData();
        MNPath path = MNPath.internalPath("state.pgn");
        data.writeToFile_atomically(path, true);
    }

    public static void loadStateGame() {
        NSError error;
        error = null;
        // Yields null when the file cannot be read; nothing below then runs and the current game
        // stays.
        String source = NSString.initWithContentsOfFile_encoding_error(MNPath.internalPath("state.pgn"),
                4, error);
        if (source != null) {
            JNI.ourGameSet(JNI.gameRead(source));
            // A zero handle means the text gave no game, so a new empty game is created in its
            // place.
            if (JNI.ourGame() == 0)
                JNI.ourGameNew();
            // A new pointer is created and moved with ptrGotoRef, legal moves are generated, then
            // ptrUpdate refreshes the pointer; playMove ends with the same legalMovegen then
            // ptrUpdate order.
            JNI.ourPtrNew();
            JNI.ptrGotoRef(JNI.ourPtr());
            JNI.legalMovegen();
            JNI.ptrUpdate(JNI.ourPtr());

            phase = PHASE_PLAY;
            act = ACT_WAIT;

            JNI.posdataCopy(p_posdata);
        }
    }

    /**
     * Chooses the start FEN for the current native variant. Chess960 and Chess256 layouts come
     * from native code on each call, and a variant that matches no case yields an empty string.
     */
    public static String getInitialPosition() {
        String startpos = "";
        switch (JNI.variantGet()) {
            case JNI.VARIANT_TRADITIONAL:
                startpos = "rnbqkbnr/pppppppp/////PPPPPPPP/RNBQKBNR w QKqk - 0 1";
                break;
            case JNI.VARIANT_CHESS960:
                startpos = JNI.createChess960Fen();
                break;
            case JNI.VARIANT_CHESS256:
                startpos = JNI.createChess256Fen();
                break;
            case JNI.VARIANT_PEASANTS_REVOLT:
                startpos = "1nn1knn/4p/////PPPPPPPP/4K w - - 0 1";
                break;
            case JNI.VARIANT_FORWARDS:
                // Same layout as the traditional case, but with '-' in the castling field, so no
                // castling rights are set.
                startpos = "rnbqkbnr/pppppppp/////PPPPPPPP/RNBQKBNR w - - 0 1";
                break;
       }
        return startpos;
    }

    /**
     * Copies the current native position into p_posdata, a native handle that is created once when
     * the class loads and reused by every copy.
     */
    public static void copyPosdata() {
        JNI.posdataCopy(p_posdata);
    }

    public static String colorName(int color) {
        return MNKit.getString(color==0?R.string.kLoc_White:R.string.kLoc_Black);
    }

    /**
     * Resets the native game to fen, or to the variant's start position when fen is null. It then
     * writes the tags, sets the player types and the side swap, and resets phase and act.
     */
    public static void startNewGame(String fen) {
        boolean should_set_startpos_tag = true;

        // Only a traditional game from the default start omits the FEN tag. Any explicit fen, even
        // the standard one, is written as a tag.
        if (fen == null) {
            fen = getInitialPosition();
            if (JNI.variantGet() == JNI.VARIANT_TRADITIONAL) {
                should_set_startpos_tag = false;
            }
        }
        gameFen = fen;

        JNI.gameReset(JNI.ourGame(), fen);

        if (should_set_startpos_tag) {
            JNI.gameFieldSet(JNI.ourGame(), JNI.PGN_FIELD_FEN, fen);
        }

        // Every variant except traditional is recorded in the Variant tag under its native name.
        switch (JNI.variantGet()) {
            case JNI.VARIANT_TRADITIONAL:
                break;
            default:
                JNI.gameFieldSet(JNI.ourGame(), JNI.PGN_FIELD_VARIANT, JNI.gameVariantNames(JNI.variantGet()));
                break;
        }

        GameController.copyPosdata();

        if (GameController.players == 1) {
            JNI.setPlayerTypeHumanComputer();
        } else {
            JNI.setPlayerTypeHumanHuman();
        }

        // With Settings.flip set, sides are swapped after the player types are chosen.
        if (Settings.flip) {
            JNI.swapSides();
        }

        GameController.phase = PHASE_PLAY;
        GameController.act   = ACT_WAIT;
    }

    /**
     * Return data representation of game.
     */
    public NSData gameAsData() {
        // The game is saved natively to file.tmp in the app files directory. It is read back as
        // bytes through MNPath.internalPath with the same name, and the file is then removed.
        JNI.ourPtrSave (NSString.stringByAppendingPathComponent(MNKit.context.getFilesDir().toString(), "file.tmp"));
        NSData data = null;
        NSError error;
        MNPath path = MNPath.internalPath("file.tmp");
        data = NSData.dataWithContentsOfFile(path);
        error = null;
        NSFileManager.defaultManager().removeItemAtPath_error(path, error);
        return data;
    }

    // MARK: - Formatting

    static public String formattedStringWhiteWin() {
        // Tablets use a separator given by code point; other devices get the plain "1-0".
        String checkered_flag = "";
        if (MNDisplay.isTablet())
            checkered_flag = String.format ("1%C0", 0x2013);
        else
            checkered_flag = "1-0";
        return checkered_flag;
    }

    static public String formattedStringBlackWin() {
        String checkered_flag = "";
        if (MNDisplay.isTablet())
            checkered_flag = String.format ("0%C1", 0x2013);
        else
            checkered_flag = "0-1";
        return checkered_flag;
    }

    static public String formattedStringDraw() {
        String checkered_flag = "";
        // Both forms put the same code point on each side of the separator; only the middle
        // character differs between tablet and phone.
        if (MNDisplay.isTablet())
            checkered_flag = String.format ("%C%C%C", 0xBD, 0x2013, 0xBD);
        else
            checkered_flag = String.format ("%C%C%C", 0xBD, '-', 0xBD);
        return checkered_flag;
    }

    /**
     * Maps the PGN Result values 1-0, 0-1 and 1/2-1/2 to device-specific text. An empty value
     * becomes "*", and any other value, such as "*", is returned as stored.
     */
    public String formattedStringResult() {
        String result = pgnFieldValue(JNI.PGN_FIELD_RESULT);
        if (result.equals("")) {
            result = "*";
        } else if (result.equals("1-0")) {
            result = formattedStringWhiteWin();
        } else if (result.equals("0-1")) {
            result = formattedStringBlackWin();
        } else if (result.equals("1/2-1/2")) {
            result = formattedStringDraw();
        }
        return result;
    }

    // MARK: - PGN

    static public String pgnLocalizedFieldName(int field) {
        // Indexed directly by field, so the PGN_FIELD_ constants must number these eleven fields
        // from 0 in this order; a field above 10 throws ArrayIndexOutOfBoundsException.
        int[] localizedNames = {
                R.string.kLoc_PGN_Event, R.string.kLoc_PGN_Site,
                R.string.kLoc_PGN_Date, R.string.kLoc_PGN_Round,
                R.string.kLoc_PGN_White, R.string.kLoc_PGN_Black,
                R.string.kLoc_PGN_Result, R.string.kLoc_PGN_WhiteElo,
                R.string.kLoc_PGN_BlackElo, R.string.kLoc_PGN_ECO,
                R.string.kLoc_PGN_FEN,
        };
        // The White and Black fields show the localized colour names instead of the labels in the
        // array.
        String result;
        // the player's names, White = 0, Black = 1
        if (field == JNI.PGN_FIELD_WHITE) {
            result = colorName(0);
        } else if (field == JNI.PGN_FIELD_BLACK) {
            result = colorName(1);
        } else {
            result = MNKit.getString (localizedNames[field]);
        }
        return result;
    }

    static public String pgnFieldDefaultValue (int field) {
        return JNI.gameDefaultFieldValue(field);
    }

    /**
     * Only the Result field gets a substitute, "*", when it is empty; other empty fields come back
     * as "".
     */
    public String pgnFieldValue(int field) {
        String result = JNI.gameGetFieldValue (JNI.ourGame(), field);
        if ((field == JNI.PGN_FIELD_RESULT) && (result.equals(""))) {
            result = "*";
        }
        return result;
    }

    /**
     * Any empty field falls back to the native default value for that field.
     */
    public String pgnFieldValueOrDefault(int field) {

        String result = JNI.gameGetFieldValue (JNI.ourGame(), field);
        if (result.equals("")) {
            result = JNI.gameDefaultFieldValue(field);
        }
        return result;
    }

    /* Play move @m in the game and update the legal moves and the game pointer.
     */
    public void playMove(long m, boolean tree) {
        // Plays m in the game first and regenerates the legal moves, then advances the pointer
        // (passing tree through) and refreshes it. Refreshing posdata and the listeners is left to
        // update.
        JNI.gamePlaymove(m);
        JNI.legalMovegen();
        JNI.ptrDoMove(JNI.ourPtr(), m, tree);
        JNI.ptrUpdate (JNI.ourPtr());
    }

    /**
     * Refreshes p_posdata first, then has the shared FigurinesModel capture.
     */
    public void capture() {
        GameController.copyPosdata ();
        FigurinesModel.sharedInstance().capture();
    }

    public void addListener(GameControllerListener listener) {
        // There is no duplicate check: a listener added twice is notified twice, and each
        // removeListener call drops one occurrence.
        listeners.add(listener);
    }

    public void removeListener(GameControllerListener listener) {
        listeners.remove(listener);
    }

    /**
     * from is ignored. The position is captured before listeners are told, in the order they were
     * added; a listener that adds or removes listeners during the loop makes it throw
     * ConcurrentModificationException.
     */
    public void update(Object from) {
        this.capture();
        for (GameControllerListener listener : listeners) {
            listener.handleGameChanged();
        }
    }
}
