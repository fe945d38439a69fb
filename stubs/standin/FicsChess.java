// Stand-in: the chess rules of the chess server stand-in (Fics), plain Java: one position (board, side to move,
// castling rights, e.p. file, move counters), its legal moves, a move read from the client's text (e2e4, e7e8=Q,
// O-O or SAN), SAN and the verbose move for style 12, check, mate and stalemate; a position read from a FEN (Tablebase).
package standin;

import java.util.ArrayList;
import java.util.List;

class FicsChess {
	char[] b = ("RNBQKBNRPPPPPPPP" + "-".repeat(32) + "pppppppprnbqkbnr").toCharArray(); // a1=0 .. h8=63
	boolean white = true, wk = true, wq = true, bk = true, bq = true;
	int ep = -1, half, number = 1; // ep: file of a pawn that just moved two squares
	static final int[][] KNIGHT = { { 1, 2 }, { 2, 1 }, { 2, -1 }, { 1, -2 }, { -1, -2 }, { -2, -1 }, { -2, 1 }, { -1, 2 } };
	static final int[][] KING = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 } };
	static final int[][] BISHOP = { { 1, 1 }, { -1, 1 }, { -1, -1 }, { 1, -1 } };
	static final int[][] ROOK = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
	static final int[][] QUEEN = { { 1, 1 }, { -1, 1 }, { -1, -1 }, { 1, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };

	/** Reads a FEN leniently (digits add up, empty rank fields are empty ranks, castling letters in any order, a right
	 * only with its rook at home); null without both kings or with the side that has just moved in check. */
	static FicsChess fen(String fen) {
		String[] f = fen.trim().split(" "), ranks = f[0].split("/", -1);
		if (ranks.length != 8) return null;
		FicsChess c = new FicsChess();
		c.b = "-".repeat(64).toCharArray();
		for (int r = 0; r < 8; r++) {
			int x = 0;
			for (char ch : ranks[r].toCharArray())
				if (Character.isDigit(ch)) x += ch - '0';
				else if ("pnbrqk".indexOf(Character.toLowerCase(ch)) < 0 || x > 7) return null;
				else c.b[(7 - r) * 8 + x++] = ch;
		}
		c.white = f.length < 2 || !f[1].equals("b");
		String castle = f.length > 2 ? f[2] : "", s = new String(c.b);
		c.wk = castle.contains("K") && c.b[7] == 'R';
		c.wq = castle.contains("Q") && c.b[0] == 'R';
		c.bk = castle.contains("k") && c.b[63] == 'r';
		c.bq = castle.contains("q") && c.b[56] == 'r';
		c.ep = f.length > 3 && f[3].matches("[a-h]" + (c.white ? 6 : 3)) ? f[3].charAt(0) - 'a' : -1;
		return s.indexOf('K') < 0 || s.indexOf('k') < 0 || c.attacked(s.indexOf(c.white ? 'k' : 'K'), c.white) ? null : c;
	}

	FicsChess copy() {
		FicsChess c = new FicsChess();
		c.b = b.clone();
		c.white = white; c.wk = wk; c.wq = wq; c.bk = bk; c.bq = bq; c.ep = ep; c.half = half; c.number = number;
		return c;
	}

	static int move(int from, int to, char promo) { return from | to << 6 | promo << 12; }
	static int from(int m) { return m & 63; }
	static int to(int m) { return m >> 6 & 63; }
	static char promo(int m) { return (char) (m >> 12); }

	boolean mine(int sq, boolean w) { return b[sq] != '-' && Character.isUpperCase(b[sq]) == w; }

	/** The squares a piece on sq reaches in one step or one ray. */
	void targets(int sq, List<Integer> out) {
		char p = Character.toUpperCase(b[sq]);
		boolean w = Character.isUpperCase(b[sq]);
		int f = sq % 8, r = sq / 8;
		if (p == 'P') {
			int d = w ? 1 : -1;
			if (r + d >= 0 && r + d <= 7 && b[sq + 8 * d] == '-') {
				out.add(sq + 8 * d);
				if (r == (w ? 1 : 6) && b[sq + 16 * d] == '-') out.add(sq + 16 * d);
			}
			for (int df = -1; df <= 1; df += 2)
				if (f + df >= 0 && f + df < 8 && r + d >= 0 && r + d < 8) {
					int t = sq + 8 * d + df;
					if (mine(t, !w) || (ep == f + df && r == (w ? 4 : 3))) out.add(t);
				}
			return;
		}
		int[][] dirs = p == 'N' ? KNIGHT : p == 'B' ? BISHOP : p == 'R' ? ROOK : p == 'Q' ? QUEEN : KING;
		boolean ray = p == 'B' || p == 'R' || p == 'Q';
		for (int[] d : dirs)
			for (int x = f + d[0], y = r + d[1]; x >= 0 && x < 8 && y >= 0 && y < 8; x += d[0], y += d[1]) {
				if (!mine(y * 8 + x, w)) out.add(y * 8 + x);
				if (!ray || b[y * 8 + x] != '-') break;
			}
	}

	char at(int x, int y) { return x < 0 || x > 7 || y < 0 || y > 7 ? ' ' : b[y * 8 + x]; }

	/** Whether a piece of that side attacks the square (one not held by that side): looks outward from it. */
	boolean attacked(int sq, boolean byWhite) {
		int x = sq % 8, y = sq / 8, d = byWhite ? -1 : 1; // d: the rank step from sq to a pawn that takes on it
		String p = byWhite ? "PNBRQK" : "pnbrqk";
		if (at(x - 1, y + d) == p.charAt(0) || at(x + 1, y + d) == p.charAt(0)) return true;
		for (int[] k : KNIGHT) if (at(x + k[0], y + k[1]) == p.charAt(1)) return true;
		for (int[] k : KING) if (at(x + k[0], y + k[1]) == p.charAt(5)) return true;
		for (int[] r : QUEEN) {
			int i = 1;
			while (at(x + i * r[0], y + i * r[1]) == '-') i++;
			char c = at(x + i * r[0], y + i * r[1]);
			if (c == p.charAt(4) || c == p.charAt(r[0] != 0 && r[1] != 0 ? 2 : 3)) return true;
		}
		return false;
	}

	boolean inCheck() { return attacked(new String(b).indexOf(white ? 'K' : 'k'), !white); }

	List<Integer> legalMoves() { return legalMoves(999); }

	/** Up to max legal moves (Tablebase asks for one at its horizon). */
	List<Integer> legalMoves(int max) {
		List<Integer> out = new ArrayList<Integer>(), t = new ArrayList<Integer>();
		for (int s = 0; s < 64; s++)
			if (mine(s, white)) {
				t.clear();
				targets(s, t);
				for (int to : t)
					if (Character.toUpperCase(b[s]) == 'P' && (to / 8 == 7 || to / 8 == 0))
						for (char c : "QRBN".toCharArray()) out.add(move(s, to, c));
					else out.add(move(s, to, ' '));
			}
		int k = white ? 4 : 60;
		if (b[k] == (white ? 'K' : 'k') && !attacked(k, !white)) {
			if ((white ? wk : bk) && b[k + 1] == '-' && b[k + 2] == '-' && !attacked(k + 1, !white)) out.add(move(k, k + 2, ' '));
			if ((white ? wq : bq) && b[k - 1] == '-' && b[k - 2] == '-' && b[k - 3] == '-' && !attacked(k - 1, !white)) out.add(move(k, k - 2, ' '));
		}
		List<Integer> legal = new ArrayList<Integer>();
		for (int i = 0; i < out.size() && legal.size() < max; i++) {
			FicsChess c = copy();
			c.play(out.get(i));
			c.white = white;
			if (!c.inCheck()) legal.add(out.get(i));
		}
		return legal;
	}

	/** Plays a legal move. */
	void play(int m) {
		int fr = from(m), to = to(m);
		char p = b[fr], up = Character.toUpperCase(p);
		boolean capture = b[to] != '-';
		if (up == 'P' && fr % 8 != to % 8 && !capture) b[to - (white ? 8 : -8)] = '-';
		if (up == 'K' && Math.abs(to - fr) == 2) {
			int rf = to > fr ? fr + 3 : fr - 4, rt = to > fr ? fr + 1 : fr - 1;
			b[rt] = b[rf];
			b[rf] = '-';
		}
		b[to] = promo(m) != ' ' ? (white ? promo(m) : Character.toLowerCase(promo(m))) : p;
		b[fr] = '-';
		if (up == 'K') { if (white) wk = wq = false; else bk = bq = false; }
		if (fr == 0 || to == 0) wq = false;
		if (fr == 7 || to == 7) wk = false;
		if (fr == 56 || to == 56) bq = false;
		if (fr == 63 || to == 63) bk = false;
		ep = up == 'P' && Math.abs(to - fr) == 16 ? fr % 8 : -1;
		half = up == 'P' || capture ? 0 : half + 1;
		if (!white) number++;
		white = !white;
	}

	static String sq(int s) { return "" + (char) ('a' + s % 8) + (s / 8 + 1); }

	String san(int m) {
		int fr = from(m), to = to(m);
		char up = Character.toUpperCase(b[fr]);
		String s;
		if (up == 'K' && Math.abs(to - fr) == 2) s = to > fr ? "O-O" : "O-O-O";
		else {
			boolean capture = b[to] != '-' || (up == 'P' && fr % 8 != to % 8);
			s = up == 'P' ? (capture ? sq(fr).substring(0, 1) : "") : "" + up;
			if (up != 'P') {
				boolean same = false, file = false, rank = false;
				for (int o : legalMoves())
					if (to(o) == to && from(o) != fr && b[from(o)] == b[fr]) {
						same = true;
						file |= from(o) % 8 == fr % 8;
						rank |= from(o) / 8 == fr / 8;
					}
				if (same) s += !file ? sq(fr).substring(0, 1) : !rank ? sq(fr).substring(1) : sq(fr);
			}
			s += (capture ? "x" : "") + sq(to) + (promo(m) != ' ' ? "=" + promo(m) : "");
		}
		FicsChess c = copy();
		c.play(m);
		return s + (c.inCheck() ? (c.legalMoves().isEmpty() ? "#" : "+") : "");
	}

	/** The verbose move of style 12: P/e2-e4, o-o, P/e7-e8=Q. */
	String verbose(int m) {
		int fr = from(m), to = to(m);
		char up = Character.toUpperCase(b[fr]);
		if (up == 'K' && Math.abs(to - fr) == 2) return to > fr ? "o-o" : "o-o-o";
		return up + "/" + sq(fr) + "-" + sq(to) + (promo(m) != ' ' ? "=" + promo(m) : "");
	}

	/** The legal move that the text names, or -1. */
	int parse(String text) {
		String t = text.trim().replace("0-0", "O-O").replaceAll("[+#!?]", "");
		for (int m : legalMoves()) {
			String c = sq(from(m)) + sq(to(m)), p = promo(m) == ' ' ? "" : "" + promo(m);
			if (t.equalsIgnoreCase(c + p) || t.equalsIgnoreCase(c + "=" + p) || t.equals(san(m).replaceAll("[+#]", "")))
				return m;
		}
		return -1;
	}
}
