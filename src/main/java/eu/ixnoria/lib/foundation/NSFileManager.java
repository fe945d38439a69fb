package eu.ixnoria.lib.foundation;

import java.io.File;
import java.util.Arrays;

import eu.ixnoria.lib.mnkit.MNPath;

public class NSFileManager {

	private static NSFileManager defaultManager = new NSFileManager();

	public static NSFileManager defaultManager() {
		return defaultManager;
	}

	/** Copies a file or asset; an existing destination is overwritten. */
	public boolean copyItemAtPath_toPath_error(MNPath src, MNPath dst, NSError error) {
		NSData data = NSData.dataWithContentsOfFile(src);
		return data != null && data.writeToFile_atomically(dst, false);
	}

	public boolean removeItemAtPath_error(MNPath path, NSError error) {
		return new File(path.path).delete();
	}

	/** Fails, leaving both, when an item already exists at the destination. */
	public boolean moveItemAtPath_toPath_error(MNPath src, MNPath dst, NSError error) {
		File to = new File(dst.path);
		return !to.exists() && new File(src.path).renameTo(to);
	}

	/** The entries sorted by name; null when the directory doesn't exist. */
	public static File[] contentsOfDirectoryAtPath_error(MNPath path, NSError error) {
		File[] files = new File(path.path).listFiles();
		if (files != null)
			Arrays.sort(files);
		return files;
	}
}
