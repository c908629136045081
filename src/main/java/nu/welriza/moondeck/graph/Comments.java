/*
 * Bundles a count with a list of Comment objects read from one JSON object. The data array goes
 * through Comment.list, and count is read on its own. The static list and one helpers accept JSON
 * text or parsed JSON; string-based ones wrap JSONException in FailWhale.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comments implements Serializable {

    private static final long serialVersionUID = -642591966L;

    /**
     * Read separately from data and never checked against it, so count can differ from
     * data.size(): for example a count of 12 with two comments in data.
     */
    public int count;

    public ArrayList<Comment> data;

    public Comments() {
        this.data = new ArrayList<Comment>();
    }

    /**
     * A missing data key gives null to Comment.list, which returns an empty list. If any entry is
     * not an object, the JSONException replaces the whole list with an empty one. A missing count
     * becomes 0 through optInt.
     */
    public Comments(final JSONObject comments) {
        try {
            this.data = Comment.list(comments.optJSONArray("data"));
        } catch (final JSONException e) {
            this.data = new ArrayList<Comment>();
        }
        this.count = comments.optInt("count");
    }

    public static ArrayList<Comments> list(final String json) throws FailWhale {
        ArrayList<Comments> result;
        try {
            result = Comments.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    public static ArrayList<Comments> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<Comments> result;
        try {
            result = Comments.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * Null entries are skipped and a null array gives an empty list; an entry that is not an
     * object throws to the caller.
     */
    public static ArrayList<Comments> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<Comments> result = new ArrayList<Comments>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new Comments(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static Comments one(final String json) throws FailWhale {
        try {
            return new Comments(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A missing objectName key, or a value that is not an object, surfaces as a FailWhale.
     */
    public static Comments one(final String json, final String objectName) throws FailWhale {
        try {
            return new Comments(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Comments one(final JSONObject json) throws FailWhale {
        return new Comments(json);
    }
}
