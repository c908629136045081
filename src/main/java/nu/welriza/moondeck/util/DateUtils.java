/*
 * Parses and formats dates with SimpleDateFormat by pooling instances per pattern, since one
 * instance must not be shared across threads. Each call takes an idle formatter from that
 * pattern's queue, or builds a new US-locale one. It uses the formatter alone and puts it back in
 * finally, even when parsing throws. Each pool grows to the largest number of simultaneous uses of
 * its pattern.
 */
package nu.welriza.moondeck.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DateUtils {
	private static final Map<String, LinkedBlockingQueue<SimpleDateFormat>> formatQueueMap;

	public static Date parseDate(String pattern, String dateString) throws ParseException {
		SimpleDateFormat format;
		LinkedBlockingQueue<SimpleDateFormat> formatQueue;

		formatQueue = getFormatQueue(pattern);
		// poll does not block; null just means no idle formatter is available.
		format = formatQueue.poll();
		if (format == null) {
			format = new SimpleDateFormat(pattern, Locale.US);
		}
		try {
			return format.parse(dateString);
		} finally {
			try {
				// The queue is unbounded, so put returns at once.
				formatQueue.put(format);
			} catch (InterruptedException e) {
			}
		}
	}

	public static String formatDate(String pattern, Date date) {
		SimpleDateFormat format;
		LinkedBlockingQueue<SimpleDateFormat> formatQueue;

		formatQueue = getFormatQueue(pattern);
		format = formatQueue.poll();
		if (format == null) {
			format = new SimpleDateFormat(pattern, Locale.US);
		}
		try {
			return format.format(date);
		} finally {
			try {
				formatQueue.put(format);
			} catch (InterruptedException e) {
			}
		}
	}

	protected static LinkedBlockingQueue<SimpleDateFormat> getFormatQueue(String pattern) {
		LinkedBlockingQueue<SimpleDateFormat> formatQueue;

		// Locking the map makes the lookup and the insertion of a new queue one step. Two threads
		// asking for a new pattern therefore share the same queue.
		synchronized (formatQueueMap) {
			formatQueue = formatQueueMap.get(pattern);
			if (formatQueue == null) {
				formatQueue = new LinkedBlockingQueue<SimpleDateFormat>();
				formatQueueMap.put(pattern, formatQueue);
			}
		}
		return formatQueue;
	}

	static {
		formatQueueMap = Collections.synchronizedMap(new HashMap<String, LinkedBlockingQueue<SimpleDateFormat>>());
	}

}
