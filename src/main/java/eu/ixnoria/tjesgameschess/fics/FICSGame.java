/*
 * One entry from the server's game list, as shown by FICSGamesViewController.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.foundation.NSString;

public class FICSGame {
    public int number = 0;

    public String whiteRating = null;
    public String whiteHandle = null;
    public String blackRating = null;
    public String blackHandle = null;

    public boolean isPrivate = false;
    public int typ = 0; // index into FICSGamesViewController._types
    public boolean isRated = false;

    /**
     * Returns the lower of the two ratings, and a missing rating counts as 0, so "1500" against
     * null gives 0, and "1500" against "1720" gives 1500.
     */
    public int rating() {
        int w = whiteRating == null ? 0 : NSString.integerValue(whiteRating);
        int b = blackRating == null ? 0 : NSString.integerValue(blackRating);
        return Math.min(w, b);
    }
}
