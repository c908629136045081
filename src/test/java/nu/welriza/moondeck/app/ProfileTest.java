/*
 * Checks the profile screen, TwitterUserActivity, for a signed-in moonfan against a fresh StandIn
 * server whose users, follows and posts the tests read and change. profile builds the screen and
 * holds the test until the user, the relationship and the lists line have loaded, so each test
 * starts from a filled-in screen. Actions that change the server are checked on both sides: the
 * server's own record, through follows or blocked, and what the screen or the Home column shows
 * after a refresh. The spam report is carried out by bringing up TaskService with Host.serve.
 */
package nu.welriza.moondeck.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.column.NewColumnActivity;
import nu.welriza.moondeck.compose.ComposeActivity;
import nu.welriza.moondeck.task.TaskService;
import nu.welriza.moondeck.util.ImageCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;


@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends WithStandIn {
    MainActivity main;

    @Before
    public void sign_in() throws Exception {
        main = Host.signed_in("moonfan", "crescent42").get();
        Host.filled();
    }


    /**
     * A profile opened by screen name, once it has loaded and its relationship is known.
     */
    static TwitterUserActivity profile(Intent i) {
        TwitterUserActivity p = Robolectric.buildActivity(TwitterUserActivity.class, i).setup().get();
        // One's own profile has no following state to wait for, so myself() ends that part of the
        // check; lists text starting with "Loading" means that request has not come back.
        Host.until("the profile", () -> p.user != null && (p.myself() || p.following != null) && p.lists_tv != null
                && !p.lists_tv.getText().toString().startsWith("Loading"));
        return p;
    }

    static TwitterUserActivity profile(String screen_name) {
        return profile(TwitterUserActivity.intent(screen_name, null));
    }

    @Test
    public void a_profile_shows_the_user_and_the_friendship() {
        TwitterUserActivity lunar = profile("lunar");
        assertEquals("Luna Lovelace", lunar.fullname().getText().toString());
        assertEquals("lunar", lunar.screen_name().getText().toString());
        assertEquals("Tides, phases and tea. #moon", lunar.bio().getText().toString());
        assertEquals("Brighton", lunar.location().getText().toString());
        assertEquals("Following each other", lunar.following().getText().toString());

        // from an @name link in a tweet
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("moondeck://at/owl"));
        assertEquals(TwitterUserActivity.class.getName(), App.context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        TwitterUserActivity owl = profile(link);
        assertEquals("Night Owl", owl.fullname().getText().toString());
        assertEquals("Following you", owl.following().getText().toString());
        // For owl the location row is gone, not shown blank.
        assertEquals(View.GONE, owl.location().getVisibility());
    }

    @Test
    public void the_friendship_text_for_each_state() {
        TwitterUserActivity p = profile("lunar");
        String[] expected = { "You are mutually oblivious", "Following you", "You follow", "Following each other" };
        // The two bits of i pick the state: bit 2 sets following, bit 1 followed_by, so i = 1 is
        // "Following you" and i = 3 is both.
        for (int i = 0; i < 4; i++) {
            p.following = (i & 2) != 0;
            p.followed_by = (i & 1) != 0;
            assertEquals(expected[i], p.relationship_status());
        }
        // A loaded profile with neither follow must show the same text the bits give for i = 0.
        assertEquals("You are mutually oblivious", profile("newmoon").following().getText().toString());
    }

    @Test
    public void follow_and_unfollow_as_the_server_answers() {
        TwitterUserActivity owl = profile("owl");
        owl.follow().performClick();
        // The button being enabled again is what marks the follow request as answered.
        Host.until("the follow", () -> owl.follow().isEnabled());
        assertTrue(server.follows("moonfan", "owl"));
        assertEquals("Following each other", owl.following().getText().toString());
        // The unfollow icon shows the next tap will unfollow.
        assertEquals(R.drawable.iconlarge_unfollow, shadowOf(owl.follow().getDrawable()).getCreatedFromResId());
        long hoot = server.post("owl", "Hoot");
        // owl's post reaches Home only through a refresh, now that moonfan follows owl.
        ColumnManager.the.force_refresh();
        Host.until("owl in Home", () -> has(ColumnManager.the.home_column(), hoot));

        TwitterUserActivity hidden = profile("hidden");
        hidden.follow().performClick();
        // Unfollowing asks first, and only the positive button goes on.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning!", shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until("the unfollow", () -> !server.follows("moonfan", "hidden") && hidden.follow().isEnabled());
        assertEquals("You are mutually oblivious", hidden.following().getText().toString());
        long quiet = server.post("hidden", "Psst");
        long owl_again = server.post("owl", "Hoot hoot");
        ColumnManager.the.force_refresh();
        // owl's newer post arriving shows the refresh came back, so the missing quiet post is a
        // real result, not a refresh still running.
        Host.until("the refresh", () -> has(ColumnManager.the.home_column(), owl_again));
        assertFalse(has(ColumnManager.the.home_column(), quiet));
    }

    /**
     * Linear scan of the column's chirps for the id.
     */
    static boolean has(nu.welriza.moondeck.column.Column c, long id) {
        for (nu.welriza.moondeck.column.Chirp chirp : c.chirps)
            if (chirp.id == id)
                return true;
        return false;
    }

    @Test
    public void the_rows_open_the_users_columns() {
        TwitterUserActivity me = profile("moonfan");
        assertEquals(View.GONE, me.toolbar().getVisibility());
        for (String row : new String[] { "Tweets", "Followers", "Following", "Favorites", "Mentions", "Direct Messages", "sky" })
            assertNotNull(row, Host.text(me.chirps(), row));
        Host.tap(me, "Followers");
        Intent followers = shadowOf(me).getNextStartedActivity();
        assertEquals(NewColumnActivity.class.getName(), followers.getComponent().getClassName());
        assertEquals("moonfan\u2019s Followers", followers.getStringExtra("title"));
        Host.tap(me, "Mentions");
        // On one's own profile Mentions starts a column of type 7; on lunar's profile below it
        // passes a search query instead.
        assertEquals(7, shadowOf(me).getNextStartedActivity().getIntExtra("type", -1));

        TwitterUserActivity lunar = profile("lunar");
        assertTrue(Host.text(lunar.chirps(), "Direct Messages") == null);
        Host.tap(lunar, "Mentions");
        assertEquals("@lunar", shadowOf(lunar).getNextStartedActivity().getStringExtra("query"));
        Host.tap(lunar, "tides");
        assertEquals("502", shadowOf(lunar).getNextStartedActivity().getStringExtra("query2"));
    }

    @Test
    public void mention_and_message_buttons_open_compose() {
        TwitterUserActivity lunar = profile("lunar");
        lunar.reply().performClick();
        Intent mention = shadowOf(lunar).getNextStartedActivity();
        assertEquals("@lunar ", mention.getStringExtra("text"));
        assertTrue(lunar.dm().isEnabled());
        lunar.dm().performClick();
        Intent dm = shadowOf(lunar).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), dm.getComponent().getClassName());
        assertEquals("lunar", dm.getStringExtra("screen_name"));
        // hidden's message button stays disabled, unlike lunar's.
        assertFalse(profile("hidden").dm().isEnabled());
    }

    @Test
    public void the_avatar_opens_the_full_size_picture() throws Exception {
        TwitterUserActivity lunar = profile("lunar");
        lunar.avatar().performClick();
        Intent image = shadowOf(lunar).getNextStartedActivity();
        assertEquals("http://a0.twimg.com/profile_images/1002/lunar.png", image.getStringExtra("url"));
        // A download that breaks off shows nothing, and the next opening fetches the picture again.
        server.cut = true;
        ImageActivity broken = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        // The serial executor runs tasks in turn, so this one runs once the download has ended.
        AtomicBoolean downloaded = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> downloaded.set(true));
        Host.until("the broken download", downloaded::get);
        // Idling the main looper lets the task's result reach the screen before the empty image is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(broken.iv.getDrawable());
        ImageActivity big = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        Host.until("the picture", () -> big.iv.getDrawable() != null);
        // 256 is the size StandIn.picture was asked for; the cached file having that picture's
        // byte length shows the second download was whole.
        assertEquals(256, ((BitmapDrawable) big.iv.getDrawable()).getBitmap().getWidth());
        assertEquals(StandIn.picture("/profile_images/1002/lunar.png", 256).length, ImageCache.cached_file(image.getStringExtra("url")).length());
    }

    @Test
    public void the_more_menu_and_block_act_on_the_user() {
        TwitterUserActivity lunar = profile("lunar");
        ContextMenuBuilder menu = new ContextMenuBuilder(lunar);
        lunar.onCreateContextMenu(menu, lunar.more(), null);
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Share", "Open URL", "Translate", "Copy", "Copy URL")));
        lunar.onContextItemSelected(menu.findItem(13));
        assertEquals("http://twitter.com/lunar", shadowOf(lunar).getNextStartedActivity().getDataString());
        lunar.onContextItemSelected(menu.findItem(nu.welriza.moondeck.util.MoreUtils.MODE_COPY));
        // Copy puts the bio on the clipboard, not the screen name.
        assertEquals("Tides, phases and tea. #moon", ((ClipboardManager) App.context().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        MenuBuilder options = new MenuBuilder(lunar);
        lunar.onCreateOptionsMenu(options);
        lunar.onOptionsItemSelected(options.findItem(R.id.MENU_ID_REPORT_SPAM));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Really report as spam?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.serve brings up TaskService, whose work the blocked check below waits for.
        Host.serve(TaskService.class);
        Host.until("the report", () -> server.blocked("moonfan", "lunar"));
        // Once reported the profile closes itself.
        assertTrue(lunar.isFinishing());
    }
}
