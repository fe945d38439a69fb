package eu.ixnoria.lib.uikit;

import android.content.Context;

/** A cell showing its title alone. */
public class UITableViewDefaultCell extends UITableViewCell
{
	public UITableViewDefaultCell(Context context)
	{
		super(context);
	}
}
