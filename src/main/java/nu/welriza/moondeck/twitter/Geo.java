/*
 * Stores a location's type and its coordinates, both as text, from a JSON object. When coordinates
 * is a nested array, optString keeps its JSON text, so callers must parse that string themselves
 * to get numbers. Static helpers parse raw text or a keyed member and build one instance or a
 * list, reporting JSON errors as FailWhale.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Geo implements Serializable {

	private static final long serialVersionUID = -696352167L;

	public String type;
	public String coordinates;

	public Geo() {
		type = "";
		coordinates = "";
	}


	public Geo(final JSONObject json) {
		// set coordinates
		coordinates = json.optString("coordinates");

		// set type
		type = json.optString("type");
	}


	public static ArrayList<Geo> list(final String json) throws FailWhale {
		ArrayList<Geo> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Geo> list(final String json, final String key) throws FailWhale {
		ArrayList<Geo> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Geo> list(final JSONArray array) throws JSONException {
		final int length = (array == null ? 0 : array.length());
		final ArrayList<Geo> result = new ArrayList<Geo>(length);
		for (int i = 0; i < length; ++i) {
			if (!array.isNull(i)) {
				result.add(new Geo(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static Geo one(final String json) throws FailWhale {
		Geo result;
		try {
			result = new Geo(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Geo one(final String json, final String key) throws FailWhale {
		Geo result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			// getJSONObject throws when the key is missing or is not an object; this surfaces as
			// FailWhale instead of a null result.
			result = new Geo(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Geo one(final JSONObject json) throws FailWhale {
		return new Geo(json);
	}

}
