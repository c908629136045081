/*
 * Parses one Facebook comment: ids, text, an author Profile and a time given in Unix seconds. The
 * list helpers build one Comment per non-null array element, and every String-based helper turns
 * malformed JSON or a missing property into FailWhale.
 */
package nu.welriza.moondeck.facebook;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comment implements java.io.Serializable, Comparable<Comment> {
	private static final long serialVersionUID = -1092118460L;
	/**
	 * The no-argument form stamps the current time, while a parsed comment with no time key gets
	 * the epoch, since optLong then returns 0.
	 */
	public Comment() { time=new java.util.Date(); id=""; text=""; post_id=""; }
	public Comment(JSONObject json) {
		// If building the Profile throws, profile stays null and parsing carries on.
		try { profile=new Profile(json.optJSONObject("profile")); 
		} catch (Exception e) { }
		post_id=json.optString("post_id");
		// Seconds are scaled to milliseconds in long arithmetic, for example 90 becomes
		// Date(90000).
		try { time=new java.util.Date(1000L*json.optLong("time")); 
		} catch (Exception e) { time=new java.util.Date(0); }
		text=json.optString("text");
		id=json.optString("id");
		fromid=json.optLong("fromid");
	}
	public int compareTo(Comment o) {
		return 0;
	}
	public static java.util.ArrayList<Comment> list(String json) throws FailWhale {
		try { return list(new JSONArray(json));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Comment> list(String json, String prop) throws FailWhale {
		try { return list((new JSONObject(json)).getJSONArray(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Comment> list(JSONArray json) throws JSONException {
		int l=json==null?0:json.length();
		java.util.ArrayList<Comment> li = new java.util.ArrayList<Comment>(l);
		for (int i=0; i<l; i++) if (!json.isNull(i)) li.add(new Comment(json.getJSONObject(i)));
		return li;
	}
	public static Comment one(String json) throws FailWhale {
		try { return new Comment((new JSONObject(json)));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Comment one(String json, String prop) throws FailWhale {
		try { return new Comment((new JSONObject(json)).getJSONObject(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Comment one(JSONObject json) throws FailWhale {
		return new Comment(json);
	}
	public java.util.Date time;
	public String id;
	public String text;
	public Profile profile;
	public String post_id;
	public long fromid;
}
