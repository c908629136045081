/*
 * Holds one attachment from a Facebook JSON payload: name, href, caption, description and a list
 * of Media. Fields are read with opt* calls, so a missing key gives an empty string rather than an
 * exception. The static list and one helpers parse a whole JSON text or a named property of it,
 * wrapping any JSONException in FailWhale.
 */
package nu.welriza.moondeck.facebook;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Attachment implements java.io.Serializable {
	private static final long serialVersionUID = -877210690L;
	public Attachment() { media = new java.util.ArrayList<Media>(); description=""; caption=""; href=""; name=""; }
	public Attachment(JSONObject json) {
		name=json.optString("name");
		href=json.optString("href");
		caption=json.optString("caption");
		// A missing or non-array media key hands Media.list a null array and so yields an empty
		// list; if an element is not an object, the JSONException is caught and media becomes
		// empty too.
		try { media=Media.list(json.optJSONArray("media")); 
		} catch (JSONException e) { media=new java.util.ArrayList<Media>();
		}
		description=json.optString("description");
	}
	public static java.util.ArrayList<Attachment> list(String json) throws FailWhale {
		try { return list(new JSONArray(json));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Attachment> list(String json, String prop) throws FailWhale {
		try { return list((new JSONObject(json)).getJSONArray(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Attachment> list(JSONArray json) throws JSONException {
		int l=json==null?0:json.length();
		java.util.ArrayList<Attachment> li = new java.util.ArrayList<Attachment>(l);
		for (int i=0; i<l; i++) if (!json.isNull(i)) li.add(new Attachment(json.getJSONObject(i)));
		return li;
	}
	public static Attachment one(String json) throws FailWhale {
		try { return new Attachment((new JSONObject(json)));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Attachment one(String json, String prop) throws FailWhale {
		try { return new Attachment((new JSONObject(json)).getJSONObject(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Attachment one(JSONObject json) throws FailWhale {
		return new Attachment(json);
	}
	public java.util.ArrayList<Media> media;
	public String description;
	public String caption;
	public String href;
	public String name;
}
