package eu.ixnoria.lib.foundation;

import java.util.Timer;
import java.util.TimerTask;

/** Runs task on a background thread after interval seconds, and again every interval when it repeats. */
public class NSTimer {

	private Timer timer;

	public static NSTimer timerWithTimeInterval_task_repeats(double interval, TimerTask task, boolean repeats) {
		NSTimer t = new NSTimer();
		t.timer = new Timer(true);
		long ms = (long) (interval * 1000.0);
		if (repeats)
			t.timer.scheduleAtFixedRate(task, ms, ms);
		else
			t.timer.schedule(task, ms);
		return t;
	}

	public void invalidate() {
		timer.cancel();
	}
}
