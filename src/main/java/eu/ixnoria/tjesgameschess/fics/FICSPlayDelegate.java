/*
 * Callbacks for a game the user plays: moves, takebacks, offers, clock and title updates, messages
 * and the game's end.
 */
package eu.ixnoria.tjesgameschess.fics;

public interface FICSPlayDelegate {
	public void ficsHandlePlayMove(String move);
	public void ficsHandlePlayTakeback();
	public void ficsHandlePlayEnd(String info);
	public void ficsHandlePlayOffer(FICSOffer offer);
	public void ficsHandlePlayTime();
	public void ficsHandlePlayTitle(String s);
	public void ficsHandlePlayMessage(String msg);
}
