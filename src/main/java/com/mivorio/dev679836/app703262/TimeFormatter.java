package com.mivorio.dev679836.app703262;

/**
 * Formats a playback time given in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Gives "0:00" for 0 and for negative values, "1:05" for 65000 and "1:00:00" for an hour.
	 */
	public static String format(int ms) {
		int totalSeconds = ms > 0 ? ms / 1000 : 0;
		int seconds = totalSeconds % 60;
		int totalMinutes = totalSeconds / 60;
		int hours = totalMinutes / 60;
		StringBuilder text = new StringBuilder(8);
		if (hours > 0) {
			text.append(hours).append(':');
			appendTwoDigits(text, totalMinutes % 60);
		} else {
			text.append(totalMinutes);
		}
		text.append(':');
		appendTwoDigits(text, seconds);
		return text.toString();
	}

	private static void appendTwoDigits(StringBuilder text, int value) {
		if (value < 10) {
			text.append('0');
		}
		text.append(value);
	}
}
