/*
 * Keeps one FICSChatController per contact handle in a shared static array and routes text to it.
 * controllerForHandle searches the array by handle; when none matches, it creates a controller
 * bound to MainViewController.instance with a fresh MessagesAdapter and appends it. addMessage_to
 * sends text to the contact, and addMessage_from records text received from the contact.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.Activity;

import eu.ixnoria.chat.MessagesAdapter;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.tjesgames.MainViewController;

public class FICSChatsController {
	public static NSMutableArray<FICSChatController> array;
	public static FICSChatsController init;
	static{
	array = new NSMutableArray<FICSChatController>();
	
	init = new FICSChatsController();
	}
	
	public static FICSChatController controllerForHandle(final String handle)
	{
		FICSChatController chatController=null;
		
		// Linear search where the first match wins; this method adds a controller only after a
		// failed search, so it never adds a second one for the same handle.
		for (FICSChatController cntr : array)
		{
			if (NSString.isEqualToString(cntr.contactHandle, handle))
			{
				chatController = cntr;
				break;
			}
		}
		if (chatController == null)
		{
			// New controllers are tied to the main activity, not to the screen that later shows
			// them.
			Activity m_act = MainViewController.instance;
			chatController = new FICSChatController(m_act);
			chatController.adapterMessages = new MessagesAdapter(m_act);
			chatController.contactHandle = handle;
			array.addObject(chatController);
		}
		return chatController;
	}

	public static void addMessage_to(final String text, final String handle)
	{
		FICSChatController chatController = FICSChatsController.controllerForHandle(handle);		
		// sendText also writes the tell command to the server, not only to the list.
		chatController.sendText(text);
	}

	public static void addMessage_from(final String text, final String handle)
	{
		FICSChatController chatController = FICSChatsController.controllerForHandle(handle);		
		chatController.receiveText(text);
	}


	
}
