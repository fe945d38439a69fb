/*
 * Application-wide constants, plus the mutable mode and flag fields that other classes read and
 * write statically.
 */
package eu.ixnoria.tjesgames;

public class Global {

    /* Default Tag for LOG messages */
    public static final String TAG = "Tjesgames";

    /* Modes of operation. */
    public static final int MODE_CASUAL = 0;
    public static final int MODE_CHALLENGE = 1;
    public static final int MODE_FICS = 2;
    public static final int MODE_BLUETOOTH = 3;
    public static final int MODE_ANALYZE = 4;

    /* current mode of operation */
    public static int mode = MODE_CASUAL;

    public static boolean doShowNewFeatures = false;
    public static boolean engine = true;

    /**
     * Returns a fixed folder name, not an absolute filesystem path.
     */
    public static String dataDir() {
        return "Chess-wise";
    }

    public final static String kLoc_PXN = "PGN";
    public final static String kLoc_pxn = "pgn";

    public final static int SPEL = 1;

}
