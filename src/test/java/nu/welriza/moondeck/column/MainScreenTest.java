/*
 * Exercises the main screen end to end after signing in: the default columns and their contents,
 * refresh from the header and the menu, loading older pages by scrolling, notifications, a restart
 * from saved state, and the poll alarm. open signs in and waits for the columns to fill; refresh
 * clicks the refresh item and waits until no column is polling, so a test can read any column
 * afterwards. Before a refresh the tests post to the server or set it down, so each refresh's
 * outcome is known in advance.
 */
package nu.welriza.moondeck.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.MainActivity;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithStandIn {
    MainActivity main;


    /**
     * Signs in and waits for the columns to fill.
     */
    void open() throws Exception {
        main = Host.signed_in("moonfan", "crescent42").get();
        Host.filled();
    }


    static Column column(int i) {
        return ColumnManager.the.columns().get(i);
    }

    static ColumnGallery gallery() {
        return ColumnManager.the.gallery.get();
    }

    static void refresh(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.MENU_ID_REFRESH);
        // The wait covers every column, so a test may read any of them once refresh returns.
        Host.until("the refresh", () -> {
            for (Column c : ColumnManager.the.columns())
                if (c.polling)
                    return false;
            return true;
        });
    }

    @Test
    public void default_columns_show_their_timelines_and_swipe() throws Exception {
        open();
        assertEquals("Home", column(0).title);
        assertEquals("Me", column(1).title);
        assertEquals("Direct Messages", column(2).title);

        // Home: own and followed users' statuses, newest first; owl is not followed.
        assertEquals(server.tweets_by("moonfan").get(0).id, column(0).chirps.get(0).id);
        // Each row's time is not later than the one above it.
        for (int i = 1; i < column(0).chirps.size(); i++)
            assertTrue(column(0).chirps.get(i - 1).time >= column(0).chirps.get(i).time);
        for (Chirp c : column(0).chirps)
            assertFalse(c.user.equals("owl"));
        String row = column(0).chirps.get(1).spannable().toString();
        assertTrue(row, row.contains("Spring tide on Sunday.") && row.contains("tidewatch"));

        // Me: mentions and the retweeted own status.
        ArrayList<String> me = new ArrayList<String>();
        for (Chirp c : column(1).chirps)
            me.add(c.user + ":" + c.text);
        assertTrue(me.toString(), me.contains("perigee:Closest approach this week, @moonfan take a look."));
        assertTrue(me.toString(), me.contains("moonfan:Anyone up for the eclipse trip? @lunar @eclipse"));

        // Direct messages, received and sent, newest first.
        assertEquals("New tables are up.", column(2).chirps.get(0).text);
        // Index 2 is a received message, whose data is a DirectMessage with its sender.
        assertEquals("lunar", ((DirectMessage) column(2).chirps.get(2).data).sender.screen_name);

        assertEquals("Home", gallery().header.titleview.getText().toString());
        // A swipe to the left, as the gallery's gesture detector reports it: a drag, then a fling.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 280, 200, 0);
        android.view.MotionEvent moved = android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_MOVE, 100, 205, 0);
        // Down at x 280 and move to x 100 gives distanceX 280 - 100 = 180 (positive for a leftward
        // drag); the fling at velocity -3000 finishes the swipe to column 1.
        gallery().onScroll(down, moved, 180, -5);
        gallery().onFling(down, moved, -3000, 0);
        Host.until("the swipe", () -> gallery().getSelectedItemPosition() == 1);
        assertEquals("Me", gallery().header.titleview.getText().toString());
    }

    @Test
    public void refresh_brings_what_was_posted_since_and_counts_it_unread() throws Exception {
        open();
        int before = column(0).chirps.size();
        // A tap on the header, with the column at its top, refreshes it.
        long id = server.post("lunar", "Moonrise in ten minutes");
        gallery().header.performClick();
        Host.until("the header's refresh", () -> !column(0).polling && column(0).chirps.get(0).id == id);
        assertEquals(before + 1, column(0).chirps.size());
        // Exactly the one new status is counted unread, and since_id moves to it.
        assertEquals(1, column(0).unread_count);
        assertEquals(id, column(0).since_id);

        long next = server.post("tidewatch", "Neap tide");
        refresh(main);
        assertEquals(next, column(0).chirps.get(0).id);
        assertEquals(before + 2, column(0).chirps.size());

        // With every column removed, a tap on the header does nothing.
        for (Column c : new ArrayList<Column>(ColumnManager.the.columns()))
            ColumnManager.the.remove(c);
        // Idling runs the UI updates the removals posted; the click after it only has to pass
        // without throwing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        gallery().header.performClick();
    }

    @Test
    public void scrolling_down_loads_older_tweets_until_an_empty_page() throws Exception {
        // Posted before signing in, so the first load sees all 30.
        for (int i = 0; i < 30; i++)
            server.post("lunar", "Phase note " + i);
        open();
        Column home = column(0);
        // the first load is one page of 20
        assertEquals(20, home.chirps.size());
        TimelineView tv = gallery().timeline_views.get(0);
        Host.until("the end of the older tweets", () -> {
            // Each scroll reaches the end of the list and asks for an older page, until an empty
            // page sets no_more_older_chirps.
            tv.scroll_by(-1000);
            return home.no_more_older_chirps;
        });
        // 14 seeded and 30 posted, each once, the oldest last
        assertEquals(44, home.chirps.size());
        // The set of ids is also 44, so no status came in twice; the oldest seeded status is last
        // at index 43.
        assertEquals(44, new java.util.HashSet<Long>(home.idset).size());
        assertEquals(200001, home.chirps.get(43).id);

        // Blocking lunar with the last row at the top keeps the column's window in the list.
        Host.until("the last row at the top", () -> {
            tv.scroll_by(-1000);
            // first is the index of the top row, so size - 1 means the last row is at the top.
            return home.first == home.chirps.size() - 1;
        });
        // The newest chirp's author posted the 30 notes, so blocking removes them and first would
        // point past the end.
        nu.welriza.moondeck.util.MoreUtils.block_or_report_spam_dialog(true, ((Status) home.chirps.get(0).data).user, main);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tv.scroll_by(-1000);
        assertEquals(home.chirps.size() - 1, home.first);
    }

    @Test
    public void notifications_follow_the_column_settings_and_open_the_column() throws Exception {
        open();
        // The user has left the app, so its notifications are on.
        gallery().onWindowFocusChanged(false);
        server.post("perigee", "@moonfan look up!");
        server.post("lunar", "nothing for you");
        refresh(main);
        NotificationManager nm = (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Me notifies with light and no vibration; Home is set not to notify.
        Notification n = shadowOf(nm).getNotification(1066 + column(1).id);
        assertNotNull(n);
        // Lights are set in flags while vibration is absent from defaults.
        assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        assertNull(shadowOf(nm).getNotification(1066 + column(0).id));

        // getSavedIntent reads the intent held by the PendingIntent; starting MainActivity with it
        // selects Me at index 1.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(1, gallery().getSelectedItemPosition());
    }

    @Test
    public void columns_their_tweets_and_position_come_back_after_a_restart() throws Exception {
        open();
        Column home = column(0);
        TimelineView tv = gallery().timeline_views.get(0);
        while (home.first < 2)
            tv.scroll_by(-1000);
        // Ending the scroll saves the position under "first" in that column's preferences, which
        // the wait below reads.
        tv.scroll_listener.onScrollStateChanged(home, false);
        android.content.SharedPreferences position = App.context().getSharedPreferences("column_parameters_" + home.id, 0);
        Host.until("the position to be saved", () -> position.getInt("first", 0) == 2);
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Chirp c : home.chirps)
            ids.add(c.id);

        // A new process, with no network: everything comes from what was saved.
        server.down = true;
        ColumnManager.init();
        assertEquals("Home", column(0).title);
        assertEquals("Me", column(1).title);
        assertEquals("Direct Messages", column(2).title);
        ArrayList<Long> restored = new ArrayList<Long>();
        for (Chirp c : column(0).chirps)
            restored.add(c.id);
        // Same ids in the same order, and the saved position comes back as 2.
        assertEquals(ids, restored);
        assertEquals(2, column(0).first);
        assertEquals("New tables are up.", column(2).chirps.get(0).text);

        // The first refresh after it brings the new status and no repeat of the known ones.
        server.down = false;
        server.post("lunar", "after the restart");
        // A new MainActivity, as after a restart, is what this refresh runs on.
        refresh(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("after the restart", column(0).chirps.get(0).text);
        java.util.HashSet<Long> once = new java.util.HashSet<Long>();
        // HashSet.add returns false for an id it already holds, so a repeat fails with its id.
        for (Chirp c : column(0).chirps)
            assertTrue("twice: " + c.id, once.add(c.id));
    }

    @Test
    public void the_poll_alarm_polls_the_columns_that_are_due() throws Exception {
        open();
        // the alarm that signing in set
        assertEquals(1, Host.poll_alarms().size());

        new ColumnPreferences().set_poll_interval(column(1), 60);
        long id = server.post("lunar", "@moonfan polled?");
        // 16 minutes passes Home's 15-minute interval but not the 60 set for Me.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(16));
        // startCommand is called with flags 0 and start id 1, as the system would start the
        // service.
        Robolectric.buildService(PollService.class).create().startCommand(0, 1);
        // Home is due after 15 minutes; Me, at 60, is not.
        Host.until("the poll", () -> column(0).chirps.get(0).id == id);
        assertFalse(column(1).chirps.get(0).id == id);
    }
}
