package eu.ixnoria.lib.foundation;

import java.util.Date;

public class NSDate extends Date {

	public static NSDate date() {
		return new NSDate();
	}

	/** Seconds from now until this date: negative for a past date. */
	public double timeIntervalSinceNow() {
		return (getTime() - System.currentTimeMillis()) / 1000.0;
	}
}
