package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/** A toolbar button showing an image; a disabled one is drawn faded. */
public class UIBarButtonItem extends ImageButton
{
	public UIBarButtonItem(Context context)
	{
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setImageAlpha(enabled ? 255 : 80);
	}

	/** An empty item that takes up a share of the toolbar. */
	public static View space(Context context)
	{
		return new View(context);
	}

	/** A toolbar button showing a text. */
	public static Button titleButton(Context context, String title)
	{
		Button button = new Button(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setText(title);
		return button;
	}
}
