package eu.ixnoria.tjesgames;

/**
 * Told by PlayBoardView of a move entered on the board (its index in the move list) and of the
 * end of each move animation.
 */
public interface BoardDelegate {
	public void doMove(int movelistIndex);
	public void computerAnimationForwardEnded(long move);
	public void computerAnimationBackwardEnded();
	public void userAnimationEnded();
}
