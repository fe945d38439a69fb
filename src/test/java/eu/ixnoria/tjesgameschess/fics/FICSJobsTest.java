/*
 * Runs the app's FICS screens end to end under Robolectric: guest and account logins, failed
 * logins, account editing, auto-login, profile, players, messages, chats and adjourned games. Each
 * test builds the main activity with local servers running and two accounts in the preferences.
 * Helpers then tap rows and menus by their text and build each started screen as Android would.
 * Opponent clients log in beside the app to send and await server lines, and stopAll logs the app
 * out and closes them after every test so none carries into the next.
 */
package eu.ixnoria.tjesgameschess.fics;

import static eu.ixnoria.tjesgames.MenuScreensTest.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eu.ixnoria.lib.uikit.UISwitch;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.MainViewController;
import eu.ixnoria.tjesgames.MenuScreensTest;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.WhyProViewController;
import standin.Servers;

/** FICS part 1, run from the main screen's FICS against the chess server stand-in, with a second client as the other player. */
@RunWith(RobolectricTestRunner.class)
public class FICSJobsTest {
	MainViewController main;
	/**
	 * Static so stopAll can close the clients of the finished test; it is cleared there.
	 */
	static List<Opponent> others = new ArrayList<Opponent>();

	@Before
	public void start() {
		main = startApp();
	}

	/** The app from its start, with the stand-ins running and two accounts stored (the second with a wrong password). */
	static MainViewController startApp() {
		Servers.start();
		// The accounts are written before the activity is built, so the app reads them at start;
		// the count key says how many numbered entries there are.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("fics_accounts_count", 2)
				.putString("fics_account_0_username", "Tester").putString("fics_account_0_password", "secret")
				.putString("fics_account_1_username", "Morphy").putString("fics_account_1_password", "wrong").commit();
		return Robolectric.buildActivity(MainViewController.class).setup().visible().get();
	}

	@After
	public void stop() throws Exception {
		stopAll();
	}

	/** Logs the app out and closes the other clients. */
	static void stopAll() throws Exception {
		// FICS.fics is null when no test has logged in.
		if (FICS.fics != null) FICS.fics.requestStop();
		for (Opponent o : others) o.close();
		others.clear();
	}

	static Opponent other(String name, String password) throws Exception {
		Opponent o = new Opponent(name, password);
		others.add(o);
		return o;
	}

	static View text(Activity a, String text) {
		// Matches a TextView whose trimmed text equals text exactly, so a label with more words
		// does not match.
		return MenuScreensTest.find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
	}

	static String texts(Activity a) {
		List<String> out = new ArrayList<String>();
		// The predicate always returns false, so find visits every view and collects only the
		// shown TextViews.
		MenuScreensTest.find(a.getWindow().getDecorView(), v -> {
			if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
			return false;
		});
		return out.toString();
	}

	/** Runs the posted work until c holds (800 rounds, 20 s or more on a busy machine). */
	static void until(BooleanSupplier c) {
		// Each round first checks c, then advances the main looper's clock by 10 ms and sleeps 25
		// ms so background threads get real time.
		for (int i = 0; i < 800; i++) {
			if (c.getAsBoolean()) return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try { Thread.sleep(25); } catch (InterruptedException e) { }
		}
		fail("waited 800 rounds");
	}

	/** Taps the table row (or button) that shows text. */
	static void tap(Activity a, String text) {
		View v = text(a, text);
		// On failure the message lists the texts on screen.
		assertNotNull(text + " in " + texts(a), v);
		while (!v.hasOnClickListeners() && !v.isClickable()) v = (View) v.getParent();
		// The click goes to the text view or its nearest ancestor that is clickable or has a
		// listener, since the row rather than its label may hold the listener.
		v.performClick();
		// Idling runs the work the click posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Flips the switch in the row that shows label. */
	static void flip(Activity a, String label) {
		View v = text(a, label);
		while (MenuScreensTest.find(v, w -> w instanceof UISwitch) == null) v = (View) v.getParent();
		// The switch is found inside the label's nearest ancestor that holds one.
		MenuScreensTest.find(v, w -> w instanceof UISwitch).performClick();
	}

	/** The next screen that a started (not the permission request). */
	static Intent started(Activity a) {
		Intent[] i = new Intent[1];
		// Waits for a started intent with no action; intents that carry an action are skipped, so
		// only screens named by component come back.
		until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && i[0].getAction() == null);
		return i[0];
	}

