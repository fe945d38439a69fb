/*
 * Loads game data from a file or a string into a native games handle and records whether the
 * headers parsed.
 */
package eu.ixnoria.tjesgames;

import eu.ixnoria.lib.foundation.NSData;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.tjesgameschess.JNI;

public class Database {

	public MNPath mnpath;
	public byte[] source;
	
	public long p_games;
	public boolean isValid;

	public Database(MNPath path) {
		mnpath  = path;

		final NSData data = NSData.dataWithContentsOfFile(mnpath);
		
		source = data.bytes();
		
    	p_games = JNI.gamesCreate();

		isValid = JNI.gamesReadHeadersFromString(p_games,source);
    	
	}
	
	/** Alternative constructor, reading the database from a string. */
	public Database(String s) {
		// Built from text, so there is no file path.
		mnpath  = null;
		source = s.getBytes();

    	p_games = JNI.gamesCreate();

		isValid = JNI.gamesReadHeadersFromString(p_games, source);
	}

}
