/*
 * Groups the four named variants of a media size, large, medium, small and thumb, each parsed into
 * a Size. Each variant is read on its own, so one missing or malformed entry does not stop the
 * others. The static factories parse text or JSON into one or many instances and rewrap
 * JSONException as FailWhale.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Sizes implements Serializable {

	private static final long serialVersionUID = 624820093L;

	public Size large;
	public Size medium;
	public Size small;
	public Size thumb;
    
    /**
     * All four variants stay null.
     */
    public Sizes() {
    }

    /**
     * optJSONObject gives null for a missing or non-object key, and new Size(null) then throws
     * NullPointerException, which the catch absorbs to keep that variant null. For example,
     * {"thumb":{"w":150,"h":150}} yields a 150 by 150 thumb and null for the other three.
     */
    public Sizes(final JSONObject json) { 
    	try {
			this.large = new Size(json.optJSONObject("large"));
		} catch (final Exception ignore) {}
    	try {
			this.medium = new Size(json.optJSONObject("medium"));
		} catch (final Exception ignore) {}
    	try {
			this.small = new Size(json.optJSONObject("small"));
		} catch (final Exception ignore) {}
    	try {
			this.thumb = new Size(json.optJSONObject("thumb"));
		} catch (final Exception ignore) {}
    }

	public static ArrayList<Sizes> list(final String json) throws FailWhale {
		final ArrayList<Sizes> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static ArrayList<Sizes> list(final String json, final String arrayName) throws FailWhale {
		final ArrayList<Sizes> result;
		try {
			result = list(new JSONObject(json).getJSONArray(arrayName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	/**
	 * A null array gives an empty list and JSON null entries are skipped.
	 */
	public static ArrayList<Sizes> list(final JSONArray json) throws JSONException {
		final int length = json == null ? 0 : json.length(); 
		final ArrayList<Sizes> result = new ArrayList<Sizes>(length);
		for (int i = 0; i < length; i++) {
			if (!json.isNull(i)) {
				result.add(new Sizes(json.getJSONObject(i)));
			}
		}
		return result;
	}

	public static Sizes one(final String json) throws FailWhale {
		final Sizes result;
		try {
			result = new Sizes(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static Sizes one(final String json, final String objectName) throws FailWhale {
		final Sizes result;
		try {
			result = new Sizes(new JSONObject(json).getJSONObject(objectName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static Sizes one(final JSONObject json) throws FailWhale {
		return new Sizes(json);
	}
}
