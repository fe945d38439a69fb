/*
 * Opens the rating lists reached from the FIDE row of the main menu and checks what they show once
 * their page arrives over HTTP. find walks the view tree depth first, tap climbs from the matched
 * text to the nearest clickable ancestor and returns the Intent it started, and open builds that
 * Intent's activity. The static list field keeps the last list screen so later taps can reach it.
 * Pages come from handlers registered with Web; one test swaps in a hand-written page and restores
 * the FideLists handler in a finally block.
 */
package eu.ixnoria.tjesgameschess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.tjesgames.MainViewController;

import standin.FideLists;
import standin.Servers;
import standin.Web;

/** FIDE from the main menu: a top list from its page, a player's card; the page's rules; no connection. */
@RunWith(RobolectricTestRunner.class)
public class FIDETest {

	/**
	 * With text null, it returns the first UITableView. Otherwise n[0] counts down on each
	 * TextView whose text matches, and the one found when the count is 0 is returned: n = {1}
	 * skips the first match and returns the second. The array lets the count carry across the
	 * recursion.
	 */
	static View find(View v, String text, int[] n) {
		if (v instanceof UITableView && text == null) return v;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && n[0]-- == 0) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text, n);
				if (f != null) return f;
			}
		return null;
	}

	/** Taps the row of the n-th view showing text; the intent it starts. */
	static Intent tap(Activity from, String text, int n) {
		View v = find(from.getWindow().getDecorView(), text, new int[] { n });
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(from).getNextStartedActivity();
	}

	static Activity open(Activity from, String text, int n) throws Exception {
		Intent next = tap(from, text, n);
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
	}

	static Activity list;

	/** Opens the n-th list of that name (0 Standard, 1 Rapid, 2 Blitz); its title and rows once the page has come. */
	static List<String> list(String name, int n) throws Exception {
		MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		// FIDE is the first row with that text on the main screen, then name and n pick the list.
		// The list field keeps that screen for later taps.
		list = open(open(main, "FIDE", 0), name, n);
		return rows(list);
	}

	/** The list's title and rows once its page has come. */
	static List<String> rows(Activity list) throws Exception {
		List<String> out = new ArrayList<String>();
		// Up to 100 rounds of idling and a 50 ms sleep, about five seconds, until the table shows
		// any text. An empty result means nothing arrived.
		for (int i = 0; i < 100 && out.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			eu.ixnoria.tjesgames.AppStartTest.texts(find(list.getWindow().getDecorView(), null, null), out);
		}
		return out;
	}

	@Test
	public void aTopListShowsItsPlayersByRatingAndATapOpensTheCard() throws Exception {
		Servers.start();
		List<String> players = list("Top 100 Players", 0);
		// One title plus a name row and a rating row per player: 16 players give 33 texts.
		assertEquals(1 + 2 * 16, players.size());
		assertEquals(List.of("Top 100 Players", "1 Aldren, Tomas (NOR)", "2841", "2 Vasquez, Rafael (ESP)", "2788"), players.subList(0, 5));
		assertEquals(List.of("16 Haddad, Yasmin (JOR)", "2318"), players.subList(31, 33));
		Intent card = tap(list, "2 Vasquez, Rafael (ESP)", 0);
		assertEquals(Intent.ACTION_VIEW, card.getAction());
		assertEquals("https://ratings.fide.com/card.phtml?event=4100102", card.getDataString());

		assertEquals(List.of("Top 100 Girls Blitz", "1 Dubois, Claire (FRA)", "2497", "2 Sato, Yuki (JPN)", "2439",
				"3 Iyer, Kavya (IND)", "2378", "4 Haddad, Yasmin (JOR)", "2355"), list("Top 100 Girls", 2));

		// recreated after the process was killed: no index path handed over, the Intent's list is shown
		FIDERatingViewController.static_indexPath = null;
		// The static index path is cleared before the screen is rebuilt from the same Intent, so
		// the list can only come from that Intent.
		Activity again = Robolectric.buildActivity(FIDERatingViewController.class, list.getIntent()).setup().visible().get();
		assertEquals("Top 100 Girls Blitz", rows(again).get(0));
	}

	@Test
	public void thePageGivesTheTitleTheRankByRowAndTheCellsAfterAnEmptyOne() throws Exception {
		Servers.start();
		// This page gives both players rank 1 and leaves the second player's title cell empty. The
		// rows are still numbered 1 and 2, and the second player's card Intent carries event=8
		// although the page's link uses id=8.
		Web.handle("ratings.fide.com", x -> Web.reply(x, 200, "text/html", "<div class=contentheading> Top 100 Juniors Rapid </div>\n"
				+ "<table width=450><tr><td>Rank</td><td>Name</td></tr>\n"
				+ "<tr><td>&nbsp;1</td><td>&nbsp;<a href=card.phtml?event=7 class=tur>Ek, Ola</a></td><td>&nbsp;g</td><td>&nbsp;SWE</td><td>&nbsp;2601</td></tr>\n"
				+ "<tr><td>&nbsp;1</td><td>&nbsp;<a href=card.phtml?id=8 class=tur>Aho, Tea</a></td><td>&nbsp;</td><td>&nbsp;FIN</td><td>&nbsp;2601</td></tr>\n"
				+ "</table><a href=next.html>next</a>"));
		try {
			assertEquals(List.of("Top 100 Juniors Rapid", "1 Ek, Ola (SWE)", "2601", "2 Aho, Tea (FIN)", "2601"), list("Top 100 Juniors", 1));
			assertEquals("https://ratings.fide.com/card.phtml?event=8", tap(list, "2 Aho, Tea (FIN)", 0).getDataString());
		} finally {
			// Restores the usual list handler so this page does not leak into later tests.
			Web.handle("ratings.fide.com", new FideLists());
		}
	}

	@Test
	public void withTheStandInNotRunningTheListStaysEmpty() throws Exception {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing listens there
		try {
			// With no connection, the list comes back empty and the screen stays open.
			assertEquals(List.of(), list("Top 100 Women", 0));
			assertFalse(list.isFinishing());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
