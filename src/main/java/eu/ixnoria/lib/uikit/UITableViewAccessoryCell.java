package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A cell with a view at its right end: a control, or a checkmark. */
public class UITableViewAccessoryCell extends UITableViewCell
{
	private static final int UITableViewCellAccessoryCheckmark = 3;

	private View accessoryView;

	public UITableViewAccessoryCell(Context context)
	{
		super(context);
	}

	/** null takes the accessory away. */
	public void setAccessoryView(View view)
	{
		if (accessoryView != null)
			removeView(accessoryView);
		accessoryView = view;
		if (view != null)
		{
			if (view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
			addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/** Type 3 (UITableViewCellAccessoryCheckmark) shows a checkmark; the other types show none. */
	public void setAccessoryType(Context context, int type)
	{
		TextView checkmark = null;
		if (type == UITableViewCellAccessoryCheckmark)
		{
			checkmark = new TextView(context);
			checkmark.setText("\u2713");
			checkmark.setTextSize(20);
			checkmark.setTextColor(0xFF007AFF);
		}
		setAccessoryView(checkmark);
	}
}
