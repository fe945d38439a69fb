package eu.ixnoria.chat;

import android.app.Activity;

/**
 * A conversation: its messages (adapterMessages) and the view showing them (chatView). The view
 * calls sendText when the user sends a line; subclasses deliver it to their server.
 */
public abstract class ChatController
{
	public ChatView chatView;
	public MessagesAdapter adapterMessages;

	public ChatController(Activity activity)
	{
	}

	public abstract void sendText(String text);
}
