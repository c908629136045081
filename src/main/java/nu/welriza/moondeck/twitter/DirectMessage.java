/*
 * Builds a direct message from JSON, resolving its timestamp, sender, recipient, link entities and
 * decoded text, with every nested part optional. The timestamp tries a fixed pattern, then a
 * lenient parse, then the epoch. Entities prefer the extended block over the plain one, and text
 * prefers full_text over text. Static helpers wrap JSON parsing failures in FailWhale and route
 * arrays and keyed wrappers through the same constructor.
 */
package nu.welriza.moondeck.twitter;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirectMessage implements Serializable, Comparable<DirectMessage> {

	private static final long serialVersionUID = 1874517664L;

	public Date created_at;
	public String text;
	public User sender;
	public Entities entities; 
	public long id;
	public User recipient;

	public DirectMessage() {
		created_at = new Date();
		text = "";
		sender = null;
		id = 0;
		recipient = null;
	}


	public DirectMessage(final JSONObject json) {
		// set created_at
		try {
			final String temp_date_str = json.optString("created_at");
			try {
				// The pattern expects weekday and month names, a two-digit day, clock time, a
				// numeric zone offset and a four-digit year; any other shape falls through to
				// Date's own parser.
				created_at = DateUtils.parseDate("EEE MMM dd HH:mm:ss Z yyyy", temp_date_str);
			} catch (final ParseException e) {
				created_at = new Date(temp_date_str);
			}
		} catch (final Exception e) {
			// Reached when the fallback parser also rejects the text, including the empty string
			// from a missing key, so this constructor always assigns created_at.
			created_at = new Date(0);
		}

		// set sender
		try {
			sender = new User(json.optJSONObject("sender"));
		} catch (final Exception e) {
		}
		
		// set extended_entities
		try {
			// If extended_entities is absent, Entities receives null and throws, leaving entities
			// null so the plain entities block is tried next; when it is present, the plain block
			// is ignored even if its lists are empty.
			entities = new Entities(json.optJSONObject("extended_entities"));
		} catch (final Exception e) {
		}
		
		// set entities
		if (entities == null) {
			try {
				entities = new Entities(json.optJSONObject("entities"));
			} catch (final Exception e) {
			}
		}

		// set text
		String textwk = json.optString("full_text");
		// An empty full_text counts as absent, so text is used instead.
		if (textwk == null || "".equals(textwk)) {
			textwk = json.optString("text");
		}
		if (textwk == null) {
			textwk = "";
		}
		// "&amp;" is decoded last so that an escaped entity stays literal: "&amp;lt;" becomes
		// "&lt;", not "<".
		text = textwk.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");

		// set id
		id = json.optLong("id");

		// set recipient
		try {
			// A missing recipient leaves the field null, as with sender.
			recipient = new User(json.optJSONObject("recipient"));
		} catch (final Exception e) {
		}
	}


	public static ArrayList<DirectMessage> list(final String json) throws FailWhale {
		ArrayList<DirectMessage> result;
		try {
			result = list(new JSONArray(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<DirectMessage> list(final String json, final String key) throws FailWhale {
		ArrayList<DirectMessage> result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = list(wrapper.getJSONArray(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static ArrayList<DirectMessage> list(final JSONArray array) throws JSONException {
		final int length = (array == null ? 0 : array.length());
		final ArrayList<DirectMessage> result = new ArrayList<DirectMessage>(length);
		for (int i = 0; i < length; ++i) {
			if (!array.isNull(i)) {
				result.add(new DirectMessage(array.getJSONObject(i)));
			}
		}
		return result;
	}



	public static DirectMessage one(final String json) throws FailWhale {
		DirectMessage result;
		try {
			result = new DirectMessage(new JSONObject(json));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static DirectMessage one(final String json, final String key) throws FailWhale {
		DirectMessage result;
		try {
			final JSONObject wrapper = new JSONObject(json);
			result = new DirectMessage(wrapper.getJSONObject(key));
		} catch (final JSONException e) {
			throw new FailWhale(e);
		}
		return result;
	}


	public static DirectMessage one(final JSONObject json) throws FailWhale {
		return new DirectMessage(json);
	}


	@Override
	public int compareTo(final DirectMessage another) {
		// Ordering is by numeric id alone; text and time play no part.
		return Long.compare(id, another.id);
	}

}
