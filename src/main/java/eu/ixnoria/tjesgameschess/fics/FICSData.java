/*
 * Process-wide static holders for FICS session data that the view controllers read directly, for
 * example the games list and the notify list of friend handles. Each field is null until other
 * code assigns it.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.foundation.NSMutableArray;

public class FICSData {
    public static String whiteName;
    public static String blackName;
    public static String fen;
    public static NSMutableArray<FICSGame> games;
    public static NSMutableArray<FICSMessage> messages;
    public static NSMutableArray<String> notifyList;
    public static NSMutableArray<String> censorList;

    public static NSMutableArray<FICSStored> stored;
    public static NSMutableArray<FICSPlayer> players; // list of players
}
