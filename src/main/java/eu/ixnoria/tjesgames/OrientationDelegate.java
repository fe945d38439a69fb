package eu.ixnoria.tjesgames;

/** Told by OrientationView which orientation option (0 to 3) was tapped. */
public interface OrientationDelegate {
	public void pushed(int nr);
}
