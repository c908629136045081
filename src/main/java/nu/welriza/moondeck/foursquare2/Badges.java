/*
 * Wraps a JSON object holding a count and an "items" array, and delegates the item parsing to
 * Badge.list. The static factories build one wrapper or a list of them from text or org.json
 * values, with JSONException turned into FailWhale.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Badges implements Serializable {
	private static final long serialVersionUID = -356750261L;
	public Badges() {
		// count is left at 0 here.
		items = new ArrayList<Badge>();
	}

	public Badges(JSONObject object) {
		try {
			// A missing "items" key makes optJSONArray return null and Badge.list return an empty
			// list; a non-object element makes Badge.list throw, and the whole list is then
			// replaced by an empty one rather than kept in part.
			items = Badge.list(object.optJSONArray("items"));
		} catch (JSONException e) {
			items = new ArrayList<Badge>();
		}
		// Read on its own, so nothing ties it to items.size().
		count = object.optInt("count");
	}

	public ArrayList<Badge> items;
	public int count;


	public static ArrayList<Badges> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Badges> list(String contents, String tag) throws FailWhale {
		try {
			return list(new JSONObject(contents).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Badges> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<Badges> list = new ArrayList<Badges>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new Badges(array.getJSONObject(i)));
		}
		return list;
	}

	public static Badges one(String contents) throws FailWhale {
		try {
			return new Badges(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Badges one(String contents, String tag) throws FailWhale {
		try {
			return new Badges(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Badges one(JSONObject object) throws FailWhale {
		return new Badges(object);
	}
}
