// Stand-in: the endgame tablebase that the Endgames board asks (www.k4it.de/egtb/fetch.php?...&fen=<FEN>). It holds
// no tables: it reads the FEN of the request, finds the legal moves with its own small move generator and rates each
// with a small search of its own: a mate it finds within DEPTH plies gives that distance, past its depth material
// decides (a side with a bare king or a lone minor piece can't win), bare kings draw. The reply has the form the app
// parses: "<reqid>|value|<result>\n<from>-<to>[-<promotion>]: <result>\n...NEXTCOLOR\n<result>\n<moves>", squares
// a1=0 .. h8=63, results "Win in N", "Lose in N", "Draw" (the header for the side to move, each move for the side
// making it); the answer for the side to move stands in both blocks.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Tablebase implements HttpHandler {
	static final int DEPTH = 5; // plies, the move itself included: mates in up to 3 moves
	static final int MATE = 100000, MATERIAL = 1000;
	static final int[] VALUE = { 0, 1, 3, 3, 5, 9, 0 }; // -, P, N, B, R, Q, K
	static final int[][] KNIGHT = { { 1, 2 }, { 2, 1 }, { 2, -1 }, { 1, -2 }, { -1, -2 }, { -2, -1 }, { -2, 1 }, { -1, 2 } };
	static final int[][] KING = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 } };
	static final int[][] BISHOP = { { 1, 1 }, { -1, 1 }, { -1, -1 }, { 1, -1 } };
	static final int[][] ROOK = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };

	@Override
	public void handle(HttpExchange x) throws IOException {
		String query = x.getRequestURI().getQuery();
		if (!x.getRequestURI().getPath().equals("/egtb/fetch.php") || query == null) {
			Web.reply(x, 404, "text/plain", "Not found");
			return;
		}
		String fen = "", reqid = "";
		for (String part : query.split("&")) {
			if (part.startsWith("fen=")) fen = part.substring(4);
			if (part.startsWith("reqid=")) reqid = part.substring(6);
		}
		Web.reply(x, 200, "text/plain", answer(reqid, fen));
	}

	static String answer(String reqid, String fen) {
		Position p = Position.parse(fen);
		if (p == null) return reqid + "|value|Not found\nNEXTCOLOR\nNot found\n";
		StringBuilder lines = new StringBuilder();
		int best = -2 * MATE;
		for (int m : p.legalMoves(999)) {
			int s = -search(p.play(m), DEPTH - 1, 1, -2 * MATE, 2 * MATE);
			best = Math.max(best, s);
			int from = m & 63, to = m >> 6 & 63, promo = m >> 12;
			lines.append(from).append('-').append(to);
			// promotion codes: 2 queen, 3 rook, 4 bishop, 5 knight; 6 more for black
			if (promo != 0) lines.append('-').append(7 - promo + 6 * p.side);
			lines.append(": ").append(text(s)).append('\n');
		}
		String head = best > -2 * MATE ? text(best) : p.attacked(p.king(p.side), 1 - p.side) ? "Lose in 0" : "Draw";
		return reqid + "|value|" + head + "\n" + lines + "NEXTCOLOR\n" + head + "\n" + lines;
	}

	/** The result for the side that made the move rated s; a mate at ply k, or past the horizon the first ply a mate could come. */
	static String text(int s) {
		if (s == 0) return "Draw";
		int ply = Math.abs(s) > MATE / 2 ? MATE - Math.abs(s) : DEPTH + 1 + (DEPTH + (s > 0 ? 0 : 1)) % 2;
		return s > 0 ? "Win in " + (ply + 1) / 2 : "Lose in " + ply / 2;
	}

	/** Negamax with alpha-beta: the value of p for its side to move, found ply plies from the asked position. */
	static int search(Position p, int depth, int ply, int alpha, int beta) {
		List<Integer> moves = p.legalMoves(depth == 0 ? 1 : 999); // at the horizon one move tells mate and stalemate apart
		if (moves.isEmpty()) return p.attacked(p.king(p.side), 1 - p.side) ? -(MATE - ply) : 0;
		int own = p.material(p.side), other = p.material(1 - p.side);
		if (!p.canMate(0) && !p.canMate(1)) return 0;
		if (depth == 0) {
			if (own > other) return p.canMate(p.side) ? MATERIAL + own - other : 0;
			if (own < other) return p.canMate(1 - p.side) ? -MATERIAL + own - other : 0;
			return 0;
		}
		moves.sort((a, c) -> (p.b[c >> 6 & 63] != 0 ? 1 : 0) - (p.b[a >> 6 & 63] != 0 ? 1 : 0)); // captures first
		for (int m : moves) {
			int s = -search(p.play(m), depth - 1, ply + 1, -beta, -alpha);
			if (s >= beta) return s;
			if (s > alpha) alpha = s;
		}
		return alpha;
	}

	/** A position: b[sq] is +piece for white, -piece for black (1 P .. 6 K), sq = rank * 8 + file (a1 = 0). */
	static class Position {
		int[] b = new int[64];
		int side, castle, ep = -1; // castle: 1 K, 2 Q, 4 k, 8 q

		/** Reads a FEN leniently: digits add up, empty rank fields are empty ranks, castling letters in any order. */
		static Position parse(String fen) {
			String[] f = fen.trim().split(" ");
			String[] ranks = f[0].split("/", -1);
			if (ranks.length != 8) return null;
			Position p = new Position();
			for (int r = 0; r < 8; r++) {
				int x = 0;
				for (char c : ranks[r].toCharArray()) {
					if (Character.isDigit(c)) x += c - '0';
					else {
						int t = "pnbrqk".indexOf(Character.toLowerCase(c)) + 1;
						if (t == 0 || x > 7) return null;
						p.b[(7 - r) * 8 + x++] = Character.isUpperCase(c) ? t : -t;
					}
				}
			}
			p.side = f.length > 1 && f[1].equals("b") ? 1 : 0;
			if (f.length > 2)
				for (char c : f[2].toCharArray()) p.castle |= c == 'K' ? 1 : c == 'Q' ? 2 : c == 'k' ? 4 : c == 'q' ? 8 : 0;
			if (f.length > 3 && f[3].matches("[a-h][36]")) p.ep = (f[3].charAt(1) - '1') * 8 + f[3].charAt(0) - 'a';
			// both kings, and the side that has just moved not left in check
			if (p.king(0) < 0 || p.king(1) < 0 || p.attacked(p.king(1 - p.side), p.side)) return null;
			return p;
		}

		int king(int s) {
			for (int sq = 0; sq < 64; sq++) if (b[sq] == (s == 0 ? 6 : -6)) return sq;
			return -1;
		}

		int material(int s) {
			int sum = 0;
			for (int v : b) if (v != 0 && (v > 0) == (s == 0)) sum += VALUE[Math.abs(v)];
			return sum;
		}

		/** A pawn, rook or queen, or two minor pieces. */
		boolean canMate(int s) {
			int minors = 0;
			for (int v : b) {
				if (v == 0 || (v > 0) != (s == 0)) continue;
				int t = Math.abs(v);
				if (t == 1 || t == 4 || t == 5) return true;
				if (t == 2 || t == 3) minors++;
			}
			return minors >= 2;
		}

		int at(int x, int y) {
			return x < 0 || x > 7 || y < 0 || y > 7 ? 99 : b[y * 8 + x];
		}

		/** Whether side s attacks square sq. */
		boolean attacked(int sq, int s) {
			int x = sq % 8, y = sq / 8, sign = s == 0 ? 1 : -1;
			if (at(x - 1, y - sign) == sign || at(x + 1, y - sign) == sign) return true;
			for (int[] d : KNIGHT) if (at(x + d[0], y + d[1]) == 2 * sign) return true;
			for (int[] d : KING) if (at(x + d[0], y + d[1]) == 6 * sign) return true;
			for (int[][] dirs : new int[][][] { BISHOP, ROOK })
				for (int[] d : dirs) {
					int i = 1, v;
					while ((v = at(x + i * d[0], y + i * d[1])) == 0) i++;
					if (v == 5 * sign || v == (dirs == BISHOP ? 3 : 4) * sign) return true;
				}
			return false;
		}

		/** Up to max moves as from | to << 6 | promotion << 12 (2 N, 3 B, 4 R, 5 Q), those that leave the own king safe. */
		List<Integer> legalMoves(int max) {
			List<Integer> out = new ArrayList<Integer>();
			int sign = side == 0 ? 1 : -1;
			for (int sq = 0; sq < 64; sq++) {
				int v = b[sq] * sign, x = sq % 8, y = sq / 8;
				if (v <= 0) continue;
				if (v == 1) {
					if (at(x, y + sign) == 0) {
						pawn(out, sq, sq + 8 * sign);
						if (y == 1 + 5 * side && at(x, y + 2 * sign) == 0) out.add(sq | (sq + 16 * sign) << 6);
					}
					for (int dx = -1; dx <= 1; dx += 2) {
						int t = at(x + dx, y + sign);
						if (t != 99 && (t * sign < 0 || (x + dx) + (y + sign) * 8 == ep)) pawn(out, sq, (y + sign) * 8 + x + dx);
					}
				}
				else if (v == 2 || v == 6) {
					for (int[] d : v == 2 ? KNIGHT : KING) {
						int t = at(x + d[0], y + d[1]);
						if (t != 99 && t * sign <= 0) out.add(sq | ((y + d[1]) * 8 + x + d[0]) << 6);
					}
				}
				else {
					for (int[][] dirs : new int[][][] { BISHOP, ROOK }) {
						if ((dirs == BISHOP && v == 4) || (dirs == ROOK && v == 3)) continue;
						for (int[] d : dirs)
							for (int i = 1;; i++) {
								int t = at(x + i * d[0], y + i * d[1]);
								if (t == 99 || t * sign > 0) break;
								out.add(sq | ((y + i * d[1]) * 8 + x + i * d[0]) << 6);
								if (t != 0) break;
							}
					}
				}
			}
			// castling: king and rook at home, the squares between empty, the king's path not attacked
			int home = 56 * side, k = 6 * sign, r = 4 * sign;
			if (b[home + 4] == k && !attacked(home + 4, 1 - side)) {
				if ((castle & (1 << 2 * side)) != 0 && b[home + 7] == r && b[home + 5] == 0 && b[home + 6] == 0
						&& !attacked(home + 5, 1 - side)) out.add(home + 4 | (home + 6) << 6);
				if ((castle & (2 << 2 * side)) != 0 && b[home] == r && b[home + 1] == 0 && b[home + 2] == 0 && b[home + 3] == 0
						&& !attacked(home + 3, 1 - side)) out.add(home + 4 | (home + 2) << 6);
			}
			List<Integer> legal = new ArrayList<Integer>();
			for (int i = 0; i < out.size() && legal.size() < max; i++) {
				Position q = play(out.get(i));
				if (!q.attacked(q.king(side), q.side)) legal.add(out.get(i));
			}
			return legal;
		}

		void pawn(List<Integer> out, int from, int to) {
			if (to / 8 == 0 || to / 8 == 7) for (int t = 5; t >= 2; t--) out.add(from | to << 6 | t << 12);
			else out.add(from | to << 6);
		}

		Position play(int m) {
			Position q = new Position();
			q.b = b.clone();
			int from = m & 63, to = m >> 6 & 63, promo = m >> 12, v = b[from], sign = side == 0 ? 1 : -1;
			q.b[from] = 0;
			q.b[to] = promo != 0 ? promo * sign : v;
			if (Math.abs(v) == 1 && to == ep) q.b[to - 8 * sign] = 0;
			if (Math.abs(v) == 6 && Math.abs(to - from) == 2) {
				q.b[(from + to) / 2] = q.b[to > from ? from + 3 : from - 4];
				q.b[to > from ? from + 3 : from - 4] = 0;
			}
			q.ep = Math.abs(v) == 1 && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
			q.castle = castle;
			for (int sq : new int[] { from, to }) {
				if (sq == 4) q.castle &= ~3;
				if (sq == 60) q.castle &= ~12;
				if (sq == 7) q.castle &= ~1;
				if (sq == 0) q.castle &= ~2;
				if (sq == 63) q.castle &= ~4;
				if (sq == 56) q.castle &= ~8;
			}
			q.side = 1 - side;
			return q;
		}
	}
}
