package eu.ixnoria.lib.mnkit;

import android.os.Build;

public class MNDevice {

	/** Kindle Fire devices are made by Amazon. */
	public static boolean isKindle() {
		return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
	}
}
