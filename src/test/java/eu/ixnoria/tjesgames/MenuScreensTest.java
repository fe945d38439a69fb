/*
 * Checks that the main menu's buttons open their screens, that the number of button columns
 * follows the screen size, and that a game survives a restart. It also holds the view search,
 * options-menu, text and screen-opening helpers used by BoardMenuTest. These helpers build
 * activities from the intents Robolectric records and idle the main looper after each step so
 * posted work has run.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import eu.ixnoria.lib.uikit.UIButton;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;

/** The main menu's other buttons open their screens; the button columns; the game kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/**
	 * Searches depth-first, parent before children, and returns the first match (v itself
	 * included) or null. A predicate that collects views and returns false walks the whole tree.
	 */
	public static View find(View v, Predicate<View> p) {
		if (p.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null) return f;
			}
		return null;
	}

	public static View find(View v, String text) {
		// Texts must match exactly after trimming.
		return find(v, w -> w instanceof TextView && text.equals(((TextView) w).getText().toString().trim()));
	}

	/** Selects the options menu item with this title, or at this index; fails when there is none. */
	public static void menu(Activity a, Object title) {
		// The activity fills a fresh menu on each call. An Integer title matches the item at that
		// index, because i is boxed for equals; a String title matches the item's title.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (title.equals(i) || title.equals(String.valueOf(m.getItem(i).getTitle()))) {
				a.onOptionsItemSelected(m.getItem(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("no menu item " + title);
	}

	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		AppStartTest.texts(a.getWindow().getDecorView(), out);
		return out;
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> open(Activity from, String button) throws Exception {
		// The started intent is used to build its own activity class, so extras such as "kind"
		// reach that activity. The controller is returned so callers can drive the rest of its
		// lifecycle.
		find(from.getWindow().getDecorView(), button).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, next).setup().visible();
		ShadowLooper.idleMainLooper();
		return ac;
	}

	@Test
	public void eachOtherMenuButtonOpensItsScreen() throws Exception {
		// Each row gives a button, a text its screen must show, and a third field. That field is
		// "modal" for modal screens, the expected "kind" extra for board screens, and empty
		// otherwise.
		String[][] shows = { { "Multi", "Username", "modal" }, { "FICS", "Guest", "" }, { "Setup", "Done", "modal" },
				{ "Annotate", "White Elo", "" }, { "Databases", "System databases", "" }, { "Openings", "e4", "13" },
				{ "Endgames", "Tablebase: up to 4 pieces", "14" }, { "Puzzles", "1/10", "" }, { "FIDE", "Top 100 Girls", "" },
				{ "Videos", "Tactics", "" }, { "Settings", "Playing strength", "" }, { "Help", "Main menu", "" } };
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		for (String[] s : shows) {
			Activity a = open(main, s[0]).get();
			String all = texts(a).toString();
			assertTrue(s[0] + " shows " + all, all.contains(s[1]));
			assertEquals(s[0], s[2].equals("modal"), ((UIViewController) a).isModal);
			if (a instanceof BoardViewController) assertEquals(Integer.parseInt(s[2]), a.getIntent().getIntExtra("kind", 0));
		}
	}

	static int columns(String qualifiers) {
		// setQualifiers sets the screen size and orientation, and each distinct left edge of a
		// UIButton counts as one column.
		RuntimeEnvironment.setQualifiers(qualifiers);
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		Set<Integer> lefts = new HashSet<Integer>();
		find(main.getWindow().getDecorView(), w -> {
			if (w instanceof UIButton) lefts.add(w.getLeft());
			return false;
		});
		return lefts.size();
	}

	@Test
	public void buttonColumnsFollowTheSpaceLeftBesideTheTitle() {
		// phone, space for the buttons (w x h): below the title 320x391 gives 2, 320x721 gives 1; beside it 391x320 gives 2, 721x320 gives 3
		assertEquals(2, columns("w320dp-h470dp-port"));
		assertEquals(1, columns("w320dp-h800dp-port"));
		assertEquals(2, columns("w470dp-h320dp-land"));
		assertEquals(3, columns("w800dp-h320dp-land"));
		// tablet: portrait 800x1083 gives 2, landscape 1452x600 gives 3
		assertEquals(2, columns("w800dp-h1280dp-port"));
		assertEquals(3, columns("w1600dp-h600dp-land"));
	}

	public static void tap(PlayBoardView v, String s) {
		// Finds the square's centre on an unflipped board. The column comes from the file letter
		// ("e" gives 4) and the row from the top is '8' minus the rank ("2" gives 6), each plus
		// v.d / 2.
		int x = v.l + v.b + v.d * (s.charAt(0) - 'a') + v.d / 2, y = v.l + v.d * ('8' - s.charAt(1)) + v.d / 2;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// Two seconds of idling let delayed work posted by the tap run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void leavingSavesTheGameAndTheNextStartShowsIt() throws Exception {
		ActivityController<MainViewController> main = Robolectric.buildActivity(MainViewController.class).setup().visible();
		ActivityController<? extends Activity> board = open(main.get(), "Human");
		PlayBoardView v = (PlayBoardView) find(board.get().getWindow().getDecorView(), w -> w instanceof PlayBoardView);
		tap(v, "e2");
		tap(v, "e4");
		String fen = JNI.board2fen();
		assertTrue(fen, fen.startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));

		// This lifecycle order follows leaving the board for the menu and then closing the app. By
		// then state.pgn and the showCoordinates preference must have been written.
		board.pause();
		main.resume();
		board.stop().destroy();
		main.pause().stop().destroy();
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "state.pgn").exists());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("showCoordinates"));

		// A fresh main screen must restore the same position.
		Robolectric.buildActivity(MainViewController.class).setup().visible();
		assertEquals(fen, JNI.board2fen());
	}
}
