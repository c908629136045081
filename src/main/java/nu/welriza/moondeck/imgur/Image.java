/*
 * Maps an image's JSON metadata onto an Image: size, dimensions, view and bandwidth counts, the
 * animation flag, text fields and a timestamp. The list and one overloads parse text, delegate to
 * list(JSONArray) or the constructor, and wrap JSONException in FailWhale. Photo builds one of
 * these from its "image" object.
 */
package nu.welriza.moondeck.imgur;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Image implements Serializable {
    private static final long serialVersionUID = 79878872L;
    public Date datetime;
    public String type;
    public String caption;
    public String title;
    public int size;
    public boolean animated;
    public int views;
    public int bandwidth;
    public int height;
    public int width;

    /**
     * Numeric fields start at 0 and animated at false. datetime is the current time, unlike the
     * epoch fallback of the parsing constructor.
     */
    public Image() {
        super();
        datetime = new Date();
        type = "";
        caption = "";
        title = "";
    }

    /**
     * Missing numeric keys give 0, missing strings give an empty string and a missing flag gives
     * false. A null object makes the first read throw NullPointerException.
     */
    public Image(final JSONObject object) {
        super();
        size = object.optInt("size");
        title = object.optString("title");
        animated = object.optBoolean("animated");
        views = object.optInt("views");
        caption = object.optString("caption");
        type = object.optString("type");
        bandwidth = object.optInt("bandwidth");
        height = object.optInt("height");
        // The deprecated Date(String) parses through Date.parse and throws
        // IllegalArgumentException on text it cannot read, and the catch then sets datetime to the
        // epoch.
        try {
            datetime = new Date(object.optString("datetime"));
        }
        catch (final Exception exception) {
            datetime = new Date(0);
        }
        width = object.optInt("width");
    }

    public static ArrayList<Image> list(final String json) throws FailWhale {
        try {
            return Image.list(new JSONArray(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static ArrayList<Image> list(final String json, final String key) throws FailWhale {
        try {
            return Image.list(new JSONObject(json).getJSONArray(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    /**
     * Skips JSON null entries and returns an empty list for a null array. A non-object entry
     * raises JSONException.
     */
    public static ArrayList<Image> list(final JSONArray array) throws JSONException {
        final int count = array == null ? 0 : array.length();
        ArrayList<Image> result = new ArrayList<Image>(count);
        for (int c = 0; c < count; c++) {
            if (!array.isNull(c)) {
                result.add(new Image(array.getJSONObject(c)));
            }
        }
        return result;
    }

    public static Image one(final String json) throws FailWhale {
        try {
            return new Image(new JSONObject(json));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Image one(final String json, final String key) throws FailWhale {
        try {
            return new Image(new JSONObject(json).getJSONObject(key));
        }
        catch (final JSONException exception) {
            throw new FailWhale(exception);
        }
    }

    public static Image one(final JSONObject object) throws FailWhale {
        return new Image(object);
    }
}
