// Stand-in: the FIDE top lists pages (ratings.fide.com/top.phtml?list=<list>) for the FIDE screens. It builds each of
// the 12 pages (men, women, juniors, girls; each also _rapid and _blitz) from one small data file of invented players
// (stubs/standin/fide-players.txt, read from the project's directory as stubs/hosts is): the list's players sorted by that list's rating, in the page form the app
// reads: a "contentheading" title, then a table width=450 with one row a player, the name linked to the player's card.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FideLists implements HttpHandler {
	static final int JUNIOR_BORN = 2006; // juniors: born in this year or later
	static final String[] GROUPS = { "men", "women", "juniors", "girls" };
	static final String[] NAMES = { "Top 100 Players", "Top 100 Women", "Top 100 Juniors", "Top 100 Girls" };
	static final String[] KINDS = { "", "_rapid", "_blitz" };

	final List<String[]> players = new ArrayList<String[]>();

	public FideLists() {
		try {
			for (String line : new String(Files.readAllBytes(Paths.get("stubs/standin/fide-players.txt")), StandardCharsets.UTF_8).split("\n"))
				if (!line.startsWith("#") && !line.isBlank()) players.add(line.trim().split("\\|", -1));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String query = String.valueOf(x.getRequestURI().getQuery());
		String list = query.startsWith("list=") ? query.substring(5) : "";
		int group = -1, kind = 0;
		for (int g = 0; g < 4; g++)
			for (int k = 0; k < 3; k++)
				if (list.equals(GROUPS[g] + KINDS[k])) {
					group = g;
					kind = k;
				}
		if (!x.getRequestURI().getPath().equals("/top.phtml") || group < 0) {
			Web.reply(x, 404, "text/plain", "Not found");
			return;
		}
		Web.reply(x, 200, "text/html", page(group, kind));
	}

	String page(int group, int kind) {
		final int column = 6 + kind; // standard, rapid, blitz
		List<String[]> in = new ArrayList<String[]>();
		for (String[] p : players) {
			boolean woman = p[4].equals("f"), junior = Integer.parseInt(p[5]) >= JUNIOR_BORN;
			boolean member = group == 0 || (group == 1 && woman) || (group == 2 && junior) || (group == 3 && woman && junior);
			if (member && Integer.parseInt(p[column]) > 0) in.add(p);
		}
		in.sort((a, b) -> Integer.parseInt(b[column]) - Integer.parseInt(a[column]));
		String title = NAMES[group] + (kind == 1 ? " Rapid" : kind == 2 ? " Blitz" : "");
		StringBuilder html = new StringBuilder("<html><head><title>FIDE Ratings</title></head><body>\n");
		html.append("<div class=contentheading>").append(title).append("</div>\n");
		html.append("<table width=450 border=0>\n<tr><td>Rank</td><td>Name</td><td>Title</td><td>Country</td><td>Rating</td><td>B-Year</td></tr>\n");
		for (int i = 0; i < in.size(); i++) {
			String[] p = in.get(i);
			html.append("<tr><td>&nbsp;").append(i + 1).append("</td><td>&nbsp;<a href=card.phtml?event=").append(p[0])
					.append(" class=tur>").append(p[1]).append("</a></td><td>&nbsp;").append(p[2]).append("</td><td>&nbsp;")
					.append(p[3]).append("</td><td>&nbsp;").append(p[column]).append("</td><td>&nbsp;").append(p[5]).append("</td></tr>\n");
		}
		return html.append("</table>\n</body></html>\n").toString();
	}
}
