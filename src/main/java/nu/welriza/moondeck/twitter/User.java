/*
 * Builds a user profile from JSON: names, counts, flags, creation date, and the user's latest
 * status. That status is parsed through Status and can in turn hold a User. Scalar fields fall
 * back to 0, false or an empty string when absent. The date and the status are guarded, so bad
 * values there don't abort the whole object. Static factories parse text, arrays or objects,
 * rewrap JSONException as FailWhale, and users sort by id.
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

/**
 * The suppression covers the deprecated Date(String) fallback, used when the fixed date pattern
 * fails.
 */
@SuppressWarnings("deprecation")
public final class User implements Serializable, Comparable<User> {

	private static final long serialVersionUID = 709250874L;

	public String description;
	/**
	 * Carries a trailing underscore because protected is a Java keyword. It holds the JSON key
	 * protected.
	 */
	public boolean protected_;
	public int followers_count;
	public boolean verified;
	public String location;
	public Date created_at;
	public String profile_image_url;
	public int favourites_count;
	public boolean following;
	public Status status;
	public long id;
	public String name;
	/**
	 * Is 0 when the key is absent, so that case can't be told apart from an offset of zero.
	 */
	public int utc_offset;
	public int statuses_count;
	public String url;
	public int friends_count;
	public String screen_name;


	/**
	 * Strings start empty and created_at at the current time. status stays null.
	 */
	public User() {
		this.created_at = new Date();
		this.screen_name = "";
		this.description = "";
		this.url = "";
		this.profile_image_url = "";
		this.location = "";
		this.name = "";
	}

	/**
	 * A null json makes the name lookup throw NullPointerException out of the constructor. Status
	 * relies on this to leave its user null.
	 */
	public User(final JSONObject json) {
		this.name = json.optString("name");
		this.location = json.optString("location");
		// Uses the same date fallback as Status: the pattern first, then Date(String), then the
		// epoch (0 ms).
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
		this.profile_image_url = json.optString("profile_image_url");
		this.favourites_count = json.optInt("favourites_count");
		this.url = json.optString("url");
		this.utc_offset = json.optInt("utc_offset");
		this.id = json.optLong("id");
		this.protected_ = json.optBoolean("protected");
		this.followers_count = json.optInt("followers_count");
		this.verified = json.optBoolean("verified");
		this.description = json.optString("description");
		// An absent or non-object status passes null to Status, whose constructor then throws. The
		// catch leaves status null.
		try {
			this.status = new Status(json.optJSONObject("status"));
		} catch (final Exception ignore) {
		}
		this.statuses_count = json.optInt("statuses_count");
		this.friends_count = json.optInt("friends_count");
		this.following = json.optBoolean("following");
		this.screen_name = json.optString("screen_name");
	}

	public static ArrayList<User> list(final String json) throws FailWhale {
		final ArrayList<User> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static ArrayList<User> list(final String json, final String arrayName) throws FailWhale {
		final ArrayList<User> result;
		try {
			result = list(new JSONObject(json).getJSONArray(arrayName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	/**
	 * A null array gives an empty list and JSON null entries are skipped. A non-object entry
	 * throws JSONException, which list(String) wraps in FailWhale.
	 */
	public static ArrayList<User> list(final JSONArray json) throws JSONException {
		final int length = json == null ? 0 : json.length();
		final ArrayList<User> result = new ArrayList<User>(length);
		for (int i = 0; i < length; i++) {
			if (!json.isNull(i)) {
				result.add(new User(json.getJSONObject(i)));
			}
		}
		return result;
	}

	public static User one(final String json) throws FailWhale {
		final User result;
		try {
			result = new User(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static User one(final String json, final String objectName) throws FailWhale {
		final User result;
		try {
			result = new User(new JSONObject(json).getJSONObject(objectName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static User one(final JSONObject json) throws FailWhale {
		return new User(json);
	}

	/**
	 * Sorts ascending by id using Long.compare, which cannot overflow the way subtracting two
	 * longs can.
	 */
	@Override
	public int compareTo(final User o) {
		return Long.compare(this.id, o.id);
	}
}
