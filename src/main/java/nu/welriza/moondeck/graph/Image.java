/*
 * Reads an image's source string and its integer height and width from one JSON object. The static
 * list and one helpers accept JSON text or parsed JSON and all finish in the JSONObject
 * constructor, with string inputs wrapping JSONException in FailWhale.
 */
package nu.welriza.moondeck.graph;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Image implements Serializable {

    private static final long serialVersionUID = 804375770L;

    public String source;

    public int height;

    public int width;

    /**
     * Only source needs setting; height and width keep the Java default of 0, the same value
     * optInt gives for missing keys.
     */
    public Image() {
        this.source = "";
    }

    /**
     * optInt returns 0 when a key is missing, so a zero size can mean either a real zero or an
     * absent dimension.
     */
    public Image(final JSONObject image) {
        this.height = image.optInt("height");
        this.source = image.optString("source");
        this.width = image.optInt("width");
    }

	public static ArrayList<Image> list(final String json) throws FailWhale {
        ArrayList<Image> result;
        try {
            result = Image.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A missing jsonArrayName key, or a value that is not an array, ends in a FailWhale.
     */
    public static ArrayList<Image> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<Image> result;
        try {
            result = Image.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A null array gives an empty list; null entries are skipped, so [{...}, null] yields one
     * image, and an entry that is not an object throws.
     */
    public static ArrayList<Image> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<Image> result = new ArrayList<Image>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new Image(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static Image one(final String json) throws FailWhale {
        try {
            return new Image(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A missing objectName key, or a value that is not an object, raises a FailWhale.
     */
    public static Image one(final String json, final String objectName) throws FailWhale {
        try {
            return new Image(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Image one(final JSONObject json) throws FailWhale {
        return new Image(json);
    }
}
