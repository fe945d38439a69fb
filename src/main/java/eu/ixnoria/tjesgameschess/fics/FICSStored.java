/*
 * Holds the handle and date text of one stored game, both null at construction.
 */
package eu.ixnoria.tjesgameschess.fics;

public class FICSStored {
	public String handle;
	public String date;
	
	public FICSStored() {
		handle = null;
		date = null;
	}
}
