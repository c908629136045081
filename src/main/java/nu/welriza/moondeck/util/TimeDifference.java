package nu.welriza.moondeck.util;

import java.util.Calendar;

/**
 * The time between then and now, read at each call.
 */
public class TimeDifference {
	public final Calendar then = Calendar.getInstance();

	private long seconds() {
		return Math.max(0, (System.currentTimeMillis() - then.getTimeInMillis()) / 1000);
	}

	/**
	 * e.g. "just now", "1 minute ago", "5 hours ago", "3 days ago".
	 */
	public String ago() {
		long s = seconds();
		if (s < 60)
			return "just now";
		long[] sizes = { 60, 3600, 86400 };
		String[] names = { "minute", "hour", "day" };
		int i = s < 3600 ? 0 : s < 86400 ? 1 : 2;
		long n = s / sizes[i];
		return n + " " + names[i] + (n == 1 ? "" : "s") + " ago";
	}

	/**
	 * e.g. "20s", "5m", "2h", "3d".
	 */
	public String compact() {
		long s = seconds();
		if (s < 60)
			return s + "s";
		if (s < 3600)
			return s / 60 + "m";
		if (s < 86400)
			return s / 3600 + "h";
		return s / 86400 + "d";
	}

	/**
	 * The clock time, with the day when it is not today: "2:05pm", "Mon 3 Mar 2:05pm".
	 */
	public String format() {
		Calendar now = Calendar.getInstance();
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		return DateUtils.formatDate(today ? "h:mm a" : "EEE d MMM h:mm a", then.getTime()).replace(" AM", "am").replace(" PM", "pm");
	}
}
