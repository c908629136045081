/*
 * Represents one link or media entry, keeping its short, expanded, display and media URLs plus an
 * optional size description. The JSON constructor copies each string key, using empty text when
 * the key is absent. It builds sizes from a nested object and leaves it null when that fails. The
 * static helpers mirror those of the other model classes, and Entities uses them to fill its urls
 * and media lists.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Entity implements Serializable {

	private static final long serialVersionUID = 33487492L;

	public String media_url;
	public String display_url;
	public Sizes sizes;
	public String url;
	public String expanded_url;

	public Entity() {
		media_url = "";
		display_url = "";
		sizes = null;
		url = "";
		expanded_url = "";
	}


	public Entity(final JSONObject json) {
		// set expanded_url
		expanded_url = json.optString("expanded_url");

		// set sizes
		try {
			// Any exception while building Sizes is swallowed, leaving sizes null, so readers must
			// null-check it even when the other fields are set.
			sizes = new Sizes(json.optJSONObject("sizes"));
		} catch (final Exception e) {
		}

		// set url
		url = json.optString("url");

		// set display_url
		display_url = json.optString("display_url");

		// set media_url
		media_url = json.optString("media_url");
	}


	public static ArrayList<Entity> list(final String json) throws FailWhale {
		ArrayList<Entity> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Entity> list(final String json, final String key) throws FailWhale {
		ArrayList<Entity> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Entity> list(final JSONArray array) throws JSONException {
		// Entities passes arrays that may be null straight in; this guard turns them into an empty
		// list.
		final int length = (array == null ? 0 : array.length());
		final ArrayList<Entity> result = new ArrayList<Entity>(length);
		for (int i = 0; i < length; ++i) {
			// Skipping null entries keeps JSON nulls out of the result list.
			if (!array.isNull(i)) {
				result.add(new Entity(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static Entity one(final String json) throws FailWhale {
		Entity result;
		try {
			result = new Entity(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Entity one(final String json, final String key) throws FailWhale {
		Entity result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = new Entity(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Entity one(final JSONObject json) throws FailWhale {
		return new Entity(json);
	}

}
