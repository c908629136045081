/*
 * Turns one status JSON object into a Status with its text, author, place, geo, entities and any
 * retweeted original, and offers factories for single objects and arrays. Each nested part is
 * built in its own try block, so a missing or broken part leaves only that field null. Retweets
 * recurse through this same constructor. The String factories rewrap JSONException as FailWhale,
 * and instances sort by id.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Status implements Serializable, Comparable<Status> {

	private static final long serialVersionUID = 1683734611L;

	public Status retweeted_status;
	public boolean favorited;
	public Date created_at;
	public String source;
	public Entities entities;
	public String text;
	public long in_reply_to_status_id;
	public String in_reply_to_status_id_str;
	public long id;
	public Geo geo;
	public User user;
	public Place place;

	/**
	 * Gives a blank status with the current time, empty source and text, and null nested parts.
	 */
	public Status() {
		this.created_at = new Date();
		this.source = "";
		this.text = "";
	}

	/**
	 * created_at tries the fixed pattern first, then Date(String) on ParseException, then the
	 * epoch if both fail. With a null json even the first lookup throws, which ends in the epoch
	 * date, and the favorited lookup then throws NullPointerException out of the constructor.
	 */
	@SuppressWarnings("deprecation")
	public Status(final JSONObject json) {
		try {
			final String cstr = json.optString("created_at");
			try {
				this.created_at = DateUtils.parseDate("EEE MMM dd HH:mm:ss Z yyyy", cstr);
			} catch (final ParseException pe) {
				this.created_at = new Date(cstr);
			}
		} catch (final Exception ignore) {
			this.created_at = new Date(0L);
		}
		this.favorited = json.optBoolean("favorited");

		try {
			// An ordinary status has no retweeted_status, so null is passed here. The
			// NullPointerException from the nested constructor is caught, which leaves
			// retweeted_status null.
			this.retweeted_status = new Status(json.optJSONObject("retweeted_status"));
		} catch (final Exception ignore) {
		}

		// Prefer extended entities, fall back to the plain ones
		try {
			this.entities = new Entities(json.optJSONObject("extended_entities"));
		} catch (final Exception ignore) {
		}
		// The plain entities are read only when building from extended_entities threw and left the
		// field null.
		if (this.entities == null) {
			try {
				this.entities = new Entities(json.optJSONObject("entities"));
			} catch (final Exception ignore) {
			}
		}

		// full_text is used when it is non-empty. An empty or absent full_text falls back to text.
		String textwk = json.optString("full_text");
		// Example: "a &lt;b&gt; &quot;c&quot;" becomes a <b> "c" after the replacements below.
		if (textwk == null || "".equals(textwk))
			textwk = json.optString("text");
		// Below, &amp; must be replaced last. Then "&amp;lt;" becomes "&lt;", not "<"; replacing
		// it first would unescape twice.
		if (textwk == null)
			textwk = "";
		// Unescape the HTML entities in the text
		this.text = textwk
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&quot;", "\"")
				.replace("&amp;", "&");

		this.id = json.optLong("id");

		try {
			this.geo = new Geo(json.optJSONObject("geo"));
		} catch (final Exception ignore) {
		}

		this.source = json.optString("source");

		try {
			this.user = new User(json.optJSONObject("user"));
		} catch (final Exception ignore) {
		}

		try {
			this.place = new Place(json.optJSONObject("place"));
		} catch (final Exception ignore) {
		}

		// optLong gives 0 when the key is absent, so 0 also means no reply.
		this.in_reply_to_status_id = json.optLong("in_reply_to_status_id");
		// The same id as text, or null when the status answers nothing.
		this.in_reply_to_status_id_str = json.isNull("in_reply_to_status_id_str") ? null : json.optString("in_reply_to_status_id_str");
	}

	public static ArrayList<Status> list(final String json) throws FailWhale {
		final ArrayList<Status> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static ArrayList<Status> list(final String json, final String arrayName) throws FailWhale {
		final ArrayList<Status> result;
		try {
			result = list(new JSONObject(json).getJSONArray(arrayName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	/**
	 * A null array gives an empty list and null entries are skipped. A non-object entry throws
	 * JSONException.
	 */
	public static ArrayList<Status> list(final JSONArray json) throws JSONException {
		final int length = json == null ? 0 : json.length();
		final ArrayList<Status> result = new ArrayList<Status>(length);
		for (int i = 0; i < length; i++) {
			if (!json.isNull(i)) {
				result.add(new Status(json.getJSONObject(i)));
			}
		}
		return result;
	}

	public static Status one(final String json) throws FailWhale {
		final Status result;
		try {
			result = new Status(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static Status one(final String json, final String objectName) throws FailWhale {
		final Status result;
		try {
			result = new Status(new JSONObject(json).getJSONObject(objectName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static Status one(final JSONObject json) throws FailWhale {
		return new Status(json);
	}

	/**
	 * Sorts ascending by id. Two statuses with the same id compare as 0 whatever their other
	 * fields.
	 */
	@Override
	public int compareTo(final Status o) {
		return Long.compare(this.id, o.id);
	}
}
