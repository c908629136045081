/*
 * Reads check-in and user counters from a JSON object into a serializable pair of ints. The
 * string-based factories parse text and convert JSONException to FailWhale. All routes end in the
 * JSONObject constructor, which reads each counter with a default of 0.
 */
package nu.welriza.moondeck.foursquare2;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Stats implements java.io.Serializable {

    /**
     * Serialization version constant; changing it makes previously serialized Stats unreadable.
     */
    private static final long serialVersionUID = 1453275103L;

    public static final Stats one(final String jsonString) throws FailWhale {
        try {
            return new Stats(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * Parses the text and takes the object at key; a missing or non-object value becomes
     * FailWhale.
     */
    public static final Stats one(final String jsonString, final String key) throws FailWhale {
        try {
            return new Stats(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final Stats one(final JSONObject jsonObject) throws FailWhale {
        return new Stats(jsonObject);
    }

    /**
    * Creates a list of Stats objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<Stats> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<Stats> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of Stats objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<Stats> list(final JSONArray jsonArray) throws JSONException {
        // Treats null as an empty array, so the result is an empty list instead of an exception.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<Stats> list = new java.util.ArrayList<Stats>(length);
        for (int i = 0; i < length; i++) {
            // Skips null elements; any element that is not an object throws JSONException out of
            // this method.
            if (!jsonArray.isNull(i)) {
                list.add(new Stats(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public int checkinsCount;
    public int usersCount;

    /**
     * Both counters keep Java's default of 0.
     */
    public Stats() {
    }

    public Stats(final JSONObject jsonObject) {
        // optInt returns 0 when a key is missing, so an empty object gives checkinsCount 0 and
        // usersCount 0.
        checkinsCount = jsonObject.optInt("checkinsCount");
        usersCount = jsonObject.optInt("usersCount");
    }
}
