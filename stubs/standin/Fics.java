// Stand-in: the chess server (FICS) that the app reaches as freechess.org (stubs/hosts), on 127.0.0.1:5000. It reads
// the client's openseal records (each line scrambled with a timestamp, as the client's OpensealSocket writes them),
// logs in guests (a fresh GuestXXXX each) and the registered players of fics-accounts.txt (a wrong password is
// refused), and keeps in memory who is online, notify and censor lists, messages, adjourned games, seeks, offers and
// games. It answers each command from that state, in blocks once the client sets "iset block 1", and relays the moves
// of a game between its two players and its observers as style-12 lines with the clocks (rules in FicsChess).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class Fics {
	static final String KEY = "Timestamp (FICS) v1.0 - programmed by Pieter Dunk.";
	static final String[] TYPES = { "lightning", "blitz", "standard", "untimed" };
	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final List<Session> online = new ArrayList<Session>();
	static final List<Game> games = new ArrayList<Game>(), adjourned = new ArrayList<Game>();
	static final List<Seek> seeks = new ArrayList<Seek>();
	static final List<Offer> offers = new ArrayList<Offer>();
	static int nextGame = 1, nextSeek = 1, nextOffer = 1;
	static final Random random = new Random();
	/** Set by the server's operator: guest logins are refused. */
	public static volatile boolean guestsBarred;

	static class Account {
		String handle, password;
		int[] rating = new int[3]; // lightning, blitz, standard
		int[][] wld = new int[3][3];
		String note, lastSeen = "never";
		List<String> notify = new ArrayList<String>(), censor = new ArrayList<String>(), messages = new ArrayList<String>();
	}

	static class Seek { int nr, time, inc; boolean rated; char color; Session by; }

	static class Offer { int nr; String type, params; Session from, to; }

	static class Game {
		int nr, time, inc, ply;
		boolean rated;
		String white, black, result, lastVerbose = "none", lastSan = "none", adjournedOn = date();
		Session w, b;
		long[] clock = new long[2];
		long since = System.currentTimeMillis();
		FicsChess pos = new FicsChess();
		List<FicsChess> history = new ArrayList<FicsChess>();
		List<Session> observers = new ArrayList<Session>();

		String type() { return Fics.type(time, inc); }
		String desc() { return (rated ? "rated " : "unrated ") + type() + " " + time + " " + inc; }
		String tag() { return "{Game " + nr + " (" + white + " vs. " + black + ") "; }
		Session other(Session s) { return s == w ? b : w; }
		long left(int side) { return clock[side] - (pos.white == (side == 0) && ply > 0 ? System.currentTimeMillis() - since : 0); }
	}

	/** FICS's kinds by the expected duration, time + 2/3 of 60 increments: lightning under 3 minutes, blitz under 15. */
	static String type(int time, int inc) {
		int s = time * 60 + inc * 40;
		return s == 0 ? "untimed" : s < 180 ? "lightning" : s < 900 ? "blitz" : "standard";
	}

	public static void start(int port) throws IOException {
		load();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true)
				try {
					Socket s = server.accept();
					new Thread(() -> new Session(s).run(), "fics-session").start();
				} catch (IOException e) {
					return;
				}
		}, "fics-server");
		t.setDaemon(true);
		t.start();
		Thread flags = new Thread(Fics::autoflag, "fics-clock");
		flags.setDaemon(true);
		flags.start();
	}

	static void load() throws IOException {
		for (String l : Files.readAllLines(Paths.get("stubs/standin/fics-accounts.txt"))) {
			String[] w = l.trim().split("\\s+", 6);
			if (l.startsWith("#") || w.length < 5) continue;
			if (w[0].equals("adjourned")) {
				Game g = new Game();
				g.white = w[1]; g.black = w[2]; g.time = Integer.parseInt(w[3]); g.inc = Integer.parseInt(w[4]);
				g.clock[0] = g.clock[1] = g.time * 60000L;
				for (String m : w.length > 5 ? w[5].split(" ") : new String[0]) play(g, g.pos.parse(m), 0);
				adjourned.add(g);
				continue;
			}
			Account a = new Account();
			a.handle = w[0]; a.password = w[1];
			for (int i = 0; i < 3; i++) a.rating[i] = Integer.parseInt(w[2 + i]);
			a.note = w.length > 5 ? w[5] : null;
			accounts.put(a.handle.toLowerCase(), a);
		}
	}

	static synchronized Session find(String handle) {
		for (Session s : online)
			if (s.handle.equalsIgnoreCase(handle)) return s;
		for (Session s : online)
			if (s.handle.toLowerCase().startsWith(handle.toLowerCase())) return s;
		return null;
	}

	static String date() {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM d HH:mm zzz yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** Plays m in g with the time the mover took; false for an illegal move. */
	static boolean play(Game g, int m, long took) {
		if (m < 0) return false;
		int side = g.pos.white ? 0 : 1;
		if (g.ply > 0 && g.time + g.inc > 0) g.clock[side] += -took + g.inc * 1000L;
		g.history.add(g.pos.copy());
		g.lastSan = g.pos.san(m);
		g.lastVerbose = g.pos.verbose(m);
		g.pos.play(m);
		g.ply++;
		g.since = System.currentTimeMillis();
		return true;
	}

	static String style12(Game g, Session to) {
		StringBuilder s = new StringBuilder("<12>");
		for (int r = 7; r >= 0; r--) s.append(' ').append(new String(g.pos.b, r * 8, 8));
		FicsChess p = g.pos;
		int rel = to == g.w ? (p.white ? 1 : -1) : to == g.b ? (p.white ? -1 : 1) : 0;
		long d = to.ms ? 1 : 1000;
		// This stub always writes the strength fields as 39 39 and the move time as (0:00.000),
		// unlike FICS, which reports the material each side has left and the time the move took.
		s.append(' ').append(p.white ? 'W' : 'B').append(' ').append(p.ep).append(p.wk ? " 1" : " 0").append(p.wq ? " 1" : " 0")
				.append(p.bk ? " 1" : " 0").append(p.bq ? " 1" : " 0").append(' ').append(p.half).append(' ').append(g.nr)
				.append(' ').append(g.white).append(' ').append(g.black).append(' ').append(rel).append(' ').append(g.time)
				.append(' ').append(g.inc).append(" 39 39 ").append(g.clock[0] / d).append(' ').append(g.clock[1] / d)
				.append(' ').append(p.number).append(' ').append(g.lastVerbose).append(" (0:00.000) ").append(g.lastSan)
				.append(to == g.b ? " 1" : " 0").append(" 1 0");
		return s.toString();
	}

	static String rating(Session s, String type) {
		int i = List.of(TYPES).indexOf(type);
		return s.account == null || i > 2 ? "++++" : "" + s.account.rating[i];
	}

	static String g1(Game g) {
		return "<g1> " + g.nr + " p=0 t=" + g.type() + " r=" + (g.rated ? 1 : 0) + " u=" + (g.w.account == null ? 1 : 0) + ","
				+ (g.b.account == null ? 1 : 0) + " it=" + g.time * 60 + "," + g.time * 60 + " i=" + g.inc + "," + g.inc
				+ " pt=0 rt=0,0 ts=1,1 m=2 n=0";
	}

	static String title(Game g) {
		return g.white + " (" + rating(g.w, g.type()) + ") " + g.black + " (" + rating(g.b, g.type()) + ") " + g.desc();
	}

	/** Starts a game (or resumes the adjourned one g) between white and black and tells both, the followers and the game lists. */
	static synchronized void startGame(Session white, Session black, int time, int inc, boolean rated, Game g) {
		boolean resumed = g != null;
		if (!resumed) {
			g = new Game();
			g.time = time; g.inc = inc; g.rated = rated && white.account != null && black.account != null;
			g.clock[0] = g.clock[1] = time * 60000L;
		}
		adjourned.remove(g);
		g.nr = nextGame++;
		g.w = white; g.b = black; g.white = white.handle; g.black = black.handle;
		g.since = System.currentTimeMillis();
		games.add(g);
		for (Session s : List.of(white, black)) {
			s.game = g;
			s.last = g;
			for (Seek k : new ArrayList<Seek>(seeks))
				if (k.by == s) unseek(k);
			s.send("Creating: " + title(g), g.tag() + (resumed ? "Continuing " : "Creating ") + g.desc() + " match.}", g1(g), style12(g, s));
		}
		for (Session s : online) {
			if (s.gin && s.game != g) s.send(g.tag() + (resumed ? "Continuing " : "Creating ") + g.desc() + " match.}");
			if (s.follow != null && s.game == null && (s.follow.equalsIgnoreCase(g.white) || s.follow.equalsIgnoreCase(g.black))) {
				s.unobserve();
				s.send("You are now observing game " + g.nr + ".");
				s.observe(g);
			}
		}
	}

	static synchronized void endGame(Game g, String why, String result) {
		if (!games.remove(g)) return;
		g.result = result;
		String line = g.tag() + why + "} " + result;
		for (Session s : List.of(g.w, g.b)) {
			s.game = null;
			if (s.account != null && !result.equals("*")) {
				int t = Math.min(2, List.of(TYPES).indexOf(g.type()));
				if (t >= 0) s.account.wld[t][result.equals("1/2-1/2") ? 2 : (s == g.w) == result.equals("1-0") ? 0 : 1]++;
			}
		}
		List<Session> told = new ArrayList<Session>(List.of(g.w, g.b));
		for (Session s : online) if (s.gin || g.observers.contains(s)) if (!told.contains(s)) told.add(s);
		for (Session s : told) s.send(line);
		// Ratings never change in this stub, and every finished game gets "No ratings adjustment
		// done.", unlike FICS, which adjusts ratings after rated games.
		for (Session s : List.of(g.w, g.b)) s.send("No ratings adjustment done.");
		for (Session s : g.observers) s.observing = null;
		g.observers.clear();
		offers.removeIf(o -> o.from == g.w || o.from == g.b);
		if (why.contains("adjourned")) {
			g.adjournedOn = date();
			adjourned.add(g);
		}
	}

	static synchronized void unseek(Seek k) {
		seeks.remove(k);
		for (Session s : online) if (s.seekremove) s.send("<sr> " + k.nr);
	}

	static String seekLine(Seek k) {
		String type = type(k.time, k.inc);
		return "<s> " + k.nr + " w=" + k.by.handle + " ti=" + (k.by.account == null ? "01" : "00") + " rt=" + rating(k.by, type).replace("++++", "0")
				+ " t=" + k.time + " i=" + k.inc + " r=" + (k.rated ? "r" : "u") + " tp=" + type + " c=" + k.color + " rr=0-9999 a=t f=f";
	}

	static void autoflag() {
		while (true) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (Fics.class) {
				for (Game g : new ArrayList<Game>(games)) {
					int side = g.pos.white ? 0 : 1;
					Session waiting = side == 0 ? g.b : g.w;
					if (g.time + g.inc > 0 && g.left(side) < 0 && waiting.autoflag)
						endGame(g, (side == 0 ? g.white : g.black) + " forfeits on time", side == 0 ? "0-1" : "1-0");
				}
			}
		}
	}

	/** One client connection: the login, then one command a line. */
	static class Session {
		final Socket socket;
		OutputStream out;
		InputStream in;
		String handle, follow;
		Account account;
		boolean block, pin, gin, ms, seekinfo, seekremove, autoflag;
		Game game, observing, last;
		final long since = System.currentTimeMillis();

		Session(Socket socket) { this.socket = socket; }

		synchronized void send(String... lines) {
			try {
				for (String l : lines) out.write((l + "\n\r").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// the client has gone; its reader ends the session
			}
		}

		/** One reply: a block (start, id, code, the text, end) in block mode, else the text after a prompt. */
		void reply(String id, int code, String... lines) {
			List<String> l = new ArrayList<String>(List.of(lines.length == 0 ? new String[] { "" } : lines));
			if (block) {
				l.set(0, "\u0015" + id + "\u0016" + code + "\u0016" + l.get(0));
				l.add("\u0017");
			} else l.set(0, "fics% " + l.get(0));
			send(l.toArray(new String[0]));
		}

		/** One line of the client: bytes up to LF, unscrambled, cut at the timestamp. */
		String read() throws IOException {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != 10; buf.write(c))
				if (c < 0) throw new IOException("closed");
			byte[] b = buf.toByteArray();
			int n = b.length - 1; // the trailer's 0x80
			for (int i = 0; i < n; i++) b[i] = (byte) ((((b[i] + 32) & 0x7f) ^ KEY.charAt(i % 50)));
			for (int t = 0; t + 12 <= n; t += 12)
				for (int[] x : new int[][] { { 0, 11 }, { 2, 9 }, { 4, 7 } }) {
					byte y = b[t + x[0]];
					b[t + x[0]] = b[t + x[1]];
					b[t + x[1]] = y;
				}
			int end = 0;
			while (end < n && b[end] != 0x18) end++;
			return new String(b, 0, end, StandardCharsets.UTF_8);
		}

		void run() {
			try {
				out = socket.getOutputStream();
				in = socket.getInputStream();
				if (login()) for (;;) command(read());
			} catch (IOException e) {
				// the connection closed
			} finally {
				leave(true);
			}
		}

		boolean login() throws IOException {
			send("Welcome to the chess server stand-in.", "", "login:");
			read(); // the client's hello
			String name = read().trim();
			if (name.equalsIgnoreCase("guest")) {
				if (guestsBarred) {
					send("Due to abuse problems, guest connections have been prevented.");
					return false;
				}
				synchronized (Fics.class) {
					do {
						handle = "Guest";
						for (int i = 0; i < 4; i++) handle += (char) ('A' + random.nextInt(26));
					} while (find(handle) != null);
				}
				send("Logging you in as \"" + handle + "\"; you may use this name to play unrated games.",
						"Press return to enter the server as \"" + handle + "\":");
				read();
			} else {
				account = accounts.get(name.toLowerCase());
				handle = account == null ? name : account.handle;
				if (account == null) {
					send("\"" + name + "\" is not a registered name.  You may use this name to play unrated games.",
							"Press return to enter the server as \"" + name + "\":");
					read();
				} else {
					send("\"" + handle + "\" is a registered name.  If it is yours, type the password.", "password:");
					if (!read().equals(account.password)) {
						send("", "**** Invalid password! ****", "");
						return false;
					}
				}
			}
			synchronized (Fics.class) {
				for (Session old : new ArrayList<Session>(online))
					if (account != null && old.handle.equals(handle)) {
						old.send("**** " + handle + " has arrived - you can't both be logged in. ****");
						old.leave(false); // its client closes the connection
					}
				online.add(this);
				for (Session s : online) if (s.pin && s != this) s.send(arrival());
			}
			send("", "**** Starting FICS session as " + handle + (account == null ? "(U)" : "") + " ****", "");
			return true;
		}

		String arrival() {
			return "<wa> " + handle + " " + (account == null ? "01" : "00") + (account == null ? "0P0P0P" : account.rating[1] + "P" + account.rating[2] + "P" + account.rating[0] + "P");
		}

		void leave(boolean close) {
			synchronized (Fics.class) {
				if (online.remove(this)) {
					if (account != null) account.lastSeen = date();
					if (game != null) {
						boolean white = game.w == this;
						endGame(game, handle + " forfeits by disconnection", white ? "0-1" : "1-0");
					}
					unobserve();
					for (Seek k : new ArrayList<Seek>(seeks)) if (k.by == this) unseek(k);
					offers.removeIf(o -> o.from == this || o.to == this);
					for (Session s : online) if (s.pin) s.send("<wd> " + handle);
				}
			}
			if (close) try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		void observe(Game g) {
			observing = g;
			g.observers.add(this);
			send("Game " + g.nr + ": " + Fics.title(g), g1(g), style12(g, this));
		}

		void unobserve() {
			if (observing != null) observing.observers.remove(this);
			observing = null;
		}

		void command(String line) {
			String id = "";
			if (block && line.matches("\\d+ .*")) {
				id = line.substring(0, line.indexOf(' '));
				line = line.substring(id.length() + 1);
			}
			String[] w = line.trim().split("\\s+");
			String c = w[0].toLowerCase(), rest = line.trim().substring(w[0].length()).trim();
			synchronized (Fics.class) {
				switch (c) {
				case "": return;
				case "set": case "iset": set(id, c, w); return;
				// This stub only replies to channel adds and removes and keeps no channel list,
				// unlike FICS.
				case "-": case "+": reply(id, 14, "[" + rest + "] " + (c.equals("-") ? "removed from" : "added to") + " your channel list."); return;
				case "finger": reply(id, 37, finger(w.length > 1 ? w[1] : handle)); return;
				case "who": who(id); return;
				case "games": games(id); return;
				case "messages": messages(id); return;
				case "message": message(id, w, rest); return;
				case "clearmessage": case "clearmessages": clearmessage(id, w); return;
				case "stored": stored(id); return;
				case "=notify": case "=censor": showlist(id, c.substring(1)); return;
				case "+notify": case "+censor": case "-notify": case "-censor": list(id, c, w); return;
				case "tell": tell(id, w, rest); return;
				case "follow": case "unfollow": follow(id, c.equals("follow") && w.length > 1 ? w[1] : null); return;
				case "observe": observeCommand(id, w); return;
				case "unobserve": unobserve(); reply(id, 138, "Removing game from observation list."); return;
				case "seek": seek(id, w); return;
				case "play": playSeek(id, w); return;
				case "match": match(id, w); return;
				case "rematch": rematch(id); return;
				case "accept": case "decline": answer(id, c, w); return;
				case "draw": case "abort": case "adjourn": case "takeback": offer(id, c, w); return;
				case "resign": resign(id); return;
				case "flag": flag(id); return;
				}
				if (game != null && game.pos.parse(line) >= 0) {
					if ((game.pos.white ? game.w : game.b) == this) move(game.pos.parse(line));
					else reply(id, 0, "It is not your move.");
					return;
				}
				reply(id, 512, w[0] + ": Command not found.");
			}
		}

		void set(String id, String c, String[] w) {
			String v = w.length > 2 ? w[2] : "", k = w.length > 1 ? w[1] : "";
			boolean on = v.equals("1");
			switch (k) {
			case "block": block = on; return;
			// This stub always answers open, whatever the value, and stores nothing, so match
			// requests are never refused, unlike FICS, where set open 0 closes a player to
			// matches.
			case "open": reply(id, 109, "You are now open to receive match requests."); return;
			case "pin": pin = on; break;
			case "gin": gin = on; break;
			case "ms": ms = on; break;
			case "autoflag": autoflag = on; reply(id, 109, "Auto-flagging " + (on ? "enabled." : "disabled.")); return;
			case "seekremove": seekremove = on; reply(id, 56, "seekremove " + (on ? "set." : "unset.")); return;
			case "seekinfo":
				seekinfo = on;
				List<String> l = new ArrayList<String>(List.of("seekinfo " + (on ? "set." : "unset."), "<sc>"));
				if (on) for (Seek s : seeks) if (s.by != this) l.add(seekLine(s));
				reply(id, 56, l.toArray(new String[0]));
				return;
			// This stub accepts any style number but always sends style-12 lines, unlike FICS,
			// which sends board updates in the chosen style.
			case "style": reply(id, 109, "Style " + v + " set."); return;
			// This stub stores nothing for seek, so seek lines still follow seekinfo alone, unlike
			// FICS, where set seek 0 hides seek ads.
			case "seek": reply(id, 109, on ? "You will now see seek ads." : "You will not see seek ads."); return;
			}
			reply(id, c.equals("iset") ? 56 : 109, k + " " + (v.isEmpty() ? "unset." : "set to " + v + "."));
		}

		String[] finger(String name) {
			Session s = find(name);
			Account a = s != null ? s.account : accounts.get(name.toLowerCase());
			if (s == null && a == null) return new String[] { "There is no player matching the name " + name + "." };
			List<String> l = new ArrayList<String>();
			l.add("Finger of " + (s != null ? s.handle : a.handle) + (a == null ? "(U)" : "") + ":");
			// Idle time is always 0 secs in this stub, unlike FICS, which reports how long the
			// player has been idle.
			l.add(s != null ? "On for: " + (System.currentTimeMillis() - s.since) / 60000 + " mins   Idle: 0 secs" : "Last disconnected: " + a.lastSeen);
			if (s != null && s.game != null) l.add("(playing game " + s.game.nr + ": " + s.game.white + " vs. " + s.game.black + ")");
			if (a == null) l.add(s.handle + " is NOT a registered player.");
			else {
				l.add("          rating     RD      win    loss    draw   total   best");
				String[] names = { "Lightning", "Blitz", "Standard" };
				for (int i : new int[] { 1, 2, 0 })
					l.add(String.format("%-10s %4d %8.1f %8d %7d %7d %7d", names[i], a.rating[i], 50.0, a.wld[i][0], a.wld[i][1], a.wld[i][2],
							a.wld[i][0] + a.wld[i][1] + a.wld[i][2]));
				if (a.note != null) l.add(" 1: " + a.note);
			}
			return l.toArray(new String[0]);
		}

		void who(String id) {
			List<String> l = new ArrayList<String>(List.of("", "Handle            Stand       Blitz       Light", "------------------------------------------------"));
			for (Session s : online) {
				char[] row = " ".repeat(60).toCharArray();
				String h = s.handle + (s.account == null ? "(U)" : "");
				h.getChars(0, Math.min(18, h.length()), row, 10);
				for (int i = 0; i < 3; i++) {
					String r = s.account == null ? "++++" : String.format("%4d", s.account.rating[new int[] { 2, 1, 0 }[i]]);
					r.getChars(0, 4, row, 28 + 12 * i);
				}
				l.add(new String(row));
			}
			l.add(" " + online.size() + " Players Displayed.");
			reply(id, 146, l.toArray(new String[0]));
		}

		void games(String id) {
			if (games.isEmpty()) {
				reply(id, 43, "There are no games in progress.");
				return;
			}
			List<String> l = new ArrayList<String>(List.of(""));
			for (Game g : games)
				l.add(String.format("%4d %4s %-11s %4s %-11s [ %c%c%3d %3d] %s - %s (39-39) %s: %2d", g.nr, rating(g.w, g.type()), g.white,
						rating(g.b, g.type()), g.black, g.type().charAt(0), g.rated ? 'r' : 'u', g.time, g.inc, clock(g.left(0)),
						clock(g.left(1)), g.pos.white ? "W" : "B", g.pos.number));
			l.add("  " + games.size() + " games displayed.");
			reply(id, 43, l.toArray(new String[0]));
		}

		String clock(long ms) { return ms / 60000 + ":" + String.format("%02d", Math.max(0, ms) / 1000 % 60); }

		void messages(String id) {
			if (account == null || account.messages.isEmpty()) {
				reply(id, 74, account == null ? "Only registered players can have messages." : "You have no messages.");
				return;
			}
			List<String> l = new ArrayList<String>(List.of("Messages:"));
			for (int i = 0; i < account.messages.size(); i++) l.add((i + 1) + ". " + account.messages.get(i));
			reply(id, 74, l.toArray(new String[0]));
		}

		void message(String id, String[] w, String rest) {
			Account to = w.length > 2 ? accounts.get(w[1].toLowerCase()) : null;
			if (account == null) reply(id, 67, "Only registered players can use the message command.");
			else if (to == null) reply(id, 67, "There is no registered player named " + (w.length > 1 ? w[1] : "") + ".");
			else if (to.censor.contains(handle)) reply(id, 67, "Player \"" + to.handle + "\" is censoring you.");
			else {
				String m = handle + " at " + date() + ": " + rest.substring(w[1].length()).trim();
				to.messages.add(m);
				reply(id, 67, "The following message was sent to " + to.handle + ":", m);
				Session s = find(to.handle);
				if (s != null && s.handle.equals(to.handle)) s.send("The following message was received:", m);
			}
		}

		void clearmessage(String id, String[] w) {
			int n = w.length > 1 && w[1].matches("\\d+") ? Integer.parseInt(w[1]) : 0;
			if (account == null || n < 1 || n > account.messages.size()) reply(id, 24, "You have no message " + n + ".");
			else {
				account.messages.remove(n - 1);
				reply(id, 24, "Message " + n + " cleared.");
			}
		}

		void stored(String id) {
			List<String> l = new ArrayList<String>(List.of("Stored games for " + handle + ":"));
			int n = 0;
			for (Game g : adjourned) {
				boolean white = g.white.equals(handle);
				if (!white && !g.black.equals(handle)) continue;
				String row = String.format("%2d: %c %-10s N [ %c%c%3d %3d] 39-39 %s%d", ++n, white ? 'W' : 'B', white ? g.black : g.white,
						g.type().charAt(0), g.rated ? 'r' : 'u', g.time, g.inc, g.pos.white ? "W" : "B", g.pos.number);
				l.add(String.format("%-52s", row) + g.adjournedOn);
			}
			if (n == 0) l.set(0, handle + " has no adjourned games.");
			reply(id, 127, l.toArray(new String[0]));
		}

		void showlist(String id, String which) {
			List<String> list = account == null ? new ArrayList<String>() : which.equals("notify") ? account.notify : account.censor;
			List<String> l = new ArrayList<String>(List.of("-- " + which + " list: " + list.size() + " names --"));
			if (!list.isEmpty()) l.add(String.join("   ", list));
			reply(id, 111, l.toArray(new String[0]));
		}

		void list(String id, String c, String[] w) {
			String which = c.substring(1), name = w.length > 1 ? w[1] : "";
			Session s = find(name);
			Account a = accounts.get(name.toLowerCase());
			String h = a != null ? a.handle : s != null ? s.handle : null;
			boolean add = c.startsWith("+");
			if (account == null) { reply(id, add ? 12 : 129, "Only registered players can have lists."); return; }
			if (h == null) { reply(id, add ? 12 : 129, "There is no player matching the name " + name + "."); return; }
			List<String> list = which.equals("notify") ? account.notify : account.censor;
			if (add) {
				if (!list.contains(h)) list.add(h);
				reply(id, 12, "[" + h + "] added to your " + which + " list.");
			} else reply(id, 129, "[" + h + "] " + (list.remove(h) ? "removed from" : "is not in") + " your " + which + " list.");
		}

		void tell(String id, String[] w, String rest) {
			Session s = w.length > 2 ? find(w[1]) : null;
			if (s == null) { reply(id, 132, (w.length > 1 ? w[1] : "") + " is not logged in."); return; }
			if (s.account != null && s.account.censor.contains(handle)) { reply(id, 132, "Player \"" + s.handle + "\" is censoring you."); return; }
			s.send(handle + (account == null ? "(U)" : "") + " tells you: " + rest.substring(w[1].length()).trim(), "fics% ");
			reply(id, 132, "(told " + s.handle + ")");
		}

		void follow(String id, String who) {
			if (who != null && who.startsWith("/")) {
				String type = who.equals("/l") ? "lightning" : who.equals("/s") ? "standard" : "blitz";
				Game best = null;
				// Follow /b, /l or /s picks the last game of that type in the list in this stub,
				// unlike FICS, which follows the best-rated game of the type.
				for (Game g : games) if (g.type().equals(type)) best = g;
				if (best == null) { reply(id, 41, "There is no " + type + " game in progress to follow."); return; }
				who = best.white;
			}
			Session s = who == null ? null : find(who);
			if (who != null && s == null) { reply(id, 41, who + " is not logged in."); return; }
			follow = s == null ? null : s.handle;
			if (follow == null) { reply(id, 41, "You will not follow any player's games."); return; }
			reply(id, 41, "You will now be following " + follow + "'s games.");
			if (s.game != null && game == null) {
				unobserve();
				send("You are now observing game " + s.game.nr + ".");
				observe(s.game);
			}
		}

		void observeCommand(String id, String[] w) {
			Game g = null;
			for (Game x : games) if (w.length > 1 && (("" + x.nr).equals(w[1]) || x.white.equalsIgnoreCase(w[1]) || x.black.equalsIgnoreCase(w[1]))) g = x;
			if (g == null) { reply(id, 80, "There is no such game."); return; }
			// Observing drops any game already observed, so a session watches at most one game in
			// this stub, unlike FICS, which lets a player observe several games at once.
			unobserve();
			reply(id, 80, "You are now observing game " + g.nr + ".");
			observe(g);
		}

		void seek(String id, String[] w) {
			Seek k = new Seek();
			k.by = this;
			k.time = w.length > 1 ? Integer.parseInt(w[1]) : 5;
			k.inc = w.length > 2 ? Integer.parseInt(w[2]) : 0;
			k.rated = w.length > 3 && w[3].equals("rated") && account != null;
			k.color = w.length > 4 ? Character.toUpperCase(w[4].charAt(0)) : '?';
			k.nr = nextSeek++;
			seeks.add(k);
			int saw = 0;
			for (Session s : online)
				if (s.seekinfo && s != this && s.game == null) {
					s.send(seekLine(k));
					saw++;
				}
			reply(id, 155, "Your seek has been posted with index " + k.nr + ".", "(" + saw + " player(s) saw the seek.)");
		}

		void playSeek(String id, String[] w) {
			Seek k = null;
			for (Seek s : seeks) if (w.length > 1 && ("" + s.nr).equals(w[1])) k = s;
			if (k == null || k.by == this) { reply(id, 158, "That seek is not available."); return; }
			boolean seekerWhite = k.color == 'W' || (k.color == '?' && random.nextBoolean());
			reply(id, 158, "You accept the seek of " + k.by.handle + ".");
			startGame(seekerWhite ? k.by : this, seekerWhite ? this : k.by, k.time, k.inc, k.rated, null);
		}

		void match(String id, String[] w) {
			Session s = w.length > 1 ? find(w[1]) : null;
			if (s == null) { reply(id, 73, (w.length > 1 ? w[1] : "") + " is not logged in."); return; }
			if (s == this) { reply(id, 73, "You can't match yourself."); return; }
			String color = w.length > 5 ? w[5] : "";
			Offer o = new Offer();
			o.nr = nextOffer++; o.type = "match"; o.from = this; o.to = s;
			Game stored = null;
			for (Game g : adjourned) if (g.white.equals(handle) && g.black.equals(s.handle) || g.black.equals(handle) && g.white.equals(s.handle)) stored = g;
			if (stored != null) o.params = storedTitle(stored, stored.white.equals(handle)) + " (adjourned)";
			else {
				Game g = new Game();
				g.time = w.length > 2 ? Integer.parseInt(w[2]) : 5;
				g.inc = w.length > 3 ? Integer.parseInt(w[3]) : 0;
				g.rated = w.length > 4 && w[4].equals("rated") && account != null && s.account != null;
				o.params = handle + " (" + rating(this, g.type()) + ") " + s.handle + " (" + rating(s, g.type()) + ") " + g.desc()
						+ (color.isEmpty() ? "" : " [" + color + "]");
			}
			offers.add(o);
			s.send("Challenge: " + o.params + ".", "<pf> " + o.nr + " w=" + handle + " t=match p=" + o.params,
					"You can \"accept\" or \"decline\", or propose different parameters.");
			reply(id, 73, "Issuing: " + o.params + ".");
		}

		String storedTitle(Game g, boolean white) {
			return g.white + " (" + rating(white ? this : find(g.white), g.type()) + ") " + g.black + " (" + rating(white ? find(g.black) : this, g.type()) + ") " + g.desc();
		}

		void rematch(String id) {
			Session s = last == null ? null : find(last.other(this).handle);
			if (s == null) { reply(id, 102, "You have no previous opponent online."); return; }
			match(id, ("match " + s.handle + " " + last.time + " " + last.inc + " " + (last.rated ? "rated" : "unrated")).split(" "));
		}

		void answer(String id, String c, String[] w) {
			Offer o = null;
			for (Offer x : offers) if (x.to == this && (w.length < 2 || ("" + x.nr).equals(w[1]))) o = x;
			if (o == null) { reply(id, c.equals("accept") ? 11 : 33, "There are no offers pending to you."); return; }
			offers.remove(o);
			String what = o.type.equals("match") ? "match offer" : o.type + " request";
			if (c.equals("decline")) {
				reply(id, 33, "You decline the " + what + " from " + o.from.handle + ".");
				o.from.send(handle + " declines the " + what + ".");
				return;
			}
			reply(id, 11, "You accept the " + what + " from " + o.from.handle + ".");
			o.from.send(handle + " accepts the " + what + ".");
			agree(o);
		}

		void agree(Offer o) {
			Game g = o.from.game;
			switch (o.type) {
			case "match":
				if (o.params.endsWith("(adjourned)")) {
					for (Game a : new ArrayList<Game>(adjourned))
						if (o.params.startsWith(a.white + " ") && o.params.contains(") " + a.black + " ("))
							startGame(find(a.white), find(a.black), a.time, a.inc, a.rated, a);
					return;
				}
				String[] p = o.params.split(" ");
				int time = Integer.parseInt(p[6]), inc = Integer.parseInt(p[7]);
				boolean fromWhite = o.params.endsWith("[white]") || !o.params.endsWith("[black]") && random.nextBoolean();
				startGame(fromWhite ? o.from : this, fromWhite ? this : o.from, time, inc, p[4].equals("rated"), null);
				return;
			case "draw": endGame(g, "Game drawn by mutual agreement", "1/2-1/2"); return;
			case "abort": endGame(g, "Game aborted by mutual agreement", "*"); return;
			case "adjourn": endGame(g, "Game adjourned by mutual agreement", "*"); return;
			case "takeback":
				int n = Math.min(g.ply, Integer.parseInt(o.params));
				for (int i = 0; i < n; i++) g.pos = g.history.remove(g.history.size() - 1);
				g.ply -= n;
				g.lastSan = g.lastVerbose = "none";
				g.since = System.currentTimeMillis();
				relay(g);
			}
		}

		void offer(String id, String c, String[] w) {
			int code = c.equals("draw") ? 34 : c.equals("abort") ? 10 : c.equals("adjourn") ? 13 : 131;
			if (game == null) { reply(id, code, "You are not playing a game."); return; }
			Session them = game.other(this);
			if (c.equals("abort") && game.ply < 2) {
				reply(id, code, "The game has been aborted.");
				endGame(game, "Game aborted on move 1", "*");
				return;
			}
			if (c.equals("adjourn") && (account == null || them.account == null)) { reply(id, code, "Only games between registered players can be adjourned."); return; }
			for (Offer x : offers)
				if (x.from == them && x.to == this && x.type.equals(c)) {
					offers.remove(x);
					reply(id, code, "You accept the " + c + " request from " + them.handle + ".");
					them.send(handle + " accepts the " + c + " request.");
					agree(x);
					return;
				}
			Offer o = new Offer();
			o.nr = nextOffer++; o.type = c; o.from = this; o.to = them;
			o.params = c.equals("takeback") ? (w.length > 1 ? w[1] : "1") : "#";
			offers.add(o);
			String text = c.equals("draw") ? handle + " offers you a draw." : c.equals("takeback") ? handle + " would like to take back " + o.params + " half move(s)."
					: handle + " would like to " + c + " the game; type \"" + c + "\" to accept.";
			them.send(text, "<pf> " + o.nr + " w=" + handle + " t=" + c + " p=" + o.params);
			reply(id, code, (c.equals("draw") ? "Draw" : c.substring(0, 1).toUpperCase() + c.substring(1)) + " request sent.");
		}

		void resign(String id) {
			if (game == null) { reply(id, 103, "You are not playing a game."); return; }
			reply(id, 103, "You resign.");
			endGame(game, handle + " resigns", game.w == this ? "0-1" : "1-0");
		}

		void flag(String id) {
			if (game == null) { reply(id, 38, "You are not playing a game."); return; }
			int side = game.w == this ? 1 : 0;
			if (game.left(side) >= 0 || game.time + game.inc == 0) { reply(id, 38, "Your opponent is not out of time."); return; }
			reply(id, 38, "");
			endGame(game, game.other(this).handle + " forfeits on time", side == 0 ? "0-1" : "1-0");
		}

		void move(int m) {
			Game g = game;
			long took = System.currentTimeMillis() - g.since;
			play(g, m, took);
			relay(g);
			boolean none = g.pos.legalMoves().isEmpty();
			if (none && g.pos.inCheck()) endGame(g, (g.pos.white ? g.white : g.black) + " checkmated", g.pos.white ? "0-1" : "1-0");
			else if (none) endGame(g, "Game drawn by stalemate", "1/2-1/2");
		}

		static void relay(Game g) {
			for (Session s : List.of(g.w, g.b)) s.send(style12(g, s));
			for (Session s : g.observers) s.send(style12(g, s));
		}
	}
}
