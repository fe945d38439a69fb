package eu.ixnoria.tjesgames;

/** Registered with GameController.addListener; called after every GameController.update. */
public interface GameControllerListener {
	public void handleGameChanged();
}
