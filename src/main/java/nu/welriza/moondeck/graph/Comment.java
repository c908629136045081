/*
 * Reads one comment: its author as a User, its id, message and creation time. The time is parsed
 * through DateUtils with a fixed pattern and falls back to a fixed value on failure. The static
 * list and one helpers parse JSON text or parsed JSON and end in the JSONObject constructor, with
 * string inputs wrapping JSONException in FailWhale.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comment implements Serializable, Comparable<Comment> {

    private static final long serialVersionUID = 2017528242L;

    public User from;

    public String id;

    public java.util.Date created_time;

    public String message;

    /**
     * Here created_time is the moment of construction, unlike the JSON constructor, which falls
     * back to the epoch; code that tests for epoch must not assume it also covers default-built
     * comments.
     */
    public Comment() {
        this.created_time = new java.util.Date();
        this.message = "";
        this.id = "";
    }

    /**
     * If building the User throws, the exception is dropped and from stays null while the other
     * fields are still read.
     */
    public Comment(final JSONObject comment) {
        try {
            this.from = new User(comment.optJSONObject("from"));
        } catch (final Exception e) {}
        this.id = comment.optString("id");
        // The pattern expects a date, a literal T, the time and a zone offset. Any exception while
        // parsing sets created_time to new Date(0), the 1970 epoch, so the field is never null
        // after this constructor.
        try {
            final String created_time = comment.optString("created_time");
            this.created_time = DateUtils.parseDate("yyyy-MM-dd'T'HH:mm:ssZ", created_time);
        } catch (final Exception e) {
            this.created_time = new java.util.Date(0);
        }
        this.message = comment.optString("message");
    }

    @Override
    public int compareTo(final Comment rhs) {
        return 0;
    }

    public static ArrayList<Comment> list(final String json) throws FailWhale {
        ArrayList<Comment> result;
        try {
            result = Comment.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    public static ArrayList<Comment> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<Comment> result;
        try {
            result = Comment.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A null array gives an empty list and null entries are skipped; an entry that is not an
     * object throws a JSONException.
     */
    public static ArrayList<Comment> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<Comment> result = new ArrayList<Comment>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new Comment(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static Comment one(final String json) throws FailWhale {
        try {
            return new Comment(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A missing objectName key, or a value that is not an object, raises a FailWhale.
     */
    public static Comment one(final String json, final String objectName) throws FailWhale {
        try {
            return new Comment(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Comment one(final JSONObject json) throws FailWhale {
        return new Comment(json);
    }
}
