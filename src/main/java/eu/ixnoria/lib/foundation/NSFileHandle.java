package eu.ixnoria.lib.foundation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import android.content.Context;

import eu.ixnoria.lib.mnkit.MNPath;

public class NSFileHandle {

	/** A whole asset as UTF-8 text; null when it can't be read. */
	public static String readAsString(Context context, String assetName) {
		try {
			InputStream in = context.getAssets().open(assetName);
			try {
				return new String(NSData.readAll(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Adds data at the end of the file, creating it when missing. */
	public static boolean appendData_toFileAtPath(NSData data, MNPath path) {
		try {
			FileOutputStream out = new FileOutputStream(path.path, true);
			try {
				out.write(data.bytes());
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
