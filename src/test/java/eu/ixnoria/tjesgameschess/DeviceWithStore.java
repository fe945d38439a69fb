package eu.ixnoria.tjesgameschess;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingStandIn;

/**
 * The app on a device that has the store: the billing Intent binds the store stand-in, which answers unpaid.
 * robolectric.properties makes this the application of the start command and of every test.
 */
public class DeviceWithStore extends MyApplication {
	@Override
	public void onCreate() {
		bindStore(new BillingStandIn(this));
		super.onCreate();
	}

	public void bindStore(BillingStandIn store) {
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(BillingStandIn.ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}
}
