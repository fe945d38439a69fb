package eu.ixnoria.tjesgameschess.fics;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** A second client of the chess server stand-in, driven by a test (no blocks): logs in, sends commands, waits for lines. */
class Opponent {
	final OpensealSocket socket;
	final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	String handle;

	/** A guest for a null name. */
	Opponent(String name, String password) throws IOException {
		socket = new OpensealSocket(InetAddress.getByName("freechess.org"), 5000);
		Thread t = new Thread(() -> {
			try {
				for (;;) lines.add(socket.readLine());
			} catch (IOException e) {
				lines.add("closed");
			}
		});
		t.setDaemon(true);
		t.start();
		socket.hello();
		send(name == null ? "guest" : name);
		if (name == null) {
			handle = await("Press return").replaceAll(".*\"(.*)\".*", "$1");
			send("");
		} else send(password);
		String s = await("Starting FICS session as ");
		handle = s.replaceAll(".* as (\\w+).*", "$1");
		send("set style 12");
		send("iset ms 1");
		send("set open 1");
		await("open to receive");
	}

	synchronized void send(String command) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((command + "\n").getBytes());
		out.flush();
	}

	/** The next line that holds part, while the app's posted work runs; fails after 20 s. */
	String await(String part) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				String l = lines.poll(20, TimeUnit.MILLISECONDS);
				if (l != null && l.contains(part)) return l;
			} catch (InterruptedException e) {
				break;
			}
		}
		fail(handle + " saw no line with " + part);
		return null;
	}

	void close() throws IOException {
		socket.close();
	}
}
