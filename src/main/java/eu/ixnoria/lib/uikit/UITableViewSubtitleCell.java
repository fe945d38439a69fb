package eu.ixnoria.lib.uikit;

import android.content.Context;

/** A cell with the detail text below the title. */
public class UITableViewSubtitleCell extends UITableViewCell
{
	public UITableViewSubtitleCell(Context context)
	{
		super(context);
		detailTextLabel.setVisibility(VISIBLE);
	}
}
