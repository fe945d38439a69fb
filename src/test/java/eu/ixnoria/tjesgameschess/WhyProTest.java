/*
 * Drives the Why go PRO screen opened from the main screen and checks what the in-app purchase
 * flow leaves behind. It covers the price and comparison table, Restore and Upgrade with nothing
 * bought, the buttons when no billing service can be bound, and a store that reports a purchase.
 * After each path, a fresh main activity shows whether Pro is on through Pro.isUnlocked, the book
 * file in the files directory and the version label.
 */
package eu.ixnoria.tjesgameschess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.ixnoria.tjesgames.MainViewController;
import eu.ixnoria.tjesgames.MenuScreensTest;
import eu.ixnoria.tjesgames.Pro;

/** Why go PRO from the main screen, with the device's store (the stand-in): the price, Upgrade and Restore end unpaid. */
@RunWith(RobolectricTestRunner.class)
public class WhyProTest {

	/**
	 * Builds and shows the main screen, opens its Why go PRO entry and returns the screen that
	 * opens.
	 */
	static Activity whyPro() throws Exception {
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		return MenuScreensTest.open(main, "Why go PRO").get();
	}

	/**
	 * Idling the main looper after the click runs the work the click posts, such as a dialog,
	 * before the test looks.
	 */
	static void click(Activity a, String text) {
		MenuScreensTest.find(a.getWindow().getDecorView(), text).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String alert() {
		// Reads the message of the newest dialog, which must be an AlertDialog.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void theTableThePriceAndRestoreAnswerUnpaid() throws Exception {
		Activity pro = whyPro();
		List<String> shown = MenuScreensTest.texts(pro);
		// The shown texts are printed when the check fails.
		assertTrue(shown.toString(), shown.containsAll(List.of("Free", "Pro", "3", "24", "Upgrade to PRO: €4.99")));
		click(pro, "Restore purchase");
		assertEquals("PRO has not been bought yet.", alert());
		assertFalse(Pro.isUnlocked());
	}

	@Test
	public void upgradeGoesToTheStoreAndEndsUnpaid() throws Exception {
		Activity pro = whyPro();
		click(pro, "Upgrade to PRO: €4.99");
		// Upgrade starts an activity for result whose intent carries the product id in its sku
		// extra.
		ShadowActivity.IntentForResult buy = shadowOf(pro).getNextStartedActivityForResult();
		assertEquals("eu.example.chessapp.pro", buy.intent.getStringExtra("sku"));
		// the store's purchase screen: nothing was bought
		shadowOf(pro).receiveResult(buy.intent, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		// A cancelled purchase shows no dialog and writes no unlocked preference.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(pro).contains("unlocked"));
		// Pro stays locked where the app starts: the free book and the free label
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		assertFalse(Pro.isUnlocked());
		// Without Pro the app puts only the free book in its files directory.
		assertTrue(new File(main.getFilesDir(), "bookfree.htb").exists());
		assertFalse(new File(main.getFilesDir(), "bookpro.htb").exists());
		assertTrue(MenuScreensTest.texts(main).contains("v1.0 free"));
	}

	@Test
	public void withoutAStoreTheButtonsStayOff() throws Exception {
		// With the billing action declared unbindable, the screen cannot reach a store, so both
		// buttons must be disabled.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BillingStandIn.ACTION);
		Activity pro = whyPro();
		assertFalse(MenuScreensTest.find(pro.getWindow().getDecorView(), "Restore purchase").isEnabled());
		assertFalse(MenuScreensTest.find(pro.getWindow().getDecorView(), "Upgrade to PRO").isEnabled());
	}

	@Test
	public void aStoreThatSaysPaidOpensTheProPaths() throws Exception {
		// test code only: a store in which this user has bought Pro
		((DeviceWithStore) RuntimeEnvironment.getApplication()).bindStore(new BillingStandIn(RuntimeEnvironment.getApplication()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				// Takes the normal answer and adds the Pro product to each of the three lists,
				// keeping them the same length.
				Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
				b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("eu.example.chessapp.pro");
				b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"eu.example.chessapp.pro\"}");
				b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
				return b;
			}
		});
		click(whyPro(), "Restore purchase");
		// Restore now finds the purchase and says so. The next start of the app has Pro on, copies
		// the Pro book and shows the pro label.
		assertEquals("Purchase restored", alert());
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		assertTrue(Pro.isUnlocked());
		assertTrue(new File(main.getFilesDir(), "bookpro.htb").exists());
		assertTrue(MenuScreensTest.texts(main).contains("v1.0 pro"));
	}
}
