/*
 * Declares the puzzle-event callbacks an implementer receives: takeback, alert with title, title,
 * FEN position, move, next and end.
 */
package eu.ixnoria.tjesgameschess.fics;

public interface FICSPuzzleDelegate{
	public void ficsHandlePuzzleTakeback();
	public void ficsHandlePuzzleAlert_withTitle(String text,String title);
	public void ficsHandlePuzzleTitle(String title);
	public void ficsHandlePuzzleFen(String fen);
	public void ficsHandlePuzzleEnd();
	public void ficsHandlePuzzleNext();
	public void ficsHandlePuzzleMove(String move);
}
