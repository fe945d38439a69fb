/*
 * Tests cloud-play pieces against local endpoints. A throwaway HTTP server records the last
 * request path and body and always answers with the same small JSON object, for the TGWS request
 * and crash-upload tests. A loopback socket pair checks the framing of a written line, and a
 * sample game dictionary checks the fields CloudSession derives.
 */
package eu.ixnoria.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import eu.ixnoria.android.CustomExceptionHandler;
import eu.ixnoria.tjesgameschess.fics.OpensealSocket;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	private HttpServer server;
	/**
	 * got[0] holds the request URI with its query and got[1] the request body, both from the
	 * latest request.
	 */
	private final String[] got = new String[2];

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which base() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			got[0] = ex.getRequestURI().toString();
			got[1] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] reply = "{\"mx\":2,\"cx\":0}".getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void tgwsRequestGoesToTheConfiguredBaseAndAnswersOnTheMainThread() throws Exception {
		// The request's base URL comes from this system property, so it reaches the local server.
		System.setProperty("tgws.url", base() + "/tgws.php");
		final String[] answer = new String[1];
		TGWS tgws = TGWS.sharedInstance();
		tgws.doit(null, tgws.urlWithAction("poll&spel=1&id=7"), (ok, response) -> {
			assertTrue(ok);
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			answer[0] = response;
		});
		// The reply is delivered through the main looper, which runs only when idled here. This
		// idles it every 10 ms for up to 200 rounds, about two seconds in all.
		for (int i = 0; i < 200 && answer[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("/tgws.php?action=poll&spel=1&id=7", got[0]);
		assertEquals("{\"mx\":2,\"cx\":0}", answer[0]);
	}

	@Test
	public void crashIsWrittenToTheFolderPostedAndHandedOn() throws Exception {
		final Throwable[] chained = new Throwable[1];
		// Set before the handler is built, so this is the handler the crash is expected to be
		// passed on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained[0] = e);
		File dir = Files.createTempDirectory("crashes").toFile();
		RuntimeException crash = new RuntimeException("boom");
		new CustomExceptionHandler(RuntimeEnvironment.getApplication(), dir.getPath(), base() + "/upload.php")
				.uncaughtException(Thread.currentThread(), crash);
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("RuntimeException: boom"));
		assertTrue(got[1].contains("stacktrace=") && got[1].contains("boom"));
		assertSame(crash, chained[0]);
		// The file is deleted first because a folder can be deleted only when it is empty.
		files[0].delete();
		dir.delete();
	}

	@Test
	public void opensealLineIsScrambledOnceWhenWrittenAsAnArray() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			OpensealSocket socket = new OpensealSocket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
			Socket peer = ss.accept();
			// The timeout makes a missing byte fail the read after five seconds instead of
			// hanging.
			peer.setSoTimeout(5000);
			socket.getOutputStream().write("abc\n".getBytes(), 0, 4);
			InputStream in = peer.getInputStream();
			byte[] line = new byte[14];
			int n = 0;
			// A read may return fewer bytes than asked for, so this loops until all 14 are in.
			while (n < 14)
				n += in.read(line, n, 14 - n);
			// "abc", the stamp and padding make one 12-byte block, then the 0x80 and LF trailer.
			assertEquals(-128, line[12]);
			assertEquals('\n', line[13]);
			socket.close();
			peer.close();
		}
	}

	@Test
	public void gameDictGivesOurSideTurnFlagClaimAndRatingFromTenths() throws Exception {
		CloudSession s = CloudSession.sharedInstance();
		s.username = "bob";
		s.setGameDict(new JSONObject("{\"id\":5,\"fast\":1,\"u1\":\"ann\",\"u2\":\"bob\",\"s\":1,\"pta\":0,\"t1\":0,\"t2\":90,"
				+ "\"m\":\"e4 e5 Nf3\",\"r2o\":15186,\"r2n\":15234}"));
		assertEquals(1, s.ourColor());
		assertEquals("ann", s.opponent);
		assertFalse(s.weMayMove());
		assertTrue(s.mayClaimFlag);
		assertEquals(3, s.ply());
		// r2n of 15234 tenths gives 1523, and the change from r2o, 48 tenths, is expected to be 5.
		assertEquals(1523, s.rating());
		assertEquals(5, s.ratingDiff());
	}
}
