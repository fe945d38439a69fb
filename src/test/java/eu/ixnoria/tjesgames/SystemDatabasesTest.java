/*
 * Checks the System databases screens under Databases: the event catalogue rows, downloading an
 * event by tapping its row, and what the catalogue shows after the app's singletons are cleared.
 * The http.proxyPort system property decides whether a download can connect: port 1 makes it fail,
 * and the restored port with Servers started lets it succeed. Row state is read from each cell's
 * second line, which reads downloading while the transfer runs and then shows a game count or a
 * failure text.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.PgnMentor;

/** Databases, System databases: the lists, the download of an event (failed, tried again, done), its games, the state after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SystemDatabasesTest {

	MainViewController main;

	@Before
	public void start() {
		// Storage permission is granted before the main screen is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
	}

	Activity list(String row) throws Exception {
		// Opens Databases from the main menu and then the named list row.
		return UserDatabasesTest.open(MenuScreensTest.open(main, "Databases").get(), row);
	}

	/** The row's second line. */
	static String detail(Activity a, String row) {
		return ((UITableViewCell) UserDatabasesTest.cell(a, row)).detailTextLabel.getText().toString();
	}

	/** Taps the row ("downloading" shows), then waits for the download's end; the row's second line then. */
	static String download(Activity a, String row) throws Exception {
		UserDatabasesTest.cell(a, row).performClick();
		assertEquals("downloading", detail(a, row));
		// Polls at most 200 times with 50 ms sleeps, about ten seconds, idling the main looper
		// each time so the download's result can reach the row. A download still running after
		// that returns downloading.
		for (int i = 0; i < 200 && detail(a, row).equals("downloading"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return detail(a, row);
	}

	static List<String> texts(Activity a) {
		return MenuScreensTest.texts(a);
	}

	@Test
	public void tournamentDownloadFailsWithoutTheServerThenIsTriedAgainAndOpensItsGames() throws Exception {
		Activity tournaments = list("Tournaments");
		assertTrue(texts(tournaments).containsAll(List.of("1895", "Hastings 1895", "not yet downloaded", "1938", "AVRO 1938")));

		// no stand-in runs at the proxy's address
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		assertEquals("failed, try again", download(tournaments, "Hastings 1895"));
		// After the failure the row offers a retry, and no file is left in the app's files
		// directory.
		assertFalse(new File(main.getFilesDir(), "hastings1895.pgn").exists());

		System.setProperty("http.proxyPort", port);
		// With the proxy port restored and Servers started, tapping the same row again downloads
		// the event.
		standin.Servers.start();
		assertEquals("2 games", download(tournaments, "Hastings 1895"));
		Activity games = UserDatabasesTest.open(tournaments, "Hastings 1895");
		assertTrue(texts(games).containsAll(List.of("Steinitz, William - Von Bardeleben, Curt (1-0)", "Hastings (1895.??.??)  C54",
				"Pillsbury, Harry Nelson - Tarrasch, Siegbert (1-0)")));
		assertTrue(UserDatabasesTest.open(games, "Pillsbury, Harry Nelson - Tarrasch, Siegbert (1-0)") instanceof NotationViewController);
		// Field 5 of the loaded game holds the black player's name.
		assertEquals("Tarrasch, Siegbert", JNI.gameGetFieldValue(JNI.ourGame(), 5));
	}

	@Test
	public void downloadedEventKeepsItsStateAndGameCountAfterARestart() throws Exception {
		standin.Servers.start();
		Activity candidates = list("Candidates and Interzonals");
		assertTrue(texts(candidates).containsAll(List.of("Candidates Zurich 1953", "Candidates Final Buenos Aires 1971", "not yet downloaded")));
		assertEquals("1", download(candidates, "Candidates Zurich 1953"));

		// a new start of the app: the catalogue is read again
		for (Field instance : new Field[] { PgnMentor.class.getDeclaredField("instance"), Databases.class.getDeclaredField("_instance") }) {
			instance.setAccessible(true);
			instance.set(null, null);
		}
		main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		candidates = list("Candidates and Interzonals");
		assertEquals("1", detail(candidates, "Candidates Zurich 1953"));
		assertEquals("not yet downloaded", detail(candidates, "Candidates Final Buenos Aires 1971"));
		// A downloaded event opens its game list.
		assertTrue(UserDatabasesTest.open(candidates, "Candidates Zurich 1953") instanceof GamesViewController);
	}
}
