/*
 * Tests the Annotate screen for a PGN game loaded straight into the engine. start() reads the
 * game, makes it current and opens Annotate. Tests then tap rows, type into the alerts that appear
 * with enter(), or open the board through board(), which expects a kind 12 intent. After play on
 * the board, notation.resume() makes Annotate reread the engine's game, so new moves and
 * variations can be checked.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UINavigationBar;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.tjesgameschess.JNI;

/** Annotate: the notation of the current game, its tags edited and saved, its moves walked and added to on the board. */
@RunWith(RobolectricTestRunner.class)
public class NotationJobsTest {

	MainViewController main;
	ActivityController<? extends Activity> notation;

	@Before
	public void start() throws Exception {
		main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		// A game picked in Databases becomes the current game this way (DatabasesViewController.selectGame).
		JNI.ourGameSet(JNI.gameRead("[Event \"Club\"]\n[White \"Anna\"]\n[Black \"Ben\"]\n[Result \"1-0\"]\n\n"
				+ "1. e4 {Best by test} e5 (1... c5 2. Nf3) 2. Nf3 Nc6 1-0\n"));
		JNI.ourPtrNew();
		// The board is reset to the game's start position before Annotate opens.
		JNI.setupInitialPositionForGame(JNI.ourGame());
		notation = MenuScreensTest.open(main, "Annotate");
	}

	List<String> texts() {
		return MenuScreensTest.texts(notation.get());
	}

	/** Taps the last table row that shows this text. */
	static void tapRow(Activity a, String text) {
		List<View> rows = new java.util.ArrayList<View>();
		MenuScreensTest.find(a.getWindow().getDecorView(),
				v -> v instanceof UITableViewCell && MenuScreensTest.find(v, text) != null && !rows.add(v));
		rows.get(rows.size() - 1).performClick();
		// Idling runs the work the tap posted, such as showing an alert or starting the board.
		ShadowLooper.idleMainLooper();
	}

