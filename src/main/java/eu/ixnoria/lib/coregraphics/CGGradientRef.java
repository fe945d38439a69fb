package eu.ixnoria.lib.coregraphics;

import android.graphics.drawable.GradientDrawable;

/** A gradient usable as a view background: callers set its orientation and colours. */
public class CGGradientRef extends GradientDrawable {
}
