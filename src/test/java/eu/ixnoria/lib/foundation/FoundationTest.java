/*
 * Checks the foundation helpers: range-based string scanning, word and key=value splitting,
 * atoi-like number reading, path-name edits, file copy and append through MNPath, sorting by a
 * named key, a two-thread condition-lock handshake and a repeating timer. The file tests depend on
 * the file helper first installing a temporary folder as the files directory.
 */
package eu.ixnoria.lib.foundation;

import static org.junit.Assert.*;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import android.content.ContextWrapper;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;

public class FoundationTest {

	@Test
	public void tablebaseReplySplitsOnMarkersAndLastFieldRunsToEnd() {
		// skip_range moves the range start past a marker, and Till_range returns the text up to
		// the next marker. Skipping "NEXTCOLOR\n" and then one more "\n" leaves only the last
		// line, "8-16-q: Lose in 2".
		String s = "x|value|Win in 3\n12-20: Win in 3\nNEXTCOLOR\nLose in 4\n8-16-q: Lose in 2";
		NSRange r = NSString.skip_range(s, "|value|", NSString.range(s));
		assertEquals("Win in 3", NSString.Till_range(s, "\n", r));
		r = NSString.skip_range(s, "NEXTCOLOR\n", r);
		r = NSString.skip_range(s, "\n", r);
		String line = NSString.substringWithRange(s, r);
		assertEquals("8-16-q: Lose in 2", line);
		// ": " does not occur again, so Till_range returns the rest of the range; the last field
		// runs to the end.
		NSRange l = NSString.skip_range(line, ": ", NSString.range(line));
		assertEquals("Lose in 2", NSString.Till_range(line, ": ", l));
		NSRange t = NSString.range("16-q");
		assertEquals("q", NSString.Skip_range("16-q", "-", t));
		assertEquals("16", NSString.Till_range("16-q", "-", t));
	}

	@Test
	public void ficsLineGivesWordsAndKeyValues() {
		String line = "<s>  12 w=GuestAB ti=02 rt=1500E t=5 i=0 rr=0-9999";
		String[] w = NSString.words(line);
		assertEquals(8, w.length);
		assertEquals(12, NSString.intValue(w[1]));
		// Only the six key=value words are kept, and "rt" maps to "1500E".
		NSDictionary<String, String> d = NSString.dictionary(line);
		assertEquals("GuestAB", d.objectForKey("w"));
		assertEquals(1500, NSString.intValue(d.objectForKey("rt")));
		assertEquals(6, d.size());
	}

	@Test
	public void intValueReadsLeadingNumberLikeAtoi() {
		// Reading stops at the first non-digit. "----" has no digits and gives 0.
		assertEquals(-1, NSString.intValue("-1"));
		assertEquals(0, NSString.intValue("----"));
		assertEquals(1500, NSString.intValue(" 1500)"));
		assertEquals(23.5f, NSString.floatValue("23.5%"), 0f);
	}

	@Test
	public void splitKeepsTrailingEmptyPartForHintFile() {
		String[] parts = NSString.componentsSeparatedByString("001: a\n002: b\n", "\n");
		assertEquals(3, parts.length);
		assertEquals("", parts[2]);
	}

	@Test
	public void fidePageNearestMarkerEndsPlayerList() {
		String html = "<a href=x?id=1 >A</a></table><a href=y";
		String[] end = { "<a href=", "</table>" };
		NSRange r = NSString.range(html);
		// nearest_range gives the index in the marker array of whichever marker occurs first. Here
		// that is "<a href=" at 0; once the range starts after "</a>", "</table>" comes first and
		// the result is 1.
		assertEquals(0, NSString.nearest_range(html, end, r));
		r = NSString.skip_range(html, "</a>", r);
		assertEquals(1, NSString.nearest_range(html, end, r));
	}

