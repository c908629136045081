/*
 * Android service that runs contact syncs. Each start hands the request to a ContactSyncManager,
 * which reports back through the Listener callbacks. The service stops itself once a sync finishes
 * or is declined. setAlarmEnabled schedules a daily repeating start. After a failed sync, up to
 * two forced retries are scheduled, each one minute after its failure.
 */
package nu.welriza.moondeck.contacts;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.util.Log;

public class ContactService extends Service implements ContactSyncManager.Listener {

    public static final String ACTION_FORCE_REFRESH = "force_refresh";

    public static void force_refresh(Context context) {
        Intent intent = new Intent(context, ContactService.class);
        intent.setAction(ACTION_FORCE_REFRESH);
        context.startService(intent);
    }

    /**
     * When enabled, the first trigger of the repeating alarm is aligned to the last poll. Example:
     * a last poll 20 hours ago gives a first trigger 4 hours from now. A never-recorded poll (0),
     * or one in the future, leaves the trigger at 0, which is already past, so the alarm fires at
     * once.
     */
    public static void setAlarmEnabled(boolean enabled) {

        final Context context = App.context();
        PendingIntent pi = PendingIntent.getService(context,
                0, new Intent(context, ContactService.class), 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (enabled) {

            long next_alarm = 0;
            long now = System.currentTimeMillis();
            long since_last_poll = now - ContactSyncManager.get_last_poll();

            if (since_last_poll > 0 && since_last_poll < ContactSyncManager.POLL_INTERVAL) {
                next_alarm = now + (ContactSyncManager.POLL_INTERVAL - since_last_poll);
            }
            am.setRepeating(AlarmManager.RTC, next_alarm, ContactSyncManager.POLL_INTERVAL, pi);
        } else {
            am.cancel(pi);
        }
    }

    ContactSyncManager csm = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (csm==null) {
            csm = new ContactSyncManager();
            csm.listener = this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onStart(Intent intent, int startId) {
        // Older platforms call onStart rather than onStartCommand, so it forwards there.
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean force_refresh = false;
        if (intent.getAction() != null && intent.getAction().equals(ACTION_FORCE_REFRESH)) {
            force_refresh = true;
        }

        // A forced request skips the 24-hour check but is still declined while an earlier sync is
        // running.
        csm.start_sync(force_refresh);

        // Not sticky: if the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * fail_count persists in preferences across syncs and resets only on success. Example: a first
     * failure stores 1 and retries one minute after when; a third consecutive failure stores 3 and
     * only logs.
     */
    @Override
    public void sync_done(boolean success, long when) {
        if (success) {
            ContactSyncManager.set_fail_count(0);
            csm.start_avatar_sync();
        } else {
            int fail_count = ContactSyncManager.get_fail_count() + 1;
            ContactSyncManager.set_fail_count(fail_count);
            if (fail_count < 3) {
                // back off a wee bit time to try again
                final Context context = App.context();
                Intent intent = new Intent(context, ContactService.class);
                intent.setAction(ACTION_FORCE_REFRESH);
                // This intent carries an action, so it does not match the action-less one from
                // setAlarmEnabled, and setting it leaves the daily alarm in place.
                PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC, 60000 + when, pi);
            } else {
                Log.w("contact sync failed, retried 3 times");
            }
        }
        stopSelf();
    }

    @Override
    public void sync_forced() {
        Log.v("contact sync_forced");
    }

    @Override
    public void sync_not_started() {
        stopSelf();
    }

    @Override
    public void sync_started() {
        // Only unforced syncs reach here, so a forced sync does not move the last poll time used
        // by the 24-hour check.
        ContactSyncManager.set_last_poll(System.currentTimeMillis());
    }

}