	/** Types into the latest alert's text field and presses OK. */
	static void enter(String text) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) MenuScreensTest.find(alert.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	BoardViewController board(String move) {
		tapRow(notation.get(), move);
		// Pausing mirrors Annotate going behind the board; tests later resume it to make it reread
		// the game.
		notation.pause();
		Intent next = shadowOf(notation.get()).getNextStartedActivity();
		assertEquals(12, next.getIntExtra("kind", 0));
		BoardViewController bvc = Robolectric.buildActivity(BoardViewController.class, next).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return bvc;
	}

	@Test
	public void annotateShowsTheTagsAndTheMovesWithCommentsAndVariations() {
		// White Elo and ECO are listed though the PGN lacks them, so tags without a value are
		// shown too.
		assertTrue(texts().toString(), texts().containsAll(List.of("Club", "Anna", "Ben", "1-0", "White Elo", "ECO",
				"1. e4 {Best by test}", "1... e5", "(1... c5", "2. Nf3)", "2. Nf3", "Nc6")));
	}

	@Test
	public void anEditedTagIsShownAndSavedWithTheGameFromTheBoardMenu() throws Exception {
		tapRow(notation.get(), "Anna");
		enter("Kasparov");
		assertTrue(texts().contains("Kasparov"));
		assertFalse(texts().contains("Anna"));

		BoardViewController bvc = board("2. Nf3");
		Menu menu = shadowOf(bvc).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if ("Save game".equals(String.valueOf(menu.getItem(i).getTitle()))) bvc.onOptionsItemSelected(menu.getItem(i));
		Intent next = shadowOf(bvc).getNextStartedActivity();
		SaveViewController save = Robolectric.buildActivity(SaveViewController.class, next).setup().visible().get();
		tapRow(save, "Enter a file name");
		enter("annotated");
		// The entered name becomes annotated.pgn in the app's data directory, read back from disk.
		String pgn = new String(Files.readAllBytes(java.nio.file.Paths.get(MNPath.externalPath(Global.dataDir() + "/annotated.pgn").path)), "UTF-8");
		assertTrue(pgn, pgn.contains("[White \"Kasparov\"]\n[Black \"Ben\"]"));
		// After the comment, Black's move is written with its number, as "1... e5".
		assertTrue(pgn, pgn.contains("1. e4 {Best by test} 1... e5 (1... c5 2. Nf3) 2. Nf3 Nc6 1-0"));
	}

	@Test
	public void aTappedMoveOpensTheBoardThereItsBarWalksTheGameAndANewMoveShowsAsAVariation() {
		BoardViewController bvc = board("1... e5");
		String afterE5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w";
		assertTrue(JNI.board2fen(), JNI.board2fen().startsWith(afterE5));
		// Backward from after 1... e5 gives the position after 1. e4 with Black to move; Forward
		// restores it.
		PlayJobsTest.button(bvc, "Backward").performClick();
		PlayJobsTest.settle();
		assertTrue(JNI.board2fen(), JNI.board2fen().startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));
		PlayJobsTest.button(bvc, "Forward").performClick();
		PlayJobsTest.settle();
		assertTrue(JNI.board2fen(), JNI.board2fen().startsWith(afterE5));
		PlayJobsTest.button(bvc, "Backward").performClick();
		PlayJobsTest.settle();
		// d7-d5 differs from the game's e5 here, so it starts a new line.
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "d7", "d5");
		assertTrue(PlayJobsTest.label(bvc), PlayJobsTest.label(bvc).startsWith("1...d5"));

		notation.resume();
		ShadowLooper.idleMainLooper();
		// The new move appears as (1... d5) alongside the existing (1... c5 2. Nf3).
		assertTrue(texts().toString(), texts().containsAll(List.of("1... e5", "(1... c5", "2. Nf3)", "(1... d5)", "2. Nf3", "Nc6")));
	}

	@Test
	public void inLandscapeTheCommentStandsBelowTheBarAboveIt() {
		// The qualifier applies to activities built afterwards, as this board is.
		RuntimeEnvironment.setQualifiers("+land");
		BoardViewController bvc = board("1. e4 {Best by test}");
		View bar = MenuScreensTest.find(bvc.getWindow().getDecorView(), v -> v instanceof UINavigationBar);
		// the comment label shares the bar's column in the board's container
		View comment = MenuScreensTest.find((View) bar.getParent(), v -> v instanceof UILabel && v.getParent() == bar.getParent());
		// The message is shown only on failure, when the comment's top is above the bar's bottom.
		assertTrue(comment.getTop() + " < " + bar.getBottom(), comment.getTop() >= bar.getBottom());
	}

	@Test
	public void playingTheGamesOwnMoveAddsNoVariation() {
		BoardViewController bvc = board("1. e4 {Best by test}");
		// e7-e5 is the game's own next move, so it only advances; b1-c3 departs from 2. Nf3 and
		// becomes a variation.
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "e7", "e5");
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "b1", "c3");
		notation.resume();
		ShadowLooper.idleMainLooper();
		assertTrue(texts().toString(), texts().containsAll(List.of("1... e5", "(1... c5", "2. Nf3)", "2. Nf3", "(2. Nc3)", "2... Nc6")));
		// Seven texts start with a move number, optionally after "(": 1. e4, 1... e5, (1... c5, 2.
		// Nf3), 2. Nf3, (2. Nc3) and 2... Nc6; a duplicated e5 would make eight.
		assertEquals(7, texts().stream().filter(t -> t.matches("\\(?\\d+\\..*")).count());
	}

	@Test
	public void aGameWithoutMovesOpensTheBoardAtTheStartFromItsOneRow() {
		// startNewGame(null) empties the game; pause and resume make Annotate reread it, leaving a
		// single "*" row.
		GameController.startNewGame(null);
		notation.pause().resume();
		ShadowLooper.idleMainLooper();
		BoardViewController bvc = board("*");
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "e2", "e4");
		notation.resume();
		ShadowLooper.idleMainLooper();
		assertTrue(texts().toString(), texts().contains("1. e4"));
	}
}
