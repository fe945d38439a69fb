/*
 * Event row for the candidates list, adding a display name and year.
 */
package eu.ixnoria.tjesgameschess;

public class PgnMentorCandidate extends PgnMentorEvent {
	
	public String name;
	public int year;
	
}
