/*
 * Keeps one shared FICSPlayer per handle in a static dictionary, creating and storing it on first
 * lookup so later lookups return the same object.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.foundation.NSMutableDictionary;

public class FICSPlayers {
	private static NSMutableDictionary<String,FICSPlayer> dict = new NSMutableDictionary<String,FICSPlayer>();
	public static FICSPlayer playerForHandle(String handle){
		FICSPlayer p = dict.objectForKey(handle);
		if(p == null){
			p = new FICSPlayer();
			p.handle = handle;
			dict.setValue_forKey(p,handle);
		}
		return p;
	}
}
