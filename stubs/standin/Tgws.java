// Stand-in: the cloud game server (TGWS) at the address of -Dtgws.url, a handler of the web stand-in. It keeps the
// accounts and games of stubs/standin/tgws.txt in memory (tests add games with addGame) and answers each action
// the app sends (GET ...?action=name&...) in the form the app reads: login and get_profile (an array, [0].retval,
// [1] the profile with the user's games not yet acknowledged), poll ({mx, cx}), game (the game), move, offer_draw,
// finish_game, ack_finish, notify ({retval, ...}), get_chat and send_chat. A game: u1 (white) and u2, s 1 in play,
// 3 finished and waiting for pta to acknowledge it, 4 acknowledged; ps 1 draw offered, else the finish reason
// (4 abort, 5 resign, 6 draw accepted, 7 flag claimed, 8 mate); res 0 none, 1 white wins, 2 black wins, 3 draw;
// m the moves, mx counts changes of the game, cx of its chat; fast games keep each side's time (t1, t2 in
// seconds, counted up to the reply); ratings in tenths (r1o/r1n before/after), Elo with K 20 for rated games.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tgws implements HttpHandler {
	static final Map<String, String[]> users = new HashMap<String, String[]>(); // name -> password, rating
	static final List<Game> games = new ArrayList<Game>();

	static class Game {
		int id, fast, rated, s = 1, ps, pta, res, mx = 1, cx, mxMove, drawBy = -1;
		String u1, u2;
		String moves = "";
		long[] ms = new long[2];
		long since = System.currentTimeMillis();
		int[] ro = new int[2], rn = new int[2];
		final List<String> chat = new ArrayList<String>();
	}

	static {
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/standin/tgws.txt"))) {
				String[] f = line.trim().split("\\s+");
				if (f[0].equals("user")) users.put(f[1], new String[] { f[2], f[3] });
				else if (f[0].equals("game")) {
					Game g = addGame(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]));
					for (int i = 5; i < f.length; i++) g.moves += (i > 5 ? " " : "") + f[i];
					g.pta = f.length - 5 & 1;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new game in play of two accounts, white u1 to move; seconds per side for a fast game, 0 for a slow one. */
	static synchronized Game addGame(String u1, String u2, int seconds, int rated) {
		Game g = new Game();
		g.id = games.size() + 1;
		g.u1 = u1;
		g.u2 = u2;
		g.fast = seconds > 0 ? 1 : 0;
		g.ms[0] = g.ms[1] = seconds * 1000L;
		g.rated = rated;
		g.ro[0] = g.rn[0] = Integer.parseInt(users.get(u1)[1]);
		g.ro[1] = g.rn[1] = Integer.parseInt(users.get(u2)[1]);
		games.add(g);
		return g;
	}

	public static int addGame(String u1, String u2, int seconds) {
		return addGame(u1, u2, seconds, 1).id;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = x.getRequestURI().getRawQuery();
		for (String kv : (query == null ? "" : query).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		String body;
		synchronized (Tgws.class) {
			body = answer(q);
		}
		if (body == null) Web.reply(x, 404, "text/plain", "Not found");
		else Web.reply(x, 200, "application/json", body);
	}

	static String answer(Map<String, String> q) {
		String action = String.valueOf(q.get("action")), user = q.get("username");
		if (action.equals("login")) {
			String[] u = users.get(user);
			if (u == null) return "[{\"retval\":2}]";
			if (!u[0].equals(q.get("password"))) return "[{\"retval\":1}]";
			return "[{\"retval\":0}," + profile(user) + "]";
		}
		if (action.equals("get_profile")) {
			return users.containsKey(user) ? "[{\"retval\":0}," + profile(user) + "]" : "[{\"retval\":4}]";
		}
		if (action.equals("notify")) {
			return "{\"retval\":" + (users.containsKey(user) ? 0 : 4) + "}";
		}
		int id = q.containsKey("id") ? Integer.parseInt(q.get("id")) : 0;
		if (id < 1 || id > games.size()) return null;
		Game g = games.get(id - 1);
		switch (action) {
		case "poll":
			return "{\"mx\":" + g.mx + ",\"cx\":" + g.cx + "}";
		case "game":
			return game(g);
		case "get_chat":
			return "[{\"chat\":" + quote(chat(g)) + ",\"cx\":" + g.cx + "}]";
		case "send_chat":
			g.chat.add("{\"side\":" + Integer.parseInt(q.get("side")) + ",\"text\":" + quote(q.get("text")) + ",\"t\":"
					+ System.currentTimeMillis() / 1000 + "}");
			return "{\"retval\":0,\"cx\":" + ++g.cx + "}";
		case "move":
			// a move made on a game older than the last move, or after the end, is refused
			if (g.s >= 3 || Integer.parseInt(q.get("cntr")) < g.mxMove) return "{\"retval\":2}";
			clock(g);
			String move = q.get("move");
			g.moves = g.moves.isEmpty() ? move : g.moves + " " + move;
			if (g.ps == 1 && g.drawBy != g.pta) g.ps = 0; // the offer is declined
			g.pta = 1 - g.pta;
			g.mxMove = ++g.mx;
			if (move.endsWith("#")) finish(g, 8, 2 - g.pta);
			return "{\"retval\":0,\"mx\":" + g.mx + "}";
		case "offer_draw":
			if (g.s >= 3) return "{\"retval\":2}";
			g.ps = 1;
			g.drawBy = Integer.parseInt(q.get("who"));
			g.mx++;
			return "{\"retval\":0}";
		case "finish_game": {
			int who = Integer.parseInt(q.get("who")), reason = Integer.parseInt(q.get("reason"));
			clock(g);
			boolean allowed = g.s < 3 && (reason == 5
					|| reason == 4 && countMoves(g) < 6
					|| reason == 6 && g.ps == 1 && g.drawBy != who
					|| reason == 7 && g.fast == 1 && g.pta != who && g.ms[g.pta] <= 0);
			if (!allowed) return "{\"retval\":2}";
			finish(g, reason, Integer.parseInt(q.get("result")));
			g.pta = 1 - who;
			return "{\"retval\":0,\"r1o\":" + g.ro[0] + ",\"r1n\":" + g.rn[0] + ",\"r2o\":" + g.ro[1] + ",\"r2n\":" + g.rn[1] + "}";
		}
		case "ack_finish":
			if (g.s != 3) return "{\"retval\":2}";
			g.s = 4;
			g.mx++;
			return "{\"retval\":0}";
		default:
			return null;
		}
	}

	static int countMoves(Game g) {
		return g.moves.isEmpty() ? 0 : g.moves.split(" ").length;
	}

	/** Charges the side to move of a fast game with the time since the last change. */
	static void clock(Game g) {
		long now = System.currentTimeMillis();
		if (g.fast == 1 && g.s < 3) g.ms[g.pta] -= now - g.since;
		g.since = now;
	}

	static void finish(Game g, int reason, int result) {
		g.s = 3;
		g.ps = reason;
		g.res = result;
		g.mx++;
		if (g.rated == 1 && result > 0) {
			double score = result == 3 ? 0.5 : result == 1 ? 1 : 0;
			double expected = 1 / (1 + Math.pow(10, (g.ro[1] - g.ro[0]) / 4000.0));
			int d = (int) Math.round(200 * (score - expected));
			g.rn[0] = g.ro[0] + d;
			g.rn[1] = g.ro[1] - d;
			users.get(g.u1)[1] = String.valueOf(g.rn[0]);
			users.get(g.u2)[1] = String.valueOf(g.rn[1]);
		}
	}

	static String profile(String user) {
		StringBuilder b = new StringBuilder("{\"username\":" + quote(user) + ",\"rating\":" + users.get(user)[1] + ",\"games\":[");
		String sep = "";
		for (Game g : games)
			if (g.s < 4 && (g.u1.equals(user) || g.u2.equals(user))) {
				b.append(sep).append(game(g));
				sep = ",";
			}
		return b.append("]}").toString();
	}

	static String game(Game g) {
		long running = g.fast == 1 && g.s < 3 ? System.currentTimeMillis() - g.since : 0;
		// seconds left, rounded up: a clock shown from them reaches zero no sooner than the server's
		long t1 = Math.floorDiv(g.ms[0] - (g.pta == 0 ? running : 0) + 999, 1000);
		long t2 = Math.floorDiv(g.ms[1] - (g.pta == 1 ? running : 0) + 999, 1000);
		return "{\"id\":" + g.id + ",\"u1\":" + quote(g.u1) + ",\"u2\":" + quote(g.u2) + ",\"fast\":" + g.fast + ",\"rated\":" + g.rated
				+ ",\"s\":" + g.s + ",\"ps\":" + g.ps + ",\"pta\":" + g.pta + ",\"res\":" + g.res + ",\"m\":" + quote(g.moves)
				+ ",\"mx\":" + g.mx + ",\"cx\":" + g.cx + ",\"chat\":" + quote(chat(g)) + ",\"t1\":" + t1 + ",\"t2\":" + t2
				+ ",\"r1o\":" + g.ro[0] + ",\"r1n\":" + g.rn[0] + ",\"r2o\":" + g.ro[1] + ",\"r2n\":" + g.rn[1] + "}";
	}

	static String chat(Game g) {
		return "[" + String.join(",", g.chat) + "]";
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}
