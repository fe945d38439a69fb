/*
 * Checks the native chess core through JNI: move generation by counting leaf positions, reading
 * moves from text, FEN input and output, Chess960 castling and the game clock. Each test starts
 * from JNI.init(). All JNI calls share one board, so each call changes what the next one sees.
 */
package eu.ixnoria.tjesgameschess;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class JNIBoardTest {
	@Before
	public void setUp() {
		JNI.init();
	}

	/**
	 * Counts the positions reachable in exactly depth plies: it plays each legal move, recurses,
	 * then restores the saved FEN before the next move. The loop relies on firstMove and lastMove
	 * bounding the restored position's list again after each restore, because playing a move
	 * changes the board. Depth 0 counts the current position as 1.
	 */
	private long perft(int depth) {
		if (depth == 0) return 1;
		String fen = JNI.board2fen();
		long n = 0;
		for (int i = JNI.firstMove(); i < JNI.lastMove(); i++) {
			JNI.playmove(JNI.movelist(i));
			n += perft(depth - 1);
			JNI.setupFenPosition(fen);
		}
		return n;
	}

	@Test
	public void legalMoveCountsToDepthThree() {
		// 8902 is the well-known depth-3 count from the starting position, which init sets up.
		assertEquals(8902, perft(3));
		// castling, en passant (bxc6) and promotions
		JNI.setupFenPosition("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1");
		assertEquals(9467, perft(3));
	}

	/**
	 * Parses s against the current position's legal moves. ascii2move writes a list index to out;
	 * an index equal to lastMove means no legal move matched, and that comes back as NIL_MOVE
	 * instead of a read past the list.
	 */
	private long move(String s) {
		int[] out = new int[1];
		JNI.ascii2move(s, out);
		return out[0] == JNI.lastMove() ? JNI.NIL_MOVE : JNI.movelist(out[0]);
	}

	@Test
	public void castlingMovesAreKingTwoFiles() {
		JNI.setupFenPosition("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
		// The expected values are the engine's encoded moves, compared as raw numbers.
		assertEquals(67510272, move("O-O"));
		assertEquals(67248128, move("O-O-O"));
		JNI.playmove(move("O-O"));
		// After White castles short, the king stands on g1 and the rook on f1, only Black's rights
		// kq remain, and the halfmove clock goes from 0 to 1.
		assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", JNI.board2fen());
		JNI.setupFenPosition("r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1");
		assertEquals(1010704384, move("O-O"));
		// The castling notation is also accepted with zeros instead of letters.
		assertEquals(1010442240, move("0-0-0"));
	}

	@Test
	public void fenIsReadLenientlyAndWrittenStandard() {
		// Each pair is an input and the text board2fen must give back. Empty ranks may be left out
		// or written as runs of 1, short ranks are padded, castling letters are reordered to KQkq,
		// and missing clocks are filled in as 0 1.
		String[][] cases = {
			{"rnbqkbnr/pppppppp/////PPPPPPPP/RNBQKBNR w QKqk - 0 1", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"},
			{"1nn1knn/4p/////PPPPPPPP/4K w - - 0 1", "1nn1knn1/4p3/8/8/8/8/PPPPPPPP/4K3 w - - 0 1"},
			{"rnbqkbnr/pp1ppppp/11111111/11p11111/1111P111/11111111/PPPP1PPP/RNBQKBNR w Kq - 0 2", "rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w Kq - 0 2"},
			{"rnbqkbnr/pppp1ppp/8/8/3pP3/8/PPP2PPP/RNBQKBNR b KQkq e3", "rnbqkbnr/pppp1ppp/8/8/3pP3/8/PPP2PPP/RNBQKBNR b KQkq e3 0 1"},
		};
		for (String[] c : cases) {
			JNI.setupFenPosition(c[0]);
			assertEquals(c[1], JNI.board2fen());
		}
		// The last case leaves Black to move with e3 as the en passant square, so dxe3 is the en
		// passant capture, written in from-to form as d4e3.
		assertEquals("d4e3", JNI.movestrfics(move("dxe3")));
	}

	@Test
	public void movestrWritesSanThatAscii2moveReadsBack() {
		// Each case is a position, an input move and its expected SAN. Rh2-d2 needs the file in
		// Rhd2 because the rook on a2 can also reach d2.
		String[][] cases = {
			{"1k6/4P3/8/8/8/8/R6R/4K2n w - - 0 1", "h2h1", "Rxh1"},
			{"1k6/4P3/8/8/8/8/R6R/4K2n w - - 0 1", "Rh2-d2", "Rhd2"},
			{"1k6/4P3/8/8/8/8/R6R/4K2n w - - 0 1", "e7e8=Q", "e8=Q+"},
			{"6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1", "a1a8", "Ra8#"},
		};
		for (String[] c : cases) {
			JNI.setupFenPosition(c[0]);
			long m = move(c[1]);
			assertEquals(c[2], JNI.movestr(m));
			assertEquals(m, move(c[2]));
			JNI.playmove(m);
			// The move's text is read again once the move is on the board, and it must not change.
			assertEquals(c[2], JNI.movestr(m));
		}
		assertEquals(JNI.NIL_MOVE, move("none"));
	}

	@Test
	public void chess960StartCastles() {
		JNI.variantSet(JNI.VARIANT_CHESS960);
		JNI.chess960NrSet(518);
		// Number 518 gives the usual starting position.
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", JNI.createChess960Fen());
		JNI.chess960NrSet(0);
		String fen = JNI.createChess960Fen();
		assertTrue(fen.startsWith("bbqnnrkr/pppppppp/8/8/8/8/PPPPPPPP/BBQNNRKR w KQkq"));
		// Replacing White's back rank leaves rooks on f1 and h1 with the king on g1 between them.
		JNI.setupFenPosition(fen.replace("BBQNNRKR", "5RKR"));
		assertEquals(JNI.NIL_MOVE, move("O-O"));
		long m = move("O-O-O");
		// Files count from a as 0, so the king on g1 is 6 and the rook on f1 is 5.
		assertEquals(6, JNI.initialKingX());
		assertEquals(5, JNI.initialRook0X());
		JNI.playmove(m);
		assertTrue(JNI.board2fen().startsWith("bbqnnrkr/pppppppp/8/8/8/8/PPPPPPPP/2KR3R b kq"));
	}

	@Test
	public void clockRunsForSideToMoveAndAddsFischerIncrement() throws Exception {
		JNI.timeInitSet(0, 60000);
		JNI.timeInitSet(1, 60000);
		JNI.timeIncSet(0, 2000);
		JNI.gameClockSetType(JNI.CLOCK_FISCHER);
		JNI.gameClockSetSide(0);
		JNI.gameClockStart();
		Thread.sleep(300);
		int w = JNI.gameClockGetTime(0);
		// After 300 ms of sleep, White's time must have dropped by at least that much but by less
		// than a second, while Black's stays untouched.
		assertTrue(w <= 59700 && w > 59000);
		assertEquals(60000, JNI.gameClockGetTime(1));
		JNI.gameClockSwap();
		// The swap adds White's 2000 increment, so a time near 59700 rises above 61000.
		assertTrue(JNI.gameClockGetTime(0) > 61000);
		Thread.sleep(200);
		JNI.gameClockStop();
		int b = JNI.gameClockGetTime(1);
		assertTrue(b <= 59800 && b > 59000);
		Thread.sleep(100);
		// Once stopped, Black's time must not fall any further.
		assertEquals(b, JNI.gameClockGetTime(1));
	}
}
