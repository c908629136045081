/*
 * Holds one post parsed from a JSON object: text fields, numeric ids, two timestamps and nested
 * profile, comments, attachment and likes objects. Each nested part is built inside its own try
 * block, so a missing or failing sub-object leaves only that field null while the rest still fills
 * in. The static list and one factories parse raw text, wrap JSONException in FailWhale and pass
 * each object to the JSON constructor.
 */
package nu.welriza.moondeck.facebook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Stream implements Serializable {
	private static final long serialVersionUID = 239992361L;
	public Stream() {
		// Both times point at the same Date instance, so changing one through its setters also
		// changes the other.
		Date now = new Date();
		updated_time = now;
		source_id = 0;
		created_time = now;
		attribution = "";
		comments = null;
		message = "";
		app_id = 0;
		likes = null;
		post_id = "";
		profile = null;
		attachment = null;
		target_name = "";
		target_id = "";
		actor_id = 0;
	}

	public Stream(JSONObject object) {
		target_id = object.optString("target_id");
		// optJSONObject returns null for a missing or non-object "profile", and new Profile(null)
		// then throws NullPointerException; the empty catch leaves profile at its default of null.
		try {
			profile = new Profile(object.optJSONObject("profile"));
		} catch (Exception e) {
		}
		try {
			comments = new Comments(object.optJSONObject("comments"));
		} catch (Exception e) {
		}
		target_name = object.optString("target_name");
		try {
			attachment = new Attachment(object.optJSONObject("attachment"));
		} catch (Exception e) {
		}
		post_id = object.optString("post_id");
		app_id = object.optInt("app_id");
		actor_id = object.optLong("actor_id");
		try {
			// The source gives seconds and Date takes milliseconds, so 1300000000 becomes
			// 1300000000000L; a missing key reads as 0 and gives the epoch.
			created_time = new Date(object.optLong("created_time") * 1000L);
		} catch (Exception e) {
			created_time = new Date(0L);
		}
		try {
			updated_time = new Date(object.optLong("updated_time") * 1000L);
		} catch (Exception e) {
			updated_time = new Date(0L);
		}
		source_id = object.optInt("source_id");
		attribution = object.optString("attribution");
		message = object.optString("message");
		try {
			likes = new Likes(object.optJSONObject("likes"));
		} catch (Exception e) {
		}
	}

	public Date updated_time;
	public int source_id;
	public Date created_time;
	public String attribution;
	public Comments comments;
	public String message;
	public int app_id;
	public Likes likes;
	public String post_id;
	public Profile profile;
	public Attachment attachment;
	public String target_name;
	public String target_id;
	public long actor_id;


	public static ArrayList<Stream> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Stream> list(String contents, String tag) throws FailWhale {
		try {
			return list(new JSONObject(contents).getJSONArray(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A null array gives an empty list and null elements are skipped; an element that is not an
	 * object throws JSONException, which the string overloads turn into FailWhale.
	 */
	public static ArrayList<Stream> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<Stream> list = new ArrayList<Stream>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new Stream(array.getJSONObject(i)));
		}
		return list;
	}

	public static Stream one(String contents) throws FailWhale {
		try {
			return new Stream(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Stream one(String contents, String tag) throws FailWhale {
		try {
			return new Stream(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Stream one(JSONObject object) throws FailWhale {
		return new Stream(object);
	}
}
