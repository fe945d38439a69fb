/*
 * Plain holder for one news item's number, date, title, text and isOpen flag.
 */
package eu.ixnoria.tjesgameschess.fics;

public class FICSNews {
	public boolean isOpen;
	public int number;
	public String date;
	public String title;
	public String text;
}
