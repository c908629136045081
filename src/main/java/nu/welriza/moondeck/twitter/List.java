/*
 * Models a named member list: its name, slug, full name, description, member and subscriber
 * counts, numeric id and owning user. The JSON constructor reads each scalar with a zero or empty
 * default and builds the owner through User, leaving it null if that constructor throws. Instances
 * sort by id. The shared static parsers turn raw text, keyed wrappers or arrays into one instance
 * or many, and report bad JSON as FailWhale.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its simple name matches java.util.List, so code using both must qualify one of them.
 */
public final class List implements Serializable, Comparable<List> {

	private static final long serialVersionUID = 2104328571L;

	public int subscriber_count; 
	public String full_name;
	public User user;
	public String slug;
	public String name;
	public int member_count;
	public long id;
	public String description;

	public List() {
		subscriber_count = 0;
		full_name = "";
		user = null;
		slug = "";
		name = "";
		member_count = 0;
		id = 0;
		description = "";
	}


	public List(final JSONObject json) {
		// set name
		name = json.optString("name");

		// set slug
		slug = json.optString("slug");

		// set subscriber_count
		subscriber_count = json.optInt("subscriber_count");

		// set member_count
		member_count = json.optInt("member_count");

		// set id
		id = json.optLong("id");

		// set full_name
		full_name = json.optString("full_name");

		// set description
		description = json.optString("description");

		// set user
		try {
			// Any exception from User construction is swallowed, so user may be null while the
			// other fields are filled.
			user = new User(json.optJSONObject("user"));
		} catch (final Exception e) {
		}
	}


	public static ArrayList<List> list(final String json) throws FailWhale {
		ArrayList<List> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<List> list(final String json, final String key) throws FailWhale {
		ArrayList<List> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<List> list(final JSONArray array) throws JSONException {
		final int length = (array == null ? 0 : array.length());
		final ArrayList<List> result = new ArrayList<List>(length);
		for (int i = 0; i < length; ++i) {
			if (!array.isNull(i)) {
				// Null entries are skipped, so positions in the result need not match positions in
				// the array.
				result.add(new List(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static List one(final String json) throws FailWhale {
		List result;
		try {
			result = new List(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static List one(final String json, final String key) throws FailWhale {
		List result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = new List(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static List one(final JSONObject json) throws FailWhale {
		return new List(json);
	}


	@Override
	public int compareTo(final List another) {
		// Long.compare avoids the overflow that subtracting two long ids and casting to int could
		// cause.
		return Long.compare(id, another.id);
	}

}
