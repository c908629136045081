/*
 * Holds one set entry read from JSON: farm number, secret, title, server, isprimary flag text and
 * a numeric id. The static factories parse text, a tagged member or org.json values into one entry
 * or a list, turning JSONException into FailWhale. Entries order by id.
 */
package nu.welriza.moondeck.flickr;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoInSet implements Serializable, Comparable<PhotoInSet> {
	private static final long serialVersionUID = 853752442L;
	public PhotoInSet() {
		farm = 0;
		secret = "";
		title = "";
		server = "";
		isprimary = "";
	}

	/**
	 * Missing keys give "" for the strings and 0 for farm and id; isprimary is kept as text, not a
	 * boolean.
	 */
	public PhotoInSet(JSONObject object) {
		farm = object.optInt("farm");
		title = object.optString("title");
		isprimary = object.optString("isprimary");
		id = object.optLong("id");
		server = object.optString("server");
		secret = object.optString("secret");
	}

	public int farm;
	public String secret;
	public String title;
	public String server;
	public String isprimary;
	public long id;


	public static ArrayList<PhotoInSet> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<PhotoInSet> list(String contents, String tag) throws FailWhale {
		try {
			return list(new JSONObject(contents).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * Null array means an empty list, null elements are skipped, and a non-object element throws
	 * JSONException.
	 */
	public static ArrayList<PhotoInSet> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<PhotoInSet> list = new ArrayList<PhotoInSet>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new PhotoInSet(array.getJSONObject(i)));
		}
		return list;
	}

	public static PhotoInSet one(String contents) throws FailWhale {
		try {
			return new PhotoInSet(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * getJSONObject throws when the tag is missing or not an object, and that becomes FailWhale.
	 */
	public static PhotoInSet one(String contents, String tag) throws FailWhale {
		try {
			return new PhotoInSet(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static PhotoInSet one(JSONObject object) throws FailWhale {
		return new PhotoInSet(object);
	}

	@Override
	public int compareTo(PhotoInSet another) {
		// Ids 3 and 7 give -1, equal ids give 0; comparing instead of subtracting keeps widely
		// separated longs from overflowing.
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}
}
