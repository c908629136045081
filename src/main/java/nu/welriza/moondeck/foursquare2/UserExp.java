/*
 * Maps one user JSON object onto public fields, building the nested contact, badges and mayorships
 * objects through their own constructors. The static list and one helpers accept raw JSON text or
 * an already parsed array or object, and each of them ends in the JSONObject constructor. The
 * helpers that take strings turn any JSONException into a FailWhale, while list(JSONArray) lets
 * the JSONException propagate to its caller.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserExp implements Serializable, Comparable<UserExp> {

    /**
     * Fixed so that serialized users stay readable for as long as this value is unchanged.
     */
    private static final long serialVersionUID = -164372337L;

    public String firstName;

    public String gender;

    public String id;

    public String relationship;

    public String homeCity;

    public Contact contact;

    public String lastName;

    public Badges badges;

    public Mayorships mayorships;

    public String photo;

    /**
     * Every string field starts as an empty string so callers can read it without a null check;
     * contact, badges and mayorships stay null.
     */
    public UserExp() {
        this.firstName = "";
        this.gender = "";
        this.id = "";
        this.relationship = "";
        this.homeCity = "";
        this.lastName = "";
        this.photo = "";
    }

    /**
     * Strings come from optString, which gives an empty string for an absent key, so missing
     * fields never throw here. Each nested object is built inside its own try block: if that
     * constructor throws, the exception is dropped and only that field stays null, while the rest
     * of the user is still filled.
     */
    public UserExp(final JSONObject userexp) {
        this.photo = userexp.optString("photo");
        this.lastName = userexp.optString("lastName");
        this.homeCity = userexp.optString("homeCity");
        this.relationship = userexp.optString("relationship");
        try {
            this.contact = new Contact(userexp.optJSONObject("contact"));
        } catch (final Exception e) {}
        this.id = userexp.optString("id");
        this.gender = userexp.optString("gender");
        this.firstName = userexp.optString("firstName");
        try {
            this.badges = new Badges(userexp.optJSONObject("badges"));
        } catch (final Exception e) {}
        try {
            this.mayorships = new Mayorships(userexp.optJSONObject("mayorships"));
        } catch (final Exception e) {}

    }

    @Override
    public int compareTo(final UserExp rhs) {
        return 0;
    }

    /**
     * Expects text whose top level is a JSON array; malformed text surfaces as a FailWhale
     * wrapping the JSONException.
     */
    public static ArrayList<UserExp> list(final String json) throws FailWhale {
        ArrayList<UserExp> result;
        try {
            result = UserExp.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * Parses an object and takes the array stored under jsonArrayName; a missing key or a value
     * that is not an array also ends in a FailWhale.
     */
    public static ArrayList<UserExp> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<UserExp> result;
        try {
            result = UserExp.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A null array gives an empty list. Null entries are skipped, so [{...}, null, {...}] yields
     * two users; an entry that is not an object makes getJSONObject throw.
     */
    public static ArrayList<UserExp> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<UserExp> result = new ArrayList<UserExp>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new UserExp(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static UserExp one(final String json) throws FailWhale {
        try {
            return new UserExp(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * Fails with a FailWhale when objectName is absent or does not hold an object.
     */
    public static UserExp one(final String json, final String objectName) throws FailWhale {
        try {
            return new UserExp(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static UserExp one(final JSONObject json) throws FailWhale {
        return new UserExp(json);
    }
}
