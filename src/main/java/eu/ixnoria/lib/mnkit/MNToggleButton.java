package eu.ixnoria.lib.mnkit;

import android.content.Context;
import android.view.View;

import eu.ixnoria.lib.uikit.UIImageView;

/** An image that a tap turns on or off; on is drawn opaque, off faded. */
public class MNToggleButton extends UIImageView {

	private boolean on;

	public MNToggleButton(Context context, int resId) {
		super(context, resId);
		setOn(false);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setOn(!on);
				handlePressed();
			}
		});
	}

	/** Called after a tap has flipped the state. */
	public void handlePressed() {
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
		setAlpha(on ? 1.0f : 0.4f);
	}
}
