/*
 * Builds a serializable check-in summary, a count plus a list of CheckinGroup entries, from JSON.
 * Each factory ends in the JSONObject constructor. That constructor hands the "groups" array to
 * CheckinGroup.list and reads "count" separately. String-based factories wrap JSONException in
 * FailWhale, while the JSONArray list overload propagates it.
 */
package nu.welriza.moondeck.foursquare2;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HereNow implements java.io.Serializable {

    /**
     * Fixed serialization version: altering it breaks deserialization of HereNow objects stored
     * earlier.
     */
    private static final long serialVersionUID = -96090136L;

    public static final HereNow one(final String jsonString) throws FailWhale {
        try {
            return new HereNow(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * The key must name a JSON object inside the parsed text; otherwise getJSONObject throws and
     * the caller sees FailWhale.
     */
    public static final HereNow one(final String jsonString, final String key) throws FailWhale {
        try {
            return new HereNow(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final HereNow one(final JSONObject jsonObject) throws FailWhale {
        return new HereNow(jsonObject);
    }

    /**
    * Creates a list of HereNow objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<HereNow> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<HereNow> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of HereNow objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<HereNow> list(final JSONArray jsonArray) throws JSONException {
        // Null is treated as an empty array, so a parent whose key is absent still gets an empty
        // list instead of an exception.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<HereNow> list = new java.util.ArrayList<HereNow>(length);
        for (int i = 0; i < length; i++) {
            // Null slots are dropped, so the result can be shorter than the array. Example: three
            // entries with one null give two objects.
            if (!jsonArray.isNull(i)) {
                list.add(new HereNow(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public int count;
    public java.util.ArrayList<CheckinGroup> groups;

    /**
     * groups starts empty so code iterating it needs no null check. count keeps Java's default of
     * 0.
     */
    public HereNow() {
        groups = new java.util.ArrayList<CheckinGroup>();
    }

    public HereNow(final JSONObject jsonObject) {
        try {
            // optJSONArray returns null when "groups" is absent or not an array. If
            // CheckinGroup.list throws JSONException, groups falls back to an empty list instead
            // of staying null.
            groups = CheckinGroup.list(jsonObject.optJSONArray("groups"));
        } catch (final JSONException jsone) {
            groups = new java.util.ArrayList<CheckinGroup>();
        }
        // optInt gives 0 for a missing key. count is read independently of groups, so nothing here
        // ties it to groups.size().
        count = jsonObject.optInt("count");
    }
}
