/*
 * Holds the message list for one conversation with one server user, named by contactHandle.
 * sendText appends an outgoing message under the user's own name and writes a tell command to the
 * server; receiveText only appends an incoming message under the contact's handle.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.Activity;

import eu.ixnoria.chat.ChatController;
import eu.ixnoria.chat.ChatMessage;
import eu.ixnoria.chat.ChatView;

import java.util.Date;

public class FICSChatController extends ChatController
{
	public String contactHandle;
	
	public int unreadMessages;
	public FICSChatController(Activity activity)
	{
	super(activity);
	this.chatView = new ChatView(activity, this);
	}

	public void visible()
	{
	}
	
	public void invisible()
	{
	}
	
	@Override
	public void sendText(final String text)
	{
		final String command;
			ChatMessage message = new ChatMessage();
			message.setUsername(FICS.fics.getUsername());
			message.setMessage(text);
			message.setDate(new Date());
			message.setIncomingMessage(false);
			// The message is added to the list before the command is written.
			adapterMessages.add(message);
			// E.g. contactHandle "abc" and text "hi" give "1 tell abc hi\n"; the text is sent as
			// typed.
			command = "1 tell "+this.contactHandle+" "+text+"\n";
		FICS.fics.do_write(command);
		}

		public void receiveText(final String text)
		{
			ChatMessage message = new ChatMessage();
			message.setUsername(this.contactHandle);
			message.setMessage(text);
			message.setDate(new Date());
			message.setIncomingMessage(true);
			adapterMessages.add(message);
		}
	
	
}
