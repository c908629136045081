/*
 * Tests Column's paging rules directly, with no activity: a home Column bound to an account signed
 * in with xauth fetches pages from the server, and take merges a page by running dedupe before
 * append_chirps_to_new_list. The cases cover a gap marker when a full page stops short of
 * since_id, the repeat of the last known status being dropped, max_id below the oldest status, and
 * parsing of Facebook items.
 */
package nu.welriza.moondeck.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.twitter.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ColumnRulesTest extends WithStandIn {
    Column home;

    @Before
    public void sign_in() throws Exception {
        AccountManager.Account a = new AccountManager.Account(AccountManager.Account.twitter);
        a.xauth("moonfan", "crescent42");
        home = new Column(Column.HOME);
        home.account = a;
    }


    void take(ArrayList<Chirp> fetched) {
        // chirps is replaced by the list append_chirps_to_new_list returns rather than changed in
        // place.
        home.chirps = home.append_chirps_to_new_list(home.dedupe(fetched));
    }

    @Test
    public void a_full_page_short_of_the_last_known_status_leaves_a_gap() {
        take(home.fetch());
        long last_known = home.since_id;
        for (int i = 0; i < 250; i++)
            server.post("lunar", "Note " + i);
        ArrayList<Chirp> page = home.fetch();
        // 200 of the 250 new ones, and a gap marker after them
        assertEquals(201, page.size());
        assertTrue(page.get(200).data instanceof Chirp.Gap);
        assertEquals(last_known + 1, page.get(200).id);
        assertEquals(server.tweets_by("lunar").get(0).id, home.since_id);
    }

    @Test
    public void a_page_that_reaches_the_last_known_status_leaves_no_gap_and_repeats_are_dropped() {
        take(home.fetch());
        int before = home.chirps.size();
        for (int i = 0; i < 120; i++)
            server.post("lunar", "Note " + i);
        ArrayList<Chirp> page = home.fetch();
        // the 120 new ones and the last known status again, which dedupe drops
        assertEquals(121, page.size());
        take(page);
        assertEquals(before + 120, home.chirps.size());
        assertEquals(0, home.dedupe(new ArrayList<Chirp>(page)).size());
    }

    @Test
    public void older_pages_start_below_the_oldest_status_even_when_it_is_first() {
        Status s = new Status();
        s.id = 5000;
        s.created_at = new Date(2000000);
        s.user = new nu.welriza.moondeck.twitter.User();
        home.chirps.add(new Chirp(s));
        home.chirps.add(new Chirp(new Chirp.Gap(4000, new Date(1000000))));
        // The rows are a status at 5000 followed by a gap at 4000, yet max_id is 5000 - 1 = 4999,
        // taken from the status and not from the gap row after it.
        assertEquals(4999, home.max_id());
    }

    @Test
    public void facebook_items_keep_an_afternoon_hour_and_a_comment_lays_out() throws Exception {
        nu.welriza.moondeck.graph.Update u = new nu.welriza.moondeck.graph.Update(
                new org.json.JSONObject("{\"id\":\"1_2\",\"created_time\":\"2011-05-04T12:30:00+0000\"}"));
        // The stored time is 12:30 UTC in milliseconds; reading hour 12 as midnight would come out
        // 43,200,000 ms short.
        assertEquals(1304512200000L, u.created_time.getTime());
        nu.welriza.moondeck.facebook.Comment c = new nu.welriza.moondeck.facebook.Comment();
        c.id = "1_7";
        c.text = "Nice one";
        // A comment with only an id and text still builds a row containing its text.
        assertTrue(new Chirp(c).spannable().toString().contains("Nice one"));
    }
}
