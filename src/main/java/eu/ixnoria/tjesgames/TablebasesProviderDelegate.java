package eu.ixnoria.tjesgames;

/** Told by TablebasesProvider when its result and moves for the position have changed. */
public interface TablebasesProviderDelegate {
	public void handleTablebasesProviderUpdated();
}
