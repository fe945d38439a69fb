/*
 * Reads, walks and writes PGN games through the native game calls. A game handle comes from
 * gameRead or from a collection. load makes it the current game, renews the cursor and sets the
 * board to its first position; the cursor moves then change the board and its legal moves. save
 * writes the current game through the cursor to a temporary file and returns the text.
 */
package eu.ixnoria.tjesgameschess;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class JNIGameTest {

	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	/**
	 * Every test starts from a fresh board, an empty current game and a new cursor.
	 */
	@Before
	public void setUp() {
		JNI.init();
		JNI.ourGameNew();
		JNI.ourPtrNew();
	}

	static void load(long game) {
		// The cursor is renewed after the game is swapped, and then the board is set to the game's
		// starting position, so the board matches the cursor's root.
		JNI.ourGameSet(game);
		JNI.ourPtrNew();
		JNI.setupInitialPositionForGame(JNI.ourGame());
	}

	static String save() throws Exception {
		File f = File.createTempFile("game", ".pgn");
		JNI.ourPtrSave(f.getPath());
		// The file is read as UTF-8 and deleted before returning, so each call leaves no file
		// behind.
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		f.delete();
		return s;
	}

	@Test
	public void pgnWithCommentAndVariationSavedAndReadBack() throws Exception {
		load(JNI.gameRead("[White \"A\"]\n\n1. e4 {best by test} e5 (1... c5 2. Nf3 $1) 2. Nf3 Nc6 1-0\n"));
		String first = save();
		assertTrue(first.contains("[White \"A\"]"));
		// Saving drops the $1 annotation and writes 1... before e5 because a comment precedes it.
		assertTrue(first.contains("1. e4 {best by test} 1... e5 (1... c5 2. Nf3) 2. Nf3 Nc6 1-0"));
		load(JNI.gameRead(first));
		// Reading the saved text and saving again must give the same text.
		assertEquals(first, save());
		// Field 6 holds the result.
		assertEquals("1-0", JNI.gameGetFieldValue(JNI.ourGame(), 6));
	}

	/**
	 * Encoded as ISO-8859-1, so the ü is a single byte. The second game has no Result tag, and the
	 * third ends in mate after four plies.
	 */
	static final byte[] DB = ("[Event \"Club\"]\n[White \"M\u00fcller\"]\n[Black \"B\"]\n[Result \"1-0\"]\n\n1. f3 e5 1-0\n\n"
			+ "[Event \"Club\"]\n[White \"C\"]\n[Black \"D\"]\n\n1. d4 d5 *\n\n"
			+ "[Event \"Open\"]\n[White \"E\"]\n[Black \"F\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n")
			.getBytes(StandardCharsets.ISO_8859_1);

	@Test
	public void collectionReadsHeadersOfEveryGame() {
		long games = JNI.gamesCreate();
		assertTrue(JNI.gamesReadHeadersFromString(games, DB));
		assertEquals(3, JNI.gamesSize(games));
		long first = JNI.gamesGame(games, 0);
		// Field 4 is White, field 2 the date (shown as its default when absent), and field 0 the
		// event. The second game's missing result defaults to *.
		assertEquals("M\u00fcller", JNI.gameGetFieldValueOrDefault(first, 4));
		assertEquals("1-0", JNI.gameGetFieldValueOrDefault(first, 6));
		assertEquals("????.??.??", JNI.gameGetFieldValueOrDefault(first, 2));
		assertEquals("*", JNI.gameGetFieldValueOrDefault(JNI.gamesGame(games, 1), 6));
		assertEquals("Open", JNI.gameGetFieldValueOrDefault(JNI.gamesGame(games, 2), 0));
	}

	@Test
	public void thirdGameReadBackByItsIndex() {
		long games = JNI.gamesCreate();
		JNI.gamesReadHeadersFromString(games, DB);
		// gameIdx of the third header entry tells gamesReadGameFromString which game in the bytes
		// to parse.
		load(JNI.gamesReadGameFromString(DB, JNI.gameIdx(JNI.gamesGame(games, 2))));
		assertEquals("E", JNI.gameGetFieldValue(JNI.ourGame(), 4));
		JNI.ptrGotoRef(JNI.ourPtr());
		// The cursor then stands four plies deep, where White is mated: no legal moves and in
		// check.
		assertEquals(4, JNI.ptrDepth(JNI.ourPtr()));
		assertEquals(JNI.firstMove(), JNI.lastMove());
		assertTrue(JNI.weAreInCheck());
	}

	@Test
	public void cursorMovesTheBoardAndLegalMoves() {
		load(JNI.gameRead("1. e4 e5 2. Nf3 *"));
		assertEquals(START, JNI.board2fen());
		JNI.ourPtrMoveForward();
		JNI.ourPtrMoveForward();
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", JNI.board2fen());
		// After 1. e4 e5 White has 29 legal moves; one step back, Black (side 1) has 20.
		assertEquals(29, JNI.lastMove() - JNI.firstMove());
		JNI.ourPtrMoveBackward();
		assertEquals(1, JNI.side());
		assertEquals(20, JNI.lastMove() - JNI.firstMove());
		JNI.ourPtrMoveBackward();
		assertTrue(JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr())));
		assertEquals(START, JNI.board2fen());
	}

	@Test
	public void gameWithFenTagStartsFromIt() {
		String fen = "4k3/8/8/8/8/8/8/4K2R w K - 0 40";
		load(JNI.gameRead("[FEN \"" + fen + "\"]\n[SetUp \"1\"]\n\n40. O-O Kd7 *"));
		assertEquals(fen, JNI.board2fen());
		// A FEN with White to move at move 40 gives (40 - 1) × 2 = 78 plies before the first move.
		assertEquals(78, JNI.plyOffset());
		JNI.ourPtrMoveForward();
		assertEquals("4k3/8/8/8/8/8/8/5RK1 b - - 1 40", JNI.board2fen());
	}
}
