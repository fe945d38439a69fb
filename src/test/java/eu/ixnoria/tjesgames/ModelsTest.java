/*
 * Checks three model pieces without any screen: EPD puzzle lines parsed into a FEN and a best-move
 * list, a database size registry, and the descending order of opening-book moves by play count.
 * Each test builds its own input and shares no state with the others.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSSortDescriptor;
import eu.ixnoria.lib.mnkit.MNKit;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	@Test
	public void puzzlesReadEpdLinesIntoFenAndBestMoves() {
		EPDS epds = new EPDS();
		epds.parse("2rr3k/pp3pp1/1nnqbN1p/3pN3/2pP4/2P3Q1/PPB4P/R4RK1 w - - bm Qg6; id \"WAC.001\";\n"
				+ "8/7p/5k2/5p2/p1p2P2/Pr1pPK2/1P1R3P/8 b - - bm Rxb2 Rb1; id \"WAC.002\";\n");
		assertEquals(2, epds.count());
		EPD epd = epds.objectAtIndex(0);
		// EPD gives only four position fields, so the parsed FEN gets " 0 1" appended as halfmove
		// clock and move number.
		assertEquals("2rr3k/pp3pp1/1nnqbN1p/3pN3/2pP4/2P3Q1/PPB4P/R4RK1 w - - 0 1", epd.fen);
		assertEquals(1, epd.n_bm);
		assertArrayEquals(new String[] { "Qg6" }, epd.bm);
		epd = epds.objectAtIndex(1);
		assertEquals("8/7p/5k2/5p2/p1p2P2/Pr1pPK2/1P1R3P/8 b - - 0 1", epd.fen);
		// bm keeps its moves in line order, split at the space, so "Rxb2 Rb1" gives two entries
		// and n_bm 2.
		assertArrayEquals(new String[] { "Rxb2", "Rb1" }, epd.bm);
		assertEquals(2, epd.n_bm);
	}

	@Test
	public void downloadedDatabasesKeepTheirRegisteredSizes() {
		// the sizes are kept in the app's preferences
		MNKit.context = RuntimeEnvironment.getApplication();
		Databases databases = Databases.sharedInstance();
		databases.registerDatabase_size("wch2000.pgn", 15);
		databases.registerDatabase_size("cand1959.pgn", 112);
		// Registering the same name again replaces the size, so wch2000.pgn reads 16, not 15 and
		// not 31.
		databases.registerDatabase_size("wch2000.pgn", 16);
		assertEquals(16, Databases.sharedInstance().sizeForKey("wch2000.pgn"));
		assertEquals(112, Databases.sharedInstance().sizeForKey("cand1959.pgn"));
		// A name never registered reads as 0.
		assertEquals(0, Databases.sharedInstance().sizeForKey("never.pgn"));
	}

	@Test
	public void openingsBookMovesSortByCountMostPlayedFirst() {
		NSMutableArray<OpeningsMove> moves = new NSMutableArray<OpeningsMove>();
		int[] counts = { 3, 40, 12 };
		for (int num : counts) {
			OpeningsMove move = new OpeningsMove();
			move.num = num;
			moves.addObject(move);
		}
		// the descriptor ChessOpeningsProvider sorts with
		moves.sortUsingDescriptor(NSSortDescriptor.sortDescriptorWithKey_ascending("num", false));
		assertEquals(40, moves.objectAtIndex(0).num);
		assertEquals(12, moves.objectAtIndex(1).num);
		assertEquals(3, moves.objectAtIndex(2).num);
	}
}
