package eu.ixnoria.lib.mnkit;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A message centred over another view, e.g. over an empty table. */
public class MNTextOverlay extends TextView {

	public MNTextOverlay(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.GRAY);
		setTextSize(18);
	}

	public void setHidden(boolean hidden) {
		setVisibility(hidden ? GONE : VISIBLE);
	}
}
