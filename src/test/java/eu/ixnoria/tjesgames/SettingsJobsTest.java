/*
 * Exercises the settings screens and checks what a board then shows: the switches, the strength
 * spinner, the pieces font list and the orientation tiles. Other tests also use the helpers open
 * and row. open taps the clickable ancestor of a text and builds the activity that the fired
 * Intent names; row climbs to the enclosing table cell. The native graphics mode lets shot draw a
 * board into a real bitmap, so pixel colours can be compared with the skin's colours. Settings are
 * statics, so a restart is simulated by destroying the main activity and restoring defaults before
 * a new one is built.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.ixnoria.lib.uikit.UISwitch;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

/** Settings from the main menu: the switches and what the board then shows, the strength, the pieces font, the orientation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

	/**
	 * The order of the switch rows; switches returns its values in this order, and the assertions
	 * below rely on it.
	 */
	static final String[] SWITCHES = { "Sound", "Coordinates", "File/rank indicator", "Legal moves", "Smart move entry",
			"Fast animation", "Last move", "Material balance", "Auto-login" };

	/** Taps the row (or button) that shows this text and builds the screen it starts. */
	static Activity open(Activity from, String text) {
		// Climbs from the text to the first ancestor that has a click listener, since the listener
		// may sit on a containing view. If no ancestor has one, casting a non-View parent fails.
		View v = MenuScreensTest.find(from.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		// Runs work posted by the click before the started Intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(classOf(next), next).setup().visible().get();
		// Runs again for work the new activity posted during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent i) {
		try {
			// Loads the component's class by name so buildActivity gets the real type; a missing
			// class becomes an unchecked exception.
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static View row(Activity a, String label) {
		View v = MenuScreensTest.find(a.getWindow().getDecorView(), label);
		while (!(v instanceof UITableViewCell)) v = (View) v.getParent();
		return v;
	}

	/** The rows of the pieces list, from the first font on. */
	static List<String> fonts(Activity pieces) {
		List<String> rows = MenuScreensTest.texts(pieces);
		// Runs from the first font name up to the last "Pieces" text, so any "✓" texts stay
		// between the names.
		return rows.subList(rows.indexOf("Zürich"), rows.lastIndexOf("Pieces"));
	}

	/** Waits (the tiles' timer runs in real time) until the circle of the tile leaves x; gives the time that took. */
	static long flips(View circle, float x) throws InterruptedException {
		// Measures wall-clock time and gives up after 3 s, so a circle that never moves returns
		// about 3000.
		long t = System.currentTimeMillis();
		// The circle has left x once it is more than half a pixel away.
		while (Math.abs(UIView.center(circle).x - x) < 0.5f && System.currentTimeMillis() - t < 3000) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return System.currentTimeMillis() - t;
	}

	static UISwitch switchOf(Activity a, String label) {
		return (UISwitch) MenuScreensTest.find(row(a, label), v -> v instanceof UISwitch);
	}

	static List<Boolean> switches(Activity settings) {
		List<Boolean> on = new ArrayList<Boolean>();
		for (String s : SWITCHES) on.add(switchOf(settings, s).isOn());
		return on;
	}

	/** On a new game against the engine: coordinates drawn, legal-move dots for e2, the engine's reply coloured as the last move, the material strip. */
	static List<Boolean> boardShows(Activity main) {
		GameController.startNewGame(null);
		Activity bvc = open(main, "Machine");
		PlayBoardView v = PlayJobsTest.board(bvc);
		List<Boolean> shows = new ArrayList<Boolean>();
		// Coordinates count as shown only when b is positive and the pixel at (l+1, l+8d+b-1) has
		// the skin's border colour.
		shows.add(v.b > 0 && shot(v).getPixel(v.l + 1, v.l + 8 * v.d + v.b - 1) == Skins.borderColor());
		PlayJobsTest.touch(v, MotionEvent.ACTION_DOWN, "e2");
		PlayJobsTest.touch(v, MotionEvent.ACTION_UP, "e2");
		// After e2 is selected, the legal-move overlay must be showing.
		shows.add(v.legalView.isShown());
		PlayJobsTest.touch(v, MotionEvent.ACTION_DOWN, "e4");
		PlayJobsTest.touch(v, MotionEvent.ACTION_UP, "e4");
		PlayJobsTest.settle();
		// White is to move again once the engine has replied.
		assertEquals(0, JNI.side());
		boolean from = false;
		Bitmap shot = shot(v);
		// Checks a pixel 2 px inside the top-left corner of each of the 64 squares, since the
		// squares of the engine's reply are not known in advance; one hit is enough.
		for (int sq = 0; sq < 64; sq++)
			from |= shot.getPixel( v.l + v.b + v.d * (sq % 8) + 2, v.l + v.d * (7 - sq / 8) + 2) == Skins.lightAccentColor();
		shows.add(from);
		shows.add(MenuScreensTest.find(bvc.getWindow().getDecorView(), w -> w instanceof FigurinesView).isShown());
		return shows;
	}

	static Bitmap shot(View v) {
		// A bitmap of the view's size; draw fills it with real pixels only because of the native
		// graphics mode.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	@Test
	public void settingsSwitchesChangeTheBoardAtOnceAndAreBackAfterARestart() {
		// the engine at its easiest with a second a move, so that its replies come soon
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("playingStrength", 4).putInt("time_move", 1).commit();
		ActivityController<MainViewController> main = Robolectric.buildActivity(MainViewController.class).setup().visible();
		// With the defaults, coordinates are off, legal moves on, last move off and the material
		// strip on.
		assertEquals(List.of(false, true, false, true), boardShows(main.get()));
		Activity settings = open(main.get(), "Settings");
		// a fresh install has the defaults of defaultSettings: fast animation off
		assertEquals(List.of(true, false, false, true, false, false, false, true, false), switches(settings));
		// One click on each switch flips every one, and the Settings statics change at once, in
		// the same order as SWITCHES.
		for (String s : SWITCHES) switchOf(settings, s).performClick();
		assertEquals(List.of(false, true, true, false, true, true, true, false, true),
				List.of(Settings.useSound, Settings.showCoordinates, Settings.showFileRankIndicator, Settings.showLegalMoves,
						Settings.useSmartMove, Settings.fastAnimation, Settings.showLastMove, Settings.useFigurines, Settings.fics_auto_login));
		assertEquals(List.of(true, false, true, false), boardShows(main.get()));

		// the app leaves and starts again
		main.pause().stop().destroy();
		// Restores the default statics, so the values seen after the restart must come from what
		// was saved.
		Settings.defaultSettings();
		main = Robolectric.buildActivity(MainViewController.class).setup().visible();
		assertEquals(List.of(false, true, true, false, true, true, true, false, true), switches(open(main.get(), "Settings")));
	}

	@Test
	public void playingStrengthSpinnerSetsTheEngineDepthEasiestToStrongest() {
		Activity settings = open(Robolectric.buildActivity(MainViewController.class).setup().visible().get(), "Settings");
		Spinner spinner = (Spinner) MenuScreensTest.find(row(settings, "Playing strength"), v -> v instanceof Spinner);
		assertEquals("Strongest", spinner.getSelectedItem());
		// One second per move for the engine searches timed below.
		JNI.timeMoveSet(1);
		long[] took = new long[5];
		// For each list position p, the item at p has the expected name, and choosing it sets
		// playingStrength to 4 - p: Easiest is 4 and Strongest is 0.
		for (int p = 0; p < 5; p++) {
			spinner.performClick();
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(List.of("Easiest", "Easy", "Average", "Strong", "Strongest").get(p), list.getListView().getAdapter().getItem(p));
			shadowOf(list).clickOnItem(p);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(4 - p, Settings.playingStrength);
			// the engine's search from the start position, with one second a move
			JNI.setupFenPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
			JNI.setAllowedTime();
			long t = System.currentTimeMillis();
			JNI.bruteForceSearch();
			took[p] = System.currentTimeMillis() - t;
		}
		// depth 1 is done at once; with no depth limit the search deepens until half its second is used
		assertTrue("Easiest: depth 1 " + took[0] + " ms", took[0] < 250);
		assertTrue("Strongest: no depth limit " + took[4] + " ms", took[4] > 500);
	}

	@Test
	public void piecesFontListChecksTheChosenFontAndTheBoardDrawsIt() {
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		Activity settings = open(main, "Settings");
		Activity pieces = open(settings, "Zürich");
		// Zürich is the current font, marked by the "✓" right after it; without Pro there are
		// three fonts.
		assertEquals(List.of("Zürich", "✓", "Linares", "Hastings"), fonts(pieces));
		row(pieces, "Hastings").performClick();
		// Hastings is the third font, index 2.
		assertEquals(2, Settings.piecesFont);
		assertEquals(List.of("Zürich", "Linares", "Hastings", "✓"), fonts(pieces));
		PlayBoardView v = PlayJobsTest.board(open(main, "Human"));
		// The white king on e1, square 4, is drawn from the Hastings resource.
		assertEquals(R.drawable.piece_has512wk, shadowOf(v.imageView[PlayJobsTest.sq("e1")].getDrawable()).getCreatedFromResId());
	}

	@Test
	public void piecesFontListHas24FontsWithPro() {
		// Written before the main activity is built, so it starts unlocked.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("unlocked", "yes").commit();
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		List<String> fonts = fonts(open(open(main, "Settings"), "Zürich"));
		// 24 font names plus one check mark.
		assertEquals(24 + 1, fonts.size());
		// With the check at index 1 after Zürich, the 24th and last font falls at index 24.
		assertEquals("Blind", fonts.get(24));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port")
	public void orientationTilesAnimateAndTheChoiceTurnsTheBlackPiecesForTwoPlayers() throws Exception {
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		Activity settings = open(main, "Settings");
		List<String> rows = MenuScreensTest.texts(settings);
		assertEquals("Pieces orientation", rows.get(rows.indexOf("Material balance") + 1));
		Activity orientation = open(settings, "Pieces orientation");
		List<View> tiles = new ArrayList<View>();
		// An ArrayList's add returns true, so the predicate never matches and find goes on past
		// each tile it collects.
		MenuScreensTest.find(orientation.getWindow().getDecorView(), w -> w instanceof OrientationView && !tiles.add(w));
		assertEquals(4, tiles.size());
		// the grid measures each tile at its column's width
		assertEquals(tiles.get(0).getMeasuredWidth(), tiles.get(0).getMeasuredWidthAndState());
		View circle = MenuScreensTest.find(tiles.get(0), w -> w instanceof OrientationCircleView);
		// the circle goes from one player to the other every second
		flips(circle, UIView.center(circle).x);
		float x = UIView.center(circle).x;
		long took = flips(circle, x);
		// A single flip takes about a second, between 700 and 1500 ms.
		assertTrue(took + " ms", took > 700 && took < 1500);
		took = flips(circle, UIView.center(circle).x);
		// After two flips the circle is back where it was.
		assertEquals(x, UIView.center(circle).x, 0.5f);

		// The third tile chooses the opposite orientation.
		tap(tiles.get(2));
		assertEquals(Settings.ORIENTATION_OPPOSITE, Settings.piecesOrientation);
		GameController.startNewGame(null);
		PlayBoardView v = PlayJobsTest.board(open(main, "Human"));
		// Black's king on e8, square 60, is turned 180 degrees; White's king on e1 is not.
		assertEquals(180f, v.imageView[PlayJobsTest.sq("e8")].getRotation(), 0);
		assertEquals(0f, v.imageView[PlayJobsTest.sq("e1")].getRotation(), 0);
	}

	@Test
	public void orientationScreenClosedMovesItsTilesNoMore() throws Exception {
		ActivityController<OrientationViewController> c = Robolectric.buildActivity(OrientationViewController.class).setup().visible();
		View circle = MenuScreensTest.find(c.get().getWindow().getDecorView(), w -> w instanceof OrientationCircleView);
		flips(circle, UIView.center(circle).x);
		c.pause().stop().destroy();
		// After destroy the circle does not move within the 3 s limit, so flips runs out its time.
		assertTrue(flips(circle, UIView.center(circle).x) >= 3000);
	}

	static void tap(View v) {
		// A down and an up at (10, 10) in the view's own coordinates, then the posted work runs.
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
