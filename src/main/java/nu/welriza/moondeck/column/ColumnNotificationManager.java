/*
 * Posts and cancels one status-bar notification per column, using the column id plus a fixed
 * offset as its id, so a new show replaces that column's earlier notification and clear removes
 * it. show stops early when the class-wide flag or the column's own setting is off. It titles the
 * notification by column type, adds light, vibration and sound as the column's preferences ask,
 * and opens MainActivity with the column id when tapped.
 */
package nu.welriza.moondeck.column;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.MainActivity;
import nu.welriza.moondeck.app.pre.R;

class ColumnNotificationManager {
	private static final int NEW_STATUSES_NOTIFICATION = 1066;

	/**
	 * Class-wide switch; while false, show posts nothing for any column.
	 */
	static boolean enabled = true;

	static void clear(Column column) {
		if (column != null)
			manager().cancel(column.id + NEW_STATUSES_NOTIFICATION);
	}

	static NotificationManager manager() {
		return (NotificationManager) App.context().getSystemService(
				android.content.Context.NOTIFICATION_SERVICE);
	}

	static String notification_title(Column column) {
		String ret;
		String base = "New ";

		switch (column.type) {
			case Column.ME:
				ret = "New Updates About Me";
				break;
			case Column.DIRECT_MESSAGES:
				// With at most one direct message column the title alone is enough; with several,
				// the account's screen name tells them apart.
				if (ColumnManager.the.one_or_none_dm_columns())
					ret = base + column.title;
				else
					ret = "New Direct Messages for " + column.account.screen_name;
				break;
			case Column.FAVORITES:
				ret = base + column.title;
				break;
			case Column.USER_TIMELINE:
				if (column.title != null)
					ret = "New Updates by " + column.title.replace("\u2019s Timeline", "");
				else
					ret = "New Updates";
				break;
			case Column.LIST:
				ret = "New Updates for @" + column.title;
				break;
			case Column.SEARCH:
				ret = "New Search Results for “" + column.query + "”";
				break;
			default:
				ret = "New Updates";
		}

		return ret;
	}

	static void show(Column column) {
		ColumnPreferences prefs = new ColumnPreferences();

		if (!enabled)
			return;
		if (!prefs.get_boolean(column, "ne"))
			return;

		Context context = App.context();
		String title = notification_title(column);

		Notification notification = new Notification(
				R.drawable.blackbird,
				title, System.currentTimeMillis());

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("Column ID", column.id);
		// Intents that differ only in extras count as equal, so with request code 0 and
		// FLAG_UPDATE_CURRENT the columns would share one PendingIntent and overwrite each other's
		// column id; a per-column action keeps them apart.
		intent.setAction("" + column.id);

		notification.contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (prefs.get_boolean(column, "light_enabled")) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = Color.YELLOW;
			// The LED blinks on for 300 ms and off for 1000 ms.
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
		}
		if (prefs.get_boolean(column, "vibrate_enabled"))
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (prefs.get_boolean(column, "sound_enabled")) {
			Uri ringtone = prefs.get_ringtone_uri(column);
			// With no ringtone stored, the system default sound is used.
			if (ringtone == null) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else
				notification.sound = ringtone;
		}

		String text = column.unread_count + " unread update";
		// Plural unless exactly one: 1 gives "1 unread update", 3 gives "3 unread updates".
		if (column.unread_count != 1)
			text += "s";

		notification.setLatestEventInfo(context, title, text,
				notification.contentIntent);

		int id = NEW_STATUSES_NOTIFICATION + column.id;

		manager().notify(id, notification);
	}
}
