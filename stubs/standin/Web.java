// Stand-in: the web servers the app names, on this machine. One HTTP server on 127.0.0.1 at the proxy port
// (-Dhttp.proxyPort, 18080) takes the app's proxied requests (absolute URLs) and hands each to the handler of
// its host; an unknown host answers 404. Handlers answer from the request and their own small data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Web {
	static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

	/** Serves the requests for this host (and www.host) with the handler. */
	public static void handle(String host, HttpHandler handler) {
		hosts.put(host, handler);
	}

	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", x -> {
			String host = x.getRequestURI().getHost();
			if (host == null) host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			HttpHandler h = hosts.get(host);
			if (h == null) h = hosts.get(host.replaceFirst("^www\\.", ""));
			try {
				if (h == null) reply(x, 404, "text/plain", "Not found");
				else h.handle(x);
			} catch (RuntimeException e) {
				reply(x, 500, "text/plain", String.valueOf(e));
			} finally {
				x.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-web");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	public static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public static void reply(HttpExchange x, int code, String type, String body) throws IOException {
		reply(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}
}
