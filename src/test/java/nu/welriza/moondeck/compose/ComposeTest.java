/*
 * Tests the compose screen's sending paths: the character counter and kept drafts, replies and
 * replies to oneself, direct messages, retweets, posting from several accounts, retries after
 * failures and a lost network, chosen places, and the mode a failed composition reopens in. Each
 * test starts from a signed-in main screen with filled columns. Screens come either from the
 * toolbar's compose intent or from the reply and retweet buttons of a TweetActivity found by chirp
 * id. send taps Send and runs PostalService, and the conditions passed to Host.until read the
 * server's records for each account, newest first.
 */
package nu.welriza.moondeck.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.MainActivity;
import nu.welriza.moondeck.app.TweetActivity;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest extends WithStandIn {
    /**
     * The main screen from sign-in; each from_toolbar call reads a fresh compose intent from its
     * toolbar.
     */
    ActivityController<MainActivity> main;

    @Before
    public void sign_in() throws Exception {
        main = Host.signed_in("moonfan", "crescent42");
        // tweet_screen looks up chirps such as 200004 in the columns, so those ids must be present
        // after this call.
        Host.filled();
    }


    /**
     * The compose screen that the main screen's compose button opens.
     */
    ComposeActivity from_toolbar() {
        return from_toolbar_controller().get();
    }

    ActivityController<ComposeActivity> from_toolbar_controller() {
        // Builds a new screen on every call from the intent Host.toolbar gives for index 0; the
        // controller form lets a test finish, destroy or save that screen.
        return Robolectric.buildActivity(ComposeActivity.class, Host.toolbar(main.get(), 0)).setup();
    }

    static ComposeActivity open(Intent i) {
        return Robolectric.buildActivity(ComposeActivity.class, i).setup().get();
    }

    /**
     * Taps Send and runs the posting service.
     */
    static void send(ComposeActivity c) {
        c.send_btn().performClick();
        // Tests that tap Send themselves, because a dialog or another activity comes in between,
        // call Host.serve(PostalService.class) afterwards in the same way.
        Host.serve(PostalService.class);
    }

    /**
     * The tweet screen for a status or message in a column, as a tap on it opens it.
     */
    static TweetActivity tweet_screen(long id) {
        // Searches columns in order and returns the first chirp with the id, so an id shown in two
        // columns opens with the first column's account.
        for (nu.welriza.moondeck.column.Column column : ColumnManager.the.columns())
            for (Chirp c : column.chirps)
                if (c.id == id)
                    return Robolectric.buildActivity(TweetActivity.class, c.intent(App.context(), column.account)).setup().get();
        throw new AssertionError("no chirp " + id);
    }

    @Test
    public void a_tweet_counts_down_posts_and_heads_home_and_an_unsent_one_is_kept() {
        ComposeActivity c = from_toolbar();
        // The counter is 140 minus the text length: "Hello moon" has 10 characters, which gives
        // 130.
        assertEquals("140", c.count().getText().toString());
        c.tweet().setText("Hello moon");
        assertEquals("130", c.count().getText().toString());
        send(c);
        Host.until("the post", () -> ColumnManager.the.home_column().chirps.get(0).text.equals("Hello moon"));
        assertEquals("Hello moon", server.tweets_by("moonfan").get(0).raw);

        // A second toolbar screen starts empty because the first one was sent; text left on a
        // screen that is finished and destroyed unsent shows up in the next one.
        ActivityController<ComposeActivity> draft = from_toolbar_controller();
        assertEquals("", draft.get().tweet().getText().toString());
        draft.get().tweet().setText("Half a thought");
        draft.get().finish();
        draft.pause().stop().destroy();
        assertEquals("Half a thought", from_toolbar().tweet().getText().toString());
    }

    @Test
    public void the_counter_goes_red_below_zero() {
        ComposeActivity c = from_toolbar();
        StringBuilder text = new StringBuilder();
        // 145 x's: the first 140 leave "0" in white (0xffffffff), and all 145 give "-5" in red
        // (0xffff0000).
        for (int i = 0; i < 145; i++)
            text.append('x');
        c.tweet().setText(text.toString().substring(0, 140));
        assertEquals("0", c.count().getText().toString());
        assertEquals(0xffffffff, c.count().getCurrentTextColor());
        c.tweet().setText(text);
        assertEquals("-5", c.count().getText().toString());
        assertEquals(0xffff0000, c.count().getCurrentTextColor());
    }

    @Test
    public void a_reply_answers_its_tweet_unless_the_name_is_removed_and_one_to_oneself_asks() {
        TweetActivity t = tweet_screen(200004);
        t.reply().performClick();
        ComposeActivity reply = open(shadowOf(t).getNextStartedActivity());
        assertEquals("@lunar ", reply.tweet().getText().toString());
        reply.tweet().append("see you there");
        send(reply);
        Host.until("the reply", () -> "@lunar see you there".equals(server.tweets_by("moonfan").get(0).raw));

        assertEquals(200004, server.tweets_by("moonfan").get(0).in_reply_to);

        t.reply().performClick();
        ComposeActivity plain = open(shadowOf(t).getNextStartedActivity());
        // setText replaces the prefilled "@lunar ", and with the name gone the post goes out with
        // in_reply_to 0.
        plain.tweet().setText("Train booked");
        send(plain);

        Host.until("the tweet", () -> "Train booked".equals(server.tweets_by("moonfan").get(0).raw));
        assertEquals(0, server.tweets_by("moonfan").get(0).in_reply_to);

        // Chirp 200015 belongs to the signed-in account, so Send first asks for confirmation; the
        // service runs only after the positive button, which is why send is not used here.
        TweetActivity own = tweet_screen(200015);
        own.reply().performClick();
        ComposeActivity to_me = open(shadowOf(own).getNextStartedActivity());
        to_me.tweet().append("and rising");
        to_me.send_btn().performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to reply to yourself?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.serve(PostalService.class);
        Host.until("the reply to myself", () -> server.tweets_by("moonfan").get(0).in_reply_to == 200015);
    }

    @Test
    public void a_direct_message_is_sent_and_shown_in_the_dm_column() {
        // Replying to chirp 200103 starts a direct message; the server records it as going to user
        // 1003, and column index 2 shows it first.
        TweetActivity dm = tweet_screen(200103);
        dm.reply().performClick();
        ComposeActivity c = open(shadowOf(dm).getNextStartedActivity());
        c.tweet().setText("Thanks for the tables");
        send(c);
        Host.until("the message", () -> !server.dms_from("moonfan").isEmpty() && server.dms_from("moonfan").get(0).text.equals("Thanks for the tables"));
        assertEquals(1003, server.dms_from("moonfan").get(0).to);
        Host.until("the dm column", () -> ColumnManager.the.columns().get(2).chirps.get(0).text.equals("Thanks for the tables"));
    }

    @Test
    public void a_retweet_goes_out_as_such_or_as_an_editable_rt_once_the_text_is_touched() {
        TweetActivity t = tweet_screen(200001);
        t.retweet().performClick();
        Intent retweet = shadowOf(t).getNextStartedActivity();
        // Sending the screen untouched posts a real retweet of 200001, not text.
        send(open(retweet));
        Host.until("the retweet", () -> server.tweets_by("moonfan").get(0).retweet_of == 200001);

        ComposeActivity rt = open(retweet);
        // Focus turns the field into editable "RT @lunar ..." text; once it is edited, the post is
        // plain text with retweet_of 0, although the intent is the same.
        rt.tweet().requestFocus();
        assertEquals("RT @lunar Full moon tonight, clear skies over the pier. #moon", rt.tweet().getText().toString());
        rt.tweet().append("!");
        send(rt);
        Host.until("the RT", () -> "RT @lunar Full moon tonight, clear skies over the pier. #moon!".equals(server.tweets_by("moonfan").get(0).raw));
        assertEquals(0, server.tweets_by("moonfan").get(0).retweet_of);
    }

    @Test
    public void chosen_accounts_each_post_and_a_failure_retries_only_its_account() {
        android.os.Bundle saved = new android.os.Bundle();
        // Saved while only one account exists; it is restored below after a second account signs
        // in.
        from_toolbar_controller().saveInstanceState(saved);
        nu.welriza.moondeck.app.LoginActivity accounts = Robolectric.buildActivity(nu.welriza.moondeck.app.LoginActivity.class,
                new Intent().putExtra("accounts_activity", true)).setup().get();
        Host.sign_in(accounts, 2, "lunar", "tides");
        // A screen saved with one account comes back with the default one chosen.
        ComposeActivity restored = Robolectric.buildActivity(ComposeActivity.class, Host.toolbar(main.get(), 0)).setup(saved).get();
        assertEquals(1, restored.cashregister().selected_accounts().size());
        ComposeActivity c = from_toolbar();
        // With two accounts the chooser is visible; tapping its child at index 1 adds the second
        // account to the default one, so both accounts post.
        assertEquals(android.view.View.VISIBLE, c.cashregister().getVisibility());
        c.cashregister().getChildAt(1).performClick();
        c.tweet().setText("Both of us");
        send(c);
        Host.until("both posts", () -> "Both of us".equals(server.tweets_by("moonfan").get(0).raw)
                && "Both of us".equals(server.tweets_by("lunar").get(0).raw));

        // The same again: now a duplicate for both. Only lunar is tried once more.
        ComposeActivity again = from_toolbar();
        again.cashregister().getChildAt(1).performClick();
        again.tweet().setText("Both of us");
        send(again);
        // The failure shows as a notification titled "Twitter did not update." with the server's
        // reason as its content text.
        Host.until("the failure", () -> Host.notification("Twitter did not update.") != null);
        Notification failed = Host.notification("Twitter did not update.");
        assertEquals("Status is a duplicate.", shadowOf(failed).getContentText().toString());

        // The notification reopens the failed text with both accounts still selected; a second tap
        // on index 1 leaves one, so only moonfan gets the edited text and lunar's newest post
        // stays unchanged.
        ComposeActivity edit = open(shadowOf(failed.contentIntent).getSavedIntent());
        assertEquals("Both of us", edit.tweet().getText().toString());
        assertEquals(2, edit.cashregister().selected_accounts().size());
        edit.tweet().setText("Both of us, again");
        edit.cashregister().getChildAt(1).performClick();
        send(edit);
        Host.until("the retry", () -> "Both of us, again".equals(server.tweets_by("moonfan").get(0).raw));
        assertEquals("Both of us", server.tweets_by("lunar").get(0).raw);
    }

    static android.net.NetworkInfo wifi(android.net.NetworkInfo.State state) {
        // An available Wi-Fi NetworkInfo, subtype 0, in the given state; mTypeName is set by
        // reflection so getTypeName returns "WIFI".
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, state);
        org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        return info;
    }

    @Test
    public void posts_that_fail_for_want_of_a_network_are_sent_when_it_returns() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo gone = wifi(android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(gone);
        // With no active network and the server down, both sends fail, and after one run of the
        // service TaskService.failures holds two entries.
        server.down = true;
        for (String text : new String[] { "First, offline", "Second, offline" }) {
            ComposeActivity c = from_toolbar();
            c.tweet().setText(text);
            c.send_btn().performClick();
        }
        Host.serve(PostalService.class);
        Host.until("both to fail", () -> nu.welriza.moondeck.task.TaskService.failures.size() == 2);

        server.down = false;
        android.net.NetworkInfo back = wifi(android.net.NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(back);
        // The network counts as back only with both the CONNECTED active info and the broadcast
        // carrying it. The condition runs PostalService on every check so that retried posts are
        // served, and it passes once both texts are among the posts, in either order.
        App.context().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION).putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, back));
        Host.until("the retries", () -> {
            Host.serve(PostalService.class);
            java.util.List<String> texts = new java.util.ArrayList<String>();
            for (standin.StandIn.Tweet t : server.tweets_by("moonfan"))
                texts.add(t.raw);
            return texts.contains("First, offline") && texts.contains("Second, offline");
        });
        assertTrue(nu.welriza.moondeck.task.TaskService.failures.isEmpty());
    }

    @Test
    public void a_chosen_place_stops_gps_and_keeps_its_coordinates() throws Exception {
        ComposeActivity c = from_toolbar();
        c.gps().performClick();
        // The place at 51.5, -0.5 is chosen while GPS is on; the later fix at 10, 20 must leave
        // both the coordinates and the "Pier" label in place.
        nu.welriza.moondeck.foursquare2.Venue pier = new nu.welriza.moondeck.foursquare2.Venue(
                new org.json.JSONObject("{\"id\":\"v1\",\"name\":\"Pier\",\"location\":{\"lat\":51.5,\"lng\":-0.5}}"));
        shadowOf(c).callOnActivityResult(ComposeActivity.REQUEST_GEO, android.app.Activity.RESULT_OK,
                new Intent().putExtra("place", new nu.welriza.moondeck.widget.PlacesAdapter.Place("Pier", 1, pier, null)));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(10);
        fix.setLongitude(20);
        fix.setAccuracy(500);
        shadowOf((android.location.LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(51.5f, c.comp.lat, 0);
        assertEquals("Pier", c.location().getText().toString());
    }

    @Test
    public void a_failed_composition_reopens_in_its_own_mode() {
        // One Intent is reused, so the text extra added for the retweet is still present for the
        // reply and the message, and each still maps to its own mode.
        Intent i = new Intent();
        assertEquals(ComposeIntent.MODE_TWEET, ComposeIntent.mode(new Composition.Tweet("x")));
        assertEquals(ComposeIntent.MODE_RETWEET, ComposeIntent.mode(new Composition.Retweet(i.putExtra("text", "x"))));
        assertEquals(ComposeIntent.MODE_REPLY, ComposeIntent.mode(new Composition.TwitterReply(i)));
        assertEquals(ComposeIntent.MODE_DM, ComposeIntent.mode(new Composition.DirectMessage(i)));
    }
}
