/*
 * Drives the app's FICS screens under Robolectric against the chess server, with one or two
 * Opponent connections playing the other side. Each test logs the app in and walks its menus to a
 * seek, a challenge, an incoming match or an observed game. It then makes moves by touching the
 * board, and waits either for the opponent to read the resulting server line or for the app's FEN
 * to reach an expected prefix. The @Before starts the app into main, and the @After calls stopAll
 * after every test.
 */
package eu.ixnoria.tjesgameschess.fics;

import static eu.ixnoria.tjesgames.MenuScreensTest.menu;
import static eu.ixnoria.tjesgameschess.fics.FICSJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import eu.ixnoria.lib.uikit.UIBarButtonItem;
import eu.ixnoria.tjesgames.BoardViewController;
import eu.ixnoria.tjesgames.MainViewController;
import eu.ixnoria.tjesgames.MenuScreensTest;
import eu.ixnoria.tjesgames.PlayBoardView;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.JNI;

/** FICS part 2 from the main screen's FICS: seeks, challenges, playing and observing games, against a second client. */
@RunWith(RobolectricTestRunner.class)
public class FICSPlayTest {
	MainViewController main;

	@Before
	public void start() {
		main = startApp();
	}

	@After
	public void stop() throws Exception {
		stopAll();
	}

