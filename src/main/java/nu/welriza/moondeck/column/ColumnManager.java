/*
 * Holds the app's one list of columns in a static instance that init creates, either from the
 * saved columns or, when none are saved, from three default columns with preset notification
 * settings. The first add routes each incoming chirp into every column of a matching type, putting
 * it at the top and moving the column's first and last indexes so they stay on the same chirps.
 * The removal methods undo this through shift_out. Adding or removing a column updates the stored
 * preferences and the gallery, which is held weakly, then broadcasts the column id. init must run
 * before any instance method, since they all read columns.
 */
package nu.welriza.moondeck.column;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.graph.Update;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.Status;

public final class ColumnManager {
	/**
	 * Null until init runs; initialised checks both this and its list.
	 */
	public static ColumnManager the;
	public static final String BROADCAST_COLUMN_ADDED = "nu.welriza.moondeck.app.COLUMN_ADDED";
	public static final String BROADCAST_COLUMN_REMOVED = "nu.welriza.moondeck.app.COLUMN_REMOVED";

	public static void init() {
		the = new ColumnManager();

		ColumnPreferences prefs;
		// Whatever the preferences hold is used as is; the defaults below are made only when
		// nothing was saved.
		the.columns = new ColumnPreferences().load();

		/* Default columns */
		if (the.columns.size() == 0) {
			prefs = new ColumnPreferences();
			for (Integer type : Arrays.asList(Column.HOME, Column.ME, Column.DIRECT_MESSAGES)) {
				Column c = new Column(type);

				// Every default column is tied to the same account, AccountManager.twt.
				c.account = AccountManager.twt;
				prefs.add(c, Column.DEFAULT_POLL_INTERVAL);
				// Defaults: Home gets no notification or light, Me and Direct Messages get both,
				// and only Direct Messages vibrates.
				prefs.set_boolean(c, "ne", type != Column.HOME);
				prefs.set_boolean(c, "light_enabled", type != Column.HOME);
				prefs.set_boolean(c, "vibrate_enabled", type == Column.DIRECT_MESSAGES);

				the.columns.add(c);
			}
		}

		/* Fill in missing column titles */
		for (Column c : the.columns) {
			// Applies to loaded columns as well as defaults, so every column has a title after
			// init.
			if (c.title == null)
				c.title = c.title();
		}
	}

	public static boolean initialised() {
		return the != null && the.columns != null;
	}

	/**
	 * Weak, so it may be cleared at any time; every use checks both the reference and get() for
	 * null.
	 */
	public WeakReference<ColumnGallery> gallery;
	ArrayList<Column> columns;

	/**
	 * Only HOME, ME and DIRECT_MESSAGES are routed; any other type is ignored. One chirp can land
	 * in several columns of the same type.
	 */
	public void add(Chirp chirp, int type, AccountManager.Account account) {
		switch (type) {
			case Column.HOME:
			case Column.ME:
			case Column.DIRECT_MESSAGES:
				for (Column c : columns) {
					if (c.type == type) {
						/* Direct message columns only take chirps for their own account */
						if (c.type == Column.DIRECT_MESSAGES && account.id != c.account.id)
							continue;

						c.idset.add(chirp.id);
						c.chirps.add(0, chirp);

						ArrayList<Chirp> new_chirps = new ArrayList<Chirp>(1);
						new_chirps.add(chirp);

						// first and last index into chirps, and inserting at 0 pushes every older
						// chirp down by one, so both move to stay on the same chirps: first 3 and
						// last 7 become 4 and 8. When this is the only chirp, they stay at 0.
						if (c.chirps.size() > 1) {
							c.first += 1;
							c.last += 1;
						}

						if (gallery != null && gallery.get() != null)
							gallery.get().new_unread_chirps(new_chirps, c.id);
					}
				}
				break;
		}
	}

	public void add(Column column) {
		// The column is stored with the default poll interval before it joins the list, the
		// gallery is told and the broadcast goes out.
		new ColumnPreferences().add(column, Column.DEFAULT_POLL_INTERVAL);
		if (column.title == null)
			column.title = column.title();
		columns.add(column);
		if (gallery != null && gallery.get() != null)
			gallery.get().addColumn(column);

		Intent intent = new Intent(BROADCAST_COLUMN_ADDED);
		intent.putExtra("column_id", column.id);
		App.context().sendBroadcast(intent);
	}

	public ArrayList<Column> columns() {
		// Returns the live list, not a copy, so changes made by callers change the manager.
		return columns;
	}

	public void default_twitter_account_changed(AccountManager.Account old, AccountManager.Account new_acc) {
		for (Column c : columns) {
			// Matches by reference, so only columns holding that same account object are moved
			// over.
			if (c.account == old)
				c.account = new_acc;
		}
	}

