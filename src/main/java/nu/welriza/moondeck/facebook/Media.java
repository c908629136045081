/*
 * Holds the fields of one media entry from a Facebook attachment: source links, title, artist,
 * album, type and two sets of dimensions. Attachment's constructor fills its media list through
 * Media.list, and every field here is read with opt*, so absent keys give empty strings or 0.
 */
package nu.welriza.moondeck.facebook;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Media implements java.io.Serializable {
	private static final long serialVersionUID = -2145823107L;
	/**
	 * Numeric sizes stay 0 by Java defaults; only the strings need explicit empty values.
	 */
	public Media() { album=""; type=""; imgsrc=""; swfsrc=""; src=""; title=""; artist=""; href=""; }
	public Media(JSONObject json) {
		href=json.optString("href");
		artist=json.optString("artist");
		// optInt also accepts numeric strings, so "expanded_width":"120" is read as 120, while a
		// non-numeric value gives 0.
		expanded_width=json.optInt("expanded_width");
		title=json.optString("title");
		src=json.optString("src");
		swfsrc=json.optString("swfsrc");
		imgsrc=json.optString("imgsrc");
		type=json.optString("type");
		expanded_height=json.optInt("expanded_height");
		album=json.optString("album");
		height=json.optInt("height");
		width=json.optInt("width");
	}
	public static java.util.ArrayList<Media> list(String json) throws FailWhale {
		try { return list(new JSONArray(json));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Media> list(String json, String prop) throws FailWhale {
		try { return list((new JSONObject(json)).getJSONArray(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Media> list(JSONArray json) throws JSONException {
		int l=json==null?0:json.length();
		java.util.ArrayList<Media> li = new java.util.ArrayList<Media>(l);
		// Each element must be an object; a null entry is skipped, so the result can be shorter
		// than the array.
		for (int i=0; i<l; i++) if (!json.isNull(i)) li.add(new Media(json.getJSONObject(i)));
		return li;
	}
	public static Media one(String json) throws FailWhale {
		try { return new Media((new JSONObject(json)));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Media one(String json, String prop) throws FailWhale {
		try { return new Media((new JSONObject(json)).getJSONObject(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Media one(JSONObject json) throws FailWhale {
		return new Media(json);
	}
	public String album;
	public String type;
	public String imgsrc;
	public String swfsrc;
	public String src;
	public String title;
	public String artist;
	public String href;
	public int expanded_width;
	public int expanded_height;
	public int height;
	public int width;
}
