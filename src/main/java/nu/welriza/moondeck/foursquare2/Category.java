package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one category record, with three strings and a primary flag read from JSON, and factories
 * that build one or a list from text, a tagged member or org.json values. Parse errors in the
 * string forms become FailWhale.
 */
public final class Category implements Serializable, Comparable<Category> {
	private static final long serialVersionUID = 134849334L;
	/**
	 * primary is not set here and stays false.
	 */
	public Category() {
		icon = "";
		id = "";
		name = "";
	}

	/**
	 * optBoolean gives false when "primary" is missing or not a boolean; missing strings become
	 * "".
	 */
	public Category(JSONObject object) {
		name = object.optString("name");
		primary = object.optBoolean("primary");
		id = object.optString("id");
		icon = object.optString("icon");
	}

	public String icon;
	public String id;
	public String name;
	public boolean primary;


	public static ArrayList<Category> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Category> list(String contents, String tag) throws FailWhale {
		try {
			return list(new JSONObject(contents).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A null array gives an empty list and null slots are skipped; a non-object slot throws
	 * JSONException.
	 */
	public static ArrayList<Category> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<Category> list = new ArrayList<Category>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new Category(array.getJSONObject(i)));
		}
		return list;
	}

	public static Category one(String contents) throws FailWhale {
		try {
			return new Category(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A missing or non-object tag makes getJSONObject throw, which reaches the caller as
	 * FailWhale.
	 */
	public static Category one(String contents, String tag) throws FailWhale {
		try {
			return new Category(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Category one(JSONObject object) throws FailWhale {
		return new Category(object);
	}

	@Override
	public int compareTo(Category another) {
		// All categories compare equal, so sorting keeps their incoming order.
		return 0;
	}
}
