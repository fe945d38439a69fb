/*
 * Drives the board screen's options menu and clock screen under Robolectric. It reuses
 * PlayJobsTest for the board and its tap, fen and settle helpers, and MenuScreensTest for view
 * search and menu selection. Results are read from the native game through JNI and from static
 * state in GameController and Settings, so each test starts a new game first.
 */
package eu.ixnoria.tjesgames;

import static eu.ixnoria.tjesgames.MenuScreensTest.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import eu.ixnoria.lib.uikit.UISwitch;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.tjesgameschess.JNI;

/** The board's options menu from Machine (new game, save, PGN to the clipboard, export image, rotate, the side-to-move icon) and its clock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardMenuTest {

	PlayJobsTest play = new PlayJobsTest();

	@Before
	public void start() {
		play.start();
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The row of a table screen that shows this text. */
	static View row(Activity a, String text) {
		// Returns the first table cell, in depth-first order, that contains a TextView with
		// exactly this trimmed text, or null if there is none.
		return MenuScreensTest.find(a.getWindow().getDecorView(), v -> v instanceof UITableViewCell && MenuScreensTest.find(v, text) != null);
	}

	static <T extends View> T in(AlertDialog d, Class<T> c) {
		return c.cast(MenuScreensTest.find(d.getWindow().getDecorView(), c::isInstance));
	}

	/** The activity that a tap started from a, built as Android would. */
	static Activity next(Activity a) {
		// Reads the intent that a started last. A class that cannot be loaded fails the test as an
		// AssertionError, so callers need no throws clause.
		Intent i = shadowOf(a).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().visible().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void newGameCreatesAChess960GameAsBlackAndTheEngineOpensForWhite() {
		GameController.startNewGame(null);
		BoardViewController bvc = play.open("Machine");
		menu(bvc, "New game");
		AlertDialog d = dialog();
		Spinner variants = in(d, Spinner.class);
		assertEquals("without Pro no Forwards chess", 4, variants.getCount());
		// The toggle makes the player take Black, so the board must be flipped. Spinner entry 1 is
		// the variant that field 11 then names Chess960.
		in(d, ToggleButton.class).performClick();
		variants.setSelection(1);
		ShadowLooper.idleMainLooper();
		click(d, DialogInterface.BUTTON_POSITIVE);
		PlayJobsTest.settle();
		assertTrue(Settings.flip);
		assertTrue(PlayJobsTest.board(bvc).isFlipped());
		assertEquals("Chess960", JNI.gameGetFieldValue(JNI.ourGame(), 11));
		// Cutting after the last '/' and at the first space leaves White's back rank from the FEN.
		// The regex wants the king between the two rooks. The bishop indexes must add up to an odd
		// number so they stand on opposite colours; for "RNBQKBNR" that is 2 + 5 = 7.
		String back = JNI.gameGetFieldValue(JNI.ourGame(), 10).replaceAll(".*/| .*", "");
		assertTrue(back, back.matches("[^R]*R[^K]*K[^R]*R[^R]*") && (back.indexOf('B') + back.lastIndexOf('B')) % 2 == 1);
		assertEquals("the engine has played White's first move", 1, JNI.side());
	}

	@Test
	public void newGameCancelKeepsTheGameThePlayersAndTheVariant() {
		GameController.startNewGame(null);
		BoardViewController bvc = play.open("Machine");
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "d2", "d4");
		String fen = PlayJobsTest.fen();
		menu(bvc, "New game");
		AlertDialog d = dialog();
		// The toggle, switch and spinner take effect while the dialog is still open, as the player
		// count of 2 shows. Cancel then has to restore the position, variant 0, one player and an
		// unflipped board.
		in(d, ToggleButton.class).performClick();
		in(d, UISwitch.class).performClick();
		in(d, Spinner.class).setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, GameController.players);
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(fen, PlayJobsTest.fen());
		assertEquals(0, JNI.variantGet());
		assertEquals(1, GameController.players);
		assertFalse(Settings.flip);
	}

	@Test
	public void variantsStartFromTheirPositions() {
		String[] starts = { "rnqbkbnr/pppppppp/8/8/8/8/PPPPPPPP/RBNNKQBR w KQkq - 0 1",
				"1nn1knn1/4p3/8/8/8/8/PPPPPPPP/4K3 w - - 0 1", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1" };
		// starts[v - 2] holds the expected start for variant v. The variant has to be set before
		// startNewGame builds the game.
		JNI.chess256NrSet(0x4B);
		for (int v = 2; v <= 4; v++) {
			JNI.variantSet(v);
			GameController.startNewGame(null);
			assertEquals(starts[v - 2], JNI.board2fen());
		}
		assertEquals("Forwards", JNI.gameGetFieldValue(JNI.ourGame(), 11));
	}

	@Test
	public void saveGameAppendsThePgnToTheNamedFileAndRefusesAnEmptyName() {
		GameController.startNewGame(null);
		BoardViewController bvc = play.open("Machine");
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "e2", "e4");
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "Chess-wise/mine.pgn");
		menu(bvc, "Save game");
		Activity save = next(bvc);
		row(save, "Enter a file name").performClick();
		AlertDialog d = dialog();
		// Confirming with an empty name leaves the save screen open.
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse("an empty name is refused", save.isFinishing());
		row(save, "Enter a file name").performClick();
		d = dialog();
		in(d, EditText.class).setText("mine");
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(save.isFinishing());
		assertEquals("Game saved", ShadowToast.getTextOfLatestToast());
		menu(bvc, "Save game");
		save = next(bvc);
		// Choosing the existing file adds the game a second time, so mine.pgn must then hold two
		// games.
		row(save, "mine.pgn").performClick();
		assertTrue(save.isFinishing());
		byte[] pgn = readAll(file);
		long games = JNI.gamesCreate();
		assertTrue(JNI.gamesReadHeadersFromString(games, pgn));
		assertEquals(2, JNI.gamesSize(games));
		JNI.ourGameSet(JNI.gamesReadGameFromString(pgn, JNI.gameIdx(JNI.gamesGame(games, 1))));
		JNI.ourPtrNew();
		JNI.ptrGotoRef(JNI.ourPtr());
		assertEquals(2, JNI.ptrDepth(JNI.ourPtr()));
	}

	static byte[] readAll(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void pgnToClipboardCopiesTheTagsAndMoves() {
		GameController.startNewGame(null);
		BoardViewController bvc = play.open("Machine");
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "g1", "f3");
		menu(bvc, "PGN to clipboard");
		ClipboardManager c = (ClipboardManager) bvc.getSystemService(Context.CLIPBOARD_SERVICE);
		String pgn = c.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(pgn, pgn.contains("[White \"") && pgn.contains("1. Nf3 "));
		assertEquals("Game copied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportImageWritesTheBoardAsPng() {
		GameController.startNewGame(null);
		BoardViewController bvc = play.open("Machine");
		menu(bvc, "Export image");
		File f = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "image.png");
		byte[] png = readAll(f);
		// A PNG starts with one byte and then "PNG". The IHDR width is the big-endian int at
		// offset 16, after the 8-byte signature and the chunk's length and type; it must equal the
		// board view's width.
		assertEquals("PNG", new String(png, 1, 3));
		assertEquals(PlayJobsTest.board(bvc).getWidth(), java.nio.ByteBuffer.wrap(png, 16, 4).getInt());
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(bvc.getContentResolver()).getInsertStatements().get(0).getUri());
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotateBoardTurnsThePiecesAndThePtmIconMakesTheEngineMove() {
		GameController.startNewGame(null);
		BoardViewController bvc = play.open("Machine");
		PlayBoardView v = PlayJobsTest.board(bvc);
		int king = PlayJobsTest.sq("e1");
		// On an unflipped board White's king on e1 is drawn in the lower half. After rotating it
		// is drawn in the upper half.
		assertTrue(v.imageView[king].getY() > v.getHeight() / 2);
		menu(bvc, "Rotate board");
		assertTrue(Settings.flip);
		assertTrue(v.imageView[king].getY() < v.getHeight() / 2);
		// Menu item index 1 is the side-to-move icon. The engine then plays White's move and its
		// own Black reply, so the FEN ends with White to move at full-move number 2.
		menu(bvc, 1);
		PlayJobsTest.settle();
		assertTrue("the engine played White's move, then its own Black one: " + PlayJobsTest.fen(), PlayJobsTest.fen().matches(".* w \\S+ \\S+ \\d+ 2"));
	}

	/** The clock screen from the board's clock button, with Use clock switched on and the initial time m:s. */
	static Activity clock(BoardViewController bvc, int m, int s) {
		// The time picker's hour and minute fields are used as minutes and seconds. The screen is
		// returned still open so the caller chooses Done or Cancel.
		PlayJobsTest.button(bvc, "Clock").performClick();
		Activity clock = next(bvc);
		MenuScreensTest.find(row(clock, "Use clock"), v -> v instanceof UISwitch).performClick();
		row(clock, "Initial time").performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(m, s);
		click(t, DialogInterface.BUTTON_POSITIVE);
		return clock;
	}

	/** The time labels, bottom first, after the clock ran for ms milliseconds. */
	static TextView[] times(Activity a, long ms) {
		// A real sleep lets the running clock advance before idling updates the labels. The
		// predicate always returns false so that find walks the whole tree, and sorting by
		// descending Y puts the bottom label first.
		try { Thread.sleep(ms); } catch (InterruptedException e) { }
		ShadowLooper.idleMainLooper();
		List<View> found = new ArrayList<View>();
		MenuScreensTest.find(a.getWindow().getDecorView(), v -> {
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().matches("\\d\\d:\\d\\d")) found.add(v);
			return false;
		});
		found.sort((x, y) -> Float.compare(y.getY(), x.getY()));
		return found.toArray(new TextView[0]);
	}

	static String text(TextView[] t) {
		return t[0].getText() + " " + t[1].getText();
	}

	@Test
	public void clockDoneStartsAFischerClockThatCountsDownAddsTheIncrementAndSwapsWhenRotated() {
		GameController.startNewGame(null);
		BoardViewController bvc = play.open("Human");
		Activity clock = clock(bvc, 1, 0);
		// Item 1 of the type list is Fischer, as clockType 1 confirms below. The increment picker
		// set to 0:05 gives 5000 ms.
		row(clock, "Clock type").performClick();
		shadowOf(dialog()).clickOnItem(1);
		row(clock, "Increment").performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(0, 5);
		click(t, DialogInterface.BUTTON_POSITIVE);
		menu(clock, "Done");
		assertTrue(clock.isFinishing());
		assertTrue(JNI.useClockGet());
		assertEquals(60000, JNI.timeInitGet(1));
		assertEquals(5000, JNI.timeIncGet(0));
		assertEquals(1, GameController.clockType);
		TextView[] before = times(bvc, 1100);
		// After 1.1 s only the bottom clock, White's, has dropped below a minute (for example
		// 00:58), while the top clock still shows 01:00.
		assertTrue(text(before), text(before).matches("00:5\\d 01:00"));
		int left = secs(before[0]);
		PlayJobsTest.tap(PlayJobsTest.board(bvc), "e2", "e4");
		TextView[] after = times(bvc, 0);
		// After e4 White gets the 5 s increment, so 58 becomes about 63. The check "more than left
		// + 2" leaves room for the time the move took.
		assertTrue("the increment is added: " + text(after), secs(after[0]) > left + 2);
		String white = after[0].getText().toString();
		menu(bvc, "Rotate board");
		TextView[] rotated = times(bvc, 100);
		// Rotating swaps the labels: White's time moves to the top, and the bottom label is
		// Black's, still at most 60 s.
		assertEquals(white, rotated[1].getText().toString());
		assertTrue(secs(rotated[0]) <= 60);
	}

	static int secs(TextView t) {
		// Turns "mm:ss" into seconds: "00:58" gives 58.
		String[] ms = t.getText().toString().split(":");
		return Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]);
	}

	@Test
	public void clockCancelKeepsTheSettingsAndAFlagFallShowsRedZeroAndStopsTheClock() {
		GameController.startNewGame(null);
		BoardViewController bvc = play.open("Human");
		int init = JNI.timeInitGet(0);
		menu(clock(bvc, 0, 1), "Cancel");
		assertFalse(JNI.useClockGet());
		assertEquals(init, JNI.timeInitGet(0));
		menu(clock(bvc, 0, 1), "Done");
		// With one second each, 1.5 s is enough for White's flag to fall. The bottom label shows
		// 00:00 in red, Black keeps 00:01, and the clock has stopped.
		TextView[] t = times(bvc, 1500);
		assertEquals("00:00 00:01", text(t));
		assertEquals(Color.RED, t[0].getCurrentTextColor());
		assertFalse(JNI.gameClockIsRunning());
	}
}
