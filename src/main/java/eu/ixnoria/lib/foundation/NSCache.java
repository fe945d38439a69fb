package eu.ixnoria.lib.foundation;

import java.util.HashMap;

/** Thread-safe key-value store; nothing sets a cost limit, so nothing is evicted. */
public class NSCache<K, V> {

	private HashMap<K, V> map = new HashMap<K, V>();

	public synchronized V objectForKey(K key) {
		return map.get(key);
	}

	public synchronized void setObject_forKey_cost(V object, K key, int cost) {
		map.put(key, object);
	}
}
