package nu.welriza.moondeck.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Locale;

import nu.welriza.moondeck.twitter.Entities;
import nu.welriza.moondeck.twitter.Entity;

/**
 * Text helpers for tweets: their link entities, and short counts.
 */
public final class TextUtils {
	/**
	 * The url entities followed by the media entities; empty for null.
	 */
	public static ArrayList<Entity> entities_array(Entities entities) {
		ArrayList<Entity> all = new ArrayList<Entity>();
		if (entities != null) {
			all.addAll(entities.urls);
			// A blank Entities holds one list under both names.
			if (entities.media != entities.urls)
				all.addAll(entities.media);
		}
		return all;
	}

	/**
	 * The text with each entity's short link replaced by the link it shows, e.g.
	 * "http://t.co/abc" by "example.com/page".
	 */
	public static String display_urls(String text, Entities entities) {
		for (Entity e : entities_array(entities))
			if (e.url.length() > 0 && e.display_url.length() > 0)
				text = text.replace(e.url, e.display_url);
		return text;
	}

	/**
	 * Dims each shown link, as Chirp dims plain links.
	 */
	public static void display_urls_colorify(SpannableStringBuilder msg, Entities entities) {
		String text = msg.toString();
		for (Entity e : entities_array(entities)) {
			if (e.display_url.length() == 0)
				continue;
			for (int i = text.indexOf(e.display_url); i >= 0; i = text.indexOf(e.display_url, i + 1))
				msg.setSpan(new ForegroundColorSpan(0x99ffffff), i, i + e.display_url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * A count in at most four or five characters: 7, 2.5, 950, 12k, 1.5k, 3.4M.
	 */
	public static String pretty_quantity(float quantity) {
		if (quantity >= 1000000)
			return short_number(quantity / 1000000) + "M";
		if (quantity >= 1000)
			return short_number(quantity / 1000) + "k";
		return short_number(quantity);
	}

	private static String short_number(float n) {
		// One decimal only below 10, and only when there is one.
		if (n < 10 && Math.round(n * 10) % 10 != 0)
			return String.format(Locale.US, "%.1f", n);
		return String.valueOf(Math.round(n));
	}
}
