package eu.ixnoria.lib.uikit;

import android.graphics.Color;

public class UIColor
{
	public static final int whiteColor = Color.WHITE;
	public static final int lightGrayColor = 0xFFAAAAAA;

	// Moves the colour the given fraction of the way to white (0.20 = 20 % lighter).
	public static int lighter(int color, float factor)
	{
		return scaleFromColor_toColor_factor(color, Color.argb(Color.alpha(color), 255, 255, 255), factor);
	}

	// Moves the colour the given fraction of the way to black.
	public static int darker(int color, float factor)
	{
		return scaleFromColor_toColor_factor(color, Color.argb(Color.alpha(color), 0, 0, 0), factor);
	}

	// Linear blend of every ARGB channel: factor 0 gives from, 1 gives to.
	public static int scaleFromColor_toColor_factor(int from, int to, float factor)
	{
		return Color.argb(
			scale(Color.alpha(from), Color.alpha(to), factor),
			scale(Color.red(from), Color.red(to), factor),
			scale(Color.green(from), Color.green(to), factor),
			scale(Color.blue(from), Color.blue(to), factor));
	}

	private static int scale(int a, int b, float factor)
	{
		return Math.round(a + (b - a) * factor);
	}
}
