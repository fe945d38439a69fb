/*
 * Callbacks for an observed game: the position as FEN, moves, takebacks, clock and title updates,
 * and its end.
 */
package eu.ixnoria.tjesgameschess.fics;

public interface FICSObserveDelegate {
	public void ficsHandleObserveFen(String fen);
	public void ficsHandleObserveTakeback();
	public void ficsHandleObserveDone(String msg);
	public void ficsHandleObserveMove(String move);
	public void ficsHandleObserveTime();
	public void ficsHandleObserveTitle(String s);
}
