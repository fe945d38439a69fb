package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** A bar of items side by side, each as wide as the others. */
public class UIToolbar extends LinearLayout
{
	public UIToolbar(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setBackgroundColor(0xFFF7F7F7);
	}

	public void setToolbarItems(java.util.ArrayList<View> items)
	{
		removeAllViews();
		for (View item : items)
		{
			if (item.getParent() instanceof ViewGroup)
				((ViewGroup) item.getParent()).removeView(item);
			addView(item, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}
}
