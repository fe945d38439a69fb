/*
 * Base event record: an id plus a download state holding one of four constants.
 */
package eu.ixnoria.tjesgameschess;

public class PgnMentorEvent {
	
	public final static int PGN_MENTOR_INITIAL     = 0;
	public final static int PGN_MENTOR_DOWNLOADING = 1;
	public final static int PGN_MENTOR_FAILED      = 2;
	public final static int PGN_MENTOR_DOWNLOADED  = 3;

	public String ident;
	public int    state;
	
}
