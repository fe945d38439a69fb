package eu.ixnoria.lib.foundation;

/** A lock that a thread takes only while it holds a given condition value. */
public class NSConditionLock {

	private int condition;
	private boolean locked;

	public NSConditionLock(int condition) {
		this.condition = condition;
	}

	public synchronized void lockWhenCondition(int value) {
		while (locked || condition != value) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		locked = true;
	}

	public synchronized void unlockWithCondition(int value) {
		condition = value;
		locked = false;
		notifyAll();
	}
}
