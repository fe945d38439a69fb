/*
 * Event row for world championships, adding a name, players text and year.
 */
package eu.ixnoria.tjesgameschess;

public class PgnMentorWorldChampionship extends PgnMentorEvent {
	
	public String name;
	public String players;
	public int year;

}
