// Stand-in: the PGN download server of the system databases (www.pgn-download.example). GET
// /dropbox/pgn/events/<id>.pgn answers the event's PGN file from this stand-in's own small data,
// stubs/standin/events/<id>.pgn: real games of that event (as many as were at hand, at least one).
// An event it has no file for answers 404, as a missing file would.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PgnDownload implements HttpHandler {
	static final File EVENTS = new File("stubs/standin/events");
	static final Pattern PATH = Pattern.compile("/dropbox/pgn/events/([a-z0-9]+)\\.pgn");

	public void handle(HttpExchange x) throws IOException {
		Matcher m = PATH.matcher(x.getRequestURI().getPath());
		File file = m.matches() ? new File(EVENTS, m.group(1) + ".pgn") : null;
		if (!"GET".equals(x.getRequestMethod()) || file == null || !file.isFile())
			Web.reply(x, 404, "text/plain", "Not found");
		else
			Web.reply(x, 200, "application/x-chess-pgn", Files.readAllBytes(file.toPath()));
	}
}
