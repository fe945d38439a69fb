/*
 * Drives Multi end to end against the servers that Servers.start() brings up before each test,
 * with the second player played by raw HTTP requests through tgws(). Every AsyncTask the app
 * starts runs on a real thread pool and is counted in requests, so helpers can tell when replies
 * are still out. until() and leave() pump the main looper in steps of 50 ms of looper time plus 50
 * ms of real time while polls and clocks run. Screens opened with show() are recorded in screens,
 * and leave() closes them after each test and before multi() opens a new list. Games added through
 * Tgws.addGame are read back by id with game() and moves().
 */
package eu.ixnoria.tjesgames;

import static eu.ixnoria.tjesgames.MenuScreensTest.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import eu.ixnoria.chat.ChatMessage;
import eu.ixnoria.cloud.CloudGamesViewController;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.tjesgameschess.JNI;
import standin.Servers;
import standin.Tgws;
import standin.Web;

/** Multi: login, the games list, and cloud games against a second player driven through the server's actions. */
@RunWith(RobolectricTestRunner.class)
public class MultiJobsTest {

	/**
	 * The main menu, built fresh for each test; multi() clicks its Multi button and reads the
	 * intent it starts.
	 */
	MainViewController main;
	/** The lists and boards opened, whose timers (polls, clocks, replays) run in real time until they are left. */
	final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/** The app's requests (AsyncTasks) not yet answered. */
	static final AtomicInteger requests = new AtomicInteger();
	/**
	 * Runs the app's AsyncTasks on real threads, so network replies arrive while the main looper
	 * is pumped.
	 */
	static final ExecutorService pool = Executors.newCachedThreadPool();

