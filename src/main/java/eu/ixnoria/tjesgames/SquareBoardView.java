/*
 * A board view with 64 image slots, one per square index 0..63, each starting as null.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;

import eu.ixnoria.lib.uikit.UIImageView;

public class SquareBoardView extends AbstractBoardView
{
	public UIImageView imageView[];

	public SquareBoardView(Context context, int kind)
	{
		super(context, kind);
		imageView = new UIImageView[64];

		for (int sq = 0; sq < 64; sq++)
		{
			imageView[sq] = null;
		}
	}
}
