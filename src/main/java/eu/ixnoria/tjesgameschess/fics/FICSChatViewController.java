/*
 * Shows one conversation, full screen except on Kindle devices, using the FICSChatController
 * handed over in static_chatController. onCreate builds a new ChatView for this activity and
 * stores it in the controller's chatView, so the controller refers to this screen's view. The
 * Profile item looks up the contact's player by handle and opens FICSPlayerViewController with it
 * through static_player.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import eu.ixnoria.chat.ChatView;
import eu.ixnoria.lib.mnkit.MNDevice;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.R;

public class FICSChatViewController extends UIViewController
{

	public static FICSChatController static_chatController;
	public FICSChatController chatController;

	private MenuItem profileMenuItem;
	
@Override
protected void onCreate(final Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// Full screen is requested only off Kindle devices; there the window keeps its default flags.
	if(!MNDevice.isKindle())
	{
	getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	// Recreated after the process was killed, no chat is handed over (its server session is
	// gone too): the screen closes.
	if (static_chatController == null)
	{
	finish();
	return;
	}
	chatController = static_chatController;
	// A new view is made for each screen, replacing the one the controller was built with.
	ChatView chatView = new ChatView(this,chatController);
	chatController.chatView = chatView;
	this.setContentView(chatView);
	final ActionBar actionBar = getActionBar();
	actionBar.setDisplayHomeAsUpEnabled(false);
	actionBar.setDisplayShowHomeEnabled(true);
	actionBar.setDisplayShowTitleEnabled(true);
	actionBar.setSubtitle(R.string.kLoc_Chat);

}
private void handleProfile()
{
	// The profile shown is always that of the chat's contact, taken from the controller.
	String handle = this.chatController.contactHandle;
	final FICSPlayer player = FICSPlayers.playerForHandle(handle);
	// The player is passed in a static field, so it is set before the intent is pushed.
	FICSPlayerViewController.static_player = player;
	Intent intent = new Intent(this,FICSPlayerViewController.class);
	pushIntent(intent);
}

	@Override
	public boolean onCreateOptionsMenu(final Menu _menu)

	{
		MenuItem menuItem;

		menuItem = _menu.add(R.string.kLoc_Profile);
		this.profileMenuItem = menuItem;
		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(_menu);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)

	{
		boolean b = true;

		// Profile is matched by identity; any other item goes to the superclass.
		if (menuItem == profileMenuItem)
		{

			handleProfile();

		}
		else
		{

			b = super.onOptionsItemSelected(menuItem);

		}
		return b;
	}

}
