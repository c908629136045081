/*
 * Wraps a named, typed group of check-ins read from JSON: name, type, count and an "items" array
 * parsed through Checkin.list. The static factories build one group or a list of groups from text
 * or org.json values, with JSONException turned into FailWhale.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckinGroup implements Serializable {
	private static final long serialVersionUID = -1752300063L;
	public CheckinGroup() {
		// count is not set and stays 0.
		items = new ArrayList<Checkin>();
		type = "";
		name = "";
	}

	public CheckinGroup(JSONObject object) {
		name = object.optString("name");
		try {
			// A missing "items" key gives an empty list through Checkin.list(null); if any element
			// is not an object, Checkin.list throws and every item is dropped in favour of an
			// empty list.
			items = Checkin.list(object.optJSONArray("items"));
		} catch (JSONException e) {
			items = new ArrayList<Checkin>();
		}
		type = object.optString("type");
		// Taken from the JSON as it stands, so it may differ from items.size().
		count = object.optInt("count");
	}

	public ArrayList<Checkin> items;
	public String type;
	public String name;
	public int count;


	public static ArrayList<CheckinGroup> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<CheckinGroup> list(String contents, String tag) throws FailWhale {
		try {
			return list(new JSONObject(contents).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A null array gives an empty list, null entries are skipped, and a non-object entry throws
	 * JSONException.
	 */
	public static ArrayList<CheckinGroup> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<CheckinGroup> list = new ArrayList<CheckinGroup>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new CheckinGroup(array.getJSONObject(i)));
		}
		return list;
	}

	public static CheckinGroup one(String contents) throws FailWhale {
		try {
			return new CheckinGroup(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static CheckinGroup one(String contents, String tag) throws FailWhale {
		try {
			return new CheckinGroup(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static CheckinGroup one(JSONObject object) throws FailWhale {
		return new CheckinGroup(object);
	}
}
