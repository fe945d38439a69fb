// Stand-in: the web servers the app names, on this machine. One HTTP server on 127.0.0.1 at the proxy port
// (-Dhttp.proxyPort, 18080) takes the app's proxied requests (absolute URLs) and hands each to the handler of
// its host; an unknown host answers 404. Handlers answer from the request and their own small data.
// HTTPS: a CONNECT proxy on 127.0.0.1 at -Dhttps.proxyPort (18443) tunnels each connection to an HTTPS server
// on a free port that serves the same hosts, with the key of the store that the build makes
// (target/standin-tls.p12, named by -Djavax.net.ssl.trustStore, which the app's JVM thereby trusts).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Web {
	static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

	/** Serves the requests for this host (and www.host) with the handler. */
	public static void handle(String host, HttpHandler handler) {
		hosts.put(host, handler);
	}

	/** Hands each request to the handler of its host. */
	static final HttpHandler dispatch = x -> {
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
	};

	static final ExecutorService threads = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-web");
		t.setDaemon(true);
		return t;
	});

	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", dispatch);
		server.setExecutor(threads);
		server.start();
		return server;
	}

	/** The HTTPS side: the CONNECT proxy at port, and the HTTPS server behind it. */
	static void startTls(int port) throws IOException, GeneralSecurityException {
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin-tls.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", dispatch);
		server.setExecutor(threads);
		server.start();
		int inner = server.getAddress().getPort();
		threads.execute(() -> {
			while (true) {
				try {
					Socket client = proxy.accept();
					threads.execute(() -> tunnel(client, inner));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Answers the client's CONNECT and then copies bytes both ways between it and the HTTPS server. */
	static void tunnel(Socket client, int inner) {
		try (Socket c = client; Socket server = new Socket("127.0.0.1", inner)) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int b = in.read();
				if (b < 0) return;
				head.append((char) b);
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			threads.execute(() -> copy(server, c));
			copy(c, server);
		} catch (IOException e) {
		}
	}

	static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
		}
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