	/** The screen that a opened last, built as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity a) {
		Intent i = started(a);
		try {
			// The class named in the intent's component is built with that intent, set up and made
			// visible.
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().visible().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static String alert() {
		// Waits for any dialog, then reads it as an AlertDialog and returns its title and message
		// joined by a colon.
		until(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	/** Main screen → FICS → the account (row text) → Login: the FICS menu. */
	static FICSMainViewController login(MainViewController main, String account) {
		tap(main, "FICS");
		Activity accounts = next(main);
		tap(accounts, account);
		menu(accounts, "Login");
		FICSMainViewController menu = next(accounts);
		// Returns only once the player list has entries, so the test goes on after the server's
		// data has come in.
		until(() -> FICSData.players.count() > 0);
		return menu;
	}

	@Test
	public void guestAndRegisteredLoginOpenTheFicsMenuAndLogOutClosesIt() throws Exception {
		Opponent kasparek = other("Kasparek", "pawns");
		FICSMainViewController menu = login(main, "Guest account");
		// A guest gets a handle made of Guest and four capital letters.
		assertTrue(FICS.fics.username.matches("Guest[A-Z]{4}"));
		assertTrue(texts(menu).contains("Observe") && texts(menu).contains("Adjourned"));
		// GameController.weAreSlave is on while logged in and off again after logout.
		assertTrue(GameController.weAreSlave);
		// With pin set, the other client is expected to get the <wd> line naming the guest once it
		// logs out, which the test waits for below.
		kasparek.send("iset pin 1");
		kasparek.send("finger " + FICS.fics.username);
		assertNotNull(kasparek.await("On for:"));
		tap(menu, "Log out");
		assertTrue(menu.isFinishing());
		until(() -> !FICS.fics.isAlive());
		assertFalse(GameController.weAreSlave);
		kasparek.await("<wd> " + FICS.fics.username);
		kasparek.send("finger " + FICS.fics.username);
		// After logout the server no longer knows the guest's handle.
		kasparek.await("There is no player matching the name");

		Activity registered = login(main, "Tester");
		assertEquals("Tester", FICS.fics.username);
		assertFalse(FICS.fics.guest);
		// The account login leaves one entry in FICSData.stored.
		until(() -> FICSData.stored.count() == 1);
	}

	@Test
	public void aWrongPasswordABarredGuestAndNoServerGiveAlertsAndLeaveTheAppUsable() throws Exception {
		tap(main, "FICS");
		Activity accounts = next(main);
		tap(accounts, "Morphy");
		menu(accounts, "Login");
		assertEquals("Login failed: Incorrect password", alert());
		assertFalse(GameController.weAreSlave);

		// Guests are barred on the server only for this part and let in again, so other tests can
		// log in as guest.
		standin.Fics.guestsBarred = true;
		tap(accounts, "Guest account");
		menu(accounts, "Login");
		// until is given the alert check itself, so it keeps waiting until the newest dialog is
		// the guest refusal rather than the earlier password alert.
		until(() -> alert().startsWith("Login failed: Guests"));
		standin.Fics.guestsBarred = false;

		// port 23: nobody answers there
		tap(accounts, "23");
		assertFalse(Settings.fics_port_5000);
		menu(accounts, "Login");
		// The login must fail with an alert, leave no connecting text shown and start no screen
		// named by component.
		until(() -> alert().equals("Login failed: No internet connection"));
		assertFalse(GameController.weAreSlave);
		assertFalse(texts(accounts).contains("Connecting to FICS..."));
		Intent i = shadowOf(accounts).getNextStartedActivity();
		assertTrue(i == null || i.getComponent() == null);
		// Tapping 5000 turns the port setting back on.
		tap(accounts, "5000");
		assertTrue(Settings.fics_port_5000);
	}

