/*
 * Builds Place values from JSON text or org.json objects. The string-taking list and one methods
 * parse the text, hand the array or object to list(JSONArray) or the JSONObject constructor, and
 * wrap any JSONException in a FailWhale. The constructor copies name and id and builds a nested
 * Location, leaving location null if that fails. Places order by numeric id.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Place implements Serializable, Comparable<Place> {
    private static final long serialVersionUID = -633015712L;
    public String name;
    public Location location;
    public long id;

    /**
     * Leaves location null and id at 0.
     */
    public Place() {
        super();
        name = "";
    }

    /**
     * The object must not be null, because optString is called on it outside any try. A missing
     * name gives an empty string and a missing id gives 0. Any exception from the Location
     * constructor, such as one caused by an absent location object, is swallowed and leaves
     * location null.
     */
    public Place(final JSONObject object) {
        super();
        name = object.optString("name");
        try {
            location = new Location(object.optJSONObject("location"));
        }
        catch (final Exception exception) {
        }
        id = object.optLong("id");
    }

    public static ArrayList<Place> list(final String json) throws FailWhale {
        try {
            return Place.list(new JSONArray(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static ArrayList<Place> list(final String json, final String key) throws FailWhale {
        try {
            return Place.list(new JSONObject(json).getJSONArray(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    /**
     * A null array yields an empty list, and JSON null entries are skipped, so an array holding
     * one object and one null gives a single Place. An element that is not an object makes
     * getJSONObject throw JSONException to the caller.
     */
    public static ArrayList<Place> list(final JSONArray array) throws JSONException {
        final int count = array == null ? 0 : array.length();
        ArrayList<Place> result = new ArrayList<Place>(count);
        for (int c = 0; c < count; c++) {
            if (!array.isNull(c)) {
                result.add(new Place(array.getJSONObject(c)));
            }
        }
        return result;
    }

    public static Place one(final String json) throws FailWhale {
        try {
            return new Place(new JSONObject(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Place one(final String json, final String key) throws FailWhale {
        try {
            return new Place(new JSONObject(json).getJSONObject(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Place one(final JSONObject object) throws FailWhale {
        return new Place(object);
    }

    /**
     * Compares rather than subtracts, so ids 3 and 7 give -1 and distant ids cannot overflow an
     * int result.
     */
    public int compareTo(final Place place) {
        return this.id < place.id ? -1 : (this.id == place.id ? 0 : 1);
    }
}
