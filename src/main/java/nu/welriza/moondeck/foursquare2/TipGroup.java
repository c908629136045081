/*
 * Parses a named, typed group of tips from JSON into a serializable holder with a count. Every
 * factory path constructs through the JSONObject constructor. That constructor reads "name",
 * "type" and "count" and passes "items" to Tip.list, which builds each Tip in turn. Tips uses
 * list(JSONArray) to build its groups, so one JSON document flows Tips, TipGroup, Tip, User.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TipGroup implements Serializable {

    /**
     * Serialization version; altering it breaks reading TipGroup objects serialized before.
     */
    private static final long serialVersionUID = 1085186904L;

    public static final TipGroup one(final String jsonString) throws FailWhale {
        try {
            return new TipGroup(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * Throws FailWhale when the parsed text lacks a JSON object under key.
     */
    public static final TipGroup one(final String jsonString, final String key) throws FailWhale {
        try {
            return new TipGroup(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final TipGroup one(final JSONObject jsonObject) throws FailWhale {
        return new TipGroup(jsonObject);
    }

    /**
    * Creates a list of TipGroup objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<TipGroup> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<TipGroup> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of TipGroup objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<TipGroup> list(final JSONArray jsonArray) throws JSONException {
        // Null becomes an empty list. Tips passes null here when its "groups" key is missing.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<TipGroup> list = new java.util.ArrayList<TipGroup>(length);
        for (int i = 0; i < length; i++) {
            // JSON nulls are dropped; a non-object element throws JSONException, which the Tips
            // constructor catches.
            if (!jsonArray.isNull(i)) {
                list.add(new TipGroup(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public int count;
    public java.util.ArrayList<nu.welriza.moondeck.foursquare2.Tip> items;
    public String name;
    public String type;

    /**
     * Empty strings and an empty item list, so no field of a default group is null; count is 0.
     */
    public TipGroup() {
        items = new java.util.ArrayList<nu.welriza.moondeck.foursquare2.Tip>();
        type = "";
        name = "";
    }

    public TipGroup(final JSONObject jsonObject) {
        name = jsonObject.optString("name");
        try {
            // A missing "items" key reaches Tip.list as null and gives an empty list. If any
            // element is not an object, Tip.list throws and the catch discards all items for this
            // group. Example: [{...}, 5] yields an empty list, not one tip.
            items = nu.welriza.moondeck.foursquare2.Tip.list(jsonObject.optJSONArray("items"));
        } catch (final JSONException jsone) {
            items = new java.util.ArrayList<nu.welriza.moondeck.foursquare2.Tip>();
        }
        type = jsonObject.optString("type");
        // count is read from the JSON with a default of 0 and is not checked against items.size().
        count = jsonObject.optInt("count");
    }
}
