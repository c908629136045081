/*
 * Copies a JSON person record (names, gender, id, relationship, home city, photo) into a
 * serializable object of strings. The string-based factories parse text and turn JSONException
 * into FailWhale, and every path builds through the JSONObject constructor. Mayor and Tip call
 * that constructor directly with a possibly null nested object and catch the resulting exception.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Serializable, Comparable<User> {

    /**
     * Serialization version; changing it prevents previously serialized User objects from
     * deserializing.
     */
    private static final long serialVersionUID = 1790787631L;

    public static final User one(final String jsonString) throws FailWhale {
        try {
            return new User(new JSONObject(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * Parses the text and selects the object under key. A missing or non-object value raises
     * JSONException, which is rethrown as FailWhale.
     */
    public static final User one(final String jsonString, final String key) throws FailWhale {
        try {
            return new User(new JSONObject(jsonString).getJSONObject(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
     * A null argument is passed straight to the constructor and fails there with
     * NullPointerException rather than FailWhale.
     */
    public static final User one(final JSONObject jsonObject) throws FailWhale {
        return new User(jsonObject);
    }

    /**
    * Creates a list of User objects from a valid String. The String must be formatted in JSON.
    *
    * @param jsonString A formatted JSON String
    * @return list of results
    */
    public static final java.util.ArrayList<User> list(final String jsonString) throws FailWhale {
        try {
            return list(new JSONArray(jsonString));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    public static final java.util.ArrayList<User> list(final String jsonString, final String key) throws FailWhale {
        try {
            return list(new JSONObject(jsonString).getJSONArray(key));
        } catch (final JSONException ex) {
            throw new FailWhale(ex);
        }
    }

    /**
    * Creates a list of User objects from a JSONArray.
    *
    * @param jsonArray A JSONArray object
    * @return list of results
    */
    public static final java.util.ArrayList<User> list(final JSONArray jsonArray) throws JSONException {
        // Treats a null array as empty, so the caller gets an empty list.
        final int length = jsonArray == null ? 0 : jsonArray.length();
        final java.util.ArrayList<User> list = new java.util.ArrayList<User>(length);
        for (int i = 0; i < length; i++) {
            // Null entries are skipped, so [{...}, null] yields one user. Other non-object entries
            // throw JSONException.
            if (!jsonArray.isNull(i)) {
                list.add(new User(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public String firstName;
    public String gender;
    public String id;
    public String relationship;
    public String homeCity;
    public String lastName;
    public String photo;

    /**
     * Every string field starts empty, so a default user has no null fields.
     */
    public User() {
        firstName = "";
        gender = "";
        id = "";
        relationship = "";
        homeCity = "";
        lastName = "";
        photo = "";
    }

    /**
     * Needs a non-null object: the first optString call throws NullPointerException on null, which
     * Mayor and Tip rely on to detect a missing user.
     */
    public User(final JSONObject jsonObject) {
        // optString returns an empty string for each absent key, so partial JSON still leaves no
        // field null.
        photo = jsonObject.optString("photo");
        lastName = jsonObject.optString("lastName");
        homeCity = jsonObject.optString("homeCity");
        relationship = jsonObject.optString("relationship");
        id = jsonObject.optString("id");
        gender = jsonObject.optString("gender");
        firstName = jsonObject.optString("firstName");
    }

    @Override
    public int compareTo(final User t) {
        return 0;
    }
}
