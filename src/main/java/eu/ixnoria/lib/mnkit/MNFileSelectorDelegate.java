package eu.ixnoria.lib.mnkit;

import eu.ixnoria.lib.uikit.UIViewController;

/** Told by a file selector screen what the user chose; path is relative to the data directory. */
public interface MNFileSelectorDelegate {
	void handleFileSelectorSelection(UIViewController sender, String path);
	void handleFileSelectorCancelled(UIViewController sender);
}
