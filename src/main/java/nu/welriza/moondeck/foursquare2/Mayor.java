/*
 * Reads a JSON object holding a count and a nested user into a serializable holder. The
 * string-based factories parse text and wrap JSONException in FailWhale, and all paths construct
 * through the JSONObject constructor. That constructor delegates the nested object to the User
 * constructor and tolerates its absence by leaving user null.
 */
package nu.welriza.moondeck.foursquare2;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Mayor implements java.io.Serializable {

    /**
     * Serialization version; changing it prevents reading Mayor objects serialized before the
     * change.
     */
    private static final long serialVersionUID = 1457649757L;

    public static final Mayor one(final String jsonString) throws FailWhale {
        try {
            return new Mayor(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * Throws FailWhale when the parsed text has no object under key.
     */
    public static final Mayor one(final String jsonString, final String key) throws FailWhale {
        try {
            return new Mayor(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final Mayor one(final JSONObject jsonObject) throws FailWhale {
        return new Mayor(jsonObject);
    }

    /**
    * Creates a list of Mayor objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<Mayor> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<Mayor> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of Mayor objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<Mayor> list(final JSONArray jsonArray) throws JSONException {
        // Null input produces an empty list, since length is then zero and the loop never runs.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<Mayor> list = new java.util.ArrayList<Mayor>(length);
        for (int i = 0; i < length; i++) {
            // Null elements are skipped, so [null, {...}] yields one Mayor.
            if (!jsonArray.isNull(i)) {
                list.add(new Mayor(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public int count;
    /**
     * Null when the JSON had no usable "user" object; callers must check it before use.
     */
    public nu.welriza.moondeck.foursquare2.User user;

    /**
     * Leaves count at 0 and user null.
     */
    public Mayor() {
    }

    public Mayor(final JSONObject jsonObject) {
        // optInt yields 0 when "count" is missing.
        count = jsonObject.optInt("count");
        try {
            // optJSONObject returns null for a missing or non-object "user". The User constructor
            // then throws NullPointerException on its first optString call. The catch turns that
            // failure into user == null instead of failing the whole Mayor.
            user = new nu.welriza.moondeck.foursquare2.User(jsonObject.optJSONObject("user"));
        } catch (final Exception ex) {
            user = null;
        }
    }
}
