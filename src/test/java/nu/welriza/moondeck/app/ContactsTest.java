/*
 * Checks contact syncing and the screens built on the synced contacts, each test signed in as
 * moonfan against a fresh StandIn server. sync asks ContactService for a forced refresh and brings
 * the service up through Host.serve, and names reads display names straight from the contacts
 * table, so later steps can compare with FRIENDS. The list, pad and compose tests chain activities
 * by hand: the intent one screen starts for a result builds the next screen, and that screen's
 * result code and intent are handed back with receiveResult. Robolectric does not run that round
 * trip itself.
 */
package nu.welriza.moondeck.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.util.ArrayList;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.compose.ComposeActivity;
import nu.welriza.moondeck.compose.ComposeIntent;
import nu.welriza.moondeck.contacts.ContactService;
import nu.welriza.moondeck.contacts.ContactSyncManager;
import nu.welriza.moondeck.contacts.ContactView;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.util.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends WithStandIn {
    MainActivity main;

    @Before
    public void sign_in() throws Exception {
        // main is needed by the pad test, which builds the pad from Host.toolbar(main, 1).
        main = Host.signed_in("moonfan", "crescent42").get();
    }


    /**
     * Gives display_name of each contact row in the cursor's order; with no readable database it
     * returns an empty list instead of failing. Cursor and database are both closed, so it can be
     * called again between assertions.
     */
    static ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<String>();
        SQLiteDatabase db = Database.readable_db();
        // null while the sync holds the database
        if (db == null)
            return names;
        // The cast picks the overload taking a list of ids; the test counts on null there giving
        // the whole table, as the check for 8 names shows.
        Cursor c = Database.ContactsTable.contacts(db, (ArrayList<Integer>) null, new String[] { "display_name" });
        while (c.moveToNext())
            names.add(c.getString(0));
        c.close();
        db.close();
        return names;
    }

    /**
     * Syncs as the service does when its alarm or a refresh starts it.
     */
    void sync() {
        // force_refresh only asks for the start; Host.serve brings up the ContactService, and its
        // own stopSelf is the sign that the sync ended.
        ContactService.force_refresh(App.context());
        ContactService service = (ContactService) Host.serve(ContactService.class);
        Host.until("the sync", () -> shadowOf(service).isStoppedBySelf());
        // Every later test leans on this count, so a sync that brought only some rows fails here
        // first.
        assertEquals(8, names().size());
    }

    /**
     * The names in alphabetical order; since whole toString() forms are compared, the table and
     * the list rows must come out in this same order.
     */
    static final String FRIENDS = "[apogee, crater, eclipse, hidden, lunar, moonfan, perigee, tidewatch]";

    @Test
    public void a_sync_brings_the_friends_and_refreshes_the_account() {
        sync();
        // seven friends, on one page, and the account itself
        assertEquals(FRIENDS, names().toString());
        // The avatar URL is the assertion message so a failure shows what was found; the bigger
        // size here differs from the normal one sign-in leaves.
        assertTrue(AccountManager.twt.avatar, AccountManager.twt.avatar.endsWith("moonfan_bigger.png"));
    }

    @Test
    public void a_sync_is_done_once_and_a_failed_one_is_tried_again() {
        // done[0] counts successful syncs and done[1] failed ones, as the listener reports them.
        final int[] done = new int[2];
        ContactSyncManager csm = new ContactSyncManager();
        csm.listener = new ContactSyncManager.Listener() {
            public void sync_done(boolean success, long when) {
                done[success ? 0 : 1]++;
            }

            public void sync_forced() {
            }

            public void sync_not_started() {
            }

            public void sync_started() {
            }
        };
        csm.start_sync(true);
        // Waiting for idle as well as a success lets the manager finish before its count is read.
        Host.until("the sync", () -> done[0] > 0 && csm.idle());
        // A second of main-looper time lets any repeated sync report, so a count of 1 shows the
        // sync ran once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, done[0]);
        assertEquals(8, names().size());

        // With the server down the forced sync fails; the fail count and a scheduled retry alarm
        // are how that failure shows.
        server.down = true;
        ContactService.force_refresh(App.context());
        Host.serve(ContactService.class);
        Host.until("the failure", () -> ContactSyncManager.get_fail_count() == 1);
        AlarmManager am = (AlarmManager) App.context().getSystemService(Context.ALARM_SERVICE);
        boolean retry = false;
        // The retry is an alarm whose pending intent carries ACTION_FORCE_REFRESH; other scheduled
        // alarms are ignored.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            retry |= ContactService.ACTION_FORCE_REFRESH.equals(shadowOf(a.operation).getSavedIntent().getAction());
        assertTrue(retry);
    }

    @Test
    public void the_list_shows_every_friend_by_name_and_opens_profiles() {
        // Built before any sync, so the contacts table has no rows yet.
        ContactsListActivity empty = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
        // an empty list asks for a sync
        assertEquals(ContactService.ACTION_FORCE_REFRESH, started_sync(empty).getAction());
        sync();
        // the window gains focus once shown, as on a phone
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class).setup().windowFocusChanged(true).get();
        // Eight child views means every contact row has been laid out.
        Host.until("the rows", () -> list.listview.getChildCount() == 8);
        ArrayList<String> shown = new ArrayList<String>();
        for (int i = 0; i < 8; i++)
            shown.add(((ContactView) list.listview.getChildAt(i)).tv.getText().toString());
        assertEquals(FRIENDS, shown.toString());
        // The first row's fiv view turning visible is taken as the avatars having arrived.
        Host.until("the avatars", () -> ((ContactView) list.listview.getChildAt(0)).fiv.getVisibility() == android.view.View.VISIBLE);

        // Position 4 is lunar in FRIENDS order, which the profile intent's screen_name must match.
        list.listview.performItemClick(list.listview.getChildAt(4), 4, list.listview.getItemIdAtPosition(4));
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals("lunar", profile.getStringExtra("screen_name"));

        shadowOf(list).clickMenuItem(R.id.MENU_ID_REFRESH);
        assertEquals(ContactService.ACTION_FORCE_REFRESH, started_sync(list).getAction());
    }

    /**
     * The start of the contact service among those the activity asked for, or null.
     */
    static Intent started_sync(Activity a) {
        // Each call takes started services off the shadow's queue, so a later call sees only newer
        // starts; starts of other services are skipped.
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null;)
            if (i.getComponent().getClassName().equals(ContactService.class.getName()))
                return i;
        return null;
    }

    static ContactView cell(ContactsPadActivity pad, int i) {
        // Four cells a row: i = 5 is row 5 / 4 = 1, cell 5 % 4 = 1.
        return (ContactView) ((TableRow) pad.table_layout().getChildAt(i / 4)).getChildAt(i % 4);
    }

    @Test
    public void the_pad_keeps_its_contacts_picks_clears_and_looks_up() {
        sync();
        ActivityController<ContactsPadActivity> controller = Robolectric.buildActivity(ContactsPadActivity.class, Host.toolbar(main, 1)).setup();
        ContactsPadActivity pad = controller.get();
        // Right after a sync the pad's first cell holds the account itself and the second is
        // empty.
        assertEquals("moonfan", cell(pad, 0).contact.name);
        assertNull(cell(pad, 1).contact);

        // an empty cell picks from the list
        cell(pad, 1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(pad).getNextStartedActivityForResult();
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, pick.intent).setup().get();
        Host.until("the rows", () -> list.listview.getChildCount() == 8);
        list.listview.performItemClick(list.listview.getChildAt(4), 4, list.listview.getItemIdAtPosition(4));
        // The list's result is handed to the pad by hand, as if the picked screen had finished.
        shadowOf(pad).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("lunar", cell(pad, 1).contact.name);

        // a tap opens the profile
        cell(pad, 1).performClick();
        assertEquals("lunar", shadowOf(pad).getNextStartedActivity().getStringExtra("screen_name"));

        // kept across a restart
        controller.pause().stop().destroy();
        // Built without an intent after the first one was destroyed, so cell 1 holds lunar only if
        // the pad kept it beyond that instance.
        ContactsPadActivity again = Robolectric.buildActivity(ContactsPadActivity.class).setup().get();
        assertEquals("lunar", cell(again, 1).contact.name);

        // Clear, from a cell's menu
        again.onCreateContextMenu(new com.android.internal.view.menu.ContextMenuBuilder(again), cell(again, 1), null);
        again.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(ContactsPadActivity.MENU_CLEAR));
        assertNull(cell(again, 1).contact);

        again.profile_lookup().setText("owl");
        // Enter in the lookup field opens the typed name's profile, even one not among the
        // contacts.
        again.profile_lookup().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("owl", shadowOf(again).getNextStartedActivity().getStringExtra("screen_name"));
    }

    @Test
    public void composing_picks_a_contact_into_the_text() {
        sync();
        ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, ComposeIntent.tweet(App.context(), "Hi ")).setup().get();
        c.add_contact().performClick();
        ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
        ContactsPadActivity pad = Robolectric.buildActivity(ContactsPadActivity.class, asked.intent).setup().get();
        // the pad's own contacts, or all of them through "All friends"
        pad.all_friends().performClick();
        ShadowActivity.IntentForResult pick = shadowOf(pad).getNextStartedActivityForResult();
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, pick.intent).setup().get();
        Host.until("the rows", () -> list.listview.getChildCount() == 8);
        // Position 6 is perigee.
        list.listview.performItemClick(list.listview.getChildAt(6), 6, list.listview.getItemIdAtPosition(6));
        shadowOf(pad).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The pad's result goes on to the compose screen, which appends "@perigee " to the text it
        // started with.
        shadowOf(c).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals("Hi @perigee ", c.tweet().getText().toString());
    }
}
