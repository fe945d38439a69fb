/*
 * Checks that once the main screen is shown, an uncaught exception on another thread is written as
 * a report file under the external "crashes" folder. The test also checks that the report is
 * posted with that file name and text, and is passed on to the handler that was installed before.
 */
package eu.ixnoria.android;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.ixnoria.tjesgames.MainViewController;
import standin.CrashReports;
import standin.Servers;

/** The crash reporter that the main screen installs. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void anUncaughtExceptionIsKeptUnderCrashesAndPostedAndThePreviousHandlerStillRuns() throws Exception {
		Servers.start();
		List<Throwable> previous = new ArrayList<Throwable>();
		// Installed before the activity starts, so the crash handler it sets up has this handler
		// to pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
		Robolectric.buildActivity(MainViewController.class).setup().visible();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);

		Thread crashing = new Thread(() -> { throw new IllegalStateException("no such square"); });
		crashing.start();
		// Waiting for the thread also waits for the handler, which runs on that thread before it
		// ends.
		crashing.join();

		File[] kept = new File(Environment.getExternalStorageDirectory(), "crashes").listFiles();
		assertEquals(1, kept.length);
		String report = new String(Files.readAllBytes(kept[0].toPath()), "UTF-8");
		assertTrue(report, report.startsWith("eu.ixnoria.tjesgameschess 1.0\njava.lang.IllegalStateException: no such square"));
		Map<String, String> posted = CrashReports.received.get(0);
		assertEquals(kept[0].getName(), posted.get("filename"));
		assertEquals(report, posted.get("stacktrace"));
		assertEquals("no such square", previous.get(0).getMessage());
	}
}
