/*
 * Holds a place type as a name plus a numeric code read from JSON, and offers factories that build
 * one instance or a list of them. The String factories parse the text, turn any JSONException into
 * FailWhale, and hand off to the JSONArray or JSONObject forms, which all end in the JSONObject
 * constructor.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceType implements Serializable {
	
	private static final long serialVersionUID = -505318319L;
		
	public int code;
	public String name;

	/**
	 * Leaves code at 0 and name empty, so a blank instance has no null field.
	 */
	public PlaceType() {
		this.name = "";
	}

	/**
	 * Missing keys yield an empty name and code 0. A null json throws NullPointerException on the
	 * first lookup, and TrendLocation relies on that to leave its placeType null.
	 */
	public PlaceType(final JSONObject json) {
		this.name = json.optString("name");
		this.code = json.optInt("code");
	}

	public static ArrayList<PlaceType> list(final String json) throws FailWhale {
		final ArrayList<PlaceType> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static ArrayList<PlaceType> list(final String json, final String arrayName) throws FailWhale {
		final ArrayList<PlaceType> result;
		try {
			result = list(new JSONObject(json).getJSONArray(arrayName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	/**
	 * A null array gives an empty list, and JSON null elements are skipped, so [{"code":7}, null]
	 * yields one entry with code 7. A non-object element throws JSONException.
	 */
	public static ArrayList<PlaceType> list(final JSONArray json) throws JSONException {
		final int length = json == null ? 0 : json.length();
		final ArrayList<PlaceType> result = new ArrayList<PlaceType>(length);
		for (int i = 0; i < length; i++) {
			if (!json.isNull(i)) {
				result.add(new PlaceType(json.getJSONObject(i)));
			}
		}
		return result;
	}

	public static PlaceType one(final String json) throws FailWhale {
		final PlaceType result;
		try {
			result = new PlaceType(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static PlaceType one(final String json, final String objectName) throws FailWhale {
		final PlaceType result;
		try {
			result = new PlaceType(new JSONObject(json).getJSONObject(objectName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static PlaceType one(final JSONObject json) throws FailWhale {
		return new PlaceType(json);
	}

}
