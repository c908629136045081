/*
 * Contact holds one person from a social source in a single shape, with one constructor per
 * source. It is serializable so ContactList can save it, and it sorts by name. profile_intent
 * turns a contact into an activity launch.
 */
package nu.welriza.moondeck.contacts;

import android.content.Intent;

import java.io.Serializable;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.TwitterUserActivity;
import nu.welriza.moondeck.facebook.Profile;
import nu.welriza.moondeck.foursquare2.User;
import nu.welriza.moondeck.net.AccountManager;

public class Contact implements Serializable, Comparable<Contact> {

    public static final int TYPE_TWITTER = 0;
    public static final int TYPE_FACEBOOK = 1;
    public static final int TYPE_FOURSQUARE = 3;
    public Contact(){}

    /**
     * Orders by display name, ignoring case, so "alice" sorts before "Bob".
     */
    @Override
    public int compareTo(Contact another) {
        return name.compareToIgnoreCase(another.name);
    }

    private static final long serialVersionUID = -8786390584689447604L;

    public String avatar_url;
    public int type;
    public String name;
    public String uid;
    public Serializable data;
    /**
     * Holds the source JSON, set by the sync manager's conversion methods; the source constructors
     * leave it null.
     */
    public String json;

    public Contact(Profile p) {
        avatar_url = p.pic_big;
        name = p.name;
        // Ids are stored as decimal strings so contacts from every source share one uid type;
        // ContactList matches on uid plus type.
        uid = String.valueOf(p.id);
        type = TYPE_FACEBOOK;
    }

    public Contact(nu.welriza.moondeck.twitter.User u) {
        avatar_url = u.profile_image_url;
        name = u.screen_name;
        uid = String.valueOf(u.id);
        type = TYPE_TWITTER;
    }

    public Contact(AccountManager.Account a) {
        type = a.type;
        avatar_url = a.avatar;
        name = a.screen_name;
        uid = a.uid;
    }

    public Contact(User user) {

        avatar_url = user.photo;
        // The Foursquare name joins first and last name with one space.
        name = user.firstName + " " + user.lastName;
        uid = String.valueOf(user.id);
        type = TYPE_FOURSQUARE;
    }

    /**
     * Only Twitter contacts get an intent, which carries the screen name; Facebook and every other
     * type give null, so callers must check.
     */
    public Intent profile_intent() {

        Intent intent = null;
        switch (type) {
            case TYPE_FACEBOOK:
                break;
            case TYPE_TWITTER:
                intent = new Intent(App.context(), TwitterUserActivity.class);
                intent.putExtra("screen_name", name);
                break;
            default:
                break;
        }

        return intent;
    }
}
