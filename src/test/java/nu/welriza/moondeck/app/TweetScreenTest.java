/*
 * Drives TweetActivity through Robolectric after signing in and waiting for the columns to fill,
 * opening each tweet the way a tap on its chirp does. The helpers turn the screen into plain
 * values (link targets, picture counts, menu titles) and pick menu items by title, so each test
 * asserts on what a user would see or start. Work that reaches the server is run by Host.serve on
 * TaskService and awaited with Host.until, so the asserts follow the server's answer rather than
 * the tap. The static main field is replaced before every test and read by open.
 */
package nu.welriza.moondeck.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.Column;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.task.TaskService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;


@RunWith(RobolectricTestRunner.class)
public class TweetScreenTest extends WithStandIn {
    /**
     * Static so the static helpers can reach it; sign_in assigns a fresh activity before each
     * test.
     */
    static MainActivity main;

    @Before
    public void sign_in() throws Exception {
        main = Host.signed_in("moonfan", "crescent42").get();
        // open only searches chirps already in a column, so the columns must be filled before any
        // tweet is opened by id.
        Host.filled();
    }


    /**
     * The tweet screen that a tap on a chirp in a column opens.
     */
    static TweetActivity open(long id) {
        // The first matching chirp across the columns wins, so an id held by two columns opens
        // with the first column's account; an id in no loaded column ends in the AssertionError
        // below.
        for (Column column : ColumnManager.the.columns())
            for (Chirp c : column.chirps)
                if (c.id == id) {
                    c.onClick(main, column.account);
                    // getNextStartedActivity takes the intent off Robolectric's queue, so each
                    // open reads only what this click started.
                    Intent started = shadowOf(main).getNextStartedActivity();
                    // setup runs create, start and resume, so the screen is laid out before any
                    // assert reads its views.
                    return Robolectric.buildActivity(TweetActivity.class, started).setup().get();
                }
        throw new AssertionError("no chirp " + id);
    }

    static ArrayList<String> links(TweetActivity t) {
        ArrayList<String> urls = new ArrayList<String>();
        // Only URLSpan targets are collected; clickable spans of other kinds are left out, which
        // the first test relies on when it counts them by difference.
        for (URLSpan span : ((Spanned) t.tweet().getText()).getSpans(0, t.tweet().length(), URLSpan.class))
            urls.add(span.getURL());
        return urls;
    }

    static int images(TweetActivity t) {
        int n = 0;
        // Counts pictures, not rows: each child of background_images is a row and its children are
        // the pictures, so rows of 2 and 1 give 3.
        for (int i = 0; i < t.background_images().getChildCount(); i++)
            n += ((ViewGroup) t.background_images().getChildAt(i)).getChildCount();
        return n;
    }

    /**
     * The menu the "more" button opens, as the framework builds it.
     */
    static ContextMenuBuilder more_menu(TweetActivity t) {
        ContextMenuBuilder menu = new ContextMenuBuilder(t);
        // The more button is passed as the target view and null as the menu info, so the items are
        // only what onCreateContextMenu adds for that view.
        t.onCreateContextMenu(menu, t.more(), null);
        return menu;
    }

    static ArrayList<String> titles(Menu menu) {
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    static void choose(TweetActivity t, Menu menu, String title) {
        // Matches the first item whose title is exactly equal and hands it to
        // onContextItemSelected as a tap would; an unknown title fails with the titles that were
        // offered.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                t.onContextItemSelected(menu.getItem(i));
                return;
            }
        throw new AssertionError("no item " + title + " in " + titles(menu));
    }

