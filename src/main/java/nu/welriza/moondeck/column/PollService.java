/*
 * Schedules a repeating alarm that starts this service, and on each start asks every column whose
 * persistence says a poll is due to update itself. The ids of those columns go into a set, and a
 * broadcast receiver removes each id as its completion notice arrives, stopping the service once
 * the set is empty. The stored "last_poll" time, written on every start, lets setAlarmEnabled keep
 * the period when the alarm is re-armed.
 */
package nu.welriza.moondeck.column;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Iterator;

import nu.welriza.moondeck.app.App;

/**
 * This is the core polling service implimentaition
 */
public final class PollService extends Service
{
    private static SharedPreferences prefs(Context c)
    {
        return c.getSharedPreferences("PollService", Context.MODE_PRIVATE);
    }

    public static void setAlarmEnabled(boolean enabled)
    {
        Context c = App.context();
        // The same Intent and request code yield a matching PendingIntent, so cancel finds the
        // alarm set earlier.
        PendingIntent pi = PendingIntent.getService(c, 0, new Intent(c, PollService.class), 0);
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        if(enabled)
        {
            ColumnPreferences pref = new ColumnPreferences();
            Integer interval = null;
            // The shortest poll interval over all columns decides the mode; with no columns it
            // stays null, giving the 3-minute period.
            for(final Column col : ColumnManager.the.columns)
            {
                int poll_interval = pref.poll_interval(col.id);
                if(interval == null || poll_interval < interval)
                    interval = poll_interval;
            }
            boolean lowbattery_mode = interval != null && interval >= 15;

            long poll_interval_ms = (lowbattery_mode) ? (1000L * 60L * 15L) : (1000L * 60L * 3L);
            long now = System.currentTimeMillis();
            long last_poll = prefs(c).getLong("last_poll", 0);
            long delay = now - last_poll;
            long start = 0;
            // If the last poll was within one period, the first alarm waits for the rest of it;
            // e.g. period 180000 ms and last poll 60000 ms ago gives start = now + 120000.
            // Otherwise start stays 0, a past time, so the alarm fires at once.
            if(delay > 0 && delay < poll_interval_ms)
                start = now + (poll_interval_ms - delay);
            if(lowbattery_mode)
                am.setInexactRepeating(AlarmManager.RTC, start, poll_interval_ms, pi);
            else
                am.setRepeating(AlarmManager.RTC, start, poll_interval_ms, pi);
        }
        else
        {
            am.cancel(pi);
        }
    }

    /**
     * Ids of columns whose update started in the current run and has not yet reported back.
     */
    private final HashSet<Integer> ids = new HashSet<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra gives -1, which matches no id, but the empty check still runs.
            int id = intent.getIntExtra("column_id", -1);
            ids.remove(id);
            if(ids.isEmpty())
                stopSelf();
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter("nu.welriza.moondeck.app.NOTIFY_POLL_SERVICE"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public void onStart(Intent intent, int startId)
    {
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        SharedPreferences.Editor e = prefs(this).edit();
        e.putLong("last_poll", System.currentTimeMillis());
        // commit writes at once, so the new time is stored before any column update starts.
        e.commit();
        for(final Column col : ColumnManager.the.columns)
        {
            if(col.persistence.poll_tiem_yet())
            {
                ids.add(col.id);
                col.update();
            }
        }
        // When no column was due, nothing will broadcast back, so the service must stop here.
        if(ids.isEmpty())
            stopSelf();
        // If the process is killed, the service is not restarted; the next alarm starts it again.
        return Service.START_NOT_STICKY;
    }
}
