/*
 * Drives the main menu's Help, Videos and what's-new paths end to end under Robolectric, building
 * each screen from the Intent the screen before it fired. Helpers from MenuScreensTest and
 * SettingsJobsTest find views by their text and open the next activity. The tests cover the Help
 * index rows, the manual's anchor URL, the log-mailing chooser, the video lists and the version
 * note. Some tests set or clear static trees on the screen classes, because those statics outlive
 * a single activity.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.mnkit.MNXMLDOM;

/** Help (the index, a section, "Email log"), Videos and the what's-new note, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/**
	 * Runs the main activity through create, start and resume and makes it visible, so its views
	 * are laid out and can be found by text. Each call gives a new instance.
	 */
	static MainViewController start() {
		return Robolectric.buildActivity(MainViewController.class).setup().visible().get();
	}

	/**
	 * Returns the n visible texts that begin at the first occurrence of first, in screen order:
	 * first "Basics" with n 6 gives that label and the five texts after it. If first is absent,
	 * indexOf gives -1 and subList throws, so a missing label fails the test at once.
	 */
	static List<String> rows(Activity a, String first, int n) {
		List<String> texts = MenuScreensTest.texts(a);
		return texts.subList(texts.indexOf(first), texts.indexOf(first) + n);
	}

	@Test
	public void helpIndexListsTheSectionsAndARowOpensTheManualAtItsAnchor() {
		// open taps the row and builds the activity its Intent names, so index is the help index
		// screen itself.
		Activity index = SettingsJobsTest.open(start(), "Help");
		assertEquals(List.of("Main menu", "Playing a game", "Board toolbar and menu", "Clock", "Setting up a position", "Analyze",
				"Databases", "Openings", "Endgames", "Puzzles", "Playing online", "Settings"), rows(index, "Main menu", 12));
		// Tapping a section opens the page activity, and the loaded URL carries that section's
		// anchor.
		Activity page = SettingsJobsTest.open(index, "Clock");
		WebView web = (WebView) MenuScreensTest.find(page.getWindow().getDecorView(), v -> v instanceof WebView);
		assertEquals("file:///android_asset/help.en.html#clock", shadowOf(web).getLastLoadedUrl());
		// Checks that the asset really holds an element with that id, so the anchor points
		// somewhere in the page.
		assertTrue(NSFileHandle.readAsString(page, "help.en.html").contains("id=\"clock\""));
	}

	@Test
	public void helpIndexLabelsEachSectionInTheHelpLanguage() {
		// Swaps the index's source for a one-section tree with a Dutch and an English label, to
		// show that the row takes only the English label.
		ManualIndexViewController.tree = MNXMLDOM.loadFromString("<help><section anchor=\"menu\"><item lang=\"nl\" text=\"Hoofdmenu\"/>"
				+ "<item lang=\"en\" text=\"Main menu\"/></section></help>");
		List<String> texts = MenuScreensTest.texts(SettingsJobsTest.open(start(), "Help"));
		// Cleared before the asserts, so a failing assertion cannot leave the fake tree behind for
		// later tests.
		ManualIndexViewController.tree = null;
		assertTrue(texts.contains("Main menu"));
		assertFalse(texts.contains("Hoofdmenu"));
	}

	@Test
	public void helpEmailLogSendsTheLogThroughAChooser() {
		Activity index = SettingsJobsTest.open(start(), "Help");
		MenuItem email = shadowOf(index).getOptionsMenu().getItem(0);
		assertEquals("Email log", email.getTitle());
		index.onOptionsItemSelected(email);
		// The chooser wraps the real send Intent in EXTRA_INTENT, which is unwrapped just below.
		Intent chooser = shadowOf(index).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertArrayEquals(new String[] { "support@mail.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("logcat", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// the app's log of this run, a line an entry: the main screen installed the crash handler
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("start exception handler\n"));
	}

	@Test
	public void videosListCategoriesWithCountsAndATapOpensTheVideo() {
		Activity categories = SettingsJobsTest.open(start(), "Videos");
		// Each count is its own text after its category name, so the rows alternate name and
		// count.
		assertEquals(List.of("Basics", "3", "Tactics", "3", "Endgames", "2"), rows(categories, "Basics", 6));
		Activity videos = SettingsJobsTest.open(categories, "Tactics");
		// A video's second text is its duration, followed by two spaces and an author when one is
		// given; the other two videos have no author.
		assertEquals(List.of("The knight fork", "7:18  Club coach", "Pins and skewers", "8:02", "Back rank mates", "5:25"),
				rows(videos, "The knight fork", 6));
		// row climbs from the label to its table cell, and that cell's click starts a VIEW Intent
		// for the video.
		SettingsJobsTest.row(videos, "Pins and skewers").performClick();
		Intent view = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://videos.example/pins-skewers"), view.getData());

		// recreated after the process was killed: no category handed over, the Intent's is listed
		VideosViewController.static_tree = null;
		// Reuses, unchanged, the Intent that the categories screen started the videos screen with;
		// only the first two rows are checked.
		Activity again = Robolectric.buildActivity(VideosViewController.class, videos.getIntent()).setup().visible().get();
		assertEquals(List.of("The knight fork", "7:18  Club coach"), rows(again, "The knight fork", 2));
	}

	@Test
	public void afterAnUpdateTheNextStartShowsWhatIsNewOnce() {
		// the version that ran before this one
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("softwareVersion", "0.9").commit();
		// The controller is kept so this activity can be torn down before the second start.
		ActivityController<MainViewController> main = Robolectric.buildActivity(MainViewController.class).setup().visible();
		// The latest dialog is the note, shown because the stored version differs from the running
		// one.
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New in version 1.0:", shadowOf(note).getTitle());
		// The message is the whole text of the version asset.
		assertEquals(NSFileHandle.readAsString(main.get(), "version.en.txt"), shadowOf(note).getMessage());
		assertEquals("Nice!", note.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dismissal is posted, so the looper runs before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(note.isShowing());

		main.pause().stop().destroy();
		start();
		// The second start shows no new dialog, because the stored version now matches: the latest
		// dialog is still the first note.
		assertSame(note, ShadowAlertDialog.getLatestAlertDialog());
	}
}
