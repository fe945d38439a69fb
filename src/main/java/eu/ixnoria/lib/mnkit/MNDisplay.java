package eu.ixnoria.lib.mnkit;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/** Screen sizes in pixels. The fields are taken when MNKit.setActivity is called. */
public class MNDisplay {

	public static float scale;
	public static int widthPixels;
	public static int actionBarHeight;
	public static int toolbarHeight;
	public static int navbarHeight;

	static void load(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		scale = metrics.density;
		widthPixels = metrics.widthPixels;
		TypedValue value = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, metrics);
		}
		else {
			actionBarHeight = dp2px(56);
		}
		// The toolbar at the bottom has the height of the action bar at the top.
		toolbarHeight = actionBarHeight;
		int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		navbarHeight = id != 0 ? activity.getResources().getDimensionPixelSize(id) : dp2px(48);
	}

	// The application's resources follow every configuration change, whichever activity is in front.
	private static Resources resources() {
		return MNKit.context.getApplicationContext().getResources();
	}

	public static int getWidth() {
		return resources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight() {
		return resources().getDisplayMetrics().heightPixels;
	}

	public static int getMinSize() {
		return Math.min(getWidth(), getHeight());
	}

	/** The height between the action bar and the toolbar. */
	public static int getContentHeight() {
		return getHeight() - actionBarHeight - toolbarHeight;
	}

	public static boolean isTablet() {
		return resources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isPhone() {
		return !isTablet();
	}

	public static boolean isPortrait() {
		return resources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int dp2px(int dp) {
		return Math.round(dp * scale);
	}
}
