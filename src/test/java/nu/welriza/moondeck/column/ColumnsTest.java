/*
 * Covers adding, editing and removing columns through the app's screens. An add goes from
 * AddColumnActivity to a NewColumnActivity preview, whose "Add column" intent is handed to
 * MainActivity through newIntent; ColumnManager.init then reloads the columns from storage to
 * prove what was kept. The MainActivity controller is built signed in before each test and shared
 * by the helpers, and Host.until waits for previews to fill.
 */
package nu.welriza.moondeck.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.AddColumnActivity;
import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.MainActivity;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.twitter.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class ColumnsTest extends WithStandIn {
    ActivityController<MainActivity> main;

    @Before
    public void sign_in() throws Exception {
        main = Host.signed_in("moonfan", "crescent42");
    }


    /**
     * The screen the main screen's "+" button opens.
     */
    AddColumnActivity add_column_screen() {
        return Robolectric.buildActivity(AddColumnActivity.class, Host.toolbar(main.get(), 2)).setup().get();
    }

    /**
     * Opens the preview that activity started, waits for it to fill, and adds the column.
     */
    Column preview_and_add(Activity from) {
        // The preview intent is read off from, so the caller must have just tapped a row or entry
        // that starts a preview.
        NewColumnActivity preview = Robolectric.buildActivity(NewColumnActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        Column column = preview_column(preview);
        Host.tap(preview, "Add column");
        // main receives the intent the preview started, as it would through onNewIntent; the count
        // of columns in ColumnManager reflects it.
        main.newIntent(shadowOf(preview).getNextStartedActivity());
        return column;
    }

    static Column preview_column(NewColumnActivity preview) {
        // A one-element array lets the lambda hand the column out, since a lambda can only capture
        // effectively final locals.
        final Column[] column = new Column[1];
        Host.until("the preview to fill", () -> {
            // Child 1 of the content root's first child is the ColumnGallery; a change to the
            // preview's layout order breaks this cast.
            column[0] = ((ColumnGallery) ((ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getActiveColumn();
            // Ready means a column exists, has stopped polling and holds a chirp; a preview whose
            // result is empty never satisfies this wait.
            return column[0] != null && !column[0].polling && !column[0].chirps.isEmpty();
        });
        return column[0];
    }

    @Test
    public void a_list_from_the_add_column_screen_is_previewed_added_selected_and_kept() {
        AddColumnActivity add = add_column_screen();
        // another owner's list reads owner/slug
        Host.tap(add, "lunar/tides");
        Column list = preview_and_add(add);
        for (Chirp c : list.chirps)
            assertEquals("tidewatch", c.user);
        // Three default columns plus the list give 4, and the new column is selected at index 3.
        assertEquals(4, ColumnManager.the.columns().size());
        assertEquals(3, ColumnManager.the.gallery.get().getSelectedItemPosition());
        assertEquals("lunar/tides", ColumnManager.the.gallery.get().getActiveColumn().title);

        // init rebuilds the columns from storage, so the checks below read what was saved,
        // including the list's id kept as a string in query2.
        ColumnManager.init();
        Column kept = ColumnManager.the.columns().get(3);
        assertEquals(Column.LIST, kept.type);
        assertEquals("lunar/tides", kept.title);
        assertEquals("502", kept.query2);
    }

    @Test
    public void a_search_typed_or_saved_holds_only_matching_tweets() {
        AddColumnActivity add = add_column_screen();
        Host.tap(add, "#moon");
        Column saved = preview_and_add(add);
        assertEquals(Column.SEARCH, saved.type);
        EditText box = Host.first(add.getWindow().getDecorView(), EditText.class);
        box.setText("tide");
        // Enter in the search box starts a preview for the typed text, just like tapping a
        // saved-search row.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Column typed = preview_and_add(add);
        assertEquals("tide", typed.title);
        for (Chirp c : saved.chirps)
            assertTrue(c.text, c.text.toLowerCase().contains("#moon"));
        for (Chirp c : typed.chirps)
            assertTrue(c.text, c.text.toLowerCase().contains("tide"));
        // The three default columns plus the saved and the typed search.
        assertEquals(5, ColumnManager.the.columns().size());
    }

    @Test
    public void with_two_accounts_the_accounts_come_first() {
        // The accounts_activity extra opens LoginActivity for managing accounts, where a second
        // account is signed in.
        nu.welriza.moondeck.app.LoginActivity accounts = Robolectric.buildActivity(nu.welriza.moondeck.app.LoginActivity.class,
                new Intent().putExtra("accounts_activity", true)).setup().get();
        Host.sign_in(accounts, 2, "lunar", "tides");
        AddColumnActivity add = add_column_screen();
        // With two accounts the add screen lists the accounts first; tapping one starts another
        // AddColumnActivity for that account.
        Host.tap(add, "lunar");
        AddColumnActivity lunars = Robolectric.buildActivity(AddColumnActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        Host.tap(lunars, "Mentions");
        Column mentions = preview_and_add(lunars);
        assertEquals("@lunar", mentions.title);
        assertEquals("lunar", mentions.account.screen_name);
        for (Chirp c : mentions.chirps)
            assertTrue(c.text.contains("@lunar"));
    }

    @Test
    public void tag_links_and_profile_rows_reach_the_same_preview() throws Exception {
        Intent tag = new Intent(Intent.ACTION_VIEW, Uri.parse("moondeck://tag/tide"));
        // The tag link resolves through the manifest to NewColumnActivity, the same preview the
        // add screen uses.
        assertEquals(NewColumnActivity.class.getName(),
                App.context().getPackageManager().resolveActivity(tag, 0).activityInfo.name);
        Column search = preview_column(Robolectric.buildActivity(NewColumnActivity.class, tag).setup().get());
        assertEquals("#tide", search.title);
        assertEquals(1, search.chirps.size());

        User lunar = new User();
        lunar.id = 1002;
        lunar.screen_name = "lunar";
        Column followers = preview_column(Robolectric.buildActivity(NewColumnActivity.class, NewColumnActivity.followers(lunar)).setup().get());
        // The title uses a right single quotation mark, so a plain apostrophe would not match.
        assertEquals("lunar\u2019s Followers", followers.title);
        assertEquals(2, followers.chirps.size());
        Column tweets = preview_column(Robolectric.buildActivity(NewColumnActivity.class, NewColumnActivity.timeline(lunar)).setup().get());
        for (Chirp c : tweets.chirps)
            assertEquals("lunar", ((nu.welriza.moondeck.twitter.Status) c.data).user.screen_name);
    }

    @Test
    public void edit_column_changes_its_settings_and_remove_takes_it_away_for_good() {
        ColumnGallery gallery = ColumnManager.the.gallery.get();
        Column home = gallery.getActiveColumn();
        // This menu item opens EditColumnActivity for the active column, here Home.
        shadowOf(main.get()).clickMenuItem(R.id.MENU_ID_NOTIFICATIONS);
        EditColumnActivity edit = Robolectric.buildActivity(EditColumnActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals("Home", edit.header().getText().toString());
        ColumnPreferences prefs = new ColumnPreferences();

        assertFalse(edit.notify_button().on);
        edit.notify_button().performClick();
        // Each control writes straight through to ColumnPreferences, so its keys are read back at
        // once.
        assertTrue(prefs.get_boolean(home, "ne"));
        edit.sound().performClick();
        assertTrue(prefs.get_boolean(home, "sound_enabled"));
        edit.seekbar().setProgress(9);
        assertEquals(30, prefs.poll_interval(home.id));
        assertEquals("Check every 30 minutes", edit.update_text().getText().toString());
        // Letting go of the bar at 3 minutes re-plans polling every 3 minutes.
        edit.seekbar().setProgress(0);
        // setProgress does not call onStopTrackingTouch, and re-planning happens there, so the
        // listener is called directly.
        shadowOf(edit.seekbar()).getOnSeekBarChangeListener().onStopTrackingTouch(edit.seekbar());
        // 3 minutes is 3 × 60 × 1000 = 180,000 ms.
        assertEquals(3 * 60 * 1000, Host.poll_alarms().get(0).interval);

        edit.sound_choice().performClick();
        // The sound choice opens the system ringtone picker for a result; the result fed back
        // below carries the picked URI that is then stored for the column.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, prefs.get_ringtone_uri(home));
        edit.done().performClick();
        assertTrue(edit.isFinishing());

        // Remove the Me column.
        gallery.setSelection(1);
        shadowOf(main.get()).clickMenuItem(R.id.MENU_ID_NOTIFICATIONS);
        EditColumnActivity edit_me = Robolectric.buildActivity(EditColumnActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Removing Me leaves two columns in both the manager and the gallery's views, and init
        // shows the removal was stored, with Direct Messages moving up to index 1.
        edit_me.remove().performClick();
        assertEquals(2, ColumnManager.the.columns().size());
        assertEquals(2, gallery.timeline_views.size());
        ColumnManager.init();
        assertEquals(2, ColumnManager.the.columns().size());
        assertEquals("Direct Messages", ColumnManager.the.columns().get(1).title);
        assertNotNull(ColumnManager.the.home_column());
    }
}
