package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/** A cell with the title on the left and the detail text (the value) on the right. */
public class UITableViewCellStyleValue1 extends UITableViewCell
{
	public UITableViewCellStyleValue1(Context context)
	{
		super(context);
		labels.setOrientation(HORIZONTAL);
		textLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		detailTextLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		detailTextLabel.setTextSize(17);
		detailTextLabel.setGravity(Gravity.END);
		detailTextLabel.setVisibility(VISIBLE);
	}
}
