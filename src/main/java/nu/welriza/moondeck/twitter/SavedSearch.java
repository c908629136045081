/*
 * Represents one saved search, with its name, query, id and creation time, parsed from JSON, plus
 * the same one/list factories the other model types use. String inputs are parsed and any
 * JSONException is rewrapped as FailWhale. Every path ends in the JSONObject constructor, and
 * instances sort by id.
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

public final class SavedSearch implements Serializable, Comparable<SavedSearch> {

	private static final long serialVersionUID = -260627759L;

	public String name;
	public Date created_at;
	public String query;
	public long id;

	/**
	 * Uses the current time as the creation date, unlike a failed parse, which yields the epoch.
	 */
	public SavedSearch() {
		this.created_at = new Date();
		this.query = "";
		this.name = "";
	}

	/**
	 * created_at is first parsed with the fixed pattern. If that throws ParseException, the
	 * deprecated Date(String) parser is tried, and if that also throws, the outer catch sets the
	 * epoch (0 ms). A missing key gives an empty string to parse. A missing id becomes 0, and a
	 * missing name or query becomes an empty string.
	 */
	@SuppressWarnings("deprecation")
	public SavedSearch(final JSONObject json) {
		this.name = json.optString("name");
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
		this.id = json.optLong("id");
		this.query = json.optString("query");
	}

	public static ArrayList<SavedSearch> list(final String json) throws FailWhale {
		final ArrayList<SavedSearch> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static ArrayList<SavedSearch> list(final String json, final String arrayName) throws FailWhale {
		final ArrayList<SavedSearch> result;
		try {
			result = list(new JSONObject(json).getJSONArray(arrayName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	/**
	 * A null array gives an empty list and null elements are skipped. A non-object element raises
	 * JSONException, which list(String) turns into FailWhale.
	 */
	public static ArrayList<SavedSearch> list(final JSONArray json) throws JSONException {
		final int length = json == null ? 0 : json.length();
		final ArrayList<SavedSearch> result = new ArrayList<SavedSearch>(length);
		for (int i = 0; i < length; i++) {
			if (!json.isNull(i)) {
				result.add(new SavedSearch(json.getJSONObject(i)));
			}
		}
		return result;
	}

	public static SavedSearch one(final String json) throws FailWhale {
		final SavedSearch result;
		try {
			result = new SavedSearch(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static SavedSearch one(final String json, final String objectName) throws FailWhale {
		final SavedSearch result;
		try {
			result = new SavedSearch(new JSONObject(json).getJSONObject(objectName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static SavedSearch one(final JSONObject json) throws FailWhale {
		return new SavedSearch(json);
	}

	/**
	 * Orders by id ascending. Long.compare avoids the overflow that subtracting two longs could
	 * cause.
	 */
	@Override
	public int compareTo(final SavedSearch o) {
		return Long.compare(this.id, o.id);
	}
}
