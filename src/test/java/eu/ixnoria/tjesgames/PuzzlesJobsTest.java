/*
 * Runs the puzzle list and a board opened from it, plus the tutorial, by tapping squares and rows,
 * and reads the results from labels, dialogs, the JNI board and preferences. play differs from
 * PlayJobsTest.touch in that it mirrors the file and rank on a turned board, so Black-to-move
 * puzzles can still be played by square name. Solved marks are kept in the "bitstring" preference,
 * one character per puzzle, and are read back by a new main activity or a new Puzzles object. Pro
 * unlocking is a static, and the test that sets it resets it at the end.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.ixnoria.tjesgameschess.JNI;

/** Puzzles from the main menu: a right and a wrong answer, the hint, the solved marks kept; the tutorial started by its Intent. */
@RunWith(RobolectricTestRunner.class)
public class PuzzlesJobsTest {

	/** Taps from and to, squares named as on the board, however it is turned. */
	static void play(PlayBoardView v, String from, String to) {
		// Each square gets its own down and up, so this always selects and then targets; it never
		// drags.
		for (String s : new String[] { from, to }) {
			int x = s.charAt(0) - 'a', y = '8' - s.charAt(1);
			// On a turned board both coordinates are mirrored before the pixel step: d8 is column
			// 3, row 0, and becomes column 4, row 7.
			if (v.isFlipped()) { x = 7 - x; y = 7 - y; }
			long t = SystemClock.uptimeMillis();
			x = v.l + v.b + v.d * x + v.d / 2;
			y = v.l + v.d * y + v.d / 2;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
		PlayJobsTest.settle();
	}

	static BoardViewController puzzle(Activity list, String row) {
		NotationJobsTest.tapRow(list, row);
		Intent next = shadowOf(list).getNextStartedActivity();
		// A missing extra reads as 0, so an Intent without kind fails here too.
		assertEquals(15, next.getIntExtra("kind", 0));
		BoardViewController bvc = Robolectric.buildActivity(BoardViewController.class, next).setup().visible().get();
		// Runs the work the board posted during setup before the test reads it.
		ShadowLooper.idleMainLooper();
		return bvc;
	}

	@Test
	public void aRightAndAWrongAnswerTheHintAndTheSolvedMarkAfterARestart() throws Exception {
		ActivityController<MainViewController> main = Robolectric.buildActivity(MainViewController.class).setup().visible();
		Activity list = MenuScreensTest.open(main.get(), "Puzzles").get();

		BoardViewController bvc = puzzle(list, "1/10");
		assertNotNull(PlayJobsTest.text(bvc.getWindow().getDecorView(), "1/10"));
		// The first puzzle is White to move, so the board is not turned.
		assertFalse(PlayJobsTest.board(bvc).isFlipped());
		PlayJobsTest.button(bvc, "Hint").performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hint", shadowOf(hint).getTitle().toString());
		assertEquals("White mates in one. Black's king has no air on the back rank.", shadowOf(hint).getMessage().toString());
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Re8 is the mate the hint points to; afterwards the board stops taking moves (active is
		// false).
		play(PlayJobsTest.board(bvc), "e1", "e8");
		assertNotNull(PlayJobsTest.text(bvc.getWindow().getDecorView(), "Right!"));
		assertFalse(PlayJobsTest.board(bvc).active);

		// the ninth: Black to move, the board turned; Rd1# is right, Rd2 is not
		bvc = puzzle(list, "9/10");
		assertTrue(PlayJobsTest.board(bvc).isFlipped());
		// d8-d2 is the wrong answer named in the comment above.
		play(PlayJobsTest.board(bvc), "d8", "d2");
		assertNotNull(PlayJobsTest.text(bvc.getWindow().getDecorView(), "Wrong!"));

		// A new main activity reads the marks back. Row 1 gets the check mark, row 9 stays plain
		// because it was answered wrong, and without Pro there are only ten rows.
		main.pause().stop().destroy();
		main = Robolectric.buildActivity(MainViewController.class).setup().visible();
		List<String> rows = MenuScreensTest.texts(MenuScreensTest.open(main.get(), "Puzzles").get());
		assertTrue(rows.toString(), rows.containsAll(List.of("1/10  \u2713", "9/10", "10/10")));
		assertFalse(rows.contains("11/10"));
	}

	@Test
	public void bestMovesMatchWithOrWithoutTheirCheckAndCaptureMarks() {
		int[] out = new int[1];
		// A position in which Qxf7 is mate, used to parse one move in several written forms.
		JNI.setupFenPosition("r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 0 1");
		JNI.ascii2move("Qxf7#", out);
		int qxf7 = out[0];
		// A parsed move is a number below lastMove; an unmatched string gives lastMove itself, as
		// Qf8 shows below.
		assertTrue(qxf7 < JNI.lastMove());
		// Check, mate and capture marks and a from-square prefix are all accepted and give the
		// same move.
		for (String bm : new String[] { "Qf7", "Qxf7", "Qf7+", "Qxf7#", "Qh5xf7" }) {
			JNI.ascii2move(bm, out);
			assertEquals(bm, qxf7, out[0]);
		}
		JNI.ascii2move("Qf8", out);
		assertEquals(JNI.lastMove(), out[0]);
	}

	@Test
	public void withoutProTenPuzzlesWithProAllAndTheSolvedBitsKeptForEach() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		eu.ixnoria.lib.mnkit.MNKit.context = context;
		Puzzles free = new Puzzles(context);
		// Without Pro there are ten puzzles, so the last index, 9, has no next one.
		assertEquals(10, free.count());
		free.setCurrent(9);
		assertFalse(free.hasNext());
		free.solved();
		free.save(context);
		// One character per puzzle: nine spaces and then '1' at index 9 for the tenth puzzle.
		assertEquals("         1", PreferenceManager.getDefaultSharedPreferences(context).getString("bitstring", null));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unlocked", "1").commit();
		Pro.setIsUnlocked(context);
		Puzzles pro = new Puzzles(context);
		// With Pro there are 15 puzzles. The stored bits are read back, so index 9 stays solved,
		// and saving gives a 15-character string with '1' at 9 and at 14.
		assertEquals(15, pro.count());
		assertTrue(pro.isSolved(9));
		assertFalse(pro.isSolved(14));
		pro.setCurrent(14);
		assertEquals("15/15", pro.title());
		pro.solved();
		pro.save(context);
		assertEquals("         1    1", PreferenceManager.getDefaultSharedPreferences(context).getString("bitstring", null));
		// Resets the static so later tests run without Pro.
		Pro.unlocked = false;
	}

	static Activity tutorial() {
		// The main activity is built first and its result is not kept.
		Robolectric.buildActivity(MainViewController.class).setup().visible();
		Activity a = Robolectric.buildActivity(TutorialViewController.class,
				new Intent(RuntimeEnvironment.getApplication(), TutorialViewController.class)).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	@Test
	public void tutorialStartedByItsIntentWalksItsStepsAndATapOnTheTextGoesOnPastNext() {
		Activity a = tutorial();
		PlayBoardView v = PlayJobsTest.board(a);
		List<String> shown = MenuScreensTest.texts(a);
		assertTrue(shown.toString(), shown.containsAll(List.of("2/16", "White moves first. Move a pawn one or two squares forward, or jump with a knight.")));
		assertTrue(v.active);
		// a2-a5 is refused, and the start position stays with White to move.
		play(v, "a2", "a5");
		assertTrue(JNI.board2fen().startsWith("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w"));
		// e4 is accepted; the tutorial jumps to step 6 and sets up a rook-only position.
		play(v, "e2", "e4");
		assertTrue(MenuScreensTest.texts(a).containsAll(List.of("6/16", "The rook moves along ranks and files. Move the rook.")));
		assertTrue(JNI.board2fen(), JNI.board2fen().startsWith("4k3/8/8/8/8/8/8/R3K3 w"));
		play(v, "a1", "a7");
		assertTrue(MenuScreensTest.texts(a).contains("9/16"));
		assertTrue(JNI.board2fen(), JNI.board2fen().startsWith("7k/8/8/8/8/8/6Q1/6K1 w"));
		play(v, "g2", "g7");
		// Step 11 turns board input off and waits for a tap on its text.
		assertTrue(MenuScreensTest.texts(a).containsAll(List.of("11/16", "Well done. Tap this text to go on.")));
		assertFalse(v.active);

		// Tapping the text skips ahead to step 14, where the board takes moves again.
		MenuScreensTest.find(a.getWindow().getDecorView(), "Well done. Tap this text to go on.").performClick();
		assertTrue(MenuScreensTest.texts(a).containsAll(List.of("14/16", "The bishop moves along diagonals. Move the bishop.")));
		assertTrue(JNI.board2fen(), JNI.board2fen().startsWith("7k/8/8/8/8/8/8/2B1K3 w"));
		assertTrue(v.active);
		play(v, "c1", "f4");
		assertTrue(MenuScreensTest.texts(a).containsAll(List.of("16/16", "Well done: you know how the pieces move.")));
		assertFalse(v.active);
	}

	@Test
	public void tutorialInLandscapeShowsItsTextBesideTheBoard() {
		// "+land" adds landscape to the current qualifiers before the tutorial is built.
		RuntimeEnvironment.setQualifiers("+land");
		assertTrue(MenuScreensTest.texts(tutorial()).contains("White moves first. Move a pawn one or two squares forward, or jump with a knight."));
	}
}
