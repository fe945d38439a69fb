package eu.ixnoria.lib.uikit;

import android.content.Context;

/** The bar at the top of a screen, for layouts that hide the action bar. */
public class UINavigationBar extends UIView
{
	public UINavigationBar(Context context)
	{
		super(context);
		setBackgroundColor(0xFFF7F7F7);
	}
}
