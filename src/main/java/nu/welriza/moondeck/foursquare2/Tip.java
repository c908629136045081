/*
 * Converts a JSON tip, with text, id, a creation timestamp in seconds and a nested user, into a
 * serializable object. Each factory path ends in the JSONObject constructor. That constructor
 * turns the timestamp into a Date and delegates the nested object to the User constructor, leaving
 * user null when it is absent. TipGroup builds its item lists through list(JSONArray).
 */
package nu.welriza.moondeck.foursquare2;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tip implements java.io.Serializable, Comparable<Tip> {

    /**
     * Serialization version; changing it stops earlier serialized Tip objects from being read.
     */
    private static final long serialVersionUID = -1788837126L;

    public static final Tip one(final String jsonString) throws FailWhale {
        try {
            return new Tip(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * Selects the object under key from the parsed text; an absent or non-object value is rethrown
     * as FailWhale.
     */
    public static final Tip one(final String jsonString, final String key) throws FailWhale {
        try {
            return new Tip(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final Tip one(final JSONObject jsonObject) throws FailWhale {
        return new Tip(jsonObject);
    }

    /**
    * Creates a list of Tip objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<Tip> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<Tip> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of Tip objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<Tip> list(final JSONArray jsonArray) throws JSONException {
        // A null array, as passed by TipGroup when "items" is missing, yields an empty list.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<Tip> list = new java.util.ArrayList<Tip>(length);
        for (int i = 0; i < length; i++) {
            // Null entries are skipped. A non-object entry throws JSONException, which TipGroup
            // catches and replaces with an empty list.
            if (!jsonArray.isNull(i)) {
                list.add(new Tip(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public java.util.Date createdAt;
    public String id;
    public String text;
    /**
     * Null when the JSON had no usable "user" object.
     */
    public nu.welriza.moondeck.foursquare2.User user;

    /**
     * A default tip is stamped with the current time and empty strings, and user stays null.
     */
    public Tip() {
        createdAt = new java.util.Date();
        id = "";
        text = "";
    }

    public Tip(final JSONObject jsonObject) {
        text = jsonObject.optString("text");
        id = jsonObject.optString("id");
        try {
            // createdAt is in seconds and Date expects milliseconds. optLong makes the product a
            // long, so it cannot overflow int. Example: 1300000000 becomes 1300000000000 ms. A
            // missing key gives 0, which is the epoch.
            createdAt = new java.util.Date(jsonObject.optLong("createdAt") * 1000);
        } catch (final Exception ex) {
            createdAt = new java.util.Date(0);
        }
        try {
            // optJSONObject returns null for a missing "user", and the User constructor then
            // throws NullPointerException. The catch leaves user null instead of losing the whole
            // tip.
            user = new nu.welriza.moondeck.foursquare2.User(jsonObject.optJSONObject("user"));
        } catch (final Exception ex) {
            user = null;
        }
    }

    @Override
    public int compareTo(final Tip t) {
        return 0;
    }
}
