/*
 * Pairs a Links and an Image read from the "links" and "image" members of a JSON object. The list
 * and one overloads parse text, delegate to list(JSONArray) or the constructor, and wrap
 * JSONException in FailWhale. Either part can be null, so callers should check both before use.
 */
package nu.welriza.moondeck.imgur;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Photo implements Serializable {
    private static final long serialVersionUID = -27824260L;
    public Links links;
    public Image image;

    /**
     * Leaves links and image null.
     */
    public Photo() {
        super();
    }

    public Photo(final JSONObject object) {
        super();
        // A missing "links" or "image" member gives a null object, and the nested constructor
        // throws NullPointerException. The catch leaves that field null and still tries the other.
        try {
            links = new Links(object.optJSONObject("links"));
        }
        catch (final Exception exception) {
        }
        try {
            image = new Image(object.optJSONObject("image"));
        }
        catch (final Exception exception) {
        }
    }

    public static ArrayList<Photo> list(final String json) throws FailWhale {
        try {
            return Photo.list(new JSONArray(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static ArrayList<Photo> list(final String json, final String key) throws FailWhale {
        try {
            return Photo.list(new JSONObject(json).getJSONArray(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    /**
     * A null array yields an empty list and null entries are skipped. A non-object entry throws
     * JSONException.
     */
    public static ArrayList<Photo> list(final JSONArray array) throws JSONException {
        final int count = array == null ? 0 : array.length();
        ArrayList<Photo> result = new ArrayList<Photo>(count);
        for (int c = 0; c < count; c++) {
            if (!array.isNull(c)) {
                result.add(new Photo(array.getJSONObject(c)));
            }
        }
        return result;
    }

    public static Photo one(final String json) throws FailWhale {
        try {
            return new Photo(new JSONObject(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Photo one(final String json, final String key) throws FailWhale {
        try {
            return new Photo(new JSONObject(json).getJSONObject(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    /**
     * Every read in the constructor sits inside a catch, so a null object here gives a Photo with
     * both fields null rather than an exception.
     */
    public static Photo one(final JSONObject object) throws FailWhale {
        return new Photo(object);
    }
}
