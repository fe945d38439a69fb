/*
 * Parses one offer line into a number, a name, an action code and an info text. Fields are taken
 * in order, split at spaces: first nr, then the name, then the action word, with the rest of the
 * line as info. The name, the action and the rest each lose their first two characters. Each known
 * action gets its constant, and every known action except match also gets a readable sentence in
 * info.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.foundation.NSRange;
import eu.ixnoria.lib.foundation.NSString;

public class FICSOffer {
	public String  name;
	public int    action;
	public String    info;
	public int nr;
	public static final int UNDEFINED = 0;
	public static final int MATCH = 1;
	public static final int TAKEBACK = 2;
	public static final int ABORT = 3;
	public static final int ADJOURN = 4;
	public static final int DRAW = 5;
	public FICSOffer(String line) {
		int i = 0;
		NSRange r = NSString.range(line);

		r = NSString.skip_range(line, " ", r);
		String s = NSString.Till_range(line, " ", r);

		r = NSString.skip_range(line, " ", r);
		i = NSString.intValue(s);
		this.nr = i;

		s = NSString.Till_range(line, " ", r);
		s = NSString.substringFromIndex(s, 2);
		this.name = s;

		r = NSString.skip_range(line, " ", r);
		String action = NSString.Till_range(line, " ", r);
		action = NSString.substringFromIndex(action, 2);

		r = NSString.skip_range(line, " ", r);
		s = NSString.substringWithRange(line, r);
		s = NSString.substringFromIndex(s, 2);
		this.info = s;

		if (action.equals("match")) {
			this.action = MATCH;
		}
		else if (action.equals("takeback")) {
			this.action = TAKEBACK;

			// Example: name "abc" with info "2" gives "abc would like to take back 2 half moves.";
			// with "1" the s is dropped.
			i = NSString.intValue(this.info);
			this.info = this.name+" would like to take back "+i+" half move"+(i > 1 ? "s" : "")+".";
		}
		else if (action.equals("abort")) {
			this.action = ABORT;

			this.info = this.name+" would like to abort the game.";
		}
		else if (action.equals("adjourn")) {
			this.action = ADJOURN;

			this.info = this.name+" would like to adjourn the game.";
		}
		else if (action.equals("draw")) {
			this.action = DRAW;

			this.info = this.name+" offers you a draw.";
		}

		else {
			// Unknown action words keep info exactly as parsed.
			this.action = UNDEFINED;
		}
	}
}
