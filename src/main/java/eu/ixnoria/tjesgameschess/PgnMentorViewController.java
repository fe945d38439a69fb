/*
 * Empty base shared by the tournament, candidate and world championship list screens.
 */
package eu.ixnoria.tjesgameschess;

import eu.ixnoria.tjesgames.DatabaseViewController;

public class PgnMentorViewController extends DatabaseViewController {
	
}
