/*
 * Checks the opening book and the endgame tablebase behind the app's Openings and Endgames
 * screens, with an activity built under Robolectric so the app's state exists. position puts a FEN
 * on the native board, generates its legal moves and copies the result into
 * GameController.p_posdata; the tests call it before each provider call. The tablebase tests
 * answer its HTTP requests with a local handler and wait for the reply through its delegate,
 * idling the main looper while they wait.
 */
package eu.ixnoria.tjesgameschess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.MainViewController;
import eu.ixnoria.tjesgames.OpeningsMove;
import eu.ixnoria.tjesgames.Pro;

import standin.Servers;
import standin.Web;

/** The rules under Openings and Endgames: the book's shares and order, the tablebase's piece limits, its reply read into rows, its cache. */
@RunWith(RobolectricTestRunner.class)
public class OpeningsTablebaseRulesTest {

	static void position(String fen) {
		JNI.variantSet(0);
		JNI.setupFenPosition(fen);
		// Moves are generated for the new position before the copy is made, so the copy holds this
		// position's list.
		JNI.legalMovegen();
		JNI.posdataCopy(GameController.p_posdata);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 300 times, idling the main looper and sleeping 50 ms each round, about 15 s
		// in all. It returns without failing when done never holds, leaving the check to the
		// asserts that follow.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void withProTheStartLoadsTheProBookAndItsCountsGiveTheOrder() {
		// The unlock preference is written before the activity starts, so the app starts with Pro.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("unlocked", "yes").commit();
		Robolectric.buildActivity(MainViewController.class).setup();
		position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
		ChessOpeningsProvider book = new ChessOpeningsProvider();
		book.update();
		// the free book has e4, d4, Nf3 and c4 here
		List<String> moves = new ArrayList<String>();
		for (OpeningsMove m : book.moves) {
			moves.add(m.s + " " + m.num);
			// Each row's count must match the book's own count for that move.
			assertEquals(JNI.readBookHash(m.m), m.num);
		}
		// Rows come in falling count order, and their counts add up to the total: 35 + 19 + 5 + 4
		// + 1 + 1 + 1 = 66.
		assertEquals(List.of("e4 35", "d4 19", "c4 5", "Nf3 4", "b3 1", "f4 1", "g3 1"), moves);
		assertEquals(66, book.total);
	}

	@Test
	public void theTablebaseIsAskedOnlyWithinThePieceLimits() {
		Robolectric.buildActivity(MainViewController.class).setup();
		TablebasesProvider tb = TablebasesProvider.sharedInstance();
		String[][] limits = { // position, without Pro, with Pro
				{ "4k3/8/8/8/8/8/1P6/R3K3 w - - 0 1", null, null },
				{ "4k3/8/8/8/8/8/PP6/R3K3 w - - 0 1", "Tablebase: up to 4 pieces", null },
				{ "4k3/8/8/8/8/8/PPP5/R3K3 w - - 0 1", "Tablebase: up to 4 pieces", "Tablebase: 5 against 1" },
				{ "4k3/p7/8/8/8/8/PPP5/R3K3 w - - 0 1", "Tablebase: up to 4 pieces", "Tablebase: up to 6 pieces" } };
		// The rows hold 4, 5, 6 and 7 pieces with kings counted. Without Pro only the first is
		// asked. With Pro, the six-piece row with all Black's pawns gone and the seven-piece row
		// are refused with their own messages.
		for (String[] l : limits) {
			position(l[0]);
			for (int pro = 0; pro < 2; pro++) {
				// Pro.unlocked is static, so it is set for each pass and cleared at the end to
				// keep later tests free of it.
				Pro.unlocked = pro == 1;
				tb.resultString = null;
				// isKnownPosition is true exactly when it leaves resultString null.
				assertEquals(l[0], l[1 + pro] == null, tb.isKnownPosition());
				assertEquals(l[1 + pro], tb.resultString);
			}
		}
		Pro.unlocked = false;
	}

