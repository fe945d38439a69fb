package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A table row: a title (textLabel) and a detail text (detailTextLabel), which the styles place;
 * the base shows the title alone. A disabled cell is drawn faded and takes no taps.
 */
public class UITableViewCell extends LinearLayout
{
	public TextView textLabel;
	public TextView detailTextLabel;
	public int tag;
	protected LinearLayout labels;

	public UITableViewCell(Context context)
	{
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.WHITE);
		setMinimumHeight(Math.round(44 * density));
		int pad = Math.round(15 * density);
		setPadding(pad, 0, pad, 0);

		labels = new LinearLayout(context);
		labels.setOrientation(VERTICAL);
		labels.setGravity(Gravity.CENTER_VERTICAL);
		addView(labels, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		textLabel = new TextView(context);
		textLabel.setTextColor(Color.BLACK);
		textLabel.setTextSize(17);
		labels.addView(textLabel);

		detailTextLabel = new TextView(context);
		detailTextLabel.setTextColor(Color.GRAY);
		detailTextLabel.setTextSize(13);
		detailTextLabel.setVisibility(GONE);
		labels.addView(detailTextLabel);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		labels.setAlpha(enabled ? 1.0f : 0.4f);
	}
}
