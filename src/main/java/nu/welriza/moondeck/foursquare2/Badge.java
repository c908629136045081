/*
 * Holds one badge record with five string fields read from JSON, with factories that build one
 * badge or a list from text, a tagged member or org.json values. Parse errors in the string forms
 * become FailWhale.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Badge implements Serializable, Comparable<Badge> {
	private static final long serialVersionUID = 1638818003L;
	public Badge() {
		image = "";
		description = "";
		id = "";
		badgeId = "";
		name = "";
	}

	/**
	 * id and badgeId come from two separate keys; any missing key leaves "" in its field.
	 */
	public Badge(JSONObject object) {
		name = object.optString("name");
		badgeId = object.optString("badgeId");
		id = object.optString("id");
		description = object.optString("description");
		image = object.optString("image");
	}

	public String image;
	public String description;
	public String id;
	public String badgeId;
	public String name;


	public static ArrayList<Badge> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Badge> list(String contents, String tag) throws FailWhale {
		try {
			return list(new JSONObject(contents).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * Null array gives an empty list; null slots are skipped; a non-object slot throws
	 * JSONException to the caller.
	 */
	public static ArrayList<Badge> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<Badge> list = new ArrayList<Badge>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new Badge(array.getJSONObject(i)));
		}
		return list;
	}

	public static Badge one(String contents) throws FailWhale {
		try {
			return new Badge(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Badge one(String contents, String tag) throws FailWhale {
		try {
			return new Badge(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * Declares FailWhale but does not throw it itself; a null object fails with
	 * NullPointerException from the constructor.
	 */
	public static Badge one(JSONObject object) throws FailWhale {
		return new Badge(object);
	}

	@Override
	public int compareTo(Badge another) {
		// Every pair compares equal, so a stable sort leaves the input order unchanged and a
		// TreeSet keeps only the first badge added.
		return 0;
	}
}
