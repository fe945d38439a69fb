package eu.ixnoria.lib.uikit;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** A text area of several lines. */
public class UITextView extends EditText
{
	public UITextView(Context context)
	{
		super(context);
	}

	public void setEditable(boolean editable)
	{
		setFocusable(editable);
		setFocusableInTouchMode(editable);
		setCursorVisible(editable);
	}

	/** Hides the keyboard and gives up the focus. */
	public void resignFirstResponder()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		clearFocus();
	}
}
