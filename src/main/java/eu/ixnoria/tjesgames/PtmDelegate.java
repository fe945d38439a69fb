package eu.ixnoria.tjesgames;

/** Told by PtmItem when the side-to-move icon is tapped. */
public interface PtmDelegate {
	public void actionPtm();
}
