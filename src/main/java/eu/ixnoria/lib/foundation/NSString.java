package eu.ixnoria.lib.foundation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.Paint;

import eu.ixnoria.lib.coregraphics.CGSize;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.lib.uikit.UIFont;

/** NSString methods as static helpers on java.lang.String. */
public class NSString {

	public static final int NSCaseInsensitiveSearch = 1;
	public static final int NSAnchoredSearch = 8;

	private static final Pattern INT = Pattern.compile("^\\s*[+-]?\\d+");
	private static final Pattern FLOAT = Pattern.compile("^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	public static boolean isEqualToString(String a, String b) {
		return a != null && a.equals(b);
	}

	public static int length(String s) {
		return s.length();
	}

	public static char characterAtIndex(CharSequence s, int index) {
		return s.charAt(index);
	}

	public static boolean hasPrefix(String s, String prefix) {
		return s.startsWith(prefix);
	}

	public static boolean hasSuffix(String s, String suffix) {
		return s.endsWith(suffix);
	}

	public static boolean contains(String s, String sub) {
		return s.contains(sub);
	}

	public static String substringFromIndex(String s, int index) {
		return s.substring(index);
	}

	public static String substringToIndex(String s, int index) {
		return s.substring(0, index);
	}

	public static String substringWithRange(String s, NSRange range) {
		return s.substring(range.location, range.location + range.length);
	}

	/** Drops the last n characters. */
	public static String chop(String s, int n) {
		return s.substring(0, s.length() - n);
	}

	public static String stringByAppendingString(String s, String tail) {
		return s + tail;
	}

	/** The part after the first separator; empty when there is none. */
	public static String substringAfterString(String s, String separator) {
		int i = s.indexOf(separator);
		return i < 0 ? "" : s.substring(i + separator.length());
	}

	/** The part before the first separator; the whole string when there is none. */
	public static String substringToString(String s, String separator) {
		int i = s.indexOf(separator);
		return i < 0 ? s : s.substring(0, i);
	}

	public static String stringByTrimmingWhitespaces(String s) {
		return s.trim();
	}

	public static String stringByTrimmingTrailingWhitespaces(String s) {
		int n = s.length();
		while (n > 0 && Character.isWhitespace(s.charAt(n - 1)))
			n--;
		return s.substring(0, n);
	}

	/** Like C atoi: leading blanks, a sign and digits; 0 when there are none. */
	public static int intValue(String s) {
		Matcher m = INT.matcher(s);
		return m.find() ? Integer.parseInt(m.group().trim().replace("+", "")) : 0;
	}

	public static int integerValue(String s) {
		return intValue(s);
	}

	public static float floatValue(String s) {
		Matcher m = FLOAT.matcher(s);
		return m.find() ? Float.parseFloat(m.group().trim()) : 0.0f;
	}

	/** Keeps empty parts, so "a\n" gives "a" and "". */
	public static String[] componentsSeparatedByString(String s, String separator) {
		return s.split(Pattern.quote(separator), -1);
	}

	/** The words between runs of whitespace. */
	public static String[] words(String s) {
		String t = s.trim();
		return t.length() == 0 ? new String[0] : t.split("\\s+");
	}

	/** The key=value words of a line. */
	public static NSDictionary<String, String> dictionary(String s) {
		NSDictionary<String, String> dict = new NSDictionary<String, String>();
		for (String w : words(s)) {
			int i = w.indexOf('=');
			if (i > 0)
				dict.put(w.substring(0, i), w.substring(i + 1));
		}
		return dict;
	}

	public static String questionString(String s) {
		return s + "?";
	}

	public static String exclamationString(String s) {
		return s + "!";
	}

	public static String stringByAppendingPathComponent(String path, String component) {
		return new File(path, component).getPath();
	}

	public static String stringByAppendingPathExtension(String path, String extension) {
		return path + "." + extension;
	}

	public static String stringByDeletingPathExtension(String path) {
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
	}

	/** 4 is NSUTF8StringEncoding, the only one used. */
	public static String initWithData_encoding(NSData data, int encoding) {
		return new String(data.bytes(), StandardCharsets.UTF_8);
	}

	/** The text of a file; null when it can't be read. */
	public static String initWithContentsOfFile_encoding_error(MNPath path, int encoding, NSError error) {
		NSData data = NSData.dataWithContentsOfFile(path);
		return data == null ? null : initWithData_encoding(data, encoding);
	}

	/** The string resource formatted with args (%1$s, ...). */
	public static String arrayArg(int resId, String[] args) {
		return MNKit.context.getString(resId, (Object[]) args);
	}

	/** The size of the text on one line in pixels: its advance width and the font's line height. */
	public static CGSize sizeWithFont(Context context, String s, UIFont font) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		font.applyToPaint(paint);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return CGSize.Make(paint.measureText(s), fm.descent - fm.ascent);
	}

	// Ranges. A scan starts at range.location and runs to the end of the string.

	public static NSRange range(String s) {
		return NSRange.NSMakeRange(0, s.length());
	}

	public static NSRange rangeOfString(String s, String find) {
		return rangeOfString_options_range(s, find, 0, range(s));
	}

	public static NSRange rangeOfString_options(String s, String find, int options) {
		return rangeOfString_options_range(s, find, options, range(s));
	}

	/** Searches within range; options NSCaseInsensitiveSearch and NSAnchoredSearch (match at the range start only). */
	public static NSRange rangeOfString_options_range(String s, String find, int options, NSRange range) {
		boolean ignoreCase = (options & NSCaseInsensitiveSearch) != 0;
		int end = range.location + range.length - find.length();
		if ((options & NSAnchoredSearch) != 0)
			end = Math.min(end, range.location);
		for (int i = range.location; i <= end; i++) {
			if (s.regionMatches(ignoreCase, i, find, 0, find.length()))
				return NSRange.NSMakeRange(i, find.length());
		}
		return NSRange.NSMakeRange(Integer.MAX_VALUE, 0);
	}

	/** The range just after the next marker, up to the end; an empty range at the end when there is no marker. */
	public static NSRange skip_range(String s, String marker, NSRange range) {
		int i = s.indexOf(marker, range.location);
		int start = i < 0 ? s.length() : i + marker.length();
		return NSRange.NSMakeRange(start, s.length() - start);
	}

	/** The text after the next marker; empty when there is none. range is not moved. */
	public static String Skip_range(String s, String marker, NSRange range) {
		return substringWithRange(s, skip_range(s, marker, range));
	}

	/** The text from range.location up to the next marker, or to the end when there is none. range is not moved. */
	public static String Till_range(String s, String marker, NSRange range) {
		int i = s.indexOf(marker, range.location);
		return i < 0 ? s.substring(range.location) : s.substring(range.location, i);
	}

	/** The index of the marker that comes first from range.location; -1 when none occurs. */
	public static int nearest_range(String s, String[] markers, NSRange range) {
		int best = -1;
		int bestAt = Integer.MAX_VALUE;
		for (int m = 0; m < markers.length; m++) {
			int i = s.indexOf(markers[m], range.location);
			if (i >= 0 && i < bestAt) {
				best = m;
				bestAt = i;
			}
		}
		return best;
	}
}
