/*
 * Holds the two link lists of a post, urls and media, each parsed entry by entry into Entity
 * objects. The JSON constructor never leaves either list null: an absent array gives an empty list
 * through Entity.list. An array holding a non-object entry is replaced by an empty list. Static
 * helpers parse text, unwrap keyed members and wrap JSONException in FailWhale.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Entities implements Serializable {

	private static final long serialVersionUID = 1193755280L;

	public ArrayList<Entity> media;
	public ArrayList<Entity> urls;

	public Entities() {
		media = new ArrayList<Entity>();
		urls = new ArrayList<Entity>();
	}


	/**
	 * A null json throws NullPointerException on the first lookup; DirectMessage relies on that to
	 * detect an absent extended_entities block.
	 */
	public Entities(final JSONObject json) {
		// set urls
		try {
			// optJSONArray returns null for a missing key, which Entity.list turns into an empty
			// list.
			urls = Entity.list(json.optJSONArray("urls"));
		} catch (final JSONException e) {
			// A single non-object entry drops every url, instead of failing the whole Entities.
			urls = new ArrayList<Entity>();
		}

		// set media
		try {
			media = Entity.list(json.optJSONArray("media"));
		} catch (final JSONException e) {
			media = new ArrayList<Entity>();
		}
	}


	public static ArrayList<Entities> list(final String json) throws FailWhale {
		ArrayList<Entities> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Entities> list(final String json, final String key) throws FailWhale {
		ArrayList<Entities> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<Entities> list(final JSONArray array) throws JSONException {
		final int length = (array == null ? 0 : array.length());
		final ArrayList<Entities> result = new ArrayList<Entities>(length);
		for (int i = 0; i < length; ++i) {
			if (!array.isNull(i)) {
				result.add(new Entities(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static Entities one(final String json) throws FailWhale {
		Entities result;
		try {
			result = new Entities(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Entities one(final String json, final String key) throws FailWhale {
		Entities result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = new Entities(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static Entities one(final JSONObject json) throws FailWhale {
		return new Entities(json);
	}

}
