/*
 * Callback pair through which the add-account screen hands back a new account or reports a
 * cancellation; the sender is passed so the receiver can dismiss it.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.uikit.UIViewController;

public interface FICSAddAccountDelegate
{
	public void handleFICSAddAccountAdd(UIViewController sender, FICSAccount account);
	public void handleFICSAddAccountCancel(UIViewController sender);
}
