/*
 * Maps a JSON profile record (name, two picture URLs, numeric id) onto public fields and builds
 * one or many of them from raw text, a tagged member or parsed org.json values. The string-taking
 * factories parse first and turn any JSONException into FailWhale. The JSONArray overload does the
 * per-element work for both list forms.
 */
package nu.welriza.moondeck.facebook;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Profile implements Serializable, Comparable<Profile> {
	private static final long serialVersionUID = 686863106L;
	public Profile() {
		pic_square = "";
		pic_big = "";
		name = "";
	}

	/**
	 * Missing keys give "" for the strings and 0 for id, so a partial record still builds; a null
	 * object throws NullPointerException.
	 */
	public Profile(JSONObject object) {
		name = object.optString("name");
		pic_big = object.optString("pic_big");
		id = object.optLong("id");
		pic_square = object.optString("pic_square");
	}

	public String pic_square;
	public String pic_big;
	public String name;
	public long id;


	public static ArrayList<Profile> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Profile> list(String contents, String tag) throws FailWhale {
		try {
			return list(new JSONObject(contents).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A null array yields an empty list, and null slots are skipped, so [a, null, b] gives two
	 * profiles; a non-object element throws JSONException.
	 */
	public static ArrayList<Profile> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<Profile> list = new ArrayList<Profile>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new Profile(array.getJSONObject(i)));
		}
		return list;
	}

	public static Profile one(String contents) throws FailWhale {
		try {
			return new Profile(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Profile one(String contents, String tag) throws FailWhale {
		try {
			return new Profile(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Profile one(JSONObject object) throws FailWhale {
		return new Profile(object);
	}

	@Override
	public int compareTo(Profile another) {
		// A three-way test instead of subtraction, so ids such as Long.MAX_VALUE and -1 cannot
		// overflow into the wrong sign; 5 against 9 gives -1.
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}
}
