/*
 * Subclasses the platform scroll view unchanged, adding only a context-taking constructor.
 */
package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.widget.ScrollView;

/** A vertical scroll view. */
public class UIScrollView extends ScrollView
{
	public UIScrollView(Context context)
	{
		super(context);
	}
}
