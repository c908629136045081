/*
 * Holds a named, typed group of venues. The constructor reads name and type directly and hands the
 * items array to Venue.list, which builds each Venue. The static list and one helpers accept JSON
 * text or parsed JSON; string-based ones wrap JSONException in FailWhale.
 */
package nu.welriza.moondeck.foursquare2;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.net.FailWhale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VenueGroup implements Serializable {

    private static final long serialVersionUID = -203919473L;

    /**
     * items starts as an empty list in the no-argument constructor and is replaced by an empty
     * list when parsing fails.
     */
    public ArrayList<Venue> items;

    public String type;

    public String name;

    public VenueGroup() {
        this.items = new ArrayList<Venue>();
        this.type = "";
        this.name = "";
    }

    /**
     * A missing items key reaches Venue.list as null and yields an empty list. If any entry is not
     * an object, Venue.list throws and the whole list falls back to empty, so valid entries before
     * it are dropped too.
     */
    public VenueGroup(final JSONObject venue) {
        this.name = venue.optString("name");
        try {
            this.items = Venue.list(venue.optJSONArray("items"));
        } catch (final JSONException e) {
            this.items = new ArrayList<Venue>();
        }
        this.type = venue.optString("type");
    }

    public static ArrayList<VenueGroup> list(final String json) throws FailWhale {
        ArrayList<VenueGroup> result;
        try {
            result = VenueGroup.list(new JSONArray(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    public static ArrayList<VenueGroup> list(final String json, final String jsonArrayName) throws FailWhale {
        ArrayList<VenueGroup> result;
        try {
            result = VenueGroup.list(new JSONObject(json).getJSONArray(jsonArrayName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
        return result;
    }

    /**
     * Null entries are skipped and a null array gives an empty list; an entry that is not an
     * object throws a JSONException to the caller.
     */
    public static ArrayList<VenueGroup> list(final JSONArray jArray) throws JSONException {
        final int len = (jArray == null) ? 0 : jArray.length();
        final ArrayList<VenueGroup> result = new ArrayList<VenueGroup>(len);
        for (int i = 0; i < len; i++) {
            if (!jArray.isNull(i)) {
                result.add(new VenueGroup(jArray.getJSONObject(i)));
            }
        }
        return result;
    }

    public static VenueGroup one(final String json) throws FailWhale {
        try {
            return new VenueGroup(new JSONObject(json));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A missing objectName key, or a value that is not an object, becomes a FailWhale.
     */
    public static VenueGroup one(final String json, final String objectName) throws FailWhale {
        try {
            return new VenueGroup(new JSONObject(json).getJSONObject(objectName));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static VenueGroup one(final JSONObject json) throws FailWhale {
        return new VenueGroup(json);
    }
}
