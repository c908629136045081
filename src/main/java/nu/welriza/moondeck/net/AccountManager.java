package nu.welriza.moondeck.net;

import static nu.welriza.moondeck.app.App.context;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.twitter.Status;
import nu.welriza.moondeck.twitter.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved accounts, kept in the "AccountManager" preferences. twt, fb and fsq are the default
 * account of each service; each is a blank, unsaved Account until one is saved.
 */
public final class AccountManager {
	public static Account twt = new Account(Account.twitter), fb = new Account(Account.facebook), fsq = new Account(Account.foursquare);
	private static final ArrayList<Account> accounts = new ArrayList<Account>();
	private static long next_id = 1;

	public static class Account implements Serializable {
		private static final long serialVersionUID = 1L;
		public static final int twitter = 0, facebook = 1, google = 2, foursquare = 3;

		public int type;
		/**
		 * Local key, given when the account is saved; 0 while unsaved.
		 */
		public long id;
		/**
		 * The service's user id.
		 */
		public String uid;
		public String key, secret, screen_name, avatar;
		public boolean protected_;
		boolean signed_in = true;

		public Account(int type) {
			this.type = type;
		}

		public long uid() {
			try {
				return Long.parseLong(uid);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public boolean saved() {
			return id != 0;
		}

		public boolean signed_in() {
			return signed_in;
		}

		public boolean toggle_signed_in() {
			signed_in = !signed_in;
			store();
			return signed_in;
		}

		public String type_title() {
			return new String[] { "twitter", "facebook", "buzz", "foursquare" }[type];
		}

		public int type_icon() {
			return new int[] { R.drawable.avatar_blank, R.drawable.account_facebook, R.drawable.account_buzz, R.drawable.account_foursquare }[type];
		}

		/**
		 * Signs in with a username and password (xAuth) and keeps the token pair.
		 */
		public void xauth(String username, String password) throws FailWhale {
			HashMap<String, String> answer = new TwitterRestClient(this).access_token(username, password);
			key = answer.get("oauth_token");
			secret = answer.get("oauth_token_secret");
			uid = answer.get("user_id");
			screen_name = answer.get("screen_name");
		}

		/**
		 * Reads the account's own profile: screen name, user id, avatar and protected flag.
		 */
		public void sync() throws FailWhale {
			User user = new TwitterRestClient(this).verify_credentials();
			screen_name = user.screen_name;
			uid = String.valueOf(user.id);
			avatar = user.profile_image_url;
			protected_ = user.protected_;
		}

		public Status status(long id) throws FailWhale {
			return new TwitterRestClient(this).statuses_show(id);
		}

		/**
		 * Null for a missing id, which ends a walk up a reply chain.
		 */
		public Status status(String id) throws FailWhale {
			return id == null || id.length() == 0 ? null : status(Long.parseLong(id));
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Account && ((Account) o).type == type && ((Account) o).id == id;
		}

		@Override
		public int hashCode() {
			return type * 31 + (int) id;
		}

		/**
		 * A saved account read back from an intent or a file is the one held here, so identity
		 * checks against twt keep working.
		 */
		private Object readResolve() {
			for (Account a : accounts)
				if (equals(a))
					return a;
			return this;
		}
	}

	private static SharedPreferences prefs() {
		return context().getSharedPreferences("AccountManager", Context.MODE_PRIVATE);
	}

	public static void init() {
		accounts.clear();
		SharedPreferences prefs = prefs();
		next_id = prefs.getLong("next_id", 1);
		try {
			JSONArray all = new JSONArray(prefs.getString("accounts", "[]"));
			for (int i = 0; i < all.length(); i++) {
				JSONObject o = all.getJSONObject(i);
				Account a = new Account(o.getInt("type"));
				a.id = o.getLong("id");
				a.uid = o.optString("uid", null);
				a.key = o.optString("key", null);
				a.secret = o.optString("secret", null);
				a.screen_name = o.optString("screen_name", null);
				a.avatar = o.optString("avatar", null);
				a.protected_ = o.optBoolean("protected");
				a.signed_in = o.optBoolean("signed_in", true);
				accounts.add(a);
			}
		} catch (JSONException e) {
			nu.welriza.moondeck.util.Log.w(e);
		}
		twt = find_default(Account.twitter, prefs.getLong("default_" + Account.twitter, 0));
		fb = find_default(Account.facebook, prefs.getLong("default_" + Account.facebook, 0));
		fsq = find_default(Account.foursquare, prefs.getLong("default_" + Account.foursquare, 0));
	}

	private static Account find_default(int type, long id) {
		for (Account a : accounts)
			if (a.type == type && a.id == id)
				return a;
		return new Account(type);
	}

	private static synchronized void store() {
		JSONArray all = new JSONArray();
		try {
			for (Account a : accounts)
				all.put(new JSONObject().put("type", a.type).put("id", a.id).put("uid", a.uid).put("key", a.key)
						.put("secret", a.secret).put("screen_name", a.screen_name).put("avatar", a.avatar)
						.put("protected", a.protected_).put("signed_in", a.signed_in));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs().edit().putString("accounts", all.toString()).putLong("next_id", next_id)
				.putLong("default_" + Account.twitter, twt.id).putLong("default_" + Account.facebook, fb.id)
				.putLong("default_" + Account.foursquare, fsq.id).commit();
	}

	/**
	 * Saves a signed-in account; false when the same service account is already saved. With
	 * make_default, or as the first of its service, it becomes that service's default.
	 */
	public static boolean save(Account ac, boolean make_default) {
		for (Account a : accounts)
			if (a.type == ac.type && a.uid != null && a.uid.equals(ac.uid))
				return false;
		ac.id = next_id++;
		accounts.add(ac);
		if (make_default || !default_of(ac.type).saved()) {
			switch (ac.type) {
			case Account.twitter:
				twt = ac;
				break;
			case Account.facebook:
				fb = ac;
				break;
			case Account.foursquare:
				fsq = ac;
				break;
			}
		}
		store();
		return true;
	}

	private static Account default_of(int type) {
		return type == Account.twitter ? twt : type == Account.facebook ? fb : type == Account.foursquare ? fsq : new Account(type);
	}

	public static boolean can_tweet() {
		return twt.saved();
	}

	public static boolean can_fb() {
		return fb.saved() && fb.signed_in;
	}

	public static boolean can_4sq() {
		return fsq.saved() && fsq.signed_in;
	}

	/**
	 * The saved accounts one can post with, the default Twitter account first.
	 */
	public static ArrayList<Account> all_composable_accounts() {
		ArrayList<Account> list = new ArrayList<Account>();
		if (twt.saved())
			list.add(twt);
		for (Account a : accounts)
			if (a != twt && (a.type == Account.twitter || a.signed_in))
				list.add(a);
		return list;
	}

	public static int count() {
		return all_composable_accounts().size();
	}

	public static int twitter_count() {
		int count = 0;
		for (Account a : accounts)
			if (a.type == Account.twitter)
				count++;
		return count;
	}

	/**
	 * Makes ac the default Twitter account, and moves the columns of the old default to it. False
	 * when it already is the default.
	 */
	public static boolean change_default_twitter_account_to(Account ac) {
		if (ac == twt)
			return false;
		Account old = twt;
		twt = ac;
		store();
		ColumnManager.the.default_twitter_account_changed(old, ac);
		return true;
	}

	/**
	 * The saved Twitter account of user uid, or null.
	 */
	public static Account logged_in_twitter_user(long uid) {
		for (Account a : accounts)
			if (a.type == Account.twitter && a.uid() == uid)
				return a;
		return null;
	}

	public static boolean is_twitter(String screen_name) {
		for (Account a : accounts)
			if (a.type == Account.twitter && a.screen_name != null && a.screen_name.equalsIgnoreCase(screen_name))
				return true;
		return false;
	}

	public static void update_protected_(Account ac, boolean protected_) {
		ac.protected_ = protected_;
		store();
	}

	public static void update_avatar(Account ac, String avatar) {
		ac.avatar = avatar;
		store();
	}
}
