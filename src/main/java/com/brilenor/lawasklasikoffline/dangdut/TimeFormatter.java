package com.brilenor.lawasklasikoffline.dangdut;

import java.util.Locale;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
