/*
 * Holds one photo record's label, url, media and source strings plus its width and height, read
 * from a JSON object. The factories build one record or a list from text, from a tagged member of
 * a top-level object, or from parsed org.json values, and they turn parse errors into FailWhale.
 */
package nu.welriza.moondeck.flickr;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Photo implements Serializable {
	private static final long serialVersionUID = -91357932L;
	public Photo() {
		source = "";
		width = 0;
		media = "";
		url = "";
		label = "";
		height = 0;
	}

	/**
	 * Absent keys give "" or 0, so a width or height of 0 can mean either a missing value or a
	 * real zero.
	 */
	public Photo(JSONObject object) {
		label = object.optString("label");
		url = object.optString("url");
		media = object.optString("media");
		height = object.optInt("height");
		source = object.optString("source");
		width = object.optInt("width");
	}

	public String source;
	public int width;
	public String media;
	public String url;
	public String label;
	public int height;


	public static ArrayList<Photo> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * The tag names an array member of the top-level object; if it is missing or not an array,
	 * getJSONArray throws and the caller gets FailWhale.
	 */
	public static ArrayList<Photo> list(String contents, String tag) throws FailWhale {
		try {
			return list(new JSONObject(contents).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A null array yields an empty list and null slots are skipped; a non-object element throws
	 * JSONException.
	 */
	public static ArrayList<Photo> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<Photo> list = new ArrayList<Photo>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new Photo(array.getJSONObject(i)));
		}
		return list;
	}

	public static Photo one(String contents) throws FailWhale {
		try {
			return new Photo(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Photo one(String contents, String tag) throws FailWhale {
		try {
			return new Photo(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Photo one(JSONObject object) throws FailWhale {
		return new Photo(object);
	}
}