    @Test
    public void a_tweet_shows_its_author_text_links_source_and_age() {
        TweetActivity t = open(200002);
        assertEquals("Tide Watch", t.fullname().getText().toString());
        // the short link shows as the link it stands for, and opens it
        assertEquals("High water 06:12, low water 12:30. Tables: example.org/tides/porto", t.tweet().getText().toString());
        // URLSpan is a subclass of ClickableSpan, so subtracting the URLSpan count leaves only
        // clickable spans of other kinds; exactly one must remain, for the expanded short link.
        assertEquals(1, ((Spanned) t.tweet().getText()).getSpans(0, t.tweet().length(), ClickableSpan.class).length - links(t).size());
        // The date line ends with the status's source.
        assertTrue(t.date().getText().toString().endsWith(" via web"));
        assertEquals("9 hours ago", t.vague_date().getText().toString());

        TweetActivity mentions = open(200003);
        assertTrue(links(mentions).contains("moondeck://at/lunar"));
        assertTrue(links(mentions).contains("moondeck://at/eclipse"));
        assertTrue(links(open(200001)).contains("moondeck://tag/moon"));

        // A direct message swaps the reply icon for the DM drawable and hides the star as
        // INVISIBLE, which keeps its space in the layout, unlike GONE.
        TweetActivity dm = open(200103);
        assertEquals(R.drawable.iconlarge_dm, shadowOf(dm.reply().getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, dm.fave().getVisibility());
    }

    @Test
    public void the_conversation_bar_loads_the_tweets_answered_up_to_the_first() {
        TweetActivity t = open(200005);
        assertEquals(View.VISIBLE, t.conversation().getVisibility());
        // The wait keys on the bar hiding itself once the conversation has loaded.
        t.conversation().performClick();
        Host.until("the conversation", () -> t.conversation().getVisibility() == View.GONE);
        ViewGroup parent = (ViewGroup) t.conversation().getParent();
        // The loaded tweets go into the last child of the bar's parent; three rows, with the
        // earliest tweet of the chain at index 2.
        ViewGroup list = (ViewGroup) parent.getChildAt(parent.getChildCount() - 1);
        assertEquals(3, list.getChildCount());
        assertEquals("Anyone up for the eclipse trip? @lunar @eclipse",
                ((android.widget.TextView) ((ViewGroup) list.getChildAt(2)).getChildAt(0)).getText().toString());

        // A tweet that answers nothing shows no bar at all.
        assertEquals(View.GONE, open(200001).conversation().getVisibility());
    }

    @Test
    public void the_star_favourites_and_unfavourites_as_the_server_answers() {
        TweetActivity t = open(200001);
        assertEquals(R.drawable.iconlarge_favourite, shadowOf(t.fave().getDrawable()).getCreatedFromResId());
        t.fave().performClick();
        // The star stays disabled while the request is pending; the waits below end when it is
        // enabled again.
        assertFalse(t.fave().isEnabled());
        // The favourite only reaches the server once TaskService runs the queued work.
        Host.serve(TaskService.class);
        Host.until("the favourite", () -> t.fave().isEnabled());
        // Checks the server's record for the account as well as the icon.
        assertTrue(server.favorited("moonfan", 200001));
        assertEquals(R.drawable.iconlarge_favourite_on, shadowOf(t.fave().getDrawable()).getCreatedFromResId());
        // Same flow in reverse: a second tap unfavourites and the plain icon returns.
        t.fave().performClick();
        Host.serve(TaskService.class);
        Host.until("the unfavourite", () -> t.fave().isEnabled());
        assertFalse(server.favorited("moonfan", 200001));
        assertEquals(R.drawable.iconlarge_favourite, shadowOf(t.fave().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pictures_behind_links_and_media_show_under_the_tweet() {
        TweetActivity media = open(200006);
        // Pictures arrive asynchronously, so the count is awaited rather than asserted at once.
        Host.until("the media picture", () -> images(media) == 1);
        // a set of two, and one single photo by its short link
        TweetActivity flickr = open(200007);
        Host.until("the flickr pictures", () -> images(flickr) == 3);
        TweetActivity others = open(200008);
        Host.until("the imgur and instagr.am pictures", () -> images(others) == 2);
        // Picture 0 of row 0; tapping it starts an ACTION_VIEW intent rather than showing anything
        // in place.
        ImageView first = (ImageView) ((ViewGroup) others.background_images().getChildAt(0)).getChildAt(0);
        first.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(others).getNextStartedActivity().getAction());
    }

    @Test
    public void a_located_tweet_tells_the_walk_from_the_last_known_place() {
        // commit writes synchronously, so the saved place is there when the screen builds; the lat
        // and lon keys are what the walking line reads.
        App.context().getSharedPreferences("last_known_location", Context.MODE_PRIVATE).edit()
                .putFloat("lat", 50.8200f).putFloat("lon", -0.1372f).commit();
        TweetActivity t = open(200009);
        assertEquals(View.VISIBLE, t.walking_distance().getVisibility());
        // Matches "minute" or "minutes", so a one-minute walk passes too; on failure the message
        // shows the actual text.
        assertTrue(t.walking_distance().getText().toString(), t.walking_distance().getText().toString().matches("Walk here in \\d+ minutes?"));
        // A tweet without a location hides the walking line even with a place saved.
        assertEquals(View.GONE, open(200001).walking_distance().getVisibility());
    }

    @Test
    public void the_more_menu_acts_on_the_tweet() {
        TweetActivity own = open(200003);
        ContextMenuBuilder menu = more_menu(own);
        // containsAll, so extra items in the menu do not fail the check.
        assertTrue(titles(menu).containsAll(java.util.Arrays.asList("Reply all", "Share", "Open URL", "Translate", "Copy", "Copy URL", "Delete tweet")));

        choose(own, menu, "Share");
        Intent share = shadowOf(own).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the status URL built from the author's screen name and the
        // status id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://twitter.com/moonfan/status/200003"));
        choose(own, menu, "Open URL");
        assertEquals("http://twitter.com/moonfan/status/200003", shadowOf(own).getNextStartedActivity().getDataString());
        choose(own, menu, "Reply all");
        // Reply all passes every mentioned name, each followed by a space, in the "reply_all"
        // extra.
        assertEquals("@lunar @eclipse ", shadowOf(own).getNextStartedActivity().getStringExtra("reply_all"));

        ClipboardManager clip = (ClipboardManager) App.context().getSystemService(Context.CLIPBOARD_SERVICE);
        choose(own, menu, "Copy");
        assertEquals("Anyone up for the eclipse trip? @lunar @eclipse", clip.getText().toString());
        choose(own, menu, "Copy URL");
        // Copy URL first puts the long status URL on the clipboard, then replaces it with a
        // shortened link once that arrives; both states are checked.
        assertEquals("http://twitter.com/moonfan/status/200003", clip.getText().toString());
        Host.until("the short link", () -> clip.getText().toString().startsWith("http://bit.ly/"));

        choose(own, menu, "Translate");
        // The translation is rendered into the same TextView, with the expected text equal to the
        // original; the check after it shows mention links are rebuilt on the new text.
        Host.until("the translation", () -> own.tweet().getText().toString().equals("Anyone up for the eclipse trip? @lunar @eclipse"));
        assertTrue(links(own).contains("moondeck://at/lunar"));

        choose(own, menu, "Delete tweet");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After TaskService runs the delete, the server no longer has the tweet, the screen
        // finishes and the home column holds no chirp with that id.
        Host.serve(TaskService.class);
        Host.until("the delete", () -> server.tweet(200003) == null);
        assertTrue(own.isFinishing());
        for (Chirp c : ColumnManager.the.home_column().chirps)
            assertFalse(c.id == 200003);
    }

    @Test
    public void a_message_offers_no_url_and_one_sent_can_be_deleted() {
        TweetActivity received = open(200103);
        // A direct message has no status URL, so "Open URL" is left out of its menu.
        assertFalse(titles(more_menu(received)).contains("Open URL"));
        // A sent message offers Delete tweet, confirmed through the same dialog as a status.
        TweetActivity sent = open(200102);
        ContextMenuBuilder menu = more_menu(sent);
        assertTrue(titles(menu).contains("Delete tweet"));
        choose(sent, menu, "Delete tweet");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.serve(TaskService.class);
        // Success is the server holding no message from the account.
        Host.until("the delete", () -> server.dms_from("moonfan").isEmpty());
    }

    @Test
    public void blocking_asks_then_blocks_from_each_account_and_clears_the_columns() {
        TweetActivity own = open(200015);
        MenuBuilder own_menu = new MenuBuilder(own);
        own.onCreateOptionsMenu(own_menu);
        // On one's own tweet the options menu is empty, so there is nothing to block or report
        // against oneself.
        assertEquals(0, own_menu.size());

        TweetActivity t = open(200012);
        MenuBuilder menu = new MenuBuilder(t);
        t.onCreateOptionsMenu(menu);
        // Two items: block user and report spam.
        assertEquals(2, menu.size());
        t.onOptionsItemSelected(menu.findItem(R.id.MENU_ID_BLOCK_USER));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Really block perigee?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted: the screen finishes and the
        // home column loses the user's chirps before the server is told.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(t.isFinishing());
        for (Chirp c : ColumnManager.the.home_column().chirps)
            assertFalse(c.user.equals("perigee"));
        Host.serve(TaskService.class);
        Host.until("the block", () -> server.blocked("moonfan", "perigee"));

        // A report that no account could send is told as a failure.
        server.down = true;
        // With server.down set, every request fails, and the report's failure surfaces as a
        // notification with a fixed text.
        t.onOptionsItemSelected(menu.findItem(R.id.MENU_ID_REPORT_SPAM));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.serve(TaskService.class);
        Host.until("the failure", () -> Host.notification("Failed reporting perigee as spam.") != null);
    }

    static void touch(View v, int action, long ms) {
        // Advances the main looper's clock by ms first, so callbacks due by then, such as a
        // long-press check, fire before the event; the event is then sent at (100, 40) with the
        // current uptime.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        v.onTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, 100, 40, 0));
    }

    @Test
    public void a_hold_on_a_row_long_presses_it_only_after_its_own_timeout() {
        View timeline = Host.first(main.getWindow().getDecorView(), nu.welriza.moondeck.column.TimelineView.class);
        int timeout = android.view.ViewConfiguration.getLongPressTimeout();
        // A tap, then soon after a hold that is over a row by the time the tap's timeout ends.
        touch(timeline, android.view.MotionEvent.ACTION_DOWN, 0);
        touch(timeline, android.view.MotionEvent.ACTION_UP, 0);
        // With timeout T, the tap goes down and up at 0 and the hold goes down at T/2, then moves
        // 150 ms later.
        touch(timeline, android.view.MotionEvent.ACTION_DOWN, timeout / 2);
        touch(timeline, android.view.MotionEvent.ACTION_MOVE, 150);
        // Now at T + 150: the tap's own check would have been due at T, the hold's is due at 1.5T,
        // so nothing may be long pressed yet. With T = 400 that is 550 against a due time of 600.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(timeout / 2));
        assertNull(main.long_pressed_chirp);
        // Now at 1.5T + 150, past the hold's due time (750 against 600 for T = 400), so the row
        // under the hold is long pressed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(timeout / 2));
        assertEquals(ColumnManager.the.home_column().chirps.get(0), main.long_pressed_chirp);
    }
}
