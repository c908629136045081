/*
 * Reads a latitude and longitude pair from one JSON object. The static list and one helpers parse
 * JSON text or already parsed JSON and end in the JSONObject constructor, with string inputs
 * turning JSONException into FailWhale.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Location implements Serializable {

    private static final long serialVersionUID = 1126075936L;

    public double latitude;

    public double longitude;

    /**
     * Both coordinates keep the Java default of 0.0.
     */
    public Location() {
    }

    /**
     * optDouble gives NaN for a missing key, so a parsed location without coordinates holds NaN
     * rather than 0.0; test with Double.isNaN, because NaN never equals itself.
     */
    public Location(final JSONObject locs) {
        this.latitude = locs.optDouble("latitude");
        this.longitude = locs.optDouble("longitude");
    }

    public static ArrayList<Location> list(final String json) throws FailWhale {
        ArrayList<Location> result;
        try {
            result = Location.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A missing jsonArrayName key, or a value that is not an array, ends in a FailWhale.
     */
    public static ArrayList<Location> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<Location> result;
        try {
            result = Location.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A null array gives an empty list and null entries are skipped; an entry that is not an
     * object throws to the caller.
     */
    public static ArrayList<Location> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<Location> result = new ArrayList<Location>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new Location(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static Location one(final String json) throws FailWhale {
        try {
            return new Location(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A missing objectName key, or a value that is not an object, raises a FailWhale.
     */
    public static Location one(final String json, final String objectName) throws FailWhale {
        try {
            return new Location(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Location one(final JSONObject json) throws FailWhale {
        return new Location(json);
    }

}
