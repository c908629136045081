/*
 * Wraps a comment count and the comment list from one Facebook JSON object, passing the array to
 * Comment.list for the entries. The static helpers work like those of the other facebook types:
 * String inputs are parsed and their JSONException rethrown as FailWhale.
 */
package nu.welriza.moondeck.facebook;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comments implements java.io.Serializable {
	private static final long serialVersionUID = 188852480L;
	public Comments() { comment_list = new java.util.ArrayList<Comment>(); }
	public Comments(JSONObject json) {
		// count is taken as reported and is not checked against the size of comment_list; a
		// missing key leaves it 0.
		count=json.optInt("count");
		try { comment_list=Comment.list(json.optJSONArray("comment_list")); 
		} catch (JSONException e) { comment_list=new java.util.ArrayList<Comment>();
		}
	}
	public static java.util.ArrayList<Comments> list(String json) throws FailWhale {
		try { return list(new JSONArray(json));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Comments> list(String json, String prop) throws FailWhale {
		try { return list((new JSONObject(json)).getJSONArray(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Comments> list(JSONArray json) throws JSONException {
		int l=json==null?0:json.length();
		java.util.ArrayList<Comments> li = new java.util.ArrayList<Comments>(l);
		// A null array yields an empty list, null elements are skipped, and an element that is not
		// an object throws JSONException to the caller.
		for (int i=0; i<l; i++) if (!json.isNull(i)) li.add(new Comments(json.getJSONObject(i)));
		return li;
	}
	public static Comments one(String json) throws FailWhale {
		try { return new Comments((new JSONObject(json)));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Comments one(String json, String prop) throws FailWhale {
		try { return new Comments((new JSONObject(json)).getJSONObject(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Comments one(JSONObject json) throws FailWhale {
		return new Comments(json);
	}
	public java.util.ArrayList<Comment> comment_list;
	public int count;
}
