/*
 * Loads three lists of downloadable PGN events (tournaments, candidates events and world
 * championships) from XML files, choosing the pro or free file for each by Pro.isUnlocked(). The
 * constructor runs the three readers in turn. Each reader turns every direct child of the parsed
 * root into an event record holding its id and name attributes. A record's state starts as not
 * downloaded and becomes downloaded when an app-private file named after the id plus .pgn can
 * already be opened. One shared instance, created lazily by sharedInstance, holds the lists, so
 * the list screens read and update the same records.
 */
package eu.ixnoria.tjesgameschess;

import android.content.Context;

import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNXMLDOM;
import eu.ixnoria.lib.mnkit.MNXMLNode;
import eu.ixnoria.tjesgames.Pro;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PgnMentor {

	public NSMutableArray<PgnMentorTournament> tournaments;
	public NSMutableArray<PgnMentorCandidate> candidates;
	public NSMutableArray<PgnMentorWorldChampionship> worldChampionships;
	
	/**
	 * Set on the first sharedInstance call and returned by every later one. The pro or free file
	 * choice and the on-disk probe results therefore reflect the moment of first use.
	 */
	private static PgnMentor instance;
	
	public PgnMentor(Context context) {

		readTournaments(context);
		readCandidates(context);
		readWorldChampionships(context);

	}
	
	/**
	 * The passed Context matters only on the first call, when it is used to read the XML and probe
	 * private files; later calls ignore it.
	 */
	public static PgnMentor sharedInstance(Context context) {
		if (instance==null) {
			instance = new PgnMentor(context);
		}
		return instance;
	}
	
	private void readTournaments(Context context) {

		// read the pgn-mentor tournaments
		String filename = Pro.isUnlocked() ? "databases/tournaments-pro.xml" : "databases/tournaments-free.xml";
		String string = NSFileHandle.readAsString(context, filename);

		// parse the XML
		MNXMLNode tree = MNXMLDOM.loadFromString(string);

		// copy all the tournament stuff into memory...
		tournaments = new NSMutableArray<PgnMentorTournament>();
		// Only direct children of the root are read, in document order. The tournaments screen
		// groups consecutive equal years, so the XML order decides its sections.
		int n = tree.children.size();
		for (int i=0; i<n; i++) {
			MNXMLNode node = tree.children.objectAtIndex(i);
			String ident = node.att("id");
			String name = node.att("name");
			// The year is the name's last four characters parsed as a number, e.g. a name ending
			// in "1985" gives 1985.
			int year = NSString.intValue(NSString.substringFromIndex(name, NSString.length(name)-4)); // get the year
			PgnMentorTournament tournament = new PgnMentorTournament();
			tournament.ident = ident;
			tournament.name = name;
			tournament.year = year;
			String filename2 = tree.children.objectAtIndex(i).att("id")+".pgn";
			try {
				// State is set to initial before probing, so a missing file stays initial because
				// openFileInput throws FileNotFoundException. The stream is opened only to test
				// that the file exists and is closed at once.
				tournament.state = PgnMentorEvent.PGN_MENTOR_INITIAL;
				InputStream fis = context.openFileInput(filename2);
				fis.close();
				tournament.state = PgnMentorEvent.PGN_MENTOR_DOWNLOADED;
			}
			catch (FileNotFoundException e) {
			}
			catch (IOException e) {
			}
			tournaments.addObject(tournament);
		}
	}
	
	private void readCandidates(Context context) {

		// read the pgn-mentor candidates
		String filename = Pro.isUnlocked() ? "databases/candidates-pro.xml" : "databases/candidates-free.xml";
		String string = NSFileHandle.readAsString(context, filename);

		// parse the XML
		MNXMLNode tree = MNXMLDOM.loadFromString(string);

		// copy all the candidate stuff into memory...
		candidates = new NSMutableArray<PgnMentorCandidate>();
		int n = tree.children.size();
		for (int i=0; i<n; i++) {
			MNXMLNode node = tree.children.objectAtIndex(i);
			PgnMentorCandidate candidate = new PgnMentorCandidate();
			// Same pattern as the tournaments reader, but year is not set here and keeps its
			// default of 0.
			candidate.ident = node.att("id");
			candidate.name = node.att("name");
			String filename2 = tree.children.objectAtIndex(i).att("id")+".pgn";
			try {
				candidate.state = PgnMentorEvent.PGN_MENTOR_INITIAL;
				InputStream fis = context.openFileInput(filename2);
				fis.close();
				candidate.state = PgnMentorEvent.PGN_MENTOR_DOWNLOADED;
			}
			catch (FileNotFoundException e) {
			}
			catch (IOException e) {
			}
			candidates.addObject(candidate);
		}
	}
	
	private void readWorldChampionships(Context context) {

		// read the pgn-mentor worldChampionships
		String filename = Pro.isUnlocked() ? "databases/worldchampionships-pro.xml" : "databases/worldchampionships-free.xml";
		String string = NSFileHandle.readAsString(context, filename);

		// parse the XML
		MNXMLNode tree = MNXMLDOM.loadFromString(string);

		// copy all the world championship stuff into memory...
		worldChampionships = new NSMutableArray<PgnMentorWorldChampionship>();
		int n = tree.children.size();
		for (int i=0; i<n; i++) {
			MNXMLNode node = tree.children.objectAtIndex(i);
			PgnMentorWorldChampionship worldChampionship = new PgnMentorWorldChampionship();
			worldChampionship.ident = node.att("id");
			worldChampionship.name = node.att("name");
			// The players attribute is copied as-is; the world championship screen shows it beside
			// the download state.
			worldChampionship.players = node.att("players");
			String filename2 = tree.children.objectAtIndex(i).att("id")+".pgn";
			try {
				worldChampionship.state = PgnMentorEvent.PGN_MENTOR_INITIAL;
				InputStream fis = context.openFileInput(filename2);
				fis.close();
				worldChampionship.state = PgnMentorEvent.PGN_MENTOR_DOWNLOADED;
			}
			catch (FileNotFoundException e) {
			}
			catch (IOException e) {
			}
			worldChampionships.addObject(worldChampionship);
		}
	}
	
}
