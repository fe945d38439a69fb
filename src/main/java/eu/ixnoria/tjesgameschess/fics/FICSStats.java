/*
 * Holds a player's rating, rating deviation and win, loss and draw counts, all zero at
 * construction.
 */
package eu.ixnoria.tjesgameschess.fics;

public class FICSStats {
	public int 		rating;
	public float 	rd;
	public int 		win;
	public int 		loss;
	public int 		draw;

	public FICSStats() {
		 rating = 0;
		 rd = 0;
		 win = 0;
		 loss = 0;
		 draw = 0;
	}
}
