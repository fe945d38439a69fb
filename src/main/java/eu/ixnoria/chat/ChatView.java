package eu.ixnoria.chat;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import eu.ixnoria.tjesgameschess.R;

/**
 * A conversation screen: the controller's messages above, a text field and Send below. Send hands
 * the typed line to the controller and empties the field.
 */
public class ChatView extends LinearLayout
{
	private final ChatController controller;
	private final EditText textField;

	public ChatView(Context context, ChatController chatController)
	{
		super(context);
		controller = chatController;
		setOrientation(VERTICAL);
		// Fills the panel it is put in; frame-laid parents read margin layout params.
		setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ListView listView = new ListView(context);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setStackFromBottom(true);
		listView.setAdapter(controller.adapterMessages);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(context);
		textField = new EditText(context);
		bar.addView(textField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button sendButton = new Button(context);
		sendButton.setText(R.string.kLoc_APPLE_Send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = textField.getText().toString();
				if (text.trim().length() > 0) {
					controller.sendText(text);
					textField.setText("");
				}
			}
		});
		bar.addView(sendButton);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
