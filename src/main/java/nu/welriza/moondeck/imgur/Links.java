/*
 * Holds four string fields read from JSON keys of the same names. The list and one overloads parse
 * text, delegate to list(JSONArray) or the constructor, and wrap JSONException in FailWhale. Photo
 * builds its links from this class.
 */
package nu.welriza.moondeck.imgur;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Links implements Serializable {
    private static final long serialVersionUID = 496510107L;
    public String original;
    public String small_square;
    public String imgur_page;
    public String large_thumbnail;

    /**
     * Every field starts as an empty string, so a default Links has no null fields.
     */
    public Links() {
        super();
        original = "";
        small_square = "";
        imgur_page = "";
        large_thumbnail = "";
    }

    /**
     * optString returns an empty string for a missing key, so callers can test for emptiness
     * instead of null. The object itself must not be null.
     */
    public Links(final JSONObject object) {
        super();
        large_thumbnail = object.optString("large_thumbnail");
        imgur_page = object.optString("imgur_page");
        small_square = object.optString("small_square");
        original = object.optString("original");
    }

    public static ArrayList<Links> list(final String json) throws FailWhale {
        try {
            return Links.list(new JSONArray(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static ArrayList<Links> list(final String json, final String key) throws FailWhale {
        try {
            return Links.list(new JSONObject(json).getJSONArray(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    /**
     * A null array yields an empty list. JSON null entries are skipped, and a non-object entry
     * throws JSONException.
     */
    public static ArrayList<Links> list(final JSONArray array) throws JSONException {
        final int count = array == null ? 0 : array.length();
        ArrayList<Links> result = new ArrayList<Links>(count);
        for (int c = 0; c < count; c++) {
            if (!array.isNull(c)) {
                result.add(new Links(array.getJSONObject(c)));
            }
        }
        return result;
    }

    /**
     * Malformed text, or text that is not a JSON object, surfaces as a FailWhale wrapping the
     * JSONException.
     */
    public static Links one(final String json) throws FailWhale {
        try {
            return new Links(new JSONObject(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Links one(final String json, final String key) throws FailWhale {
        try {
            return new Links(new JSONObject(json).getJSONObject(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Links one(final JSONObject object) throws FailWhale {
        return new Links(object);
    }
}