	public Column find(int id) {
		for (Column c : columns) {
			if (c.id == id)
				return c;
		}
		// When no id matches, the first column is returned instead, and an empty list throws
		// IndexOutOfBoundsException.
		return columns.get(0);
	}

	public Chirp find_facebook_comment(String id) {
		for (Column c : columns) {
			for (Chirp chirp : c.chirps) {
				if (chirp.data instanceof Update && ((Update) chirp.data).id.equals(id))
					return chirp;
			}
		}

		return null;
	}

	public Status find_twitter_status(long id) {
		for (Column c : columns) {
			for (Chirp chirp : c.chirps) {
				if (chirp.data instanceof Status) {
					Status s = (Status) chirp.data;
					if (s.id == id)
						return s;
				}
			}
		}
		return null;
	}

	public void force_refresh() {
		for (Column c : columns) {
			// The poll timer is reset before each column is updated.
			c.persistence.user_forced_poll();
			c.update();
		}
	}

	public Column home_column() {
		for (Column c : columns) {
			if (c.type == Column.HOME)
				return c;
		}
		return null;
	}

	boolean one_or_none_dm_columns() {
		int count = 0;
		for (Column c : columns) {
			if (c.type == Column.DIRECT_MESSAGES)
				count += 1;
		}
		return count == 0 || count == 1;
	}

	public void reload_default_twitter_columns() {
	}

	public void remove(Column column) {
		// Removal clears the column's preferences entry and its saved chirps and per-column
		// settings through expunge, then tells the gallery and broadcasts.
		columns.remove(column);
		new ColumnPreferences().remove(column);
		column.persistence.expunge();
		if (gallery != null && gallery.get() != null)
			gallery.get().remove_column(column);

		Intent intent = new Intent(BROADCAST_COLUMN_REMOVED);
		intent.putExtra("column_id", column.id);
		App.context().sendBroadcast(intent);
	}

	public void remove_chirps_by_twitter_user(long user_id) {
		for (Column c : the.columns) {
			for (ListIterator<Chirp> it = c.chirps
					.listIterator(); it.hasNext();) {
				try {
					Chirp chirp = it.next();

					// Statuses match by author and direct messages by sender; chirps with other
					// data never match.
					Long id = null;
					if (chirp.data instanceof Status)
						id = ((Status) chirp.data).user.id;
					else if (chirp.data instanceof DirectMessage)
						id = ((DirectMessage) chirp.data).sender.id;

					if (id != null && id.longValue() == user_id) {
						// shift_out must run before it.remove, since it compares index against the
						// list size before removal; previousIndex is the index of the chirp next()
						// just returned.
						shift_out(c, it.previousIndex());
						it.remove();
						if (c.idset.contains(chirp.id))
							c.idset.remove(chirp.id);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public void remove_tweet(long tweet_id) {
		for (Column c : the.columns) {
			for (ListIterator<Chirp> it = c.chirps
					.listIterator(); it.hasNext();) {
				Chirp chirp = it.next();

				// Matching is by chirp id, and only chirps holding a Status or DirectMessage are
				// removed.
				if (chirp.id != tweet_id)
					continue;

				if (!(chirp.data instanceof Status || chirp.data instanceof DirectMessage))
					continue;

				shift_out(c, it.previousIndex());
				it.remove();
				if (c.idset.contains(chirp.id))
					c.idset.remove(chirp.id);
				// The column's own gallery, not the manager's, is asked to scroll by zero after
				// each removal.
				ColumnGallery gallery = c.gallery
						.get();
				if (gallery != null) {
					gallery.scroll_by_zero(c.id);
				}
			}
		}
	}

	/**
	 * Keeps first and last on the same chirps when the chirp at index is about to leave the list,
	 * as add does when a chirp comes in: a chirp above first moves both up by one, one above last
	 * moves last. When first is the last chirp, it moves to the one before, so it stays in the
	 * list.
	 */
	private static void shift_out(Column c, int index) {
		// Example: first 2 and last 5 in ten chirps; removing index 0 gives first 1 and last 4,
		// while removing index 3 keeps first 2 and gives last 4.
		if (index < c.first || (c.first > 0 && c.first == c.chirps.size() - 1))
			c.first -= 1;
		if (index < c.last)
			c.last -= 1;
	}

	public void use_less_memory_bitch() {
		for (Column c : columns) {
			// Avatars are dropped for chirps above first and below last, so only the window
			// first..last keeps them.
			for (int i = 0; i < c.first; i++) {
				Chirp chirp = c.chirps.get(i);
				chirp.avatar = null;
			}
			for (int i = c.last + 1; i < c.chirps.size(); i++) {
				Chirp chirp = c.chirps.get(i);
				chirp.avatar = null;
			}
		}
	}
}
