package eu.ixnoria.lib.mnkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import android.os.Environment;

/** A file: an entry of the app's assets, or a file under getFilesDir() or external storage. */
public class MNPath {

	/** The absolute path of the file, or the asset name. */
	public final String path;
	private final boolean isAsset;

	private MNPath(String path, boolean isAsset) {
		this.path = path;
		this.isAsset = isAsset;
	}

	public static MNPath assetsPath(String name) {
		return new MNPath(name, true);
	}

	public static MNPath internalPath(String name) {
		return new MNPath(new File(MNKit.context.getFilesDir(), name).getPath(), false);
	}

	public static MNPath externalPath(String name) {
		return new MNPath(new File(Environment.getExternalStorageDirectory(), name).getPath(), false);
	}

	public InputStream open() throws IOException {
		if (isAsset) {
			return MNKit.context.getAssets().open(path);
		}
		return new FileInputStream(path);
	}
}
