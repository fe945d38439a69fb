package eu.ixnoria.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view into a bitmap of the view's size.
 */
public class ScreenShot
{
	private final View view;

	public ScreenShot(View view)
	{
		this.view = view;
	}

	public Bitmap snap()
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
