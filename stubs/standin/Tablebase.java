// Stand-in: the endgame tablebase that the Endgames board asks (www.k4it.de/egtb/fetch.php?...&fen=<FEN>). It holds
// no tables: it reads the FEN of the request, finds the legal moves with the rules of FicsChess and rates each with a
// small search of its own: a mate it finds within DEPTH plies gives that distance, past its depth material
// decides (a side with a bare king or a lone minor piece can't win), bare kings draw. The reply has the form the app
// parses: "<reqid>|value|<result>\n<from>-<to>[-<promotion>]: <result>\n...NEXTCOLOR\n<result>\n<moves>", squares
// a1=0 .. h8=63, results "Win in N", "Lose in N", "Draw" (the header for the side to move, each move for the side
// making it); the answer for the side to move stands in both blocks.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

public class Tablebase implements HttpHandler {
	static final int DEPTH = 5; // plies, the move itself included: mates in up to 3 moves
	static final int MATE = 100000, MATERIAL = 1000;
	static final int[] VALUE = { 1, 3, 3, 5, 9, 0 }; // P, N, B, R, Q, K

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
		FicsChess p = FicsChess.fen(fen);
		if (p == null) return reqid + "|value|Not found\nNEXTCOLOR\nNot found\n";
		StringBuilder lines = new StringBuilder();
		int best = -2 * MATE;
		for (int m : p.legalMoves()) {
			int s = -search(play(p, m), DEPTH - 1, 1, -2 * MATE, 2 * MATE);
			best = Math.max(best, s);
			lines.append(FicsChess.from(m)).append('-').append(FicsChess.to(m));
			// promotion codes: 2 queen, 3 rook, 4 bishop, 5 knight; 6 more for black
			if (FicsChess.promo(m) != ' ') lines.append('-').append("QRBN".indexOf(FicsChess.promo(m)) + 2 + (p.white ? 0 : 6));
			lines.append(": ").append(text(s)).append('\n');
		}
		String head = best > -2 * MATE ? text(best) : p.inCheck() ? "Lose in 0" : "Draw";
		return reqid + "|value|" + head + "\n" + lines + "NEXTCOLOR\n" + head + "\n" + lines;
	}

	/** The result for the side that made the move rated s; a mate at ply k, or past the horizon the first ply a mate could come. */
	static String text(int s) {
		if (s == 0) return "Draw";
		int ply = Math.abs(s) > MATE / 2 ? MATE - Math.abs(s) : DEPTH + 1 + (DEPTH + (s > 0 ? 0 : 1)) % 2;
		return s > 0 ? "Win in " + (ply + 1) / 2 : "Lose in " + ply / 2;
	}

	/** Negamax with alpha-beta: the value of p for its side to move, found ply plies from the asked position. */
	static int search(FicsChess p, int depth, int ply, int alpha, int beta) {
		List<Integer> moves = p.legalMoves(depth == 0 ? 1 : 999); // at the horizon one move tells mate and stalemate apart
		if (moves.isEmpty()) return p.inCheck() ? -(MATE - ply) : 0;
		int own = material(p, p.white), other = material(p, !p.white);
		if (!canMate(p, true) && !canMate(p, false)) return 0;
		if (depth == 0) {
			if (own > other) return canMate(p, p.white) ? MATERIAL + own - other : 0;
			if (own < other) return canMate(p, !p.white) ? -MATERIAL + own - other : 0;
			return 0;
		}
		moves.sort((a, c) -> (p.b[FicsChess.to(c)] != '-' ? 1 : 0) - (p.b[FicsChess.to(a)] != '-' ? 1 : 0)); // captures first
		for (int m : moves) {
			int s = -search(play(p, m), depth - 1, ply + 1, -beta, -alpha);
			if (s >= beta) return s;
			if (s > alpha) alpha = s;
		}
		return alpha;
	}

	static FicsChess play(FicsChess p, int m) {
		FicsChess q = p.copy();
		q.play(m);
		return q;
	}

	static int material(FicsChess p, boolean white) {
		int sum = 0;
		for (int sq = 0; sq < 64; sq++) if (p.mine(sq, white)) sum += VALUE["PNBRQK".indexOf(Character.toUpperCase(p.b[sq]))];
		return sum;
	}

	/** A pawn, rook or queen, or two minor pieces. */
	static boolean canMate(FicsChess p, boolean white) {
		int minors = 0;
		for (int sq = 0; sq < 64; sq++) {
			char t = p.mine(sq, white) ? Character.toUpperCase(p.b[sq]) : '-';
			if (t == 'P' || t == 'R' || t == 'Q') return true;
			if (t == 'N' || t == 'B') minors++;
		}
		return minors >= 2;
	}
}
