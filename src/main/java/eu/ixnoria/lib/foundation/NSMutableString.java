package eu.ixnoria.lib.foundation;

public class NSMutableString {

	public static void replaceCharactersInRange_withString(StringBuffer s, NSRange range, String replacement) {
		s.replace(range.location, range.location + range.length, replacement);
	}
}
