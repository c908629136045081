/*
 * Reads users as a name and a numeric id from JSON. The list and one overloads parse text,
 * delegate to list(JSONArray) or the constructor, and wrap JSONException in FailWhale. To uses the
 * same list(JSONArray) to fill its data list. Users order by id.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Serializable, Comparable<User> {
    private static final long serialVersionUID = -1204374274L;
    public String name;
    public long id;

    public User() {
        super();
        name = "";
    }

    /**
     * The object must not be null, or optString throws NullPointerException. A missing name
     * becomes an empty string, and a missing or non-numeric id becomes 0.
     */
    public User(final JSONObject object) {
        super();
        name = object.optString("name");
        id = object.optLong("id");
    }

    public static ArrayList<User> list(final String json) throws FailWhale {
        try {
            return User.list(new JSONArray(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static ArrayList<User> list(final String json, final String key) throws FailWhale {
        try {
            return User.list(new JSONObject(json).getJSONArray(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    /**
     * A null array, which optJSONArray returns for a missing key, gives an empty list. Null
     * entries are skipped.
     */
    public static ArrayList<User> list(final JSONArray array) throws JSONException {
        final int count = array == null ? 0 : array.length();
        ArrayList<User> result = new ArrayList<User>(count);
        for (int c = 0; c < count; c++) {
            if (!array.isNull(c)) {
                result.add(new User(array.getJSONObject(c)));
            }
        }
        return result;
    }

    public static User one(final String json) throws FailWhale {
        try {
            return new User(new JSONObject(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static User one(final String json, final String key) throws FailWhale {
        try {
            return new User(new JSONObject(json).getJSONObject(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static User one(final JSONObject object) throws FailWhale {
        return new User(object);
    }

    /**
     * Sorts ascending by id, with no subtraction that could overflow: ids 5 and 5 give 0, and 9
     * and 2 give 1.
     */
    public int compareTo(final User user) {
        return this.id < user.id ? -1 : (this.id == user.id ? 0 : 1);
    }
}