	@Test
	public void rangeSearchReportsNotFoundAndHonoursOptions() {
		// A string that is not found is reported at location Integer.MAX_VALUE, not -1.
		assertEquals(Integer.MAX_VALUE, NSString.rangeOfString("abc", "x").location);
		assertEquals(3, NSString.rangeOfString("^~:#. &", "#").location);
		// With options 9, "carl" matches "Carlsen" at 0 despite the case difference. "magnus" is
		// not found even though it occurs later, so only a match at the start counts.
		assertEquals(0, NSString.rangeOfString_options("Carlsen, Magnus", "carl", 9).location);
		assertEquals(Integer.MAX_VALUE, NSString.rangeOfString_options("Carlsen, Magnus", "magnus", 9).location);
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void characterPastEndThrowsForFicsLoopCatch() {
		// characterAtIndex does not clamp the index: index 2 of "ab" throws.
		NSString.characterAtIndex("ab", 2);
	}

	@Test
	public void renameKeepsBaseNameAndSetsExtension() {
		// Only the last extension is removed: "my.games.pgn" becomes "my.games".
		String base = NSString.stringByDeletingPathExtension("my.games.pgn");
		assertEquals("my.games", base);
		assertEquals("my.games.pgn", NSString.stringByAppendingPathExtension(base, "pgn"));
		assertEquals("a/b", NSString.stringByAppendingPathComponent("a", "b"));
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Replaces the static MNKit.context with a wrapper whose files directory is the temporary
	 * folder, so internalPath resolves inside it. Null text writes nothing and yields a path to a
	 * file that does not exist.
	 */
	private MNPath file(String name, String text) throws Exception {
		MNKit.context = new ContextWrapper(null) {
			public java.io.File getFilesDir() { return dir.getRoot(); }
		};
		MNPath path = MNPath.internalPath(name);
		if (text != null)
			java.nio.file.Files.write(new java.io.File(path.path).toPath(), text.getBytes("UTF-8"));
		return path;
	}

	@Test
	public void launchCopyOverwritesExistingFile() throws Exception {
		MNPath src = file("book.src", "new"), dst = file("book.htb", "old");
		// The destination already holds "old", so the copy has to replace it.
		assertTrue(NSFileManager.defaultManager().copyItemAtPath_toPath_error(src, dst, null));
		assertEquals("new", NSString.initWithContentsOfFile_encoding_error(dst, 4, null));
	}

	@Test
	public void savedGamesAreAppendedToFile() throws Exception {
		MNPath pgn = file("fics.pgn", "[Game 1]\n");
		NSFileHandle.appendData_toFileAtPath(NSData.dataWithContentsOfFile(file("g2", "[Game 2]\n")), pgn);
		assertEquals("[Game 1]\n[Game 2]\n", NSString.initWithData_encoding(NSData.dataWithContentsOfFile(pgn), 4));
		assertNull(NSData.dataWithContentsOfFile(file("missing", null)));
	}

	static class Move {
		int num;
		Move(int n) { num = n; }
	}

	@Test
	public void bookMovesSortByCountDescending() {
		NSMutableArray<Move> moves = new NSMutableArray<Move>();
		for (int n : new int[] { 3, 9, 1 })
			moves.addObject(new Move(n));
		// Sorting descending gives 9, 3, 1. objectAtReverseIndex counts from the end, so reverse
		// index 1 is 3.
		moves.sortUsingDescriptor(NSSortDescriptor.sortDescriptorWithKey_ascending("num", false));
		assertEquals(9, moves.objectAtIndex(0).num);
		assertEquals(1, moves.objectAtIndex(2).num);
		assertEquals(3, moves.objectAtReverseIndex(1).num);
	}

	@Test
	public void conditionLockHandshakeWaitsForOtherSide() throws Exception {
		// Starting at condition 0 lets this thread go first, and unlocking with 1 releases the ui
		// thread. That thread sets 0 again, and only then can the second lockWhenCondition(0)
		// return, so "ui" is appended after "fics,".
		final NSConditionLock lock = new NSConditionLock(0);
		final StringBuffer order = new StringBuffer();
		Thread ui = new Thread() {
			public void run() {
				lock.lockWhenCondition(1);
				order.append("ui");
				lock.unlockWithCondition(0);
			}
		};
		ui.start();
		lock.lockWhenCondition(0);
		order.append("fics,");
		lock.unlockWithCondition(1);
		lock.lockWhenCondition(0);
		ui.join(2000);
		assertEquals("fics,ui", order.toString());
	}

	@Test
	public void repeatingTimerFiresUntilInvalidated() throws Exception {
		final CountDownLatch ticks = new CountDownLatch(3);
		NSTimer t = NSTimer.timerWithTimeInterval_task_repeats(0.01, new TimerTask() {
			public void run() { ticks.countDown(); }
		}, true);
		assertTrue(ticks.await(2, TimeUnit.SECONDS));
		t.invalidate();
	}
}
