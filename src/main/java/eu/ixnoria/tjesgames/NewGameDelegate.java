package eu.ixnoria.tjesgames;

/** Answers of the new game dialog. */
public interface NewGameDelegate {
	public void handleCreateNewGame();
	public void handleCancelNewGame();
}
