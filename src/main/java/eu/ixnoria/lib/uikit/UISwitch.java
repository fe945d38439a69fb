package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * An on/off switch. Its click listener runs after every change the user makes, by tap or by
 * drag, and isOn() then gives the new state; setOn does not call it.
 */
public class UISwitch extends Switch
{
	private OnClickListener listener;
	private boolean settingOn;

	public UISwitch(Context context)
	{
		super(context);
		setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (!settingOn && listener != null)
					listener.onClick(UISwitch.this);
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		listener = l;
	}

	public void setOn(boolean on)
	{
		settingOn = true;
		setChecked(on);
		settingOn = false;
	}

	public boolean isOn()
	{
		return isChecked();
	}
}
