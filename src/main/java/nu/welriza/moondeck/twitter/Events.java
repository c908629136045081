/*
 * Carries two tracking URLs, click and impression, read from a JSON object with empty text for a
 * missing key. It follows the common pattern of the package: string parsers wrap JSONException in
 * FailWhale, and the keyed variants first unwrap a named member. Array input is walked entry by
 * entry into instances.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Events implements Serializable {

	private static final long serialVersionUID = 1831968045L;

	public String impression_url;
	public String click_url;

	public Events() {
		impression_url = "";
		click_url = "";
	}


	/**
	 * optString also turns a non-string value such as a number into its text form and gives empty
	 * text for JSON null, so a non-null json never yields null fields.
	 */
	public Events(final JSONObject json) {
		// set click_url
		click_url = json.optString("click_url");

		// set impression_url
		impression_url = json.optString("impression_url");
	}


	public static ArrayList<Events> list(final String json) throws FailWhale {
		ArrayList<Events> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Events> list(final String json, final String key) throws FailWhale {
		ArrayList<Events> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			// getJSONArray throws when the key is missing or holds something other than an array,
			// which surfaces as FailWhale.
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Events> list(final JSONArray array) throws JSONException {
		final int length = (array == null ? 0 : array.length());
		final ArrayList<Events> result = new ArrayList<Events>(length);
		for (int i = 0; i < length; ++i) {
			// A JSON null entry is skipped; any other non-object entry aborts the whole list with
			// JSONException.
			if (!array.isNull(i)) {
				result.add(new Events(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static Events one(final String json) throws FailWhale {
		Events result;
		try {
			result = new Events(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Events one(final String json, final String key) throws FailWhale {
		Events result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = new Events(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Events one(final JSONObject json) throws FailWhale {
		return new Events(json);
	}

}
