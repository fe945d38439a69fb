/*
 * An ArrayList with array-style helpers.
 */
package eu.ixnoria.lib.foundation;

import java.util.ArrayList;

public class NSArray<T> extends ArrayList<T> {

	/**
	 * Copies the first count objects in order; a count above objects.length throws.
	 */
	public static <T> NSArray<T> arrayWithObjects_count(T[] objects, int count) {
		NSArray<T> array = new NSArray<T>();
		for (int i = 0; i < count; i++)
			array.add(objects[i]);
		return array;
	}

	public static <T> NSArray<T> arrayWithObjects(T[] objects) {
		return arrayWithObjects_count(objects, objects.length);
	}

	public int count() {
		return size();
	}

	public T objectAtIndex(int index) {
		return get(index);
	}

	/**
	 * The copy is a new NSMutableArray holding the same element references.
	 */
	public NSMutableArray<T> mutableCopy() {
		NSMutableArray<T> array = new NSMutableArray<T>();
		array.addAll(this);
		return array;
	}
}
