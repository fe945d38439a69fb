/*
 * A single-line edit field whose text() reads the current contents back as a plain string.
 */
package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.widget.EditText;

/** A one-line text entry. */
public class UITextField extends EditText
{
	public UITextField(Context context)
	{
		super(context);
		setSingleLine(true);
	}

	public String text()
	{
		return getText().toString();
	}
}
