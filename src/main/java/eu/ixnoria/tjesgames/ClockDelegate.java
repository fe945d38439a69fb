package eu.ixnoria.tjesgames;

/** Told by ClockViewController after Done has stored the clock settings. */
public interface ClockDelegate {
	public void dismissClock();
}
