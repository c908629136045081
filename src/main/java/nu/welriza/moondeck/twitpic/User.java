/*
 * Reads a user's numeric id and screen name from JSON, using the same static parsers as the other
 * model classes. String input is parsed to an array or object, optionally unwrapped by key, and
 * each object becomes an instance. Parse failures surface as FailWhale.
 */
package nu.welriza.moondeck.twitpic;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Serializable, Comparable<User> {

	private static final long serialVersionUID = -1508906604L;

	public long id;
	public String screen_name;

	public User() {
		id = 0;
		screen_name = "";
	}


	/**
	 * Missing keys yield id 0 and an empty screen name; a null json throws NullPointerException,
	 * which the photo constructor catches so that its user stays null.
	 */
	public User(final JSONObject json) {
		// set id
		id = json.optLong("id");

		// set screen_name
		screen_name = json.optString("screen_name");
	}


	public static ArrayList<User> list(final String json) throws FailWhale {
		ArrayList<User> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<User> list(final String json, final String key) throws FailWhale {
		ArrayList<User> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<User> list(final JSONArray array) throws JSONException {
		// A null array yields an empty list rather than an exception.
		final int length = (array == null ? 0 : array.length());
		final ArrayList<User> result = new ArrayList<User>(length);
		for (int i = 0; i < length; ++i) {
			if (!array.isNull(i)) {
				result.add(new User(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static User one(final String json) throws FailWhale {
		User result;
		try {
			result = new User(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static User one(final String json, final String key) throws FailWhale {
		User result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = new User(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static User one(final JSONObject json) throws FailWhale {
		return new User(json);
	}


	@Override
	public int compareTo(final User another) {
		// Long.compare orders by id without the overflow that a subtraction cast to int could hit;
		// for example ids 1 and 2 give -1.
		return Long.compare(id, another.id);
	}

}
