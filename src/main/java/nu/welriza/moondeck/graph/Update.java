/*
 * Turns a JSON object into an Update, filling text fields, nested User, To and Place values,
 * comments, likes, actions, images and a parsed creation time. Each nested part is built in its
 * own try block, so a bad or missing part leaves that field null or an empty list instead of
 * failing the whole object. The list and one overloads parse text, pass arrays to list(JSONArray)
 * and objects to the constructor, and wrap JSONException in FailWhale.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Update implements Serializable, Comparable<Update> {
    private static final long serialVersionUID = -1428699927L;
    public ArrayList<Image> images;
    public Date created_time;
    public ArrayList<Action> actions;
    public String picture;
    public String attribution;
    public String source;
    public String message;
    public String description;
    public String link;
    public String type;
    public String caption;
    public String icon;
    public String id;
    public String name;
    public Comments comments;
    public User from;
    public To to;
    public Likes likes_;
    public Place place;
    public int likes;

    /**
     * Sets created_time to the current time and every string to empty, but leaves comments, from,
     * to, likes_ and place null and likes at 0.
     */
    public Update() {
        super();
        images = new ArrayList<Image>();
        created_time = new Date();
        actions = new ArrayList<Action>();
        picture = "";
        attribution = "";
        source = "";
        message = "";
        description = "";
        link = "";
        type = "";
        caption = "";
        icon = "";
        id = "";
        name = "";
    }

    public Update(final JSONObject object) {
        super();
        name = object.optString("name");
        try {
            actions = Action.list(object.optJSONArray("actions"));
        }
        catch (final JSONException exception) {
            actions = new ArrayList<Action>();
        }
        try {
            comments = new Comments(object.optJSONObject("comments"));
        }
        catch (final Exception exception) {
        }
        // These blocks catch every Exception. For from, to and place, an absent key gives a null
        // object, and the constructor's first read throws NullPointerException, so the field stays
        // null.
        try {
            from = new User(object.optJSONObject("from"));
        }
        catch (final Exception exception) {
        }
        id = object.optString("id");
        try {
            to = new To(object.optJSONObject("to"));
        }
        catch (final Exception exception) {
        }
        icon = object.optString("icon");
        caption = object.optString("caption");
        // Any exception from DateUtils sets created_time to Date(0), the epoch. Callers therefore
        // cannot tell an unparseable time from a real epoch timestamp.
        try {
            final String createdTime = object.optString("created_time");
            created_time = DateUtils
                    .parseDate("yyyy-MM-dd'T'HH:mm:ssZ", createdTime);
        }
        catch (final Exception exception) {
            created_time = new Date(0);
        }
        type = object.optString("type");
        try {
            images = Image.list(object.optJSONArray("images"));
        }
        catch (final JSONException exception) {
            images = new ArrayList<Image>();
        }
        // The "likes" key is read twice. An object goes to likes_ through Likes, and a number goes
        // to the int likes further down; optInt gives 0 when the value is an object.
        try {
            likes_ = new Likes(object.optJSONObject("likes"));
        }
        catch (final Exception exception) {
        }
        link = object.optString("link");
        description = object.optString("description");
        message = object.optString("message");
        source = object.optString("source");
        try {
            place = new Place(object.optJSONObject("place"));
        }
        catch (final Exception exception) {
        }
        attribution = object.optString("attribution");
        picture = object.optString("picture");
        likes = object.optInt("likes");
    }

    public static ArrayList<Update> list(final String json) throws FailWhale {
        try {
            return Update.list(new JSONArray(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static ArrayList<Update> list(final String json, final String key) throws FailWhale {
        try {
            return Update.list(new JSONObject(json).getJSONArray(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    /**
     * A null array gives an empty list, JSON null entries are skipped, and a non-object entry
     * throws JSONException.
     */
    public static ArrayList<Update> list(final JSONArray array) throws JSONException {
        final int count = array == null ? 0 : array.length();
        ArrayList<Update> result = new ArrayList<Update>(count);
        for (int c = 0; c < count; c++) {
            if (!array.isNull(c)) {
                result.add(new Update(array.getJSONObject(c)));
            }
        }
        return result;
    }

    public static Update one(final String json) throws FailWhale {
        try {
            return new Update(new JSONObject(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Update one(final String json, final String key) throws FailWhale {
        try {
            return new Update(new JSONObject(json).getJSONObject(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Update one(final JSONObject object) throws FailWhale {
        return new Update(object);
    }

    /**
     * Every pair compares equal, so a stable sort such as Collections.sort keeps updates in their
     * input order.
     */
    public int compareTo(final Update update) {
        return 0;
    }
}
