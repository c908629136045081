/*
 * Captures like information for a Facebook item: whether the user likes it, the friends value and
 * a count. Each field is read leniently with opt*, so a partial object still parses, and the
 * static helpers wrap bad JSON in FailWhale.
 */
package nu.welriza.moondeck.facebook;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Likes implements java.io.Serializable {
	private static final long serialVersionUID = -41709422L;
	public Likes() { friends=""; }
	public Likes(JSONObject json) {
		// A missing user_likes key reads as false and a missing count as 0.
		user_likes=json.optBoolean("user_likes");
		// friends is kept as text; a non-string value such as an array is stored in its JSON text
		// form.
		friends=json.optString("friends");
		count=json.optInt("count");
	}
	public static java.util.ArrayList<Likes> list(String json) throws FailWhale {
		try { return list(new JSONArray(json));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Likes> list(String json, String prop) throws FailWhale {
		try { return list((new JSONObject(json)).getJSONArray(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Likes> list(JSONArray json) throws JSONException {
		int l=json==null?0:json.length();
		java.util.ArrayList<Likes> li = new java.util.ArrayList<Likes>(l);
		for (int i=0; i<l; i++) if (!json.isNull(i)) li.add(new Likes(json.getJSONObject(i)));
		return li;
	}
	public static Likes one(String json) throws FailWhale {
		try { return new Likes((new JSONObject(json)));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Likes one(String json, String prop) throws FailWhale {
		try { return new Likes((new JSONObject(json)).getJSONObject(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Likes one(JSONObject json) throws FailWhale {
		return new Likes(json);
	}
	public boolean user_likes;
	public String friends;
	public int count;
}