	/**
	 * Servers must be up before the main screen is built, and the executor must be overridden
	 * before any click starts a request.
	 */
	@Before
	public void start() {
		Servers.start();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			requests.incrementAndGet();
			pool.execute(() -> {
				// The count drops in finally, so a task that throws still lets requests reach
				// zero.
				try { r.run(); } finally { requests.decrementAndGet(); }
			});
		});
		main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
	}

	/**
	 * Leaves the lists and boards opened so far, as the back button would. The boards share the session and the
	 * engine's game, so none of their timers or replies may run on into the next screen or test: the main thread
	 * runs until no request is out and nothing comes for 1 s, and polls restarted by late replies are stopped.
	 */
	@After
	public void leave() {
		// Screens are paused and stopped newest first, the reverse of the order show() added them.
		for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop();
		long quiet = System.currentTimeMillis();
		// quiet marks the last moment anything was pending; the loop gives up after 20 s even if
		// work never stops.
		for (long end = quiet + 20000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(50); } catch (InterruptedException e) { }
			// A reply arriving after the pause can restart a board's poll, so viewDidDisappear is
			// called again every round.
			for (ActivityController<? extends Activity> c : screens)
				if (c.get() instanceof BoardViewController) ((BoardViewController) c.get()).viewDidDisappear();
			// An outstanding request or queued main-thread work resets the 1 s window; only a full
			// second with neither ends the wait.
			if (requests.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) quiet = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quiet > 1000) break;
		}
		// The list is cleared, so a second call, such as the one multi() makes after a test has
		// opened screens, finds nothing left to close.
		for (ActivityController<? extends Activity> c : screens) c.destroy();
		screens.clear();
	}

	<T extends Activity> T show(Class<T> c, Intent i) {
		// setup().visible() takes the activity through create, start and resume and attaches its
		// window, so view lookups and clicks work.
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup().visible();
		screens.add(ac);
		return ac.get();
	}

	/** The other player's request to the cloud server; the reply. */
	static String tgws(String action) throws Exception {
		// These requests bypass the app's AsyncTasks, so they are never counted in requests; the
		// whole body is read as UTF-8.
		try (InputStream in = new URL("http://www.tgws.example/tgws.php?action=" + action).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static JSONObject game(int id) {
		try {
			// Checked exceptions are wrapped so game() and moves() can be used inside the
			// BooleanSupplier lambdas given to until().
			return new JSONObject(tgws("game&spel=1&id=" + id));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String moves(int id) {
		// optString gives an empty string while the game has no m field, so comparisons before the
		// first move do not throw.
		return game(id).optString("m");
	}

	/** Runs the main thread's work until the condition holds, at most 40 s (replies, polls and clocks run in real time). */
	static void until(BooleanSupplier c) {
		boolean ok = false;
		// The condition is checked before each step, so one that already holds costs no waiting;
		// ok keeps the last result for the assert.
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end && !(ok = c.getAsBoolean()); ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		assertTrue(ok);
		// One more idle runs whatever was posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String all(Activity a) {
		return MenuScreensTest.texts(a).toString();
	}

	/** The chat panel's messages, "user: text". */
	static String chat(AlertDialog d) {
		// The first ListView in the dialog's tree is used; each adapter item is cast to
		// ChatMessage, in list order.
		ListView list = (ListView) MenuScreensTest.find(d.getWindow().getDecorView(), v -> v instanceof ListView);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ChatMessage m = (ChatMessage) list.getAdapter().getItem(i);
			out.add(m.getUsername() + ": " + m.getMessage());
		}
		return out.toString();
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string while no dialog has been shown, so until() conditions can call
		// equals or startsWith on it.
		return d == null ? "" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	/** Multi with the stored login of user: the games list, once the profile has come. */
	Activity multi(String user) {
		// Earlier boards share the session, so they are closed before the list loads.
		leave();
		Settings.app42username = user;
		MenuScreensTest.find(main.getWindow().getDecorView(), "Multi").performClick();
		Intent[] next = new Intent[1];
		until(() -> {
			// getNextStartedActivity removes one intent per call; intents without a component are
			// skipped and polling continues.
			Intent i = shadowOf(main).getNextStartedActivity();
			if (i != null && i.getComponent() != null) next[0] = i;
			return next[0] != null;
		});
		return show(CloudGamesViewController.class, next[0]);
	}

	/** Multi with the stored login: the games list; the row of the game tapped opens its board. */
	BoardViewController openGame(String user, String players) throws Exception {
		Activity list = multi(user);
		List<View> rows = new ArrayList<View>();
		// The predicate always returns false, so find walks the whole tree, gathering every row
		// containing the players' text.
		MenuScreensTest.find(list.getWindow().getDecorView(), v -> {
			if (v instanceof UITableViewCell && MenuScreensTest.find(v, players) != null) rows.add(v);
			return false;
		});
		// Several rows can show the same players, so the last match is the one opened.
		rows.get(rows.size() - 1).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		return show(BoardViewController.class, next);
	}

	@Test
	public void multiLoginAlertsWrongPasswordAndUnknownNameThenListsTheGamesAndKeepsTheLogin() throws Exception {
		// With no stored username, Multi opens the login form.
		Settings.app42username = "";
		Activity login = MenuScreensTest.open(main, "Multi").get();
		List<View> fields = new ArrayList<View>();
		// fields.add(v) is true, so "&& false" keeps the walk going over every view, collecting
		// the name field, then the password field.
		MenuScreensTest.find(login.getWindow().getDecorView(), v -> v instanceof EditText && fields.add(v) && false);
		// Each try holds a name, a password and the alert expected: a wrong password, then an
		// unknown name.
		String[][] tries = { { "ann", "rook", "Login failed: Incorrect password" }, { "anna", "queen", "Login failed: Login failed" } };
		for (String[] t : tries) {
			((EditText) fields.get(0)).setText(t[0]);
			((EditText) fields.get(1)).setText(t[1]);
			menu(login, "Login");
			until(() -> alert().equals(t[2]));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		((EditText) fields.get(1)).setText("rook");
		((EditText) fields.get(0)).setText("bob");
		menu(login, "Login");
		// peek leaves the intent queued, so getNextStartedActivity can take it next.
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		Activity list = show(CloudGamesViewController.class, next);
		assertTrue(all(list), all(list).contains("bob, cyd - bob, Play"));
		assertEquals("bob", Settings.app42username);
	}

	@Test
	public void slowGameConfirmsMovesGetsTheOthersByPollingChatsAndEndsInAnAcceptedDraw() throws Exception {
		// addGame returns the server id of the new game, used for every later server query.
		int id = Tgws.addGame("ann", "bob", 0);
		BoardViewController bvc = openGame("ann", "ann - bob");
		PlayBoardView v = PlayJobsTest.board(bvc);
		// d2-d4 waits for confirmation; Cancel takes it back, so e2-e4 can be played from the
		// start.
		PlayJobsTest.tap(v, "d2", "d4");
		PlayJobsTest.button(bvc, "Cancel").performClick();
		PlayJobsTest.settle();
		PlayJobsTest.tap(v, "e2", "e4");
		// Before Confirm the server still has no moves.
		assertEquals("", game(id).getString("m"));
		PlayJobsTest.button(bvc, "Confirm").performClick();
		assertTrue(JNI.board2fen().startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));
		until(() -> "e4".equals(moves(id)));

		// the other player answers and writes; the poll brings both
		tgws("move&spel=1&id=" + id + "&cntr=" + game(id).getInt("mx") + "&move=e5");
		tgws("send_chat&spel=1&id=" + id + "&side=1&text=Hi%20ann");
		until(() -> JNI.board2fen().startsWith("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w"));
		// Once the poll has brought e5, it is ann's move and the board is active again.
		assertTrue(v.active);
		PlayJobsTest.button(bvc, "Chat").performClick();
		AlertDialog chat = ShadowAlertDialog.getLatestAlertDialog();
		until(() -> chat(chat).equals("[bob: Hi ann]"));
		List<View> fields = new ArrayList<View>();
		MenuScreensTest.find(chat.getWindow().getDecorView(), f -> f instanceof EditText && fields.add(f) && false);
		((EditText) fields.get(0)).setText("Hi bob");
		MenuScreensTest.find(chat.getWindow().getDecorView(), "Send").performClick();
		// The sent line shows at once after bob's; the next until() waits for the server to have
		// it.
		assertEquals("[bob: Hi ann, ann: Hi bob]", chat(chat));
		until(() -> { try { return tgws("get_chat&spel=1&id=" + id + "&side=1").contains("Hi bob"); } catch (Exception e) { return false; } });
		chat.dismiss();

		// a draw offer shows as "Draw?" on our move; accepting ends the game
		tgws("offer_draw&spel=1&id=" + id + "&who=1");
		until(() -> PlayJobsTest.button(bvc, "Draw?") != null);
		PlayJobsTest.button(bvc, "Draw?").performClick();
		until(() -> alert().startsWith("Game over"));
		JSONObject end = game(id);
		// res 3 is what the games list shows as Drawn (see the profile test below).
		assertEquals(3, end.getInt("res"));
		assertEquals(6, end.getInt("ps"));
		assertFalse(v.active);

		// the other player sees the end and acknowledges it: the game leaves the list
		assertEquals("{\"retval\":0}", tgws("ack_finish&spel=1&id=" + id));
		Activity list = multi("ann");
		until(() -> all(list).contains("ann - cyd"));
		assertFalse(all(list).contains("ann - bob"));
	}

	@Test
	public void slowGameOnTheOthersMoveOffersNoClaimFlag() throws Exception {
		BoardViewController bvc = openGame("ann", "ann - cyd"); // tgws.txt: cyd to move
		// Waiting for Chat makes sure the board has loaded the game, so the missing Claim flag
		// button is not just an unfinished screen.
		until(() -> PlayJobsTest.button(bvc, "Chat") != null);
		assertNull(PlayJobsTest.button(bvc, "Claim flag"));
	}

	@Test
	public void fastGameSendsMovesAtOnceRunsTheClocksAndEndsWhenTheOtherFlagFalls() throws Exception {
		int id = Tgws.addGame("bob", "ann", 30);
		BoardViewController bvc = openGame("bob", "bob - ann");
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "e2", "e4");
		// With a nonzero third argument to addGame the move goes out at once, with no Confirm
		// button.
		assertNull(PlayJobsTest.button(bvc, "Confirm"));
		until(() -> "e4".equals(moves(id)));
		menu(bvc, "Offer a draw");
		until(() -> PlayJobsTest.text(bvc.getWindow().getDecorView(), "Draw offered") != null);
		// ps reads 1 while the offer stands and 0 once the other side's move has declined it.
		assertEquals(1, game(id).getInt("ps"));
		assertTrue(JNI.gameClockIsRunning());

		// a move declines the offer; the clocks go on from the server's times
		tgws("move&spel=1&id=" + id + "&cntr=" + game(id).getInt("mx") + "&move=e5");
		until(() -> JNI.board2fen().startsWith("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w"));
		assertEquals(0, game(id).getInt("ps"));
		assertTrue(JNI.gameClockIsRunning());
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "g1", "f3");
		until(() -> "e4 e5 Nf3".equals(moves(id)));
		// No reply comes from ann, so her time runs out; res 1 means the first player, bob, won,
		// by the mapping the games list uses.
		until(() -> alert().startsWith("Game over"));
		JSONObject end = game(id);
		assertEquals(7, end.getInt("ps"));
		assertEquals(1, end.getInt("res"));
		assertTrue(end.getInt("r1n") > end.getInt("r1o"));
	}

	@Test
	public void resignEndsTheGameAndTheOtherAccountIsShownWhyWhenOpeningItThenItLeavesTheList() throws Exception {
		int id = Tgws.addGame("bob", "cyd", 0);
		BoardViewController bvc = openGame("bob", "bob - cyd");
		menu(bvc, "Resign");
		until(() -> alert().startsWith("Game over"));
		// res 2 means the second player, cyd, won.
		assertEquals(2, game(id).getInt("res"));

		BoardViewController other = openGame("cyd", "bob - cyd");
		until(() -> alert().startsWith("Game over: Resigned"));
		assertTrue(alert(), alert().contains("Rating changed ("));
		// Waiting for s to reach 4 makes sure the server has changed state before cyd's list is
		// read.
		until(() -> game(id).optInt("s") == 4);
		assertFalse(all(multi("cyd")).contains("bob - cyd"));
	}

	@Test
	public void abortUnderSixPliesEndsTheGameAndLaterIsRefused() throws Exception {
		// cyd - ann: a game no other test looks for, since the stand-in keeps the games of all tests
		int id = Tgws.addGame("cyd", "ann", 0);
		BoardViewController bvc = openGame("cyd", "cyd - ann");
		menu(bvc, "Abort game");
		// Aborting asks for confirmation; the positive button sends it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> alert().startsWith("Game over"));
		assertEquals(4, game(id).getInt("ps"));
		// res 0 is what the games list shows as Game aborted.
		assertEquals(0, game(id).getInt("res"));

		id = Tgws.addGame("cyd", "ann", 0);
		// Six plies are played through the server, with mx read afresh before each move.
		for (String m : "e4 e5 Nf3 Nc6 Bc4 Bc5".split(" "))
			tgws("move&spel=1&id=" + id + "&cntr=" + game(id).getInt("mx") + "&move=" + m);
		bvc = openGame("cyd", "cyd - ann");
		menu(bvc, "Abort game");
		// No until() here: the refusal alert is already up when the menu call returns, and the
		// game stays at s 1.
		assertEquals("Error: The game could not be aborted.", alert());
		assertEquals(1, game(id).getInt("s"));
	}

	@Test
	public void multiWithoutTheServerSaysNoInternet() {
		Settings.app42username = "ann";
		// The app takes its server address from tgws.url; here it points to where no server
		// answers, and finally clears it for later tests.
		System.setProperty("tgws.url", "http://127.0.0.1:9/tgws.php");
		try {
			MenuScreensTest.find(main.getWindow().getDecorView(), "Multi").performClick();
			until(() -> all(main).contains("No internet connection"));
		} finally {
			System.clearProperty("tgws.url");
		}
	}

	@Test
	public void multiAnsweredWithNoProfileCanBeTappedAgain() {
		Settings.app42username = "ann";
		// a page that is no profile: a PGN file of the download stand-in
		System.setProperty("tgws.url", "http://www.pgn-download.example/dropbox/pgn/events/avro1938.pgn");
		try {
			MenuScreensTest.find(main.getWindow().getDecorView(), "Multi").performClick();
			// Waiting for no outstanding request makes sure the bad reply has been handled before
			// the property is cleared.
			until(() -> requests.get() == 0);
		} finally {
			System.clearProperty("tgws.url");
		}
		// A second Multi still opens the list, so the failed reply left the button usable.
		assertTrue(all(multi("ann")).contains("ann - cyd"));
	}

	@Test
	public void fastGamePollsOnceAtATimeWhileTheGameAndChatFetchesFail() throws Exception {
		int id = Tgws.addGame("bob", "ann", 60);
		BoardViewController bvc = openGame("bob", "bob - ann");
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "e2", "e4");
		until(() -> "e4".equals(moves(id)));
		int mx = game(id).getInt("mx");
		AtomicInteger polls = new AtomicInteger();
		Tgws server = new Tgws();
		// From now on polls are counted, every game and get_chat request fails with status 500,
		// and all other requests go to a plain Tgws handler.
		Web.handle("www.tgws.example", x -> {
			String q = x.getRequestURI().getRawQuery();
			if (q.startsWith("action=poll&")) polls.incrementAndGet();
			if (q.startsWith("action=game&") || q.startsWith("action=get_chat&")) Web.reply(x, 500, "text/plain", "down");
			else server.handle(x);
		});
		try {
			// the other side moves and writes: each poll fetches both, and both fail
			tgws("move&spel=1&id=" + id + "&cntr=" + mx + "&move=e5");
			tgws("send_chat&spel=1&id=" + id + "&side=1&text=Hi");
			// Counting starts once the move and chat are in, so only polls made while the fetches
			// fail are counted.
			polls.set(0);
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
			// At most 4 polls in 10 s: failed fetches must not pile up extra polls.
			assertTrue(polls + " polls in 10 s", polls.get() <= 4);
		} finally {
			// The host gets an unfiltered Tgws handler back, so later tests get normal replies.
			Web.handle("www.tgws.example", server);
		}
	}

	@Test
	public void gamesListReadsFromTheProfileWhoseMoveItIsAndHowEachFinishedGameEnded() throws Exception {
		// Session and profile are set directly, so no request is made; bob is the second player in
		// every game.
		CloudSession.sharedInstance().username = "bob";
		String g = "{\"u1\":\"ann\",\"u2\":\"bob\",";
		CloudSession.sharedInstance().setProfileDict(new JSONObject("{\"games\":[" + g + "\"s\":1,\"pta\":0}," + g + "\"s\":1,\"pta\":1},"
				+ g + "\"s\":3,\"res\":2}," + g + "\"s\":3,\"res\":1}," + g + "\"s\":3,\"res\":3}," + g + "\"s\":3,\"res\":0}]}"));
		Activity list = Robolectric.buildActivity(CloudGamesViewController.class).setup().visible().get();
		// After the username come the game rows: pta 1 adds Play, and res 2, 1, 3 and 0 show as
		// Won, Lost, Drawn and Game aborted.
		assertTrue(all(list), all(list).startsWith("[bob, ann - bob, ann - bob, Play, ann - bob, Won, ann - bob, Lost, ann - bob, Drawn, ann - bob, Game aborted,"));
	}

	@Test
	public void fastGameClocksStartFromTheServerTimesLessTheSecondsSinceTheReply() throws Exception {
		CloudSession s = CloudSession.sharedInstance();
		s.username = "bob";
		// t1 and t2 are in seconds; pta 0 makes the first player, ann, the side to move.
		s.setGameDict(new JSONObject("{\"id\":1,\"u1\":\"ann\",\"u2\":\"bob\",\"fast\":1,\"s\":1,\"pta\":0,\"m\":\"\",\"chat\":\"[]\",\"t1\":100,\"t2\":50}"));
		// The reply is stamped 3 s ago, so the side to move loses 3 s: 100 s becomes 97000 ms,
		// while clock 1 stays at 50000 ms.
		s.gameTimestamp.setTime(System.currentTimeMillis() - 3000);
		GameController.startNewGame(null);
		// create() alone is enough for the board to set the clocks from the session's game.
		Robolectric.buildActivity(BoardViewController.class, new Intent().putExtra("kind", 8)).create();
		assertEquals(97000, JNI.gameClockGetTime(0));
		assertEquals(50000, JNI.gameClockGetTime(1));
	}
}
