package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/** A typeface with a size in pixels. */
public class UIFont
{
	public Typeface typeface;
	public float pointSize;

	private UIFont(Typeface typeface, float pointSize)
	{
		this.typeface = typeface;
		this.pointSize = pointSize;
	}

	public static UIFont systemFontOfSize(float size)
	{
		return new UIFont(Typeface.DEFAULT, size);
	}

	public static UIFont boldSystemFontOfSize(float size)
	{
		return new UIFont(Typeface.DEFAULT_BOLD, size);
	}

	// A family the system lacks falls back to the default one; a name with "Bold" in it is bold.
	public static UIFont fontWithName_size(Context context, String fontName, float size)
	{
		int style = fontName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL;
		return new UIFont(Typeface.create(fontName, style), size);
	}

	/** Sets the typeface and size on the paint. */
	public void applyToPaint(Paint paint)
	{
		paint.setTypeface(typeface);
		paint.setTextSize(pointSize);
	}
}
