/*
 * Converts a JSON object holding a count and an "items" array of venues into a serializable
 * holder. Each factory ends in the JSONObject constructor, which passes the array to Venue.list.
 * The string-based factories rethrow JSONException as FailWhale, and list(JSONArray) hands
 * JSONException up to the caller.
 */
package nu.welriza.moondeck.foursquare2;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Mayorships implements java.io.Serializable {

    /**
     * Fixed serialization version; a different value would make stored Mayorships objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1680930338L;

    public static final Mayorships one(final String jsonString) throws FailWhale {
        try {
            return new Mayorships(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * The value under key must be a JSON object; otherwise the JSONException is wrapped in
     * FailWhale.
     */
    public static final Mayorships one(final String jsonString, final String key) throws FailWhale {
        try {
            return new Mayorships(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final Mayorships one(final JSONObject jsonObject) throws FailWhale {
        return new Mayorships(jsonObject);
    }

    /**
    * Creates a list of Mayorships objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<Mayorships> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<Mayorships> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of Mayorships objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<Mayorships> list(final JSONArray jsonArray) throws JSONException {
        // A null array yields an empty list, since its length is taken as zero.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<Mayorships> list = new java.util.ArrayList<Mayorships>(length);
        for (int i = 0; i < length; i++) {
            // Null entries are omitted, so the list size can be smaller than the array length.
            if (!jsonArray.isNull(i)) {
                list.add(new Mayorships(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public int count;
    public java.util.ArrayList<Venue> items;

    /**
     * items is initialized empty so it is never null on a default instance; count stays 0.
     */
    public Mayorships() {
        items = new java.util.ArrayList<Venue>();
    }

    public Mayorships(final JSONObject jsonObject) {
        try {
            // optJSONArray gives null for a missing or non-array "items". If Venue.list throws
            // JSONException, items becomes an empty list rather than null.
            items = Venue.list(jsonObject.optJSONArray("items"));
        } catch (final JSONException jsone) {
            items = new java.util.ArrayList<Venue>();
        }
        // count comes straight from the JSON, defaulting to 0, and is not derived from
        // items.size().
        count = jsonObject.optInt("count");
    }
}
