/*
 * Reads a Facebook error response's error_msg and error_code into public fields. The helpers
 * accept a JSON text, a property of it, an array or an already parsed object; only the String
 * forms convert parse failures into FailWhale.
 */
package nu.welriza.moondeck.facebook;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Error implements java.io.Serializable {
	/**
	 * A fixed value keeps serialized instances readable across builds while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = -962799965L;
	/**
	 * Only error_msg needs initialising here; error_code keeps Java's default of 0, the same value
	 * optInt gives for a missing key.
	 */
	public Error() { error_msg=""; }
	public Error(JSONObject json) {
		error_msg=json.optString("error_msg");
		error_code=json.optInt("error_code");
	}
	public static java.util.ArrayList<Error> list(String json) throws FailWhale {
		try { return list(new JSONArray(json));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Error> list(String json, String prop) throws FailWhale {
		try { return list((new JSONObject(json)).getJSONArray(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		}
	}
	public static java.util.ArrayList<Error> list(JSONArray json) throws JSONException {
		int l=json==null?0:json.length();
		java.util.ArrayList<Error> li = new java.util.ArrayList<Error>(l);
		for (int i=0; i<l; i++) if (!json.isNull(i)) li.add(new Error(json.getJSONObject(i)));
		return li;
	}
	public static Error one(String json) throws FailWhale {
		try { return new Error((new JSONObject(json)));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Error one(String json, String prop) throws FailWhale {
		try { return new Error((new JSONObject(json)).getJSONObject(prop));
		} catch (JSONException e) { throw new FailWhale(e);
		} 
	}
	public static Error one(JSONObject json) throws FailWhale {
		return new Error(json);
	}
	public String error_msg;
	public int error_code;
}
