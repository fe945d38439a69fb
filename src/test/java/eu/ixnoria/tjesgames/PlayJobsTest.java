/*
 * Plays through the Machine, Human and Analyze boards by sending synthetic touch events at points
 * computed from the board view's fields. It then reads the game back from the native JNI board
 * (side to move, FEN) and from visible labels. Before each test the preferences are set to an
 * easy, fast engine and a fresh main activity is built; open fires a main-menu button and builds
 * the BoardViewController from its Intent. After each move, settle pumps the main looper until the
 * engine is unlocked and GameController.act is zero, because the engine's reply does not come
 * within the click itself. Game and engine state are statics shared by all boards, so each test
 * starts a new game before it opens a board.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.ixnoria.tjesgameschess.JNI;

/** Machine, Human and Analyze from the main menu: moves by touch, the engine's replies, the toolbar, the banners. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {

	/**
	 * Built again by start before every test.
	 */
	MainViewController main;

	@Before
	public void start() {
		// The settings screen's choices: the easiest strength (depth 1) and one second per move.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("playingStrength", 4).putInt("time_move", 1).commit();
		// Built after the preferences are committed, so the main screen reads the easy engine
		// settings.
		main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
	}

	static View text(View root, String text) {
		// Only views that are shown count, so a matching text in a hidden view is skipped.
		return MenuScreensTest.find(root, v -> v instanceof TextView && v.isShown() && text.equals(String.valueOf(((TextView) v).getText())));
	}

	/** The toolbar button with this accessibility text. */
	static View button(Activity a, String desc) {
		return MenuScreensTest.find(a.getWindow().getDecorView(), v -> desc.equals(String.valueOf(v.getContentDescription())));
	}

	/** The last-move label in the action bar ("1...d5"). */
	static String label(Activity a) {
		// Takes the first TextView whose whole text is digits, a dot and then anything, such as
		// "1...d5" or "2.Nf3". It returns an empty string when there is none, so callers can test
		// it without a null check.
		TextView t = (TextView) MenuScreensTest.find(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().matches("\\d+\\..*"));
		return t == null ? "" : t.getText().toString();
	}

	BoardViewController open(String button) {
		text(main.getWindow().getDecorView(), button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BoardViewController.class, next).setup().visible().get();
	}

	static PlayBoardView board(Activity a) {
		return (PlayBoardView) MenuScreensTest.find(a.getWindow().getDecorView(), v -> v instanceof PlayBoardView);
	}

	/**
	 * Numbers the squares from a1 as 0, across the files and then up the ranks: "e4" gives
	 * (4-1)*8+4 = 28 and "h8" gives 63. This is the index used for the board's imageView array.
	 */
	static int sq(String s) {
		return (s.charAt(1) - '1') * 8 + s.charAt(0) - 'a';
	}

	static void touch(BaseBoardView v, int action, String s) {
		// Uses the unturned layout, with rank 8 in the top row. With l, b and d of 0, 0 and 100,
		// e2 gives x = 0+0+100*4+50 = 450 and y = 0+100*6+50 = 650.
		int x = v.l + v.b + v.d * (s.charAt(0) - 'a') + v.d / 2, y = v.l + v.d * ('8' - s.charAt(1)) + v.d / 2;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(PlayBoardView v, String from, String to) {
		// Selects and then targets: a down and an up on the origin, then the same on the
		// destination.
		touch(v, MotionEvent.ACTION_DOWN, from); touch(v, MotionEvent.ACTION_UP, from);
		touch(v, MotionEvent.ACTION_DOWN, to); touch(v, MotionEvent.ACTION_UP, to);
		settle();
	}

	static void drag(BaseBoardView v, String from, String to) {
		// A drag: a down on the origin, a single move onto the target, and an up there.
		touch(v, MotionEvent.ACTION_DOWN, from); touch(v, MotionEvent.ACTION_MOVE, to); touch(v, MotionEvent.ACTION_UP, to);
		settle();
	}

	/** Runs posted work and animations until the engine has answered (bounded). */
	static void settle() {
		// Runs at most 200 rounds, each with 100 ms of looper time and 50 ms of real sleep, so a
		// stuck engine fails the test after about 10 s of sleeping instead of hanging it.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Stops early once the engine is unlocked and no game action is pending, so quick
			// replies keep the test quick.
			if (!Engine.sharedInstance().engineIsLocked() && GameController.act == 0) break;
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		// One more second of looper time lets animations started by the last step run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String fen() {
		return JNI.board2fen();
	}

	@Test
	public void machineAnswersTapAndDragWithALegalMoveAndShowsTheLastMove() {
		GameController.startNewGame(null);
		BoardViewController bvc = open("Machine");
		PlayBoardView v = board(bvc);
		// After e2-e4 the engine answers for Black before tap returns.
		tap(v, "e2", "e4");
		// the pawn shows on e4
		Rect r = new Rect();
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// e4 is square 28. Its image must be visible and cover the square's centre in screen
		// coordinates, which shows the piece was really laid out there.
		assertTrue(v.imageView[sq("e4")].getGlobalVisibleRect(r));
		assertTrue(r.contains(at[0] + v.l + v.b + 4 * v.d + v.d / 2, at[1] + v.l + 4 * v.d + v.d / 2));
		String label = label(bvc);
		// The label now shows Black's first reply: "1..." followed by a file letter or a piece
		// letter.
		assertTrue(label, label.matches("1\\.\\.\\.[a-hNBRQK].*"));
		// side 0 means White is to move again after the engine's reply.
		assertEquals(0, JNI.side());
		drag(v, "g1", "f3");
		assertEquals(0, JNI.side());
		// The knight shows on f3 in the FEN, and White is to move after the second reply.
		assertTrue(fen(), fen().contains("5N2/PPPP1PPP/RNBQKB1R w"));
		assertTrue(label(bvc).startsWith("2..."));
	}

	@Test
	public void machinePromotionAsksForThePieceAndPlaysIt() {
		// A white pawn on e7 is one step from promotion; Black has only a king on h8.
		GameController.startNewGame("7k/4P3/8/8/8/8/P7/K7 w - - 0 1");
		BoardViewController bvc = open("Machine");
		tap(board(bvc), "e7", "e8");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Promote to", shadowOf(choice).getTitle());
		// The FEN check below shows a knight on e8, so item 3 of the list is the knight.
		shadowOf(choice).clickOnItem(3);
		settle();
		// Black's reply must be a king move, since the king is its only piece.
		assertTrue(label(bvc), label(bvc).startsWith("1...K"));
		assertTrue(fen(), fen().startsWith("4N"));
	}

	@Test
	public void machineMateAndStalemateEndTheGameWithTheirBanners() {
		// Ra8 gives a back-rank mate: the king on g8 is boxed in by its own pawns.
		GameController.startNewGame("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
		BoardViewController bvc = open("Machine");
		drag(board(bvc), "a1", "a8");
		assertEquals(GameController.PHASE_DONE, GameController.phase);
		assertNotNull(text(board(bvc), "White wins"));
		// Qg6 leaves the king on h8 with no legal move and not in check, which is stalemate.
		GameController.startNewGame("7k/5K2/8/8/8/8/8/6Q1 w - - 0 1");
		bvc = open("Machine");
		tap(board(bvc), "g1", "g6");
		assertNotNull(text(board(bvc), "Game over: draw"));
		assertFalse(Engine.sharedInstance().engineIsLocked());
	}

	@Test
	public void humanPlaysBothSidesAndTheToolbarStepsBackAndForwardAndOpensTheClock() {
		GameController.startNewGame(null);
		BoardViewController bvc = open("Human");
		PlayBoardView v = board(bvc);
		tap(v, "e2", "e4");
		// Human has no engine reply, so after e4 Black is to move (side 1).
		assertEquals(1, JNI.side());
		drag(v, "e7", "e5");
		String end = fen();
		assertTrue(end, end.startsWith("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w"));
		// Backward takes back e5 and leaves the position after 1.e4 with Black to move; Forward
		// then replays it to the same FEN.
		button(bvc, "Backward").performClick();
		settle();
		assertTrue(fen(), fen().startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));
		button(bvc, "Forward").performClick();
		settle();
		assertEquals(end, fen());
		button(bvc, "Clock").performClick();
		Intent next = shadowOf(bvc).getNextStartedActivity();
		assertEquals(ClockViewController.class.getName(), next.getComponent().getClassName());
		ClockViewController clock = Robolectric.buildActivity(ClockViewController.class, next).setup().visible().get();
		// A positive width shows the label was laid out, not only present in the tree.
		assertTrue(text(clock.getWindow().getDecorView(), "Time per move").getWidth() > 0);
	}

	@Test
	public void aClosedBoardIsToldNoMoreOfTheGame() {
		// One board is opened and destroyed, then a move is made on a second board. The destroyed
		// board's e4 image must stay null, which shows it gets no further updates.
		GameController.startNewGame(null);
		text(main.getWindow().getDecorView(), "Human").performClick();
		ActivityController<BoardViewController> closed = Robolectric.buildActivity(BoardViewController.class, shadowOf(main).getNextStartedActivity()).setup().visible();
		closed.pause().stop().destroy();
		tap(board(open("Human")), "e2", "e4");
		assertNull(board(closed.get()).imageView[sq("e4")]);
	}

	@Test
	public void analyzeEngineButtonMovesForTheSideToMoveAndTheBarGoesToStartAndEnd() {
		// Engine move plays for whichever side is to move: first White, whose label is "1." and a
		// file or N, then Black.
		GameController.startNewGame(null);
		String start = fen();
		BoardViewController bvc = open("Analyze");
		button(bvc, "Engine move").performClick();
		settle();
		assertEquals(1, JNI.side());
		assertTrue(label(bvc), label(bvc).matches("1\\.[a-hN].*"));
		button(bvc, "Engine move").performClick();
		settle();
		assertEquals(0, JNI.side());
		String end = fen();
		assertNotEquals(start, end);
		// Beginning and End jump to the first and last positions of the recorded moves.
		button(bvc, "Beginning").performClick();
		settle();
		assertEquals(start, fen());
		button(bvc, "End").performClick();
		settle();
		assertEquals(end, fen());
	}
}
