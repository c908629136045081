/*
 * Represents a trending topic with a name, URL, promoted_content and an optional events part,
 * parsed from JSON. The factories mirror the other model classes: text is parsed, JSONException
 * becomes FailWhale, and every path ends in the JSONObject constructor, which reads each key with
 * a default.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Trend implements Serializable {
	
	private static final long serialVersionUID = 8146266L;
		
	public String promoted_content;
	public String name;
	public Events events;
	public String url;
    
    /**
     * Strings start empty and events stays null.
     */
    public Trend() {
    	this.promoted_content = "";
    	this.url = "";
    	this.name = "";
    }

    /**
     * A missing name, url or promoted_content becomes an empty string.
     */
    public Trend(final JSONObject json) { 
    	this.name = json.optString("name");
		this.url = json.optString("url");
		// An exception while building Events is swallowed and leaves events null, and the
		// remaining fields are still read.
		try {
	    	this.events = new Events(json.optJSONObject("events"));
		} catch (final Exception ignore) {
		}
		this.promoted_content = json.optString("promoted_content");
	}

	public static ArrayList<Trend> list(final String json) throws FailWhale {
		final ArrayList<Trend> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static ArrayList<Trend> list(final String json, final String arrayName) throws FailWhale {
		final ArrayList<Trend> result;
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
	public static ArrayList<Trend> list(final JSONArray json) throws JSONException {
		final int length = json == null ? 0 : json.length(); 
		final ArrayList<Trend> result = new ArrayList<Trend>(length);
		for (int i = 0; i < length; i++) {
			if (!json.isNull(i)) {
				result.add(new Trend(json.getJSONObject(i)));
			}
		}
		return result;
	}

	public static Trend one(final String json) throws FailWhale {
		final Trend result;
		try {
			result = new Trend(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static Trend one(final String json, final String objectName) throws FailWhale {
		final Trend result;
		try {
			result = new Trend(new JSONObject(json).getJSONObject(objectName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static Trend one(final JSONObject json) throws FailWhale {
		return new Trend(json);
	}
}
