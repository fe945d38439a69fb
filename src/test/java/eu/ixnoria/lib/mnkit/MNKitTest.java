/*
 * Runs under Robolectric. It checks that RequestTask hands an HTTP body to onPostExecute, or null
 * on an error status. It also checks that XML nodes list only element children, that JSON
 * accessors give null or 0 for replies of the wrong shape, and that toasts are added to the
 * activity's content view.
 */
package eu.ixnoria.lib.mnkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class MNKitTest {

	private String reply;

	/**
	 * reply starts as "none" so that a callback which never runs is visible. get() waits for the
	 * background work, but onPostExecute is posted to the main looper and runs only when idle()
	 * drains it.
	 */
	private String get(String url) throws Exception {
		reply = "none";
		RequestTask task = new RequestTask() {
			protected void onPostExecute(String result) {
				reply = result;
			}
		};
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
		return reply;
	}

	@Test
	public void requestTaskDeliversTheBodyOrNullOnFailure() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				byte[] body = ("got " + x.getRequestURI().getQuery()).getBytes("UTF-8");
				// Only /top answers 200. Other paths still send a body, but with status 404.
				x.sendResponseHeaders(x.getRequestURI().getPath().equals("/top") ? 200 : 404, body.length);
				OutputStream out = x.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("got list=men", get(base + "/top?list=men"));
			// On a 404 the body is dropped and null is delivered.
			assertNull(get(base + "/missing"));
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	public void xmlNodeHasElementChildrenAndAttributes() {
		MNXMLNode root = MNXMLDOM.loadFromString(
				"<videos>\n  <video name=\"Openings\" url=\"u1\"/>\n  <!-- c -->\n  <video name=\"Endings\">x</video>\n</videos>");
		assertEquals("videos", root.name);
		// Neither the comment nor the whitespace between tags counts as a child, so two elements
		// remain.
		assertEquals(2, root.children.count());
		assertEquals("u1", root.children.objectAtIndex(0).att("url"));
		assertNull(root.children.objectAtIndex(1).att("url"));
		assertEquals("x", root.children.objectAtIndex(1).text);
	}

	@Test
	public void jsonGivesNullAndZeroForRepliesThatDoNotFit() {
		assertNull(MNJSON.arrayFromString("{\"retval\":0}"));
		assertNull(MNJSON.objectAtIndex(MNJSON.arrayFromString("oops"), 0));
		assertEquals(0, MNJSON.intForKey(MNJSON.objectFromString("<html>"), "retval"));
		assertNull(MNJSON.stringForKey(MNJSON.objectFromString("{\"cx\":2}"), "chat"));
	}

	private boolean finished;

	@Test
	public void toastOfDurationTwoStaysUntilCancelledAndShortOneFinishes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		MNToast connecting = new MNToast(activity, "Connecting...", 2);
		connecting.show();
		MNToast sent = new MNToast(activity, "Message sent!", 0) {
			public void onFinish() {
				finished = true;
			}
		};
		sent.show();
		// Both toasts are child views of the content view. After a minute of idling only the
		// duration-2 toast is left, and cancel removes it.
		assertEquals(2, content.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(finished);
		assertEquals(1, content.getChildCount());
		connecting.cancel();
		assertEquals(0, content.getChildCount());
	}
}
