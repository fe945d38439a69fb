package eu.ixnoria.tjesgames;

/**
 * One EPD record: the position as a full FEN (the EPD's four fields with halfmove clock 0 and
 * move number 1) and its best moves in SAN.
 */
public class EPD {
	public String fen;
	public int n_bm;
	public String[] bm;
}
