package eu.ixnoria.lib.foundation;

public class NSNumber {

	public static Integer numberWithInt(int value) {
		return Integer.valueOf(value);
	}
}
