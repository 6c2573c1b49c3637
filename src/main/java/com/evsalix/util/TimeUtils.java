/*
 * Turns a millisecond count into a spelled-out days, hours, minutes and seconds phrase, with the
 * caller supplying every unit word and the joining word.
 */
package com.evsalix.util;

/**
 * Time formatting helpers.
 */
public class TimeUtils {

	/**
	 * Spells out a duration with the given unit words, e.g. 90061000 ms gives
	 * "1 days, 1 hours, 1 minutes and 1 seconds"; zero units are left out; under one second gives
	 * "0 seconds".
	 */
	public static String millisToLongDHMS(long millis, String days, String hours, String minutes, String seconds, String and) {
		// Integer division drops the sub-second remainder, so 999 ms becomes 0 seconds and ends in
		// the empty-parts case.
		long secs = millis / 1000;
		long[] values = {secs / 86400, (secs % 86400) / 3600, (secs % 3600) / 60, secs % 60};
		String[] units = {days, hours, minutes, seconds};
		java.util.List<String> parts = new java.util.ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				parts.add(values[i] + " " + units[i]);
			}
		}
		if (parts.isEmpty()) {
			return "0 " + seconds;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				// Only the gap before the last part gets the and-word; three parts give "a, b and
				// c", two give "a and b".
				sb.append(i == parts.size() - 1 ? " " + and + " " : ", ");
			}
			sb.append(parts.get(i));
		}
		return sb.toString();
	}
}
