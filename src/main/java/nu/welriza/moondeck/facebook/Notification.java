/*
 * Parses one Facebook notification: title and body text, link, object reference, sender and
 * notification ids, a Profile and a creation time in Unix seconds. The constructor reads each
 * field leniently, and the static helpers parse a JSON text, one of its properties or an array,
 * reporting malformed input as FailWhale.
 */
package nu.welriza.moondeck.facebook;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Notification implements java.io.Serializable {
	private static final long serialVersionUID = 1418217344L;
	/**
	 * A default notification is timestamped now; its numeric ids stay 0.
	 */
	public Notification() { created_time=new java.util.Date(); object_type=""; body_text=""; object_id=""; type=""; href=""; title_text=""; }
	public Notification(JSONObject json) {
		title_text=json.optString("title_text");
		href=json.optString("href");
		// A failure while building the Profile is swallowed and leaves profile null, so callers
		// must handle a missing profile.
		try { profile=new Profile(json.optJSONObject("profile")); 
		} catch (Exception e) { }
		notification_id=json.optLong("notification_id");
		// created_time is scaled from seconds, for example 1 becomes Date(1000); a missing key
		// gives the epoch.
		try { created_time=new java.util.Date(1000L*json.optLong("created_time")); 
		} catch (Exception e) { created_time=new java.util.Date(0); }
		type=json.optString("type");
		sender_id=json.optLong("sender_id");
		// object_id is kept as a string, unlike notification_id and sender_id, which are read as
		// longs.
		object_id=json.optString("object_id");
		body_text=json.optString("body_text");
		object_type=json.optString("object_type");
	}
	public static java.util.ArrayList<Notification> list(String json) throws FailWhale {
		try { return list(new JSONArray(json));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Notification> list(String json, String prop) throws FailWhale {
		try { return list((new JSONObject(json)).getJSONArray(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Notification> list(JSONArray json) throws JSONException {
		int l=json==null?0:json.length();
		java.util.ArrayList<Notification> li = new java.util.ArrayList<Notification>(l);
		for (int i=0; i<l; i++) if (!json.isNull(i)) li.add(new Notification(json.getJSONObject(i)));
		return li;
	}
	public static Notification one(String json) throws FailWhale {
		try { return new Notification((new JSONObject(json)));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Notification one(String json, String prop) throws FailWhale {
		try { return new Notification((new JSONObject(json)).getJSONObject(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Notification one(JSONObject json) throws FailWhale {
		return new Notification(json);
	}
	public java.util.Date created_time;
	public String object_type;
	public String body_text;
	public String object_id;
	public String type;
	public long sender_id;
	public String href;
	public String title_text;
	public Profile profile;
	public long notification_id;
}
