/*
 * Turns a JSON object with facebook, email and twitter keys into a serializable value holder. Each
 * factory path ends in the JSONObject constructor. The string-based one and list overloads parse
 * the text first and rethrow any JSONException as FailWhale. The JSONArray list overload lets
 * JSONException escape to its caller.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Contact implements Serializable {

    /**
     * Fixed serialization version: changing it stops previously serialized Contact instances from
     * deserializing.
     */
    private static final long serialVersionUID = 1606555352L;

    public static final Contact one(final String jsonString) throws FailWhale {
        try {
            return new Contact(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * Parses the whole text, then takes the object stored under key. A missing key, or a value
     * that is not an object, raises JSONException, which is rethrown as FailWhale.
     */
    public static final Contact one(final String jsonString, final String key) throws FailWhale {
        try {
            return new Contact(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final Contact one(final JSONObject jsonObject) throws FailWhale {
        return new Contact(jsonObject);
    }

    /**
    * Creates a list of Contact objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<Contact> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<Contact> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of Contact objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<Contact> list(final JSONArray jsonArray) throws JSONException {
        // A null array counts as length zero, so a caller can pass an optJSONArray result straight
        // in and get an empty list back.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<Contact> list = new java.util.ArrayList<Contact>(length);
        for (int i = 0; i < length; i++) {
            // JSON null entries are skipped, so [{...}, null, {...}] yields two contacts. Any
            // other non-object entry makes getJSONObject throw JSONException, which aborts the
            // whole list.
            if (!jsonArray.isNull(i)) {
                list.add(new Contact(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public String facebook;
    public String email;
    public String twitter;

    /**
     * Empty strings rather than nulls, so callers can read the fields without null checks.
     */
    public Contact() {
        facebook = "";
        email = "";
        twitter = "";
    }

    public Contact(final JSONObject jsonObject) {
        // optString yields an empty string for an absent key, matching the no-argument
        // constructor's defaults.
        facebook = jsonObject.optString("facebook");
        email = jsonObject.optString("email");
        twitter = jsonObject.optString("twitter");
    }
}
