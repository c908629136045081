/*
 * Turns one venue JSON object into public fields, delegating the location, hereNow, mayor, stats,
 * contact and tips sub-objects to their own constructors and the categories array to
 * Category.list. The static list and one helpers parse JSON text or already parsed JSON and all
 * funnel into the JSONObject constructor. String-based helpers wrap JSONException in FailWhale,
 * and list(JSONArray) rethrows it unchanged.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Venue implements Serializable, Comparable<Venue> {

    /**
     * Fixed so that serialized venues stay compatible for as long as this value is unchanged.
     */
    private static final long serialVersionUID = 1873287371L;

    public Stats stats;

    public String id;

    public Mayor mayor;

    public Contact contact;

    public Location location;

    public Tips tips;

    public ArrayList<Category> categories;

    public HereNow hereNow;

    public String name;

    /**
     * categories starts as an empty list and id and name as empty strings; every nested object
     * stays null.
     */
    public Venue() {
        this.categories = new ArrayList<Category>();
        this.id = "";
        this.name = "";
    }

    /**
     * name and id use optString and become empty strings when absent. Each of the six nested
     * objects has its own try block, so if one constructor throws, only that field remains null
     * and parsing goes on with the next one.
     */
    public Venue(final JSONObject venue) {
        this.name = venue.optString("name");
        try {
            this.location = new Location(venue.optJSONObject("location"));
        } catch (final Exception e) {}
        try {
            this.hereNow = new HereNow(venue.optJSONObject("hereNow"));
        } catch (final Exception e) {}
        try {
            this.mayor = new Mayor(venue.optJSONObject("mayor"));
        } catch (final Exception e) {}
        try {
            this.stats = new Stats(venue.optJSONObject("stats"));
        } catch (final Exception e) {}
        try {
            this.contact = new Contact(venue.optJSONObject("contact"));
        } catch (final Exception e) {}
        try {
            this.tips = new Tips(venue.optJSONObject("tips"));
        } catch (final Exception e) {}
        this.id = venue.optString("id");
        // If Category.list reports a JSONException, categories is reset to an empty list instead
        // of being left null.
        try {
            this.categories = Category.list(venue.optJSONArray("categories"));
        } catch (final JSONException e) {
            this.categories = new ArrayList<Category>();
        }

    }

    @Override
    public int compareTo(final Venue rhs) {
        return 0;
    }

    public static ArrayList<Venue> list(final String json) throws FailWhale {
        ArrayList<Venue> result;
        try {
            result = Venue.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    public static ArrayList<Venue> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<Venue> result;
        try {
            result = Venue.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * A null array gives an empty list, and null entries are skipped, so the result can be shorter
     * than the array: three entries with one null give two venues. An entry that is not an object
     * makes getJSONObject throw.
     */
    public static ArrayList<Venue> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<Venue> result = new ArrayList<Venue>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new Venue(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static Venue one(final String json) throws FailWhale {
        try {
            return new Venue(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A missing objectName key, or one that is not an object, surfaces as a FailWhale.
     */
    public static Venue one(final String json, final String objectName) throws FailWhale {
        try {
            return new Venue(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Venue one(final JSONObject json) throws FailWhale {
        return new Venue(json);
    }

}
