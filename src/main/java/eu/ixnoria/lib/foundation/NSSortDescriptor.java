package eu.ixnoria.lib.foundation;

import java.lang.reflect.Field;
import java.util.Comparator;

/** Orders objects by the value of their field named key. */
public class NSSortDescriptor implements Comparator<Object> {

	private String key;
	private boolean ascending;

	public static NSSortDescriptor sortDescriptorWithKey_ascending(String key, boolean ascending) {
		NSSortDescriptor descriptor = new NSSortDescriptor();
		descriptor.key = key;
		descriptor.ascending = ascending;
		return descriptor;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Object a, Object b) {
		int r = ((Comparable) valueForKey(a)).compareTo(valueForKey(b));
		return ascending ? r : -r;
	}

	private Object valueForKey(Object o) {
		try {
			Field f = o.getClass().getDeclaredField(key);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
