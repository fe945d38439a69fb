/*
 * Callback pair through which the single-account editor reports either a saved account with its
 * list index or a cancellation.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.uikit.UIViewController;

public interface FICSAccountDelegate
{
	public void handleFICSAccountChanged(UIViewController sender, FICSAccount account, int idx);
	public void handleFICSAccountCancel(UIViewController sender);
}
