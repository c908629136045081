/*
 * Keeps one column's state across runs in two stores named by the column id. A SharedPreferences
 * file holds position, unread count, since ids and poll timing. A private file holds the
 * serialized chirp data. save writes the newest chirps oldest first, and load reads them back,
 * reverses them and clamps the stored indexes to what was actually loaded. poll_tiem_yet and
 * user_forced_poll share the poll-timing keys to decide when the column next polls.
 */
package nu.welriza.moondeck.column;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.util.Log;

class ColumnPersistence {
	private Column column;
	int previous_first, previous_yoffset;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	ColumnPersistence(Column column) {
		this.column = column;
		if (column.id < 0)
			throw new IllegalStateException("No Column ID assigned");
		previous_first = this.column.first;
		previous_yoffset = this.column.yoffset;
		prefs = App.context().getSharedPreferences(
				"column_parameters_" + column.id, 0);
		editor = prefs.edit();
	}

	private String fn() {
		return String.format(Locale.US, "%d.column.serialized", column.id);
	}

	private int now() {
		// Seconds since boot, which restart at zero after a reboot.
		return (int) (SystemClock.elapsedRealtime() / 1000);
	}

	void expunge() {
		editor.clear();
		editor.commit();
		App.context().deleteFile(fn());
	}

	void load() {
		ObjectInputStream ois = null;
		try {
			Context context = App.context();
			// The file is opened before any preference is read; a missing file lands in the catch,
			// which is not logged for FileNotFoundException, and everything is reset to an empty
			// column.
			ois = new ObjectInputStream(context.openFileInput(fn()));

			column.unread_count = prefs.getInt("unread_count", 0);
			column.yoffset = prefs.getInt("yoffset", 0);
			column.first = prefs.getInt("first", 0);
			column.last = prefs.getInt("last", 0);
			column.since_id = prefs.getLong("since_id", 0);
			column.since_id_2 = prefs.getLong("since_id_2", 0);

			// A negative count is read as zero chirps.
			int size = Math.max(0, ois.readInt());
			column.chirps = new ArrayList<Chirp>(size);

			for (int i = 0; i < size; i++) {
				Object obj = ois.readObject();
				Chirp chirp = Chirp.from_object(obj);
				column.chirps.add(chirp);
			}

			column.truncate();
			// The file holds oldest first, so reversing puts the newest back at index 0.
			Collections.reverse(column.chirps);

			// When fewer chirps are loaded than were saved, indexes and the unread count move up
			// by the difference and both since ids are cleared: 30 saved and 25 kept moves first
			// from 12 to 7.
			int diff = size - column.chirps.size();
			if (diff != 0) {
				column.unread_count -= diff;
				column.first -= diff;
				column.last -= diff;
				column.since_id_2 = 0;
				column.since_id = 0;
			}

			int max_last = column.chirps.size() - 1;
			if (column.last > max_last)
				column.last = max_last;
			// If first points past the end, first and last both go to the final chirp.
			if (column.first > max_last) {
				column.last = max_last;
				column.first = max_last;
			}
			// unread_count counts chirps, so every chirp of the list may be unread.
			if (column.unread_count > column.chirps.size())
				column.unread_count = column.chirps.size();

			// With an empty list max_last is -1, so these clamps bring the indexes back to 0.
			if (column.last < 0)
				column.last = 0;
			if (column.first < 0)
				column.first = 0;
			if (column.unread_count < 0)
				column.unread_count = 0;
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException))
				Log.w(e);
			column.last = 0;
			column.first = 0;
			column.yoffset = 0;
			column.unread_count = 0;
			column.since_id_2 = 0;
			column.since_id = 0;
			column.chirps = new ArrayList<Chirp>();
		} finally {
			try {
				if (ois != null)
					ois.close();
			} catch (Exception e) {
			}
		}
	}

	boolean poll_tiem_yet() {
		ColumnPreferences prefs = new ColumnPreferences();
		int interval = prefs.poll_interval(column.id);

		int last_poll = this.prefs.getInt("last_poll_time", 0);
		int now = now();
		// Whole minutes since the last poll by the clock.
		int interval_now = (now - last_poll) / 60;

		// A second counter grows by 3 on each call that does not poll, without using the clock:
		// with interval 15 and the clock short of it, the fifth call reaches 15 and polls.
		int last = this.prefs.getInt("minutes_since_last_poll", 0) + 3;

		// now below last_poll means the clock restarted after a reboot, so polling is treated as
		// due.
		if (interval_now >= interval || last >= interval || now < last_poll) {
			editor.putInt("last_poll_time", now);
			editor.putInt("minutes_since_last_poll", 0);
			editor.commit();
			return true;
		} else {
			editor.putInt("minutes_since_last_poll", last);
			editor.commit();
			return false;
		}
	}

	void save() {
		ObjectOutputStream oos = null;
		int written = 0;

		try {
			save_position();

			editor.putLong("since_id", column.since_id);
			editor.putLong("since_id_2", column.since_id_2);
			editor.commit();

			Context context = App.context();
			oos = new ObjectOutputStream(context.openFileOutput(fn(),
					Context.MODE_PRIVATE));
			int start = 0;
			// Writes from the newest chirp up to 20 past first, capped at the list size: first 5
			// with 45 chirps writes 25.
			int end = Math.min(column.first + 20, column.chirps.size());

			int save_size = end - start;
			oos.writeInt(save_size);

			// Written from the highest index down so the file holds oldest first, which load
			// reverses.
			for (int i = save_size - 1; i >= 0; i--) {
				Object o = column.chirps.get(i).data;
				oos.writeObject(o);
				written += 1;
			}

			oos.close();
		} catch (OutOfMemoryError e) {
			// On running out of memory only the count written so far is logged, and the stream is
			// still closed in finally.
			Log.w("OOM: Saved " + written + " of " + column.chirps.size()
					+ " chirps");
		} catch (Exception e) {
			Log.w(e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					Log.w(e);
				}
			}
		}
	}

	void save_position() {
		// Remembers the saved position for should_save_position to compare against.
		previous_first = column.first;
		previous_yoffset = column.yoffset;

		editor.putInt("unread_count", column.unread_count);
		editor.putInt("yoffset", column.yoffset);
		editor.putInt("first", column.first);
		editor.putInt("last", column.last);

		try {
			editor.commit();
		} catch (OutOfMemoryError e) {
		}
	}

	boolean should_save_position() {
		// Only first and yoffset count as a position change; last and unread_count alone do not.
		if (column.first != previous_first)
			return true;
		if (column.yoffset != previous_yoffset)
			return true;
		return false;
	}

	void user_forced_poll() {
		// Treated as a fresh poll: the clock mark moves to now and the counter restarts, so the
		// next poll waits a full interval.
		editor.putInt("last_poll_time", now());
		editor.putInt("minutes_since_last_poll", 0);
		editor.commit();
	}
}
