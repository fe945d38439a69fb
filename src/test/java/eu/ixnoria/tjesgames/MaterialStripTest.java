package eu.ixnoria.tjesgames;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import eu.ixnoria.tjesgameschess.JNI;

/** The material strip of the board screen (Settings: Material balance) shows each side's surplus. */
public class MaterialStripTest {

	@Test
	public void materialStripCountsWhitesSurplusPositiveAndBlacksNegative() {
		JNI.init();
		// white: queen, two bishops, a knight, one pawn; black: two rooks, a bishop, three pawns
		JNI.setupFenPosition("r3k2r/ppp5/8/3b4/8/8/P7/2BQKB1N w - - 0 1");
		FigurinesModel.sharedInstance().capture();
		// queens, rooks, bishops, knights, pawns
		assertArrayEquals(new int[] { 1, -2, 1, 1, -2 }, FigurinesModel.sharedInstance().d);
	}
}
