/*
 * Builds a rounded dark label and adds it at the bottom centre over the activity's content; a
 * main-thread Handler later runs the finish runnable, which removes the label and then calls
 * onFinish for subclasses. cancel both unposts that runnable and detaches the label, so cancelling
 * before the time is up keeps onFinish from running.
 */
package eu.ixnoria.lib.mnkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message shown near the bottom of the activity's window. Duration 0 is short, 1 is long and
 * 2 keeps it until cancel() (UIViewController.clearToast). onFinish runs when the time is up.
 */
public class MNToast {

	private final Activity activity;
	private final TextView label;
	private final int duration;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finish = new Runnable() {
		public void run() {
			cancel();
			onFinish();
		}
	};

	public MNToast(Context context, String message, int duration) {
		this.activity = (Activity) context;
		this.duration = duration;
		label = new TextView(context);
		label.setText(message);
		label.setTextColor(Color.WHITE);
		int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
		label.setPadding(2 * pad, pad, 2 * pad, pad);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xDD333333);
		background.setCornerRadius(2 * pad);
		label.setBackground(background);
	}

	public void show() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// The margin is six times the vertical padding: at density 2, pad is 24 px, so the toast
		// sits 144 px above the bottom.
		params.bottomMargin = 6 * label.getPaddingTop();
		activity.addContentView(label, params);
		if (duration != 2) {
			// Duration 1 waits 3500 ms; every other value but 2, including 0, waits 2000 ms.
			handler.postDelayed(finish, duration == 1 ? 3500 : 2000);
		}
	}

	public void cancel() {
		handler.removeCallbacks(finish);
		ViewGroup parent = (ViewGroup) label.getParent();
		if (parent != null) {
			parent.removeView(label);
		}
	}

	public void onFinish() {
	}
}
