package eu.ixnoria.lib.foundation;

public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {

	public void setValue_forKey(V value, K key) {
		put(key, value);
	}
}
