/*
 * Describes a location for which trends can be fetched: its name, country, country code, URL,
 * woeid, parent id and a nested PlaceType. The nested type is parsed inside its own guard, so a
 * missing placeType leaves only that field null. As in the other model classes, String factories
 * parse and rewrap JSONException as FailWhale, and the array factory skips JSON null entries.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrendLocation implements Serializable {
	
	private static final long serialVersionUID = -1199346020L;
		
	/**
	 * Is 0 when the key is absent, and parentid follows the same rule.
	 */
	public long woeid;
	public String countryCode;
	public String url;
	public String country;
	public PlaceType placeType;
	public String name;
	public long parentid;
    
    /**
     * Strings start empty, numbers at 0, and placeType null.
     */
    public TrendLocation() {
    	this.countryCode = "";
    	this.url = "";
    	this.country = "";
    	this.name = "";
    }

    public TrendLocation(final JSONObject json) { 
    	this.name = json.optString("name");
		// PlaceType(null) throws NullPointerException on its first lookup, so an absent or
		// non-object placeType leaves the field null. Example:
		// {"name":"X","placeType":{"code":12,"name":"Country"}} gives a placeType with code 12.
		try {
	    	this.placeType = new PlaceType(json.optJSONObject("placeType"));
		} catch (final Exception ignore) {
		}
		this.woeid = json.optLong("woeid");
		this.country = json.optString("country");
		this.url = json.optString("url");
		this.countryCode = json.optString("countryCode");
		this.parentid = json.optLong("parentid");
	}

	public static ArrayList<TrendLocation> list(final String json) throws FailWhale {
		final ArrayList<TrendLocation> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static ArrayList<TrendLocation> list(final String json, final String arrayName) throws FailWhale {
		final ArrayList<TrendLocation> result;
		try {
			result = list(new JSONObject(json).getJSONArray(arrayName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	/**
	 * A null array gives an empty list and null entries are skipped. A non-object entry throws
	 * JSONException.
	 */
	public static ArrayList<TrendLocation> list(final JSONArray json) throws JSONException {
		final int length = json == null ? 0 : json.length(); 
		final ArrayList<TrendLocation> result = new ArrayList<TrendLocation>(length);
		for (int i = 0; i < length; i++) {
			if (!json.isNull(i)) {
				result.add(new TrendLocation(json.getJSONObject(i)));
			}
		}
		return result;
	}

	public static TrendLocation one(final String json) throws FailWhale {
		final TrendLocation result;
		try {
			result = new TrendLocation(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static TrendLocation one(final String json, final String objectName) throws FailWhale {
		final TrendLocation result;
		try {
			result = new TrendLocation(new JSONObject(json).getJSONObject(objectName));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}

	public static TrendLocation one(final JSONObject json) throws FailWhale {
		return new TrendLocation(json);
	}
}
