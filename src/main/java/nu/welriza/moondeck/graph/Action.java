/*
 * Holds a name and a link read from one JSON object. The static list and one helpers parse JSON
 * text or already parsed JSON and all end in the JSONObject constructor, with string inputs
 * turning JSONException into FailWhale.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Action implements Serializable {

    private static final long serialVersionUID = 1856430221L;

    public String name;
    public String link;

    /**
     * Both fields start as empty strings, matching what the JSON constructor gives for absent
     * keys.
     */
    public Action() {
        this.name = "";
        this.link = "";

    }
    /**
     * optString gives an empty string for a missing key, so an object with no name or link still
     * builds.
     */
    public Action(final JSONObject action) {
        this.name = action.optString("name");
        this.link = action.optString("link");
    }

    public static ArrayList<Action> list(final String json) throws FailWhale {
        ArrayList<Action> result;
        try {
            result = Action.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A missing jsonArrayName key or a value that is not an array raises a FailWhale.
     */
    public static ArrayList<Action> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<Action> result;
        try {
            result = Action.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A null array gives an empty list; null entries are skipped, so the result can be shorter
     * than the array, and an entry that is not an object throws.
     */
    public static ArrayList<Action> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<Action> result = new ArrayList<Action>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new Action(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static Action one(final String json) throws FailWhale {
        try {
            return new Action(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A missing objectName key, or a value that is not an object, becomes a FailWhale.
     */
    public static Action one(final String json, final String objectName) throws FailWhale {
        try {
            return new Action(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Action one(final JSONObject json) throws FailWhale {
        return new Action(json);
    }
}