	@Test
	public void aChatScreenRecreatedAfterTheProcessWasKilledCloses() {
		// Clearing the static field copies a process restart, after which the chat screen built
		// must finish itself.
		FICSChatViewController.static_chatController = null;
		assertTrue(Robolectric.buildActivity(FICSChatViewController.class).setup().get().isFinishing());
	}

	@Test
	public void addAccountNeedsProEditAndDeleteChangeTheStoredAccountsRegisterOpensItsPage() throws Exception {
		tap(main, "FICS");
		Activity accounts = next(main);
		tap(accounts, "Add account...");
		// Adding an account asks for Pro, and the dialog's positive button opens the Why go PRO
		// screen.
		assertEquals("PRO: This needs the PRO version.", alert());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(WhyProViewController.class.getName(), started(accounts).getComponent().getClassName());

		tap(accounts, "Morphy");
		tap(accounts, "Edit account...");
		Activity edit = next(accounts);
		((TextView) MenuScreensTest.find(edit.getWindow().getDecorView(), v -> v instanceof EditText && ((EditText) v).getText().toString().equals("wrong"))).setText("opera");
		// The password field is found by its current text and changed, and Done writes the new
		// value into Settings.fics_accounts.
		menu(edit, "Done");
		assertEquals("opera", Settings.fics_accounts.objectAtIndex(1).password);
		tap(accounts, "Tester");
		tap(accounts, "Delete account");
		// Deleting the first account leaves the other at index 0 and selected.
		assertEquals(1, Settings.fics_accounts.count());
		assertEquals("Morphy", Settings.fics_accounts.objectAtIndex(0).username);
		assertEquals(0, Settings.fics_selectedAccount);

		tap(accounts, "Register at FICS");
		// Other intents started by the tap are skipped until one with a data URI appears.
		Intent page = shadowOf(accounts).getNextStartedActivity();
		while (page.getData() == null) page = shadowOf(accounts).getNextStartedActivity();
		assertEquals("http://www.freechess.org/Register", page.getDataString());
	}

	@Test
	public void autoLoginLogsInFromTheMainScreenAndASecondLoginElsewhereLogsOut() throws Exception {
		tap(main, "Settings");
		Activity settings = next(main);
		// With auto-login on, the FICS tap logs in with the selected account and opens the FICS
		// menu directly, skipping the account list.
		flip(settings, "Auto-login");
		assertTrue(Settings.fics_auto_login);
		Settings.fics_selectedAccount = 0;
		tap(main, "FICS");
		FICSMainViewController menu = next(main);
		assertEquals("Tester", FICS.fics.username);
		// A second login on the same account elsewhere makes the server log the app out, and the
		// alert shows the joined title and message.
		other("Tester", "secret");
		assertEquals("You logged in a second time elsewhere.: You were logged out of the session.", alert());
		until(() -> !FICS.fics.isAlive());
	}

	@Test
	public void profileShowsTheRatingsAndNotesAndLogsOut() throws Exception {
		FICSMainViewController menu = login(main, "Tester");
		tap(menu, "Profile");
		Activity profile = next(menu);
		// The profile fills in after the screen opens, so the test waits for the notes before
		// checking the rest.
		until(() -> texts(profile).contains("Plays on the stand-in server."));
		assertTrue(texts(profile), texts(profile).contains("Logged in as, Tester"));
		assertTrue(texts(profile).contains("Blitz 1520 (+- 50)"));
		tap(profile, "Log out");
		assertTrue(profile.isFinishing());
		until(() -> !FICS.fics.isAlive());
	}

