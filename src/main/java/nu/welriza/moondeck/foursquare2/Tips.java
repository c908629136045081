/*
 * Represents the top of a JSON tips response: a count plus groups of tips, held as a serializable
 * object. The JSONObject constructor sends the "groups" array through TipGroup.list, which builds
 * each TipGroup and, through Tip.list, each Tip. The string-based factories wrap JSONException in
 * FailWhale, and list(JSONArray) lets it propagate.
 */
package nu.welriza.moondeck.foursquare2;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tips implements java.io.Serializable {

    /**
     * Fixed serialization version; a change makes earlier serialized Tips objects unreadable.
     */
    private static final long serialVersionUID = 901354452L;

    public static final Tips one(final String jsonString) throws FailWhale {
        try {
            return new Tips(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * The value at key must be a JSON object, or the caller receives FailWhale.
     */
    public static final Tips one(final String jsonString, final String key) throws FailWhale {
        try {
            return new Tips(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final Tips one(final JSONObject jsonObject) throws FailWhale {
        return new Tips(jsonObject);
    }

    /**
    * Creates a list of Tips objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<Tips> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<Tips> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of Tips objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<Tips> list(final JSONArray jsonArray) throws JSONException {
        // Null input gives an empty list because length is zero.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<Tips> list = new java.util.ArrayList<Tips>(length);
        for (int i = 0; i < length; i++) {
            // Skips JSON nulls; a non-object element throws JSONException out of this method.
            if (!jsonArray.isNull(i)) {
                list.add(new Tips(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public int count;
    public java.util.ArrayList<nu.welriza.moondeck.foursquare2.TipGroup> groups;

    /**
     * groups starts as an empty list, and count stays 0.
     */
    public Tips() {
        groups = new java.util.ArrayList<nu.welriza.moondeck.foursquare2.TipGroup>();
    }

    public Tips(final JSONObject jsonObject) {
        try {
            // optJSONArray yields null for a missing or non-array "groups", which TipGroup.list
            // turns into an empty list. A non-object group element makes TipGroup.list throw, and
            // the catch then replaces all groups with an empty list.
            groups = TipGroup.list(jsonObject.optJSONArray("groups"));
        } catch (final JSONException jsone) {
            groups = new java.util.ArrayList<nu.welriza.moondeck.foursquare2.TipGroup>();
        }
        // count defaults to 0 and is independent of how many groups were parsed.
        count = jsonObject.optInt("count");
    }
}
