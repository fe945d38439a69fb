package eu.ixnoria.tjesgames;

import eu.ixnoria.lib.uikit.UIViewController;

/**
 * Receives the game picked from a database (a full game handle) or the cancellation, with the
 * screen that sent it.
 */
public interface GamesDelegate {
	public void selectGame(UIViewController sender, long game);
	public void selectGameCancelled(UIViewController sender);
}