	@Test
	public void theReplyIsReadIntoRowsAndAPositionSeenBeforeNeedsNoRequest() throws Exception {
		Robolectric.buildActivity(MainViewController.class).setup();
		Servers.start();
		List<String> asked = new ArrayList<String>();
		Web.handle("k4it.de", x -> {
			// The FEN is taken from the text after fen= in the query.
			String fen = x.getRequestURI().getQuery().replaceAll(".*fen=", "");
			asked.add(fen);
			// FENs starting 4k3/8/ are answered 500 ms late. The last part of the test needs this
			// so its reply arrives after the board has moved on.
			if (fen.startsWith("4k3/8/")) try { Thread.sleep(500); } catch (InterruptedException e) { }
			// White-to-move FENs get a first block of six move lines, two of which are left out;
			// every reply also has a block after NEXTCOLOR.
			Web.reply(x, 200, "text/plain", fen.contains(" w ")
					? "pos14|value|Win in 12\n49-57-2: Win in 12\n49-57-5: Lose in 3\n4-12: Draw\n4-99: Win in 1\n49-57-12: Win in 2\n4-3: Not found\nNEXTCOLOR\nDraw\n4-5: Draw\n"
					: "pos14|value|Win in 5\n60-52: Win in 5\nNEXTCOLOR\nLose in 2\n60-59: Lose in 2\n");
		});
		TablebasesProvider tb = TablebasesProvider.sharedInstance();
		int[] told = new int[1];
		// Every finished update bumps told, so the waits below count updates.
		tb.delegate = () -> told[0]++;
		position("4k3/1P6/8/8/8/8/8/4K3 w - - 0 1");
		tb.update();
		waitFor(() -> told[0] == 1);
		// White to move reads the first block; lines off the board or with an unknown piece code are left out
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < tb.count(); i++) rows.add(tb.moves.objectAtIndex(i).s + " " + tb.text(i));
		assertEquals(List.of("b8=Q+ Wins in 12 moves", "b8=N Loses in 3 moves", "Ke2 Remise", "Kd1 Not found"), rows);
		// The result text comes from the header's value, with Win in 12 turned into Wins in 12
		// moves.
		assertEquals("Wins in 12 moves", tb.resultString);

		position("4k3/1P6/8/8/8/8/8/4K3 b - - 0 1");
		tb.update();
		waitFor(() -> told[0] == 2);
		// Black to move reads the block after NEXTCOLOR
		assertEquals(1, tb.count());
		assertEquals("Kd8 Loses in 2 moves", tb.moves.objectAtIndex(0).s + " " + tb.text(0));
		assertEquals("Loses in 2 moves", tb.resultString);

		position("4k3/1P6/8/8/8/8/8/4K3 w - - 0 1");
		tb.update();
		// The position asked before is answered at once from the cache: told is already 3 when
		// update returns, and no new request is made.
		assertEquals(3, told[0]);
		assertEquals(4, tb.count());
		assertEquals(2, asked.size());

		// a slow reply that comes after its position was left shows nothing: the rows of the position on the board stay
		position("4k3/8/8/8/8/8/8/R3K3 w - - 0 1");
		tb.update();
		position("4k3/1P6/8/8/8/8/8/4K3 b - - 0 1");
		tb.update();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the rook position was newly asked; the Black position came from the cache.
		assertEquals(3, asked.size());
		assertEquals(1, tb.count());
		assertEquals("Loses in 2 moves", tb.resultString);
	}

	@Test
	public void withTheStandInNotRunningTheTablebaseSaysNotFound() throws Exception {
		Robolectric.buildActivity(MainViewController.class).setup();
		// The proxy port is saved and put back after the wait but before the asserts, so later
		// tests get it back even when an assert fails.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing listens there
		TablebasesProvider tb = TablebasesProvider.sharedInstance();
		int[] told = new int[1];
		tb.delegate = () -> told[0]++;
		position("4k3/8/8/8/8/8/8/R3K3 w - - 0 1");
		tb.update();
		waitFor(() -> told[0] == 1);
		System.setProperty("http.proxyPort", port);
		// A failed connection ends with Not found and no rows.
		assertEquals("Not found", tb.resultString);
		assertEquals(0, tb.count());
	}
}
