/*
 * Holds one message's handle, date and text, each defaulting to an empty string.
 */
package eu.ixnoria.tjesgameschess.fics;

public class FICSMessage {
	public String handle = "";
	public String date = "";
	public String text = "";
}
