package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** An image stretched over its frame. */
public class UIImageView extends ImageView
{
	public int tag;

	public UIImageView(Context context)
	{
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	/** The frame takes the image's own size; resource 0 leaves the view empty. */
	public UIImageView(Context context, int resId)
	{
		this(context);
		if (resId != 0)
		{
			setImageResource(resId);
			Drawable d = getDrawable();
			UIView.setSize(this, Math.max(0, d.getIntrinsicWidth()), Math.max(0, d.getIntrinsicHeight()));
		}
	}

	/** Sets the image and sizes the frame to w by h pixels. */
	public void setImageResource(int resId, int w, int h)
	{
		setImageResource(resId);
		UIView.setSize(this, w, h);
	}

	public void setHidden(boolean hidden)
	{
		setVisibility(hidden ? INVISIBLE : VISIBLE);
	}
}
