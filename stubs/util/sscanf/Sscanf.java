package util.sscanf;

/**
 * Stand-in for the outside util.sscanf library (not served here): a small C-style sscanf with the
 * one member the app calls.
 * Conversions: %s (a run of non-space characters), %d (optional sign and digits), %f (a decimal
 * number), %c (one character), %% (a literal %). White space in the format skips any white space
 * in the input; other format characters must match the input exactly. protos[i] gives the type of
 * the i-th value: %d yields a Long for a Long proto and an Integer otherwise, %f a Float for a Float
 * proto and a Double otherwise. Scanning stops at the first conversion that fails or at the end of
 * the input; slots not filled stay null.
 */
public class Sscanf
{
	public static Object[] scan(String source, String format, Object... protos)
	{
		Object[] values = new Object[protos.length];
		int s = 0;
		int n = 0;
		int len = source.length();
		for (int f = 0; f < format.length(); f++) {
			char fc = format.charAt(f);
			if (Character.isWhitespace(fc)) {
				while (s < len && Character.isWhitespace(source.charAt(s))) s++;
				continue;
			}
			if (fc != '%' || f + 1 == format.length() || format.charAt(f + 1) == '%') {
				if (fc == '%') f++;
				if (s == len || source.charAt(s) != fc) break;
				s++;
				continue;
			}
			char conv = format.charAt(++f);
			if (conv != 'c') {
				while (s < len && Character.isWhitespace(source.charAt(s))) s++;
			}
			if (s == len || n == protos.length) break;
			int start = s;
			if (conv == 'c') {
				values[n++] = source.charAt(s++);
				continue;
			}
			if (conv == 's') {
				while (s < len && !Character.isWhitespace(source.charAt(s))) s++;
				values[n++] = source.substring(start, s);
				continue;
			}
			if (source.charAt(s) == '-' || source.charAt(s) == '+') s++;
			int digits = s;
			while (s < len && (Character.isDigit(source.charAt(s))
					|| (conv == 'f' && (source.charAt(s) == '.' || source.charAt(s) == 'e' || source.charAt(s) == 'E')))) s++;
			if (s == digits) break;
			String number = source.substring(start, s);
			try {
				if (conv == 'd') {
					values[n] = protos[n] instanceof Long ? (Object) Long.valueOf(number) : (Object) Integer.valueOf(number);
				}
				else if (conv == 'f') {
					values[n] = protos[n] instanceof Float ? (Object) Float.valueOf(number) : (Object) Double.valueOf(number);
				}
				else {
					throw new IllegalArgumentException("unknown conversion %" + conv);
				}
			}
			catch (NumberFormatException e) {
				break;
			}
			n++;
		}
		return values;
	}
}
