/*
 * Runs the engine's search on small positions and checks its choices: mates in one and two, a
 * legal move in time at each strength depth, the exact evaluation of a bare-king draw, and the
 * counts from the opening book. setUp resets the board and sets the move time before each test.
 * think must call setAllowedTime before bruteForceSearch, whose result is an index into the move
 * list.
 */
package eu.ixnoria.tjesgameschess;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class JNIEngineTest {
	@Before
	public void setUp() {
		JNI.init();
		JNI.timeMoveSet(2);
	}

	private long think() {
		JNI.setAllowedTime();
		return JNI.movelist(JNI.bruteForceSearch());
	}

	/**
	 * A side is mated when it has no legal moves and is in check.
	 */
	private boolean mated() {
		return JNI.lastMove() == JNI.firstMove() && JNI.weAreInCheck();
	}

	@Test
	public void engineFindsMateInOne() {
		JNI.setupFenPosition("k7/8/1K6/8/8/8/8/7R w - - 0 1");
		JNI.playmove(think());
		assertTrue(mated());
	}

	@Test
	public void engineFindsMateInTwo() {
		JNI.setupFenPosition("7k/8/5K2/8/8/8/8/6R1 w - - 0 1");
		JNI.playmove(think());
		String fen = JNI.board2fen();
		// Black must still have replies, so the loop below is not empty.
		assertTrue(JNI.lastMove() > JNI.firstMove());
		// Each Black reply is tried from the saved position, and the engine's answer to every one
		// must mate.
		for (int i = JNI.firstMove(); i < JNI.lastMove(); i++) {
			JNI.playmove(JNI.movelist(i));
			JNI.playmove(think());
			assertTrue(mated());
			JNI.setupFenPosition(fen);
		}
	}

	@Test
	public void everyStrengthLevelPlaysALegalMoveInTime() {
		JNI.timeMoveSet(1);
		JNI.setupFenPosition("r1bqkb1r/pppp1ppp/2n2n2/4p3/2B1P3/5N2/PPPP1PPP/RNBQK2R w KQkq - 4 4");
		// Depth -1 runs alongside depths 4 to 1 under the same time limit.
		for (int depth : new int[] {-1, 4, 3, 2, 1}) {
			JNI.strengthDepthSet(depth);
			int t = JNI.Time();
			JNI.setAllowedTime();
			int i = JNI.bruteForceSearch();
			// Each search must return within 1300 units of Time() and pick an index inside the
			// legal move list.
			assertTrue(JNI.Time() - t < 1300);
			assertTrue(i >= JNI.firstMove() && i < JNI.lastMove());
		}
	}

	@Test
	public void exactEvalGivesDrawForKingAgainstKing() {
		// out starts at 1 so that a later 0 shows the call wrote it. The start position has no
		// exact evaluation.
		int[] out = {1};
		assertFalse(JNI.exactEval(out));
		JNI.setupFenPosition("8/8/4k3/8/8/3K4/8/8 w - - 0 1");
		assertTrue(JNI.exactEval(out));
		assertEquals(0, out[0]);
	}

	private int count(String san) {
		int[] out = new int[1];
		JNI.ascii2move(san, out);
		return JNI.readBookHash(JNI.movelist(out[0]));
	}

	@Test
	public void bookCountsStartPositionMoves() {
		// With no book loaded every count is 0. The path is relative to the directory the tests
		// run from.
		assertEquals(0, count("e4"));
		JNI.loadBookVirtually("src/main/assets/bookfree.htb");
		assertTrue(count("e4") > count("Nf3"));
		assertTrue(count("Nf3") > 0);
		assertEquals(0, count("a3"));
	}
}
