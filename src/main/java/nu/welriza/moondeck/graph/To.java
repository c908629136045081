/*
 * Wraps a JSON object's "data" array as a list of User values. The list and one overloads parse
 * text, delegate to list(JSONArray) or the constructor, and turn JSONException into FailWhale.
 * Both constructors, when they return, leave data as a non-null list.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class To implements Serializable {
    private static final long serialVersionUID = 819102814L;
    public ArrayList<User> data;

    public To() {
        super();
        data = new ArrayList<User>();
    }

    /**
     * If "data" is absent, optJSONArray gives null and User.list returns an empty list. If any
     * entry is not an object, the JSONException is caught and the whole list becomes empty, so
     * users read before the bad entry are dropped too. A null object throws NullPointerException,
     * which this catch does not handle.
     */
    public To(final JSONObject object) {
        super();
        try {
            data = User.list(object.optJSONArray("data"));
        }
        catch (final JSONException exception) {
            data = new ArrayList<User>();
        }
    }

    public static ArrayList<To> list(final String json) throws FailWhale {
        try {
            return To.list(new JSONArray(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static ArrayList<To> list(final String json, final String key) throws FailWhale {
        try {
            return To.list(new JSONObject(json).getJSONArray(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    /**
     * A null array gives an empty list and null entries are skipped. A non-object entry throws
     * JSONException.
     */
    public static ArrayList<To> list(final JSONArray array) throws JSONException {
        final int count = array == null ? 0 : array.length();
        ArrayList<To> result = new ArrayList<To>(count);
        for (int c = 0; c < count; c++) {
            if (!array.isNull(c)) {
                result.add(new To(array.getJSONObject(c)));
            }
        }
        return result;
    }

    public static To one(final String json) throws FailWhale {
        try {
            return new To(new JSONObject(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static To one(final String json, final String key) throws FailWhale {
        try {
            return new To(new JSONObject(json).getJSONObject(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static To one(final JSONObject object) throws FailWhale {
        return new To(object);
    }
}
