/*
 * Turns a JSON place object into text fields for its names, country, street address and type, plus
 * a bounding box built as a Geo. String keys default to empty text. The bounding box stays null
 * when absent, because Geo then receives null and throws on its first lookup, and the catch
 * discards that. Static helpers convert text, keyed wrappers or arrays into instances and report
 * JSON errors as FailWhale.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Place implements Serializable {

	private static final long serialVersionUID = -698892518L;

	public String place_type;
	public String full_name;
	public String street_address;
	public String country;
	public String country_code;
	public String name;
	public Geo bounding_box;

	public Place() {
		place_type = "";
		full_name = "";
		street_address = "";
		country = "";
		country_code = "";
		name = "";
		// Null rather than an empty Geo, so code reading bounding_box must check for null
		// whichever constructor built the instance.
		bounding_box = null;
	}


	public Place(final JSONObject json) {
		// set name
		name = json.optString("name");

		// set country_code
		country_code = json.optString("country_code");

		// set country
		country = json.optString("country");

		// set bounding_box
		try {
			// A bounding_box that is present but not an object also makes optJSONObject return
			// null, with the same result.
			bounding_box = new Geo(json.optJSONObject("bounding_box"));
		} catch (final Exception e) {
		}

		// set street_address
		street_address = json.optString("street_address");

		// set full_name
		full_name = json.optString("full_name");

		// set place_type
		place_type = json.optString("place_type");
	}


	public static ArrayList<Place> list(final String json) throws FailWhale {
		ArrayList<Place> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	/**
	 * Parses the whole text as an object and reads the array under key; bad text, a missing key or
	 * a non-array value all become FailWhale.
	 */
	public static ArrayList<Place> list(final String json, final String key) throws FailWhale {
		ArrayList<Place> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Place> list(final JSONArray array) throws JSONException {
		final int length = (array == null ? 0 : array.length());
		final ArrayList<Place> result = new ArrayList<Place>(length);
		for (int i = 0; i < length; ++i) {
			if (!array.isNull(i)) {
				result.add(new Place(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static Place one(final String json) throws FailWhale {
		Place result;
		try {
			result = new Place(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Place one(final String json, final String key) throws FailWhale {
		Place result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = new Place(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Place one(final JSONObject json) throws FailWhale {
		return new Place(json);
	}

}
