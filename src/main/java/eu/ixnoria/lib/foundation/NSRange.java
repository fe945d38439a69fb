package eu.ixnoria.lib.foundation;

/** location Integer.MAX_VALUE means not found. */
public class NSRange {

	public int location;
	public int length;

	public static NSRange NSMakeRange(int location, int length) {
		NSRange range = new NSRange();
		range.location = location;
		range.length = length;
		return range;
	}
}
