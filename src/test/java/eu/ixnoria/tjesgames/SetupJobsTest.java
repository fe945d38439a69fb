/*
 * Drives the position setup screen, opened either from the main menu or from the Endgames board,
 * by sending touch events to palette pieces and board squares and by firing its options menu items
 * by index. Each test reads the screen's own FEN, in which every empty square is written as 1.
 * After Done it compares the game's FEN from JNI.board2fen, which counts runs of empty squares.
 * The helpers find views by walking the decor view, so the screen must already be set up and
 * visible. The menu constants depend on the order in which the screen adds its items.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.ixnoria.lib.mnkit.MNSoundPool;
import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

/** Setup from the main screen and from the Endgames board: palette, taps, drags, the menu, Done and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

	/**
	 * Palette tags are colour * 6 + piece, so BLACK is an offset added to a white piece: BLACK +
	 * KING is 6 and BLACK + PAWN is 11.
	 */
	static final int KING = 0, ROOK = 2, PAWN = 5, BLACK = 6;

	/**
	 * Built for each test instance, so every test starts from a freshly set up, visible main
	 * screen.
	 */
	MainViewController main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();

	static SetupBoardView board(Activity setup) {
		return (SetupBoardView) MenuScreensTest.find(setup.getWindow().getDecorView(), v -> v instanceof SetupBoardView);
	}

	/** The palette piece nr (colour * 6 + piece). */
	static UIImageView piece(Activity setup, int nr) {
		// The parent check leaves out the piece images placed on the board itself, which are also
		// UIImageViews, so only the palette image with the matching tag can match.
		return (UIImageView) MenuScreensTest.find(setup.getWindow().getDecorView(),
				v -> v instanceof UIImageView && !(v.getParent() instanceof SetupBoardView) && ((UIImageView) v).tag == nr);
	}

	static void pick(Activity setup, int nr) {
		View v = piece(setup, nr);
		// DOWN and UP share one timestamp and the local point (1, 1), so the palette sees a tap
		// rather than a drag. The test expects a tap on an unselected piece to select it, so it
		// animates, and a second tap on the same piece to deselect it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static void tap(Activity setup, String square) {
		// A press and release on the same square. The result depends on the selected palette
		// piece: the board places that piece, removes an identical piece already there, or empties
		// the square when nothing is selected.
		PlayJobsTest.touch(board(setup), MotionEvent.ACTION_DOWN, square);
		PlayJobsTest.touch(board(setup), MotionEvent.ACTION_UP, square);
	}

	/** Menu items in the order the screen adds them: Cancel, Done, side to move, Initial, Clear, Rotate, Move number, FEN from / to clipboard. */
	static void menu(Activity setup, int i) {
		MenuItem item = shadowOf(setup).getOptionsMenu().getItem(i);
		// Idling the main looper after the selection lets posted work, such as dialogs and board
		// redraws, finish before the caller asserts.
		setup.onOptionsItemSelected(item);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * These values must match the order in which the setup screen adds its items. FEN_FROM reads
	 * the clipboard and FEN_TO writes to it.
	 */
	static final int CANCEL = 0, DONE = 1, PTM = 2, INITIAL = 3, CLEAR = 4, ROTATE = 5, MOVE_NUMBER = 6, FEN_FROM = 7, FEN_TO = 8;

	static ClipboardManager clipboard() {
		return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	static void paste(Activity setup, String text) {
		// Sets the text as the primary clip and then runs the paste item, so any text, FEN or not,
		// reaches the screen's parser.
		clipboard().setPrimaryClip(ClipData.newPlainText("FEN", text));
		menu(setup, FEN_FROM);
	}

	static String fen(Activity setup) {
		return board(setup).setup_getFenPosition();
	}

	static SoundPool sounds() throws Exception {
		// Reads two private fields by reflection: the static soundPool of SetupBoardView (hence
		// f.get(null)) and the platform SoundPool held inside it, so the shadow can report which
		// sound resources were played. Renaming either field breaks this helper.
		Field f = SetupBoardView.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		Field p = MNSoundPool.class.getDeclaredField("pool");
		p.setAccessible(true);
		return (SoundPool) p.get(f.get(null));
	}

	@Test
	public void setupByTapsAndDragsStartsThatGameAndTheNextBoardShowsIt() throws Exception {
		// Clearing the board first makes the expected FEN depend only on the steps below.
		Activity setup = MenuScreensTest.open(main, "Setup").get();
		menu(setup, CLEAR);
		pick(setup, KING);
		// A selected palette piece animates, and picking another piece stops the first one's
		// animation.
		assertNotNull(piece(setup, KING).getAnimation());
		tap(setup, "g1");
		pick(setup, ROOK);
		assertNull(piece(setup, KING).getAnimation());
		tap(setup, "a1");
		pick(setup, PAWN);
		tap(setup, "e8"); // a pawn on rank 8: refused with the error sound
		assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.tap));
		tap(setup, "f2");
		tap(setup, "c3");
		tap(setup, "c3"); // the same piece again removes it
		pick(setup, BLACK + KING);
		tap(setup, "g8");
		pick(setup, BLACK + PAWN);
		tap(setup, "h7");
		pick(setup, BLACK + PAWN); // deselects
		assertNull(piece(setup, BLACK + PAWN).getAnimation());
		tap(setup, "g1"); // nothing selected: the square empties
		// The rook goes from a1 to d7. With g1 already emptied, the board now holds the rook on
		// d7, the pawn on f2, the black king on g8 and the black pawn on h7, as the FEN below
		// shows.
		PlayJobsTest.drag(board(setup), "a1", "d7");
		assertEquals("111111k1/111R111p/11111111/11111111/11111111/11111111/11111P11/11111111 w - - 0 1", fen(setup));
		// Nothing is selected here, so this tap empties h7. The white king then returns to g1
		// before the side to move is switched to black.
		tap(setup, "h7");
		pick(setup, KING);
		tap(setup, "g1");
		menu(setup, PTM);
		menu(setup, DONE);
		assertTrue(setup.isFinishing());

		// After Done the game's FEN uses counted empty runs and has black to move.
		assertEquals("6k1/3R4/8/8/8/8/5P2/6K1 b - - 0 1", JNI.board2fen());
		// A fresh play board must draw the set-up position: a piece on d7, and none on e2, where
		// the starting position has a pawn.
		PlayBoardView v = PlayJobsTest.board(MenuScreensTest.open(main, "Human").get());
		assertNotNull(v.imageView[PlayJobsTest.sq("d7")]);
		assertNull(v.imageView[PlayJobsTest.sq("e2")]);
	}

	static String alert() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was shown or the latest one has been dismissed, so a caller
		// can tell whether a message is still up.
		return a == null || !a.isShowing() ? null : shadowOf(a).getMessage().toString();
	}

	@Test
	public void setupFromTheEndgamesBoardTakesAFenFromTheClipboardAndTheBoardShowsIt() throws Exception {
		ActivityController<? extends Activity> endgames = MenuScreensTest.open(main, "Endgames");
		BoardViewController bvc = (BoardViewController) endgames.get();
		Menu items = shadowOf(bvc).getOptionsMenu();
		// Setup is chosen by its title. Robolectric only records the Intent it starts, so the
		// setup activity is built from that Intent by hand.
		for (int i = 0; i < items.size(); i++)
			if (items.getItem(i).getTitle().toString().equals("Setup")) bvc.onOptionsItemSelected(items.getItem(i));
		Intent next = shadowOf(bvc).getNextStartedActivity();
		// The board is paused here and resumed after Done, and the asserts at the end read the
		// Endgames board after that resume.
		endgames.pause();
		Activity setup = Robolectric.buildActivity(SetupViewController.class, next).setup().visible().get();
		// Opened from a board, the setup screen is modal.
		assertTrue(((UIViewController) setup).isModal);

		paste(setup, "8/8/3k4/8/8/2QK4/8/8 b - - 0 57");
		String fen = "11111111/11111111/111k1111/11111111/11111111/11QK1111/11111111/11111111 b - - 0 57";
		assertEquals(fen, fen(setup));
		// The pasted FEN keeps black to move and move number 57, and the side-to-move item's icon
		// changes to the black one.
		assertEquals(R.drawable.ptm_black, shadowOf(shadowOf(setup).getOptionsMenu().getItem(PTM).getIcon()).getCreatedFromResId());
		// Text that is not a FEN leaves the position unchanged.
		paste(setup, "Bob's game, 1. e4");
		assertEquals(fen, fen(setup));
		assertNotNull(board(setup).imageView[PlayJobsTest.sq("d3")]);
		menu(setup, DONE);
		assertTrue(setup.isFinishing());
		endgames.resume();

		assertEquals("8/8/3k4/8/8/2QK4/8/8 b - - 0 57", JNI.board2fen());
		assertEquals(0, JNI.variantGet());
		PlayBoardView v = PlayJobsTest.board(bvc);
		assertNotNull(v.imageView[PlayJobsTest.sq("c3")]);
		// e1's piece view is still kept in the array but is detached from the board.
		assertNull(v.imageView[PlayJobsTest.sq("e1")].getParent());
	}

	@Test
	public void setupMenuSetsTheInitialPositionMoveNumberRotatesCopiesTheFenAndCancelKeepsTheGame() throws Exception {
		// Saved before setup so the test can check that Cancel leaves the game untouched.
		String game = JNI.board2fen();
		Activity setup = MenuScreensTest.open(main, "Setup").get();
		menu(setup, CLEAR);
		assertTrue(fen(setup).startsWith("11111111/11111111/11111111/11111111/11111111/11111111/11111111/11111111 w - - 0 1"));
		menu(setup, INITIAL);
		// The dialog applies the text of its EditText when OK is pressed. 12 becomes the last FEN
		// field, while the initial position keeps white to move and full castling, which this
		// screen writes as QKqk.
		menu(setup, MOVE_NUMBER);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter a move number", shadowOf(dialog).getTitle());
		((EditText) MenuScreensTest.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("12");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String initial = "rnbqkbnr/pppppppp/11111111/11111111/11111111/11111111/PPPPPPPP/RNBQKBNR w QKqk - 0 12";
		assertEquals(initial, fen(setup));
		menu(setup, FEN_TO);
		assertEquals(initial, clipboard().getPrimaryClip().getItemAt(0).getText().toString());

		SetupBoardView v = board(setup);
		// With white at the bottom, e1's view lies lower (a greater top) than e8's. Rotate
		// reverses this, and a second Rotate restores it before Cancel.
		assertTrue(v.imageView[PlayJobsTest.sq("e1")].getTop() > v.imageView[PlayJobsTest.sq("e8")].getTop());
		menu(setup, ROTATE);
		assertTrue(v.imageView[PlayJobsTest.sq("e1")].getTop() < v.imageView[PlayJobsTest.sq("e8")].getTop());
		menu(setup, ROTATE);
		menu(setup, CANCEL);
		assertTrue(setup.isFinishing());
		assertEquals(game, JNI.board2fen());
	}

	@Test
	public void doneRefusesAPositionWithoutKingsWithTooManyPawnsOrPieces() throws Exception {
		Activity setup = MenuScreensTest.open(main, "Setup").get();
		menu(setup, CLEAR);
		menu(setup, DONE);
		// An empty board fails the king check first.
		assertEquals("Each side needs exactly one king.", alert());
		// Nine white pawns: the one on a4 plus eight on the second rank.
		paste(setup, "4k3/8/8/8/P7/8/PPPPPPPP/4K3 w - - 0 1");
		menu(setup, DONE);
		assertEquals("At most eight pawns a side.", alert());
		// Eight queens plus eight pawns pass the pawn check but exceed the piece limit.
		paste(setup, "4k3/8/8/8/QQQQQQQQ/8/PPPPPPPP/4K3 w - - 0 1");
		menu(setup, DONE);
		assertEquals("Too many pieces.", alert());
		// None of the refusals closes the screen.
		assertFalse(setup.isFinishing());
	}

	@Test
	public void fenWrittenBySetupReadsBackAsTheSamePosition() throws Exception {
		Activity setup = MenuScreensTest.open(main, "Setup").get();
		// The setup FEN resets the halfmove clock to 0 and writes castling as Qqk. Pasting that
		// text back gives the same FEN, and the engine then writes castling as Qkq.
		paste(setup, "r3k2r/8/8/8/8/8/8/R3K1R1 b Qkq - 3 20");
		String fen = fen(setup);
		assertEquals("r111k11r/11111111/11111111/11111111/11111111/11111111/11111111/R111K1R1 b Qqk - 0 20", fen);
		paste(setup, fen);
		assertEquals(fen, fen(setup));
		menu(setup, DONE);
		assertEquals("r3k2r/8/8/8/8/8/8/R3K1R1 b Qkq - 0 20", JNI.board2fen());
	}
}
