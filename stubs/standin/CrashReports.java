// Stand-in: the crash-report upload server (https://www.reports.example/crashes/upload.php). It takes the app's
// form post (fields "filename" and "stacktrace") over HTTPS only, keeps each report in memory so that a test can
// read it, and answers 200 "OK"; a plain-HTTP post answers 403, any other path or method 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReports implements HttpHandler {
	/** The reports received, oldest first: each the posted form's fields by name. */
	public static final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();

	@Override
	public void handle(HttpExchange x) throws IOException {
		if (!"POST".equals(x.getRequestMethod()) || !x.getRequestURI().getPath().equals("/crashes/upload.php")) {
			Web.reply(x, 404, "text/plain", "Not found");
			return;
		}
		if (!(x instanceof HttpsExchange)) {
			Web.reply(x, 403, "text/plain", "HTTPS only");
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		received.add(form);
		Web.reply(x, 200, "text/plain", "OK");
	}
}
