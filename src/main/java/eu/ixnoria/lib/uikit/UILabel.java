package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/** A text label. A subclass that overrides handleClick gets the taps on it. */
public class UILabel extends TextView
{
	public UILabel(Context context)
	{
		super(context);
		setTextColor(Color.BLACK);
		if (UIView.overrides(getClass(), UILabel.class, "handleClick"))
		{
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleClick();
				}
			});
		}
	}

	public void handleClick()
	{
	}

	public void setFont(UIFont font)
	{
		setTypeface(font.typeface);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, font.pointSize);
	}

	/** 0 means as many lines as the text needs. */
	public void setNumberOfLines(int lines)
	{
		if (lines == 0)
		{
			setMaxLines(Integer.MAX_VALUE);
			setEllipsize(null);
		}
		else
		{
			setMaxLines(lines);
			setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/** Takes the iOS values: 0 left, 1 centre, 2 right. */
	@Override
	public void setTextAlignment(int alignment)
	{
		switch (alignment)
		{
		case 0:
			super.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
			break;
		case 1:
			super.setTextAlignment(TEXT_ALIGNMENT_CENTER);
			break;
		case 2:
			super.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
			break;
		default:
			super.setTextAlignment(alignment);
			break;
		}
	}

	/** Turns the label a quarter to the left, or back upright. */
	public void rotate(boolean sideways)
	{
		setRotation(sideways ? -90 : 0);
	}

	public void setHidden(boolean hidden)
	{
		setVisibility(hidden ? INVISIBLE : VISIBLE);
	}
}
