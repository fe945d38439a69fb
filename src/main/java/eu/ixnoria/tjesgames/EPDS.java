/*
 * Parses EPD text read from an asset into EPD objects, kept in order with one per usable line, and
 * gives them out by count and index. Each read adds to the records already held.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;

import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSMutableArray;

/**
 * EPD records read from an asset, one per line, e.g.
 * 2rr3k/pp3pp1/1nnqbN1p/3pN3/2pP4/2P3Q1/PPB4P/R4RK1 w - - bm Qg6; id "WAC.001";
 */
public class EPDS {
	private NSMutableArray<EPD> epds = new NSMutableArray<EPD>();

	public void read(Context context, String assetPath) {
		parse(NSFileHandle.readAsString(context, assetPath));
	}

	void parse(String string) {
		for (String line : string.split("\n")) {
			// The limit of 5 keeps all the operations in the last word, so the example line gives
			// the four position fields plus "bm Qg6; id "WAC.001";".
			String[] words = line.trim().split("\\s+", 5);
			// Lines without the four position fields are skipped.
			if (words.length < 4) {
				continue;
			}
			EPD epd = new EPD();
			epd.fen = words[0] + " " + words[1] + " " + words[2] + " " + words[3] + " 0 1";
			epd.bm = new String[0];
			if (words.length == 5) {
				for (String op : words[4].split(";")) {
					String[] operands = op.trim().split("\\s+");
					// In the example only "bm Qg6" matches, which gives bm = {Qg6}. A later bm
					// operation on the same line would replace it.
					if (operands[0].equals("bm")) {
						epd.bm = new String[operands.length - 1];
						System.arraycopy(operands, 1, epd.bm, 0, epd.bm.length);
					}
				}
			}
			epd.n_bm = epd.bm.length;
			epds.addObject(epd);
		}
	}

	public int count() {
		return epds.count();
	}

	public EPD objectAtIndex(int index) {
		return epds.objectAtIndex(index);
	}
}
