/*
 * Pairs a count with a list of User entries read from one JSON object, delegating the data array
 * to User.list. The static list and one helpers accept JSON text or parsed JSON and all end in the
 * JSONObject constructor, with string inputs wrapping JSONException in FailWhale.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Likes implements Serializable {

    private static final long serialVersionUID = 1195042080L;

    public ArrayList<User> data;

    /**
     * Read independently of data, so it need not equal data.size().
     */
    public int count;

    public Likes() {
        this.data = new ArrayList<User>();
    }

    /**
     * If User.list reports a JSONException, data becomes an empty list instead of staying null.
     * count comes from optInt and is 0 when the key is missing.
     */
    public Likes(final JSONObject like) {
        try {
            this.data = User.list(like.optJSONArray("data"));
        } catch (final JSONException e) {
            this.data = new ArrayList<User>();
        }
        this.count = like.optInt("count");
    }

    public static ArrayList<Likes> list(final String json) throws FailWhale {
        ArrayList<Likes> result;
        try {
            result = Likes.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A missing jsonArrayName key, or a value that is not an array, becomes a FailWhale.
     */
    public static ArrayList<Likes> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<Likes> result;
        try {
            result = Likes.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A null array gives an empty list and null entries are skipped; an entry that is not an
     * object throws a JSONException.
     */
    public static ArrayList<Likes> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<Likes> result = new ArrayList<Likes>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new Likes(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static Likes one(final String json) throws FailWhale {
        try {
            return new Likes(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A missing objectName key, or a value that is not an object, raises a FailWhale.
     */
    public static Likes one(final String json, final String objectName) throws FailWhale {
        try {
            return new Likes(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Likes one(final JSONObject json) throws FailWhale {
        return new Likes(json);
    }

}
