package eu.ixnoria.tjesgames;

/** Told by Engine when a search starts and, on the UI thread, when its move is ready. */
public interface EngineDelegate {
	public void startThinking();
	public void doneThinking();
}
