/*
 * Builds the launcher screen and inspects its drawing and visible texts. It also checks that, once
 * Servers is started, a request to a host with no handler is answered with 404.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Servers;

/**
 * Starts the app as Android would (the launcher activity), saves the screen to target/start.png and prints
 * the texts it shows, with the stand-in servers running. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	/**
	 * An invisible view hides its whole subtree. Only non-empty texts are kept, trimmed, unlike
	 * the UIKit test's helper, which keeps empty ones.
	 */
	public static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void startShowsTheMainMenu() throws Exception {
		Servers.start();
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's size after visible() has laid it out. Native graphics
		// mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> shown = new ArrayList<String>();
		texts(root, shown);
		System.out.println("Screen saved to target/start.png (" + root.getWidth() + "x" + root.getHeight() + "); it shows:");
		for (String s : shown) System.out.println("  " + s);
		assertTrue(shown.contains("v1.0 free"));
		assertEquals(16 + 1, shown.size());
		assertTrue(shown.contains("Why go PRO"));
	}

	@Test
	public void theProxyAnswers404ForAHostWithNoHandler() throws Exception {
		Servers.start();
		// getResponseCode has to return 404 rather than throw, so even a host with no handler gets
		// an answer.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.nohandler.example/x").openConnection();
		assertEquals(404, c.getResponseCode());
	}
}
