package eu.ixnoria.lib.foundation;

import java.util.LinkedHashMap;

/** Keeps its keys in the order they were added. */
public class NSDictionary<K, V> extends LinkedHashMap<K, V> {

	public V objectForKey(K key) {
		return get(key);
	}

	public V valueForKey(K key) {
		return get(key);
	}
}
