package eu.ixnoria.tjesgames;

import android.os.Bundle;

import eu.ixnoria.lib.uikit.UITableViewController;

/**
 * Base of the database lists. The launcher sets static_gamesDelegate before pushing, because an
 * Intent cannot carry the object; onCreate copies it into gamesDelegate, which gets the game picked
 * further on.
 */
public class DatabaseViewController extends UITableViewController {
	public static GamesDelegate static_gamesDelegate;
	public GamesDelegate gamesDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gamesDelegate = static_gamesDelegate;
	}
}
