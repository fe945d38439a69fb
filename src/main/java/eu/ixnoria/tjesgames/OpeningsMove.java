package eu.ixnoria.tjesgames;

/**
 * A book move of the current position: the move, its text and its book count. ChessOpeningsProvider
 * sorts these on the field name "num".
 */
public class OpeningsMove {
	public long m;
	public String s;
	public int num;
}
