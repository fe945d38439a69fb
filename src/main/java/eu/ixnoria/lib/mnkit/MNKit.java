package eu.ixnoria.lib.mnkit;

import android.app.Activity;
import android.content.Context;

public class MNKit {

	/** The activity last handed to setActivity: resources, strings and files come from it. */
	public static Context context;

	public static void setActivity(Activity activity) {
		context = activity;
		MNDisplay.load(activity);
	}

	public static String getString(int resId) {
		return context.getString(resId);
	}
}
