// Stand-in: starts this machine's stand-in servers for the app, in the JVM that runs it (the start command, the
// tests) or alone (`java -cp target/classes standin.Servers`): the web stand-in (Web) on 127.0.0.1 at the proxy
// ports (HTTP and HTTPS) with a handler per host, and the chess server stand-in (Fics) on 127.0.0.1:5000.
// Where the port is taken, the stand-ins already run there and are used as they are.
package standin;

import java.io.IOException;
import java.net.BindException;

public class Servers {
	static boolean started;

	public static synchronized void start() {
		if (started) return;
		started = true;
		Web.handle("k4it.de", new Tablebase());
		Web.handle("ratings.fide.com", new FideLists());
		Web.handle("reports.example", new CrashReports());
		Web.handle("pgn-download.example", new PgnDownload());
		Web.handle(java.net.URI.create(System.getProperty("tgws.url", "http://www.tgws.example/tgws.php")).getHost(), new Tgws());
		try {
			Web.start(Integer.getInteger("http.proxyPort", 18080));
		} catch (BindException e) {
			System.out.println("stand-in web server: port taken, using the one that runs there");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try {
			Web.startTls(Integer.getInteger("https.proxyPort", 18443));
		} catch (BindException e) {
			System.out.println("stand-in web server: HTTPS port taken, using the one that runs there");
		} catch (IOException | java.security.GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		try {
			Fics.start(5000);
		} catch (BindException e) {
			System.out.println("chess server stand-in: port 5000 taken, using the one that runs there");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers run; web on 127.0.0.1:" + Integer.getInteger("http.proxyPort", 18080)
				+ " (HTTPS " + Integer.getInteger("https.proxyPort", 18443) + "), chess server on 127.0.0.1:5000");
		Thread.currentThread().join();
	}
}
