/*
 * Exercises the User databases list, the PGN files it shows from a Chess-wise folder in external
 * storage, and loading a picked game onto the Machine board. Each test writes its files before
 * opening the list, because the list is read when the screen is built. Rows are found by the text
 * they show and are tapped, long-pressed or swiped. Started activities are built by hand from the
 * recorded Intent, and dialogs are driven through the latest dialog Robolectric recorded. The
 * other databases tests reuse the static helpers.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.tjesgameschess.JNI;

/** Databases, User databases: the list of files, a game list, a corrupt file, rename, delete, e-mail, export; Load game on the board. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabasesTest {

	/**
	 * Three games. The list shows each one as White - Black (Result) above a line with the event,
	 * the date in parentheses and the ECO code.
	 */
	static final String CLUB = "[Event \"Club\"]\n[Date \"2026.12.01\"]\n[White \"Anna\"]\n[Black \"Ben\"]\n[Result \"1-0\"]\n[ECO \"C20\"]\n\n"
			+ "1. e4 e5 2. Bc4 Nc6 3. Qh5 Nf6 4. Qxf7# 1-0\n\n"
			+ "[Event \"Club\"]\n[Date \"2026.12.08\"]\n[White \"Ben\"]\n[Black \"Carl\"]\n[Result \"0-1\"]\n[ECO \"A00\"]\n\n"
			+ "1. f3 e5 2. g4 Qh4# 0-1\n\n"
			+ "[Event \"Rapid\"]\n[Date \"2026.12.15\"]\n[White \"Carl\"]\n[Black \"Anna\"]\n[Result \"1/2-1/2\"]\n[ECO \"B50\"]\n\n"
			+ "1. e4 c5 2. Nf3 d6 1/2-1/2\n\n";
	// the second game breaks off in the middle of its moves, as in a damaged copy
	static final String DAMAGED = "[Event \"Club\"]\n[White \"Dora\"]\n[Black \"Eve\"]\n[Result \"1-0\"]\n\n1. d4 d5 2. c4 e6 1-0\n\n"
			+ "[Event \"Club\"]\n[White \"Eve\"]\n[Black \"Dora\"]\n\n1. e4 e5 2. Nf";

	MainViewController main;
	File dir;

	@Before
	public void start() {
		// the settings' easiest strength and one second a move, for the board's engine
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("playingStrength", 4).putInt("time_move", 1).commit();
		// the user allows the storage (the main screen asks for it otherwise)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainViewController.class).setup().visible().get();
		// The folder the screen lists; names() reads it back.
		dir = new File(Environment.getExternalStorageDirectory(), "Chess-wise");
	}

	void write(String name, String pgn) throws Exception {
		Files.write(new File(dir, name).toPath(), pgn.getBytes(StandardCharsets.UTF_8));
	}

	Activity userDatabases() throws Exception {
		return open(MenuScreensTest.open(main, "Databases").get(), "User databases");
	}

	static View row(Activity a, String text) {
		return MenuScreensTest.find(a.getWindow().getDecorView(), text);
	}

	/** The table row that shows this text. */
	static View cell(Activity a, String text) {
		// Matches the outer cell whose subtree contains the text, so callers can click or
		// long-click the whole row rather than its label.
		return MenuScreensTest.find(a.getWindow().getDecorView(), v -> v instanceof UITableViewCell && MenuScreensTest.find(v, text) != null);
	}

	/** A tap on the row, then the screen it started. */
	@SuppressWarnings("unchecked")
	static Activity open(Activity from, String row) throws Exception {
		// Robolectric records the started Intent instead of launching it, so the target class is
		// taken from the Intent's component and built with that Intent. Idling after setup lets
		// the new screen fill in.
		cell(from, row).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, next).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** A long press on the row, then the context menu's item. */
	static void contextItem(Activity a, String row, String item) {
		cell(a, row).performLongClick();
		ShadowLooper.idleMainLooper();
		// The long press shows a dialog whose ListView holds MenuItem objects, and each item whose
		// title equals the wanted text is clicked.
		ListView list = (ListView) MenuScreensTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
		for (int i = 0; i < list.getCount(); i++)
			if (String.valueOf(((MenuItem) list.getItemAtPosition(i)).getTitle()).equals(item))
				list.performItemClick(list.getChildAt(i), i, i);
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog alert() {
		// The most recent dialog of any kind, cast to AlertDialog, so it is called right after the
		// action that shows that dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog alert, int button) {
		alert.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	List<String> names() {
		// Sorted so that assertions on the folder do not depend on the order File.list returns.
		return List.of(dir.list()).stream().sorted().toList();
	}

	@Test
	public void userDatabaseListsItsGamesAndAPickedGameOpensInTheNotation() throws Exception {
		assertTrue(MenuScreensTest.texts(userDatabases()).contains("Empty user database"));
		write("club.pgn", CLUB);
		Activity list = userDatabases();
		// With a file present, the placeholder row still exists but is hidden.
		assertFalse(row(list, "Empty user database").isShown());
		Activity games = open(list, "club.pgn");
		List<String> shown = MenuScreensTest.texts(games);
		assertTrue(shown.toString(), shown.containsAll(List.of("Anna - Ben (1-0)", "Club (2026.12.01)  C20", "Ben - Carl (0-1)",
				"Carl - Anna (1/2-1/2)", "Rapid (2026.12.15)  B50")));
		Activity notation = open(games, "Ben - Carl (0-1)");
		assertTrue(notation instanceof NotationViewController);
		// Field 5 is the second game's black player. Opening a game from the list leaves the
		// engine off.
		assertEquals("Carl", JNI.gameGetFieldValue(JNI.ourGame(), 5));
		assertFalse(Global.engine);
	}

	@Test
	public void corruptFileShowsTheAlertAndListsWhatCouldBeRead() throws Exception {
		write("damaged.pgn", DAMAGED);
		Activity games = open(userDatabases(), "damaged.pgn");
		// The parser stops at the broken move list but keeps what it read. The second game has no
		// Result tag and is listed with *.
		assertEquals("The file is corrupt.", shadowOf(alert()).getMessage().toString());
		assertTrue(MenuScreensTest.texts(games).containsAll(List.of("Dora - Eve (1-0)", "Eve - Dora (*)")));
	}

	@Test
	public void renameOffersTheNameWithoutExtensionAndAddsPgn() throws Exception {
		write("club.pgn", CLUB);
		Activity list = userDatabases();
		contextItem(list, "club.pgn", "Rename");
		EditText name = (EditText) MenuScreensTest.find(alert().getWindow().getDecorView(), v -> v instanceof EditText);
		assertEquals("club", name.getText().toString());
		// The name is offered without .pgn and fully selected: 0 to 4 for club.
		assertEquals(0, name.getSelectionStart());
		assertEquals(4, name.getSelectionEnd());
		name.setText("december");
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		// The typed name gets .pgn appended, and the list row updates.
		assertEquals(List.of("december.pgn"), names());
		assertTrue(MenuScreensTest.texts(list).contains("december.pgn"));
	}

	@Test
	public void renameToAnExistingNameKeepsBothFiles() throws Exception {
		write("autumn.pgn", CLUB);
		write("winter.pgn", DAMAGED);
		Activity list = userDatabases();
		contextItem(list, "autumn.pgn", "Rename");
		((EditText) MenuScreensTest.find(alert().getWindow().getDecorView(), v -> v instanceof EditText)).setText("winter");
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		// Renaming onto an existing name changes neither file, and winter.pgn keeps its own
		// contents.
		assertEquals(List.of("autumn.pgn", "winter.pgn"), names());
		assertEquals(DAMAGED, Files.readString(new File(dir, "winter.pgn").toPath()));
	}

	@Test
	public void deleteAsksFirstAndASwipeDeletesAtOnce() throws Exception {
		write("club.pgn", CLUB);
		write("damaged.pgn", DAMAGED);
		Activity list = userDatabases();
		contextItem(list, "club.pgn", "Delete");
		assertEquals("Delete?", shadowOf(alert()).getMessage().toString());
		// The negative button keeps the file; the positive one deletes it.
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("club.pgn", "damaged.pgn"), names());
		contextItem(list, "club.pgn", "Delete");
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("damaged.pgn"), names());

		// the swipe menu's delete button under the row
		MenuScreensTest.find((View) cell(list, "damaged.pgn").getParent(), v -> v instanceof ImageView).performClick();
		ShadowLooper.idleMainLooper();
		// The first ImageView under the row's parent deletes the file at once, with no
		// confirmation, and the placeholder row shows again.
		assertEquals(List.of(), names());
		assertTrue(row(list, "Empty user database").isShown());
	}

	@Test
	public void emailFileSendsTheFileThroughTheChooser() throws Exception {
		write("club.pgn", CLUB);
		Activity list = userDatabases();
		contextItem(list, "club.pgn", "E-mail file");
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND Intent. Its subject is the file name, and its stream
		// Uri's path is the file's path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("club.pgn", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(new File(dir, "club.pgn").getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void exportFileWritesTheFileToTheChosenDocument() throws Exception {
		write("club.pgn", CLUB);
		Activity list = userDatabases();
		contextItem(list, "club.pgn", "Export file");
		Intent create = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		assertEquals("club.pgn", create.getStringExtra(Intent.EXTRA_TITLE));
		// the document the user made in the system's dialog
		Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aclub.pgn");
		ByteArrayOutputStream document = new ByteArrayOutputStream();
		// Registers an output stream for the chosen Uri, then delivers RESULT_OK with that Uri as
		// the result of the create request. The screen must copy the file's bytes there unchanged.
		shadowOf(list.getContentResolver()).registerOutputStream(chosen, document);
		shadowOf(list).receiveResult(create, Activity.RESULT_OK, new Intent().setData(chosen));
		assertEquals(CLUB, document.toString(StandardCharsets.UTF_8));
	}

	static MenuItem menuItem(Activity a, String title) {
		Menu menu = shadowOf(a).getOptionsMenu();
		// Matches by title and returns null when no item matches.
		for (int i = 0; i < menu.size(); i++)
			if (String.valueOf(menu.getItem(i).getTitle()).equals(title))
				return menu.getItem(i);
		return null;
	}

	@Test
	public void loadGamePutsThePickedGameOnTheBoardAndCancelLeavesIt() throws Exception {
		write("club.pgn", CLUB);
		Activity board = MenuScreensTest.open(main, "Machine").get();
		// One move is made so the FEN differs from the start and the test can show that Cancel
		// keeps it.
		PlayJobsTest.tap(PlayJobsTest.board(board), "e2", "e4");
		String fen = JNI.board2fen();
		assertTrue(fen, fen.contains("/4P3/8/PPPP1PPP/RNBQKBNR w"));
		assertTrue(board.onOptionsItemSelected(menuItem(board, "Load game")));
		Intent intent = shadowOf(board).getNextStartedActivity();
		Activity databases = Robolectric.buildActivity(DatabasesViewController.class, intent).setup().visible().get();
		// Cancel closes the databases screen without touching the board.
		databases.onOptionsItemSelected(menuItem(databases, "Cancel"));
		assertTrue(databases.isFinishing());
		assertEquals(fen, JNI.board2fen());

		board.onOptionsItemSelected(menuItem(board, "Load game"));
		intent = shadowOf(board).getNextStartedActivity();
		databases = Robolectric.buildActivity(DatabasesViewController.class, intent).setup().visible().get();
		// The second Load game goes through User databases to club.pgn. Tapping a game row then
		// finishes the game list instead of opening the notation.
		Activity games = open(open(databases, "User databases"), "club.pgn");
		cell(games, "Ben - Carl (0-1)").performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(games.isFinishing());
		assertEquals("Ben", JNI.gameGetFieldValue(JNI.ourGame(), 4));
		// The board shows the loaded game's starting position, field 4 is its white player, and
		// the engine and clock are off.
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", JNI.board2fen());
		assertFalse(Global.engine);
		assertFalse(JNI.useClockGet());
	}
}
