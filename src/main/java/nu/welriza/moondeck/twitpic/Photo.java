/*
 * Maps a JSON photo object onto public fields, filling each field from the key of the same name.
 * Missing or unreadable values fall back to zero, empty text, the epoch time or a null user. The
 * string entry points parse raw text and can first pick a named member. They then hand the result
 * to the constructor or to the array walker, and any JSONException becomes a FailWhale.
 */
package nu.welriza.moondeck.twitpic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Photo implements Serializable, Comparable<Photo> {

	/**
	 * Fixed serialization identifier; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -695213492L;

	public int size;
	public Date timestamp;
	public String text;
	public String url;
	public String id;
	public String type;
	public int height;
	public User user;
	public int width;

	public Photo() {
		size = 0;
		timestamp = new Date();
		text = "";
		url = "";
		id = "";
		type = "";
		height = 0;
		user = null;
		width = 0;
	}


	public Photo(final JSONObject json) {
		// set size
		size = json.optInt("size");

		// set timestamp
		try {
			// A missing key gives an empty string, which Date's legacy string parser rejects with
			// IllegalArgumentException, so the catch below stores the epoch instead.
			timestamp = new Date(json.optString("timestamp"));
		} catch (final Exception e) {
			timestamp = new Date(0);
		}

		// set text
		text = json.optString("text");

		// set url
		url = json.optString("url");

		// set id
		id = json.optString("id");

		// set type
		type = json.optString("type");

		// set height
		height = json.optInt("height");

		// set user
		try {
			// When "user" is absent optJSONObject returns null, the User constructor then throws
			// NullPointerException on its first lookup, and the empty catch leaves user null.
			user = new User(json.optJSONObject("user"));
		} catch (final Exception e) {
		}

		// set width
		width = json.optInt("width");
	}


	public static ArrayList<Photo> list(final String json) throws FailWhale {
		ArrayList<Photo> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Photo> list(final String json, final String key) throws FailWhale {
		ArrayList<Photo> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Photo> list(final JSONArray array) throws JSONException {
		final int length = (array == null ? 0 : array.length());
		final ArrayList<Photo> result = new ArrayList<Photo>(length);
		for (int i = 0; i < length; ++i) {
			// Null entries are skipped, so the result can be shorter than the array; a non-object
			// entry makes getJSONObject throw.
			if (!array.isNull(i)) {
				result.add(new Photo(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static Photo one(final String json) throws FailWhale {
		Photo result;
		try {
			result = new Photo(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Photo one(final String json, final String key) throws FailWhale {
		Photo result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = new Photo(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Photo one(final JSONObject json) throws FailWhale {
		return new Photo(json);
	}


	@Override
	public int compareTo(final Photo another) {
		return 0;
	}

}
