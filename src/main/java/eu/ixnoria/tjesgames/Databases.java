package eu.ixnoria.tjesgames;

import android.content.Context;

import eu.ixnoria.lib.mnkit.MNKit;

/** Number of games of each downloaded database, by file name ("<id>.pgn"), kept in the app's preferences. */
public class Databases {
	private static Databases _instance = null;

	public static Databases sharedInstance() {
		if (_instance == null) {
			_instance = new Databases();
		}
		return _instance;
	}

	public void registerDatabase_size(String key, int size) {
		MNKit.context.getSharedPreferences("Databases", Context.MODE_PRIVATE).edit().putInt(key, size).commit();
	}

	/** 0 for a database that was never registered. */
	public int sizeForKey(String key) {
		return MNKit.context.getSharedPreferences("Databases", Context.MODE_PRIVATE).getInt(key, 0);
	}
}
