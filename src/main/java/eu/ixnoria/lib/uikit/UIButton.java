/*
 * A plain Android button with no styling or behaviour of its own.
 */
package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.widget.Button;

public class UIButton extends Button
{
	public UIButton(Context context)
	{
		super(context);
	}
}
