/*
 * Checks the Openings and Endgames boards, each opened from a freshly built main menu. Both list
 * candidate moves as table rows: rows() reads them, row() finds the clickable row behind a text,
 * and rotate() switches to landscape, where the tests read the table. setUp() puts a position on
 * the board as the Setup screen would. Endgame results come from the servers started by
 * Servers.start(), so waitFor() keeps pumping until they arrive.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.tjesgameschess.JNI;

import standin.Servers;

/** Openings and Endgames from the main menu: the book moves with their shares, the tablebase rows; a tap on a row plays it. */
@RunWith(RobolectricTestRunner.class)
public class OpeningsEndgamesTest {

	static List<String> rows(Activity a) {
		List<String> out = new ArrayList<String>();
		// Only the first UITableView found is read, in view order.
		AppStartTest.texts(MenuScreensTest.find(a.getWindow().getDecorView(), v -> v instanceof UITableView), out);
		return out;
	}

	/** The table row that shows this text. */
	static View row(Activity a, String text) {
		View v = PlayJobsTest.text(a.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		return v;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of idling plus 100 ms of sleep, about 30 s; it returns without failing,
		// so callers assert afterwards.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	static ActivityController<? extends Activity> open(String button) throws Exception {
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		return MenuScreensTest.open(main, button);
	}

	static void rotate(ActivityController<? extends Activity> c) {
		RuntimeEnvironment.setQualifiers("+land");
		// The qualifier changes first, so the configuration handed to the running activity is the
		// landscape one.
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The position as the Setup screen's Done sets it, then back on the board. */
	static void setUp(ActivityController<? extends Activity> c, String fen) {
		JNI.variantSet(0);
		JNI.setupFenPosition(fen);
		GameController.gameFen = fen;
		// Legal moves are generated and copied into p_posdata before the game restarts from the
		// FEN.
		JNI.legalMovegen();
		JNI.posdataCopy(GameController.p_posdata);
		GameController.startNewGame(fen);
		// Pause and resume make the board reread the new position.
		c.pause().resume();
	}

	@Test
	public void openingsListsTheBookMovesMostPlayedFirstAndATapPlaysOne() throws Exception {
		ActivityController<? extends Activity> c = open("Openings");
		Activity bvc = c.get();
		// In portrait the book moves appear as one line of text; after rotate() they are table
		// rows.
		assertTrue(MenuScreensTest.texts(bvc).contains("(e4 58%) (d4 27%) (Nf3 8%) (c4 8%)"));
		rotate(c);
		assertEquals(List.of("e4 (58%)", "d4 (27%)", "Nf3 (8%)", "c4 (8%)"), rows(bvc));

		row(bvc, "e4 (58%)").performClick();
		PlayJobsTest.settle();
		assertTrue(JNI.board2fen().startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));
		// After 1. e4 the rows list Black's book replies, each prefixed with "...", most played
		// first.
		assertEquals(List.of("... e5 (40%)", "... c5 (27%)", "... c6 (13%)", "... e6 (13%)", "... d5 (7%)"), rows(bvc));

		// own moves on the board: the list follows, out of the book it says so
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "c7", "c5");
		assertEquals("Nf3 (75%)", rows(bvc).get(0));
		// Ke2 after 1. e4 c5 is out of book.
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "e1", "e2");
		assertEquals(List.of(), rows(bvc));
		assertTrue(MenuScreensTest.texts(bvc).contains("Position not in book"));
	}

	@Test
	public void endgamesShowsTheTablebaseRowsAndATapPlaysOne() throws Exception {
		Servers.start();
		ActivityController<? extends Activity> c = open("Endgames");
		Activity bvc = c.get();
		assertTrue(MenuScreensTest.texts(bvc).contains("Tablebase: up to 4 pieces"));
		Menu menu = shadowOf(bvc).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals("Setup")) bvc.onOptionsItemSelected(menu.getItem(i));
		assertEquals(SetupViewController.class.getName(), shadowOf(bvc).getNextStartedActivity().getComponent().getClassName());

		// King and rook against king with White to move: Ra8 mates.
		setUp(c, "7k/8/6K1/8/8/8/8/R7 w - - 0 1");
		waitFor(() -> MenuScreensTest.texts(bvc).contains("Wins in 1 moves"));
		assertTrue(MenuScreensTest.texts(bvc).contains("Wins in 1 moves"));
		rotate(c);
		List<String> rows = rows(bvc);
		assertEquals(40, rows.size()); // 20 moves, each with its result
		assertEquals("Wins in 1 moves", rows.get(rows.indexOf("Ra8#") + 1));
		// Each result gets its own row background: the Rb1 win here, and below the Kg8 loss and
		// the drawn Kd8.
		assertEquals(0xFFCCFFCC, ((ColorDrawable) row(bvc, "Rb1").getBackground()).getColor());

		row(bvc, "Rb1").performClick();
		waitFor(() -> rows(bvc).contains("... Kg8"));
		// After Rb1, Black's only move is Kg8, followed by its result row.
		assertEquals(List.of("... Kg8", "Loses in 1 moves"), rows(bvc));
		assertEquals(0xFFFFCCCC, ((ColorDrawable) row(bvc, "... Kg8").getBackground()).getColor());

		setUp(c, "4k3/8/8/8/8/8/8/4K3 b - - 0 1");
		waitFor(() -> rows(bvc).contains("... Kd8"));
		// The black king on e8 has five moves, each followed by its result, giving 10 rows; index
		// 1 is the first move's result.
		assertEquals(10, rows(bvc).size());
		assertEquals("Remise", rows(bvc).get(1));
		assertEquals(0xFFCCCCFF, ((ColorDrawable) row(bvc, "... Kd8").getBackground()).getColor());
	}
}
