/*
 * Holds one media size entry, made of width, height and resize mode, built from JSON. The
 * factories mirror the other model classes: String inputs are parsed, JSONException is turned into
 * FailWhale, and all paths end in the JSONObject constructor.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Size implements Serializable {
	
	private static final long serialVersionUID = -984486379L;
	
	public String resize;
	public int w;
	public int h;
    
    /**
     * Width and height stay 0 and resize stays empty.
     */
    public Size() {
    	this.resize = "";
    }

    /**
     * Absent keys give 0 or an empty string. A null json throws NullPointerException, and Sizes
     * relies on that to leave a missing size null.
     */
    public Size(final JSONObject json) { 
    	this.w = json.optInt("w");
		this.resize = json.optString("resize");
		this.h = json.optInt("h");
    }

	public static ArrayList<Size> list(final String json) throws FailWhale {
		final ArrayList<Size> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static ArrayList<Size> list(final String json, final String arrayName) throws FailWhale {
		final ArrayList<Size> result;
		try {
			result = list(new JSONObject(json).getJSONArray(arrayName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	/**
	 * A null array gives an empty list, and JSON null entries are dropped, so the result can be
	 * shorter than the input array.
	 */
	public static ArrayList<Size> list(final JSONArray json) throws JSONException {
		final int length = json == null ? 0 : json.length(); 
		final ArrayList<Size> result = new ArrayList<Size>(length);
		for (int i = 0; i < length; i++) {
			if (!json.isNull(i)) {
				result.add(new Size(json.getJSONObject(i)));
			}
		}
		return result;
	}

	public static Size one(final String json) throws FailWhale {
		final Size result;
		try {
			result = new Size(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static Size one(final String json, final String objectName) throws FailWhale {
		final Size result;
		try {
			result = new Size(new JSONObject(json).getJSONObject(objectName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static Size one(final JSONObject json) throws FailWhale {
		return new Size(json);
	}
}