	/** Plays a move on the board as a user would (the board turns when we have black). */
	static void move(Activity board, String from, String to) {
		// Each square gets a touch down and up at the same pixel, from-square first, with the
		// point computed from the view's l, b and d fields. For e2 unflipped, f=4 and r=1 give x =
		// l+b+4d+d/2 and y = l+6d+d/2. With Settings.flip both indexes are mirrored to f=3 and
		// r=6, so y becomes l+d+d/2.
		PlayBoardView v = (PlayBoardView) MenuScreensTest.find(board.getWindow().getDecorView(), w -> w instanceof PlayBoardView);
		for (String s : new String[] { from, to }) {
			int f = s.charAt(0) - 'a', r = s.charAt(1) - '1';
			if (Settings.flip) { f = 7 - f; r = 7 - r; }
			int x = v.l + v.b + v.d * f + v.d / 2, y = v.l + v.d * (7 - r) + v.d / 2;
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/**
	 * Only the start of the FEN is compared, so a test can pin the board and the side to move
	 * while ignoring castling, en passant and the move counters.
	 */
	static void untilFen(String fenStart) {
		FICSJobsTest.until(() -> JNI.board2fen().startsWith(fenStart));
	}

	/**
	 * Clicks a button of whatever dialog was shown last, so callers first wait until the expected
	 * alert text is up.
	 */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	@Test
	public void aSeekOnTheGraphIsPlayedToMateAndSavedToFicsPgn() throws Exception {
		Opponent morphy = other("Morphy", "opera");
		// 5 minutes with no increment is 300 s by the server's type rule, which is under 900, so
		// the seek is blitz and is listed under the blitz menu item.
		morphy.send("seek 5 0 unrated black");
		FICSMainViewController menu = login(main, "Guest account");
		tap(menu, "Play");
		Activity seeks = next(menu);
		menu(seeks, 1); // blitz
		View[] ball = new View[1];
		// The one-slot array carries the found view out of the lambda; polling is needed because
		// the ad only appears once the server's seek line has been handled.
		FICSJobsTest.until(() -> (ball[0] = MenuScreensTest.find(seeks.getWindow().getDecorView(), v -> v instanceof FICSAdView && v.isShown())) != null);
		ball[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("Unrated game: vs. Morphy(1750)\n5 minutes each\n0 seconds added per move", alert());
		answer(AlertDialog.BUTTON_POSITIVE);
		BoardViewController board = next(menu);
		// A played game opens the board with kind 9, against 10 for the observed game in the last
		// test.
		assertEquals(9, board.getIntent().getIntExtra("kind", 0));
		FICSJobsTest.until(() -> texts(board).contains("Morphy (1750)"));

		move(board, "f2", "f3");
		morphy.await("P/f2-f3");
		morphy.send("e7e5");
		untilFen("rnbqkbnr/pppp1ppp/8/4p3/8/5P2/PPPPP1PP/RNBQKBNR w");
		move(board, "g2", "g4");
		// In Morphy's style-12 line, field 24 is white's clock, in milliseconds because Opponent
		// sets ms. The server charges no time for a game's first move, so the second white move is
		// the first that can take white below 300000.
		assertTrue(Integer.parseInt(morphy.await("P/g2-g4").split(" ")[24]) < 300000); // white's clock ran
		morphy.send("d8h4");
		// After f3 e5 g4, the reply d8h4 is mate, and the server ends the game with "<handle>
		// checkmated} 0-1".
		FICSJobsTest.until(() -> alert().startsWith("Game over: "));
		assertTrue(alert().endsWith(FICS.fics.username + " checkmated} 0-1"));
		File pgn = new File(Environment.getExternalStorageDirectory(), "Chess-wise/fics.pgn");
		String saved = new String(Files.readAllBytes(pgn.toPath()));
		assertTrue(saved, saved.contains("Qh4#") && saved.contains("[Result \"0-1\"]"));
	}

	@Test
	public void ourSeekIsTakenAndTheGameEndsByAnAcceptedDrawOffer() throws Exception {
		Opponent morphy = other("Morphy", "opera");
		// With seekinfo on, Morphy receives the seek line and is counted among the players who saw
		// it.
		morphy.send("iset seekinfo 1");
		FICSMainViewController menu = login(main, "Guest account");
		tap(menu, "Play");
		Activity seeks = next(menu);
		menu(seeks, 3);
		Activity create = next(seeks);
		tap(create, "Black");
		menu(create, "Create");
		String seek = morphy.await("<s> ");
		// The app is a guest, so the server writes ti=01 and turns the "++++" rating into rt=0;
		// c=B follows from tapping Black.
		assertTrue(seek, seek.contains(" w=" + FICS.fics.username + " ti=01 rt=0 ") && seek.contains(" r=u tp=blitz c=B "));
		FICSJobsTest.until(() -> "1 player(s) saw the seek.".equals(ShadowToast.getTextOfLatestToast()));
		// The second word of the seek line is the seek number that the play command takes.
		morphy.send("play " + seek.split(" ")[1]);
		BoardViewController board = next(menu);
		// Playing black flips the board, which move() then mirrors.
		assertTrue(Settings.flip);
		morphy.send("d2d4");
		untilFen("rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR b");
		move(board, "d7", "d5");
		morphy.await("P/d7-d5");
		morphy.send("draw");
		FICSJobsTest.until(() -> alert().equals("Draw?: Morphy offers you a draw."));
		answer(AlertDialog.BUTTON_POSITIVE);
		FICSJobsTest.until(() -> alert().endsWith("Game drawn by mutual agreement} 1/2-1/2"));
		morphy.await("Game drawn by mutual agreement");
	}

	@Test
	public void aChallengeFromAProfileThenTheGameMenuTellsAndResign() throws Exception {
		Opponent morphy = other("Morphy", "opera");
		FICSMainViewController menu = login(main, "Tester");
		tap(menu, "Players");
		Activity players = next(menu);
		tap(players, "Morphy");
		Activity player = next(players);
		tap(player, "Challenge");
		Activity match = next(player);
		tap(match, "White"); // Rated left on
		menu(match, "Create");
		assertEquals("Challenge sent", ShadowToast.getTextOfLatestToast());
		// Both players are registered, so the match stays rated; 5 2 counts 5*60+2*40 = 380 s,
		// which is blitz.
		assertTrue(morphy.await("<pf> ").contains(" w=Tester t=match p=Tester (1520) Morphy (1750) rated blitz 5 2 [white]"));
		morphy.send("accept");
		BoardViewController board = next(menu);
		assertFalse(Settings.flip);
		move(board, "e2", "e4");
		morphy.await("P/e2-e4");
		morphy.send("e7e5");
		untilFen("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w");

		menu(board, "Request takeback");
		assertTrue(morphy.await("<pf> ").contains(" w=Tester t=takeback p=1"));
		morphy.send("accept");
		// Accepting a takeback of one half move undoes e7e5, leaving the position after e4 with
		// black to move.
		untilFen("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b");
		FICSJobsTest.until(() -> alert().equals("Alert!: Morphy accepts the takeback request."));
		morphy.send("e7e6");
		untilFen("rnbqkbnr/pppp1ppp/4p3/8/4P3/8/PPPP1PPP/RNBQKBNR w");
		// Each of the three game-menu offers must reach Morphy as a <pf> line of its kind; Morphy
		// declines each one before the next is sent.
		for (String[] m : new String[][] { { "Offer a draw", "t=draw" }, { "Request abort", "t=abort" }, { "Request adjournment", "t=adjourn" } }) {
			menu(board, m[0]);
			morphy.await(m[1]);
			morphy.send("decline");
		}
		Settings.fics_claim_flag = false; // the item is there only while the server doesn't flag by itself
		menu(board, "Claim a win on time");
		// The server's "not out of time" reply reaches the log under the Tjesgames tag, because
		// Morphy's clock is still positive.
		until(() -> ShadowLog.getLogsForTag("Tjesgames").stream().anyMatch(l -> l.msg.equals("FLAG: Your opponent is not out of time.")));
		morphy.send("tell Tester Nice try");
		FICSJobsTest.until(() -> alert().equals("Alert: Morphy tells you: Nice try"));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming the tell alert opens a screen that shows the told text.
		assertTrue(texts(next(board)).contains("Nice try"));
		MenuScreensTest.find(board.getWindow().getDecorView(), v -> v instanceof UIBarButtonItem).performClick();
		assertTrue(next(board) instanceof FICSPlayerViewController);

		menu(board, "Resign");
		String end = morphy.await("Tester resigns");
		// Tester plays white, so a resignation scores 0-1.
		assertTrue(end, end.matches("\\{Game \\d+ \\(Tester vs. Morphy\\) Tester resigns\\} 0-1"));
		FICSJobsTest.until(() -> alert().equals("Game over: " + end));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming the game-over alert sends a new match offer with the same terms and no
		// colour.
		assertTrue(morphy.await("<pf> ").contains(" t=match p=Tester (1520) Morphy (1750) rated blitz 5 2"));
	}

	@Test
	public void anIncomingChallengeAcceptedResumesTheAdjournedGame() throws Exception {
		FICSMainViewController menu = login(main, "Tester");
		Opponent kasparek = other("Kasparek", "pawns");
		kasparek.send("match Tester");
		// The two players already have an adjourned game, so the challenge carries the stored
		// game's title with white first, and accepting it resumes that game.
		FICSJobsTest.until(() -> alert().startsWith("Challenge!: Tester (1520) Kasparek (2050) unrated blitz 5 0"));
		answer(AlertDialog.BUTTON_POSITIVE);
		next(menu);
		untilFen("rnbq1rk1/1p2bppp/p2p1n2/4p3/4PP2/1NN5/PPP1B1PP/R1BQ1RK1 b");
		// The FEN built from style 12 has black to move, en passant on f3 after white's f4, a
		// half-move clock of 0 and move 9.
		assertTrue(FICSData.fen, FICSData.fen.endsWith("/R1BQ1RK1 b - f3 0 9")); // style 12 gave the FEN
		assertEquals(1, FICSData.games.count());
		kasparek.send("e5f4");
		untilFen("rnbq1rk1/1p2bppp/p2p1n2/8/4Pp2/1NN5/PPP1B1PP/R1BQ1RK1 w");
	}

	@Test
	public void aGameOfTwoOthersIsObservedLeftAndFollowed() throws Exception {
		Opponent morphy = other("Morphy", "opera"), kasparek = other("Kasparek", "pawns");
		// A 3 0 game counts 180 s, which is not under 180, so it is blitz and can be followed
		// under Follow Blitz.
		morphy.send("match Kasparek 3 0 unrated white");
		// Both players wait for the game to start, so the game is already listed when the app
		// opens Observe.
		kasparek.await("<pf> ");
		kasparek.send("accept");
		morphy.await("<12> ");
		FICSMainViewController menu = login(main, "Guest account");
		tap(menu, "Observe");
		Activity games = next(menu);
		tap(games, "Morphy (1750) - Kasparek (2050)");
		BoardViewController board = next(menu);
		assertEquals(10, board.getIntent().getIntExtra("kind", 0));
		untilFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w");
		morphy.send("e2e4");
		untilFen("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b");
		board.onBackPressed();
		assertTrue(board.isFinishing());

		menu(games, "Follow Blitz");
		BoardViewController again = next(menu);
		// Following blitz follows the white player of a blitz game in progress, so the new board
		// observes Morphy's game.
		FICSJobsTest.until(() -> FICS.fics.follow);
		kasparek.send("c7c5");
		untilFen("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w");
		kasparek.send("resign");
		// Kasparek's resignation ends the followed game, and the board it opened closes.
		FICSJobsTest.until(again::isFinishing);
	}
}
