package eu.ixnoria.lib.uikit;

import android.app.AlertDialog;
import android.content.Context;

/** An alert built and shown like AlertDialog.Builder. */
public class UIAlertView extends AlertDialog.Builder
{
	public UIAlertView(Context context)
	{
		super(context);
	}
}
