package eu.ixnoria.lib.foundation;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NSDateFormatter {

	private String format;

	public void setDateFormat(String format) {
		this.format = format;
	}

	public String stringFromDate(NSDate date) {
		return new SimpleDateFormat(format, Locale.US).format(date);
	}
}
