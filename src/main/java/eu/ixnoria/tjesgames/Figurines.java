package eu.ixnoria.tjesgames;

import android.content.Context;

/**
 * The two material-balance views of a board: side 0 below the board, side 1 above it. They are
 * redrawn whenever the game changes.
 */
public class Figurines implements GameControllerListener {
	private FigurinesView[] views = new FigurinesView[2];

	public Figurines(Context context, PlayBoardView boardView) {
		for (int side = 0; side < 2; side++) {
			views[side] = new FigurinesView(context);
			views[side].boardView = boardView;
			views[side].bottom = (side == 0);
		}
		GameController.sharedInstance().addListener(this);
	}

	public FigurinesView viewForSide(int side) {
		return views[side];
	}

	@Override
	public void handleGameChanged() {
		views[0].setNeedsDisplay();
		views[1].setNeedsDisplay();
	}
}
