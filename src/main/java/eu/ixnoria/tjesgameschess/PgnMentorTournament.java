package eu.ixnoria.tjesgameschess;

public class PgnMentorTournament extends PgnMentorEvent {
	
	public String name; // e.g. "Tata Steel"
	public int year;    // e.g. 1985 and used by the controller to put tournaments in sections
	
}
