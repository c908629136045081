/*
 * Holds one check-in read from JSON: id, shout, type, a mayor flag, a creation time and nested
 * location, venue and user objects. Each nested object is built in its own try block and is set to
 * null if building it throws, so one bad part does not stop the rest. The static factories parse
 * text or org.json values into one check-in or a list, turning JSONException into FailWhale.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Checkin implements Serializable, Comparable<Checkin> {
	private static final long serialVersionUID = 1320590565L;
	public Checkin() {
		location = null;
		// The no-argument form stamps the current time, while a JSON record without "createdAt"
		// gets the epoch.
		createdAt = new Date();
		type = "";
		venue = null;
		isMayor = false;
		shout = "";
		id = "";
		user = null;
	}

	public Checkin(JSONObject object) {
		try {
			// optJSONObject returns null for a missing or non-object key; if the constructor
			// throws on it, location is set to null explicitly.
			location = new Location(object.optJSONObject("location"));
		} catch (Exception e) {
			location = null;
		}
		id = object.optString("id");
		shout = object.optString("shout");
		type = object.optString("type");
		try {
			// Seconds to milliseconds: 1300000000 becomes 1300000000000L; a missing key reads as
			// 0, which gives the epoch.
			createdAt = new Date(object.optLong("createdAt") * 1000L);
		} catch (Exception e) {
			createdAt = new Date(0L);
		}
		isMayor = object.optBoolean("isMayor");
		try {
			venue = new Venue(object.optJSONObject("venue"));
		} catch (Exception e) {
			venue = null;
		}
		try {
			user = new User(object.optJSONObject("user"));
		} catch (Exception e) {
			user = null;
		}
	}

	public Location location;
	public Date createdAt;
	public String type;
	public Venue venue;
	public boolean isMayor;
	public String shout;
	public String id;
	public User user;


	public static ArrayList<Checkin> list(String contents) throws FailWhale {
		try {
			return list(new JSONArray(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Checkin> list(String contents, String tag) throws FailWhale {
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
	public static ArrayList<Checkin> list(JSONArray array) throws JSONException {
		int num = (array == null ? 0 : array.length());
		ArrayList<Checkin> list = new ArrayList<Checkin>(num);
		for (int i = 0; i < num; i++) {
			if (!array.isNull(i))
				list.add(new Checkin(array.getJSONObject(i)));
		}
		return list;
	}

	public static Checkin one(String contents) throws FailWhale {
		try {
			return new Checkin(new JSONObject(contents));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Checkin one(String contents, String tag) throws FailWhale {
		try {
			return new Checkin(new JSONObject(contents).getJSONObject(tag));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Checkin one(JSONObject object) throws FailWhale {
		return new Checkin(object);
	}

	@Override
	public int compareTo(Checkin another) {
		// Every pair compares equal, so a stable sort keeps the input order.
		return 0;
	}
}
