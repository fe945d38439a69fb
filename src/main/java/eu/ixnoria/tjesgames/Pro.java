/*
 * Holds the unlock state in a static flag: setIsUnlocked reads the "unlocked" string from the
 * default shared preferences and treats any non-empty value as unlocked, and isUnlocked returns
 * the last value read, false until setIsUnlocked runs.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Pro {
    public static boolean unlocked = false;
    public static void setIsUnlocked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getString("unlocked","").equals("")) {
        	unlocked = false;
        }
        else {
        	unlocked = true;
        }
		return;
	}
    /**
     * Does not reread preferences, so Puzzles and PiecesViewController see the state from the last
     * setIsUnlocked call.
     */
    public static boolean isUnlocked() {
		return unlocked;
	}
}
