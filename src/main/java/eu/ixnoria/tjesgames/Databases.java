package eu.ixnoria.tjesgames;

import java.util.HashMap;

/** Number of games of each downloaded database, by file name ("<id>.pgn"). */
public class Databases {
	private static Databases _instance = null;
	private HashMap<String, Integer> sizes = new HashMap<String, Integer>();

	public static Databases sharedInstance() {
		if (_instance == null) {
			_instance = new Databases();
		}
		return _instance;
	}

	public void registerDatabase_size(String key, int size) {
		sizes.put(key, size);
	}

	/** 0 for a database that was never registered. */
	public int sizeForKey(String key) {
		Integer size = sizes.get(key);
		return size == null ? 0 : size;
	}
}
