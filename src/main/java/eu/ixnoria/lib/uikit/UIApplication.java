/*
 * Tracks the activity in front through lifecycle callbacks registered once for all of the app's
 * activities; only resume and destroy events change it.
 */
package eu.ixnoria.lib.uikit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** The application; it knows which activity is in front. */
public class UIApplication extends Application
{
	private Activity activeActivity;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Registering in onCreate, before any activity starts, lets the first resume be seen.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				activeActivity = activity;
			}
			public void onActivityPaused(Activity activity) {
			}
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
			public void onActivityStarted(Activity activity) {
			}
			public void onActivityStopped(Activity activity) {
			}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
			public void onActivityDestroyed(Activity activity) {
				// The check keeps a late destroy of an older activity from clearing a newer one
				// that has already resumed.
				if (activeActivity == activity)
					activeActivity = null;
			}
		});
	}

	/** The activity resumed last, until it is destroyed. */
	public Activity getActiveActivity()
	{
		return activeActivity;
	}
}