	@Test
	public void playersAPlayersProfileFriendBlockedMessageAndFollow() throws Exception {
		// A client with no name and password logs in as a guest, and its handle is read after
		// login.
		Opponent kasparek = other("Kasparek", "pawns"), guest = other(null, null);
		FICSMainViewController menu = login(main, "Tester");
		tap(menu, "Players");
		Activity players = next(menu);
		assertTrue(texts(players).contains("Kasparek, 2120"));
		// Guests are listed with ++++ instead of a rating, and their player record is marked as a
		// guest.
		assertTrue(texts(players).contains(guest.handle + ", ++++"));
		assertTrue(FICSPlayers.playerForHandle(guest.handle).isGuest);
		tap(players, "Kasparek");
		Activity player = next(players);
		until(() -> texts(player).contains("Likes long games."));
		assertTrue(texts(player).contains("Standard 2120 (+- 50)"));
		flip(player, "Friend");
		// Flipping Friend adds the player to the notify list and Blocked adds it to the censor
		// list; each list then shows the player on its own menu screen.
		until(() -> FICSData.notifyList.count() == 1);
		tap(menu, "Friends");
		assertTrue(texts(next(menu)).contains("Kasparek"));
		flip(player, "Blocked");
		until(() -> FICSData.censorList.count() == 1);
		tap(menu, "Blocked");
		assertTrue(texts(next(menu)).contains("Kasparek"));
		kasparek.send("tell Tester hello");
		// Once blocked, the other client's tell is refused with a censoring line.
		kasparek.await("Player \"Tester\" is censoring you.");

		tap(player, "Message");
		Activity send = next(player);
		EditText text = (EditText) MenuScreensTest.find(send.getWindow().getDecorView(), v -> v instanceof EditText);
		assertTrue(text.isFocusable());
		text.setText("Good game?");
		menu(send, "Send");
		kasparek.await("The following message was received:");
		// The received message line must end with the sent text.
		assertTrue(kasparek.await("Tester at ").endsWith(": Good game?"));

		tap(player, "Follow");
		// Follow takes effect once FICS.fics.follow is set.
		until(() -> FICS.fics.follow);
	}

	@Test
	public void messagesReadReplyDeleteChatsTellBothWaysAdjournedGames() throws Exception {
		Opponent kasparek = other("Kasparek", "pawns");
		// The message is sent before the login, so it is waiting on the server when Messages
		// opens.
		kasparek.send("message Tester Your move?");
		FICSMainViewController menu = login(main, "Tester");
		tap(menu, "Messages");
		Activity messages = next(menu);
		tap(messages, "Kasparek");
		Activity read = next(messages);
		assertTrue(texts(read).contains("Your move?"));
		menu(read, "Reply");
		assertTrue(next(read) instanceof FICSMessageSendViewController);
		menu(read, "Delete");
		// Delete removes it from FICSData.messages.
		assertEquals(0, FICSData.messages.count());

		kasparek.send("tell Tester Ready?");
		tap(menu, "Chats");
		Activity chats = next(menu);
		until(() -> texts(chats).contains("Kasparek"));
		tap(chats, "Kasparek");
		Activity chat = next(chats);
		assertTrue(texts(chat).contains("Ready?"));
		((EditText) MenuScreensTest.find(chat.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Yes");
		tap(chat, "Send");
		// The chat reply reaches the other client as a tell.
		kasparek.await("Tester tells you: Yes");

		tap(menu, "Adjourned");
		assertTrue(texts(next(menu)).contains("Kasparek"));
		tap(menu, "Log out");
		until(() -> !FICS.fics.isAlive());
		// A fresh client on the same account checks that the delete reached the server.
		Opponent tester = other("Tester", "secret");
		tester.send("messages");
		tester.await("You have no messages.");
	}
}
