package nu.welriza.moondeck.column;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.net.AccountManager;

/**
 * The columns, in order, and each column's settings, kept in the "ColumnPreferences" preferences
 * under keys "<id>.<name>". A column of the default Twitter account is stored as such (account
 * -1), so it follows a change of the default.
 */
class ColumnPreferences {
	private final SharedPreferences prefs = App.context().getSharedPreferences("ColumnPreferences", Context.MODE_PRIVATE);

	private static String key(int id, String name) {
		return id + "." + name;
	}

	private ArrayList<Integer> ids() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (String id : prefs.getString("ids", "").split(","))
			if (id.length() > 0)
				ids.add(Integer.valueOf(id));
		return ids;
	}

	private static String join(ArrayList<Integer> ids) {
		StringBuilder b = new StringBuilder();
		for (Integer id : ids)
			b.append(b.length() > 0 ? "," : "").append(id);
		return b.toString();
	}

	/**
	 * The saved columns in their order, each with its cached chirps and position.
	 */
	ArrayList<Column> load() {
		ArrayList<Column> columns = new ArrayList<Column>();
		for (int id : ids()) {
			Column c = new Column(prefs.getInt(key(id, "type"), Column.HOME));
			c.id = id;
			long account = prefs.getLong(key(id, "account"), -1);
			c.account = AccountManager.twt;
			for (AccountManager.Account a : AccountManager.all_composable_accounts())
				if (a.id == account)
					c.account = a;
			c.title = prefs.getString(key(id, "title"), null);
			c.query = prefs.getString(key(id, "query"), null);
			c.query2 = prefs.getString(key(id, "query2"), null);
			c.persistence = new ColumnPersistence(c);
			c.persistence.load();
			for (Chirp chirp : c.chirps)
				c.idset.add(chirp.id);
			columns.add(c);
		}
		return columns;
	}

	/**
	 * Gives c a lasting id and its persistence, and saves it after the other columns.
	 */
	void add(Column c, int poll_interval) {
		c.id = prefs.getInt("next_id", 0);
		ArrayList<Integer> ids = ids();
		ids.add(c.id);
		prefs.edit().putInt("next_id", c.id + 1).putString("ids", join(ids))
				.putInt(key(c.id, "type"), c.type)
				.putLong(key(c.id, "account"), c.account == AccountManager.twt || c.account == null ? -1 : c.account.id)
				.putString(key(c.id, "title"), c.title).putString(key(c.id, "query"), c.query)
				.putString(key(c.id, "query2"), c.query2).putInt(key(c.id, "interval"), poll_interval).commit();
		c.persistence = new ColumnPersistence(c);
	}

	void remove(Column c) {
		ArrayList<Integer> ids = ids();
		ids.remove(Integer.valueOf(c.id));
		SharedPreferences.Editor editor = prefs.edit().putString("ids", join(ids));
		for (String k : prefs.getAll().keySet())
			if (k.startsWith(c.id + "."))
				editor.remove(k);
		editor.commit();
	}

	/**
	 * False for a setting never made.
	 */
	boolean get_boolean(Column c, String name) {
		return prefs.getBoolean(key(c.id, name), false);
	}

	void set_boolean(Column c, String name, boolean value) {
		prefs.edit().putBoolean(key(c.id, name), value).commit();
	}

	/**
	 * Minutes between polls of column id.
	 */
	int poll_interval(int id) {
		return prefs.getInt(key(id, "interval"), Column.DEFAULT_POLL_INTERVAL);
	}

	void set_poll_interval(Column c, int minutes) {
		prefs.edit().putInt(key(c.id, "interval"), minutes).commit();
	}

	/**
	 * The chosen notification sound, or null for the default one.
	 */
	Uri get_ringtone_uri(Column c) {
		String uri = prefs.getString(key(c.id, "ringtone"), null);
		return uri == null ? null : Uri.parse(uri);
	}

	void set_ringtone_uri(Column c, Uri uri) {
		prefs.edit().putString(key(c.id, "ringtone"), uri == null ? null : uri.toString()).commit();
	}
}
