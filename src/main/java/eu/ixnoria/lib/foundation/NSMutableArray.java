package eu.ixnoria.lib.foundation;

import java.util.Collections;

public class NSMutableArray<T> extends NSArray<T> {

	public void addObject(T object) {
		add(object);
	}

	public void removeObject(T object) {
		while (remove(object));
	}

	public void removeObjectAtIndex(int index) {
		remove(index);
	}

	public void removeLastObject() {
		remove(size() - 1);
	}

	public void removeAllObjects() {
		clear();
	}

	public void replaceObjectAtIndex_withObject(int index, T object) {
		set(index, object);
	}

	/** Element counted from the end: 0 is the last one. */
	public T objectAtReverseIndex(int index) {
		return get(size() - 1 - index);
	}

	public void reverse() {
		Collections.reverse(this);
	}

	public void sortUsingDescriptor(NSSortDescriptor descriptor) {
		Collections.sort(this, descriptor);
	}
}
