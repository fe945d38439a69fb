/*
 * Checks that the broadcast sent after a push message is handled reaches the receiver declared in
 * the manifest and sets the tgwsHasUpdate preference.
 */
package eu.ixnoria.google.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ixnoria.tjesgames.MainViewController;

/** The push service's "message processed" broadcast marks a cloud update. */
@RunWith(RobolectricTestRunner.class)
public class PushFlagTest {

	@Test
	public void messageProcessedBroadcastSetsTheUpdateFlag() {
		Application app = RuntimeEnvironment.getApplication();
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		// Setting the package limits both the receiver query and the delivery to this app.
		Intent processed = new Intent("eu.ixnoria.tjesgameschess.intent.action.MESSAGE_PROCESSED").setPackage(app.getPackageName());
		// registered in the manifest
		assertEquals(GoogleResponseReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(processed, 0).get(0).activityInfo.name);
		// Checked first, so the later true can only come from the broadcast.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tgwsHasUpdate", false));
		main.sendBroadcast(processed);
		// Robolectric delivers the broadcast on the main looper, so the looper has to be idled
		// before the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tgwsHasUpdate", false));
	}
}
