/*
 * Parses a JSON place description, holding address, city, name, state and a latitude/longitude
 * pair, into a serializable object. The string-based one and list factories parse text and convert
 * JSONException to FailWhale. All factory paths build instances through the JSONObject
 * constructor. list(JSONArray) maps each non-null element and throws JSONException on non-object
 * entries.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Location implements Serializable {

    /**
     * Serialization version constant; changing it makes older serialized Location objects
     * unreadable.
     */
    private static final long serialVersionUID = 1297671513L;

    public static final Location one(final String jsonString) throws FailWhale {
        try {
            return new Location(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * Parses the text and selects the object under key. An absent or non-object value surfaces as
     * FailWhale wrapping the JSONException.
     */
    public static final Location one(final String jsonString, final String key) throws FailWhale {
        try {
            return new Location(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final Location one(final JSONObject jsonObject) throws FailWhale {
        return new Location(jsonObject);
    }

    /**
    * Creates a list of Location objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<Location> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<Location> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of Location objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<Location> list(final JSONArray jsonArray) throws JSONException {
        // A null argument gives length zero and therefore an empty list rather than a
        // NullPointerException.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<Location> list = new java.util.ArrayList<Location>(length);
        for (int i = 0; i < length; i++) {
            // Skips JSON nulls, so the list can hold fewer items than the array has slots.
            if (!jsonArray.isNull(i)) {
                list.add(new Location(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public String address;
    public String city;
    public String name;
    public float lng;
    public float lat;
    public String state;

    /**
     * String fields start empty, while lat and lng keep the default 0.0f.
     */
    public Location() {
        state = "";
        name = "";
        city = "";
        address = "";
    }

    public Location(final JSONObject jsonObject) {
        address = jsonObject.optString("address");
        city = jsonObject.optString("city");
        name = jsonObject.optString("name");
        // optDouble returns NaN for an absent key, so a missing coordinate becomes Float.NaN here
        // rather than the 0.0f the no-argument constructor leaves. Narrowing to float keeps about
        // seven significant digits. Example: 59.3293235 is stored to within roughly 0.000004
        // degrees.
        lng = (float) jsonObject.optDouble("lng");
        lat = (float) jsonObject.optDouble("lat");
        state = jsonObject.optString("state");
    }
}
