/*
 * Holds one player's handle, ratings and stats for three time controls, finger notes and flags.
 * Ratings are strings that default to empty, and isOnline, isFriend and isCensored start false.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.foundation.NSMutableArray;

public class FICSPlayer {
	public String      handle;
	public String fullHandle;
	public String   blitzRating = "";
	public String standardRating = "";
	public String lightningRating = "";
	public boolean    isGuest;
	public boolean    isOnline = false;
	public FICSStats  blitz_stats = new FICSStats();
	public FICSStats standard_stats = new FICSStats();
	public FICSStats lightning_stats = new FICSStats();
	public NSMutableArray<String>  finger_notes = new NSMutableArray<String>();
	public boolean  isFriend = false;
	public boolean  isCensored = false;
}
