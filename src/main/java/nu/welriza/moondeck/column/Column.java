/*
 * Keeps one feed of chirps, newest first, for a single column type and account, and merges newer
 * and older pages into it. update() starts an UpdateThread that calls fetch() off the UI thread
 * and filters the result through dedupe(). It then posts update_ui() to the Handler and waits for
 * it; update_ui() rebuilds the list with append_chirps_to_new_list() and re-anchors first, last
 * and unread_count. fetch_older_chirps() pages backwards from max_id() in an AsyncTask and merges
 * the page on the UI thread. The threads share chirps, idset, the scroll indices and the since_id
 * cursors.
 */
package nu.welriza.moondeck.column;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.concurrent.RejectedExecutionException;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.facebook.Notification;
import nu.welriza.moondeck.facebook.Stream;
import nu.welriza.moondeck.graph.Update;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.net.TwitterRestClient;
import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.Status;
import nu.welriza.moondeck.util.Log;

public class Column {
    /**
     * Values stored in type; fetch(), fetch_older_chirps(), title() and the HOME/ME special cases
     * all switch on them.
     */
    public static final int HOME = 0;
    public static final int ME = 1;
    public static final int DIRECT_MESSAGES = 2;
    public static final int FAVORITES = 3;
    public static final int USER_TIMELINE = 4;
    public static final int LIST = 5;
    public static final int SEARCH = 6;
    public static final int MENTIONS = 7;
    public static final int FOLLOWERS = 8;
    public static final int FOLLOWING = 9;
    public static final int CONVERSATION = 10;
    public static final int TWITTER_HOME_TIMELINE = 11;
    public static final int FACEBOOK_NEWS_FEED = 12;
    public static final int FOURSQUARE_RECENT_CHECKINS = 13;
    static final int DEFAULT_POLL_INTERVAL = 15;
    public static final String BROADCAST_NOTIFY_POLL_SERVICE = "nu.welriza.moondeck.app.NOTIFY_POLL_SERVICE";
    public static final String BROADCAST_NEW_UNREAD_CHIRPS = "nu.welriza.moondeck.app.NEW_UNREAD_CHIRPS";
    public static final int FACEBOOK_PROFILE_FEED = 15;
    public String title;
    /**
     * Sorted by comparator, newest first. update_ui() replaces it with a whole new list instead of
     * editing it in place.
     */
    public ArrayList<Chirp> chirps = new ArrayList<Chirp>(20);
    public AccountManager.Account account;
    public int type = 0;
    /**
     * Passed to the gallery, notification manager and broadcasts to say which column an event
     * belongs to.
     */
    public int id = Integer.MAX_VALUE;
    /**
     * An index into chirps, not a separate tally: entries above it are unread. update_ui() moves
     * it to wherever the previously remembered entry ends up.
     */
    public int unread_count = 0;
    /**
     * Set when an older page comes back empty, to stop further paging. It is cleared again by a
     * non-empty page or by prune() dropping old entries.
     */
    boolean no_more_older_chirps;
    boolean buzz_enabled = true;
    /**
     * For HOME and ME, one past the last Status, so size() hides trailing gaps and other
     * non-status entries. Zero means no truncation.
     */
    int truncated_length = 0;
    /**
     * Guards update() against overlapping polls. The finally block of UpdateThread.run() clears
     * it.
     */
    boolean polling = false;
    int yoffset;
    ColumnPersistence persistence = null;
    /**
     * Held weakly so the column does not keep the gallery alive. Every use checks both the
     * reference and get() for null.
     */
    WeakReference<ColumnGallery> gallery;
    /**
     * Index of the top visible entry. prune() and update_ui() use it to find the same item in the
     * rebuilt list.
     */
    int first;
    int last;
    boolean fetching_older_chirps = false;
    /**
     * Ids of every entry currently held. dedupe() filters new pages against it, and prune()
     * removes ids so that pruned entries can come back.
     */
    HashSet<Long> idset = new HashSet<Long>();
    /**
     * Newest id seen from the main (or received) source, used as since_id on the next poll.
     * since_id_2 does the same for retweets in ME and for sent messages in DIRECT_MESSAGES.
     */
    long since_id = 0;
    long since_id_2 = 0;
    /**
     * A user id, search string or list owner, depending on type. FOLLOWERS, FOLLOWING, FAVORITES
     * and LIST parse it, and query2, as longs, and a non-numeric value throws.
     */
    String query;
    String query2;

    public Column(int type) {
        this.type = type;
    }

    /**
     * Orders newest first, with ties on time broken by larger id first. Example: times 100 and 90
     * give -1, so the time-100 chirp sorts ahead.
     */
    static Comparator<Chirp> comparator = new Comparator<Chirp>() {
        @Override
        public int compare(Chirp c1, Chirp c2) {
            if (c1.time < c2.time) return 1;
            if (c1.time > c2.time) return -1;
            if (c1.id < c2.id) return 1;
            if (c1.id > c2.id) return -1;
            return 0;
        };
    };

    boolean fb_enabled = true;
    boolean fsq_enabled = true;

    /**
     * Sorts in place. For HOME it also strips entries that follow a Gap. The inner next() that
     * finds a Status consumes it, so the outer loop resumes after that status. A second Gap
     * directly after a Gap is removed too.
     */
    private void sort(ArrayList<Chirp> chirps) {
        Collections.sort(chirps, comparator);
        if (type == HOME) {
            // drop everything between a gap marker and the next status
            ListIterator<Chirp> iter = chirps.listIterator();
            while (iter.hasNext()) {
                Chirp chirp = iter.next();
                if (chirp.data instanceof Chirp.Gap) {
                    while (iter.hasNext()) {
                        if (iter.next().data instanceof Status) {
                            break;
                        } else {
                            iter.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans from the end for the last Status. nextIndex() after previous() is that element's own
     * index. Example: size 5 with the last Status at index 2 gives truncated_length 3. If no
     * Status exists, the old value stays and is only clamped to the list size.
     */
    private void truncate(ArrayList<Chirp> chirps) {
        if (type == HOME || type == ME) {
            ListIterator<Chirp> iter = chirps.listIterator(chirps.size());

            while (iter.hasPrevious()) {
                Chirp chirp = iter.previous();
                if (chirp.data instanceof Status) {
                    truncated_length = iter.nextIndex()+1;
                    break;
                }
            }

            if (truncated_length > chirps.size()) {
                truncated_length = chirps.size();
            }
        }
    }

    /**
     * Builds a new list instead of touching this.chirps, so the caller can swap it in at once.
     * prune() still changes idset and no_more_older_chirps.
     */
    ArrayList<Chirp> append_chirps_to_new_list(ArrayList<Chirp> new_chirps) {
        ArrayList<Chirp> chirps = new ArrayList<Chirp>(this.chirps);
        if (!new_chirps.isEmpty()) {
            // Prepending and then sorting puts new entries into their time slots. Sorting is
            // skipped when nothing was added.
            chirps.addAll(0,new_chirps);
            sort(chirps);
        }
        // Runs before truncate() so that the truncation index is measured on the list that has
        // already been pruned.
        prune(chirps);
        truncate(chirps);
        return chirps;
    }

    /**
     * Edits and returns the list it is given. Entries whose id is already known are removed.
     * Stream, Update and Notification entries first replace the stored entry with the same id, so
     * edited posts refresh in place.
     */
    ArrayList<Chirp> dedupe(ArrayList<Chirp> chirps) {
        ListIterator<Chirp> iter = chirps.listIterator();
        while (iter.hasNext()) {
            Chirp chirp = iter.next();
            if (idset.contains(chirp.id)) {
                // Only these kinds can change under the same id, so only they overwrite the stored
                // copy. Any other duplicate is simply dropped.
                boolean stream = chirp.data instanceof Stream || chirp.data instanceof Update;
                boolean notification = chirp.data instanceof Notification;
                if (stream || notification) {
                    ListIterator<Chirp> iter2 = this.chirps.listIterator();
                    while (iter2.hasNext()) {
                        Chirp c = iter2.next();
                        if (c.id == chirp.id) {
                            chirp.avatar = c.avatar;
                            // Reuses the loaded avatar, but a notification whose avatar_url
                            // differs from the stored one gets a null avatar, so the new image is
                            // used.
                            if (notification && chirp.avatar_url() != null && chirp.avatar_url() != null
                                    && !chirp.avatar_url().equals(c.avatar_url())) {
                                chirp.avatar = null;
                            }
                            try {
                                iter2.set(chirp);
                            } catch (ConcurrentModificationException e) {
                                Log.w(e);
                            }
                        }
                    }
                }
                iter.remove();
            } else {
                // Adding ids as they are seen also drops duplicates within the same incoming page.
                idset.add(chirp.id);
            }
        }
        return chirps;
    }

    /**
     * Returns newer items for the column type and advances the since_id cursors from the first
     * element of each response, which is taken as the newest. Any exception is logged and yields
     * an empty list. The Facebook and Foursquare cases return nothing.
     */
    ArrayList<Chirp> fetch() {
        ArrayList<Chirp> list = new ArrayList<Chirp>();
        try {
            switch (type) {
                case HOME: {
                    // The gap entry that poll_twitter_home_timeline() may append sits at the end,
                    // so get(0) is still a real status.
                    list = poll_twitter_home_timeline();
                    if (!list.isEmpty()) {
                        since_id = list.get(0).id;
                    }
                    break;
                }
                case USER_TIMELINE: {
                    ArrayList<Status> statuses = new TwitterRestClient(account)
                            .since_id(since_id)
                            .user_id(query)
                            .statuses_user_timeline();
                    if (!statuses.isEmpty()) {
                        since_id = statuses.get(0).id;
                    }
                    list = Chirp.list(statuses);
                    break;
                }
                case ME: {
                    list = new ArrayList<Chirp>();
                    ArrayList<Status> mentions = new ArrayList<Status>();
                    ArrayList<Status> retweets = new ArrayList<Status>();
                    try {
                        TwitterRestClient api = new TwitterRestClient(account);
                        // Asks for 200 mentions only once the column has content; the first load
                        // uses the API default.
                        if (chirps.size() > 0) {
                            api.param("count", "200");
                        }
                        mentions = api.since_id(since_id)
                                .statuses_mentions();
                        retweets = new TwitterRestClient(account)
                                .since_id(since_id_2)
                                .statuses_retweets_of_me();
                    } catch (FailWhale fw) {}
                    if (!mentions.isEmpty()) {
                        since_id = mentions.get(0).id;
                    }
                    if (!retweets.isEmpty()) {
                        since_id_2 = retweets.get(0).id;
                    }
                    // Mentions and retweets are concatenated unsorted. Ordering happens later,
                    // when sort() runs during the merge.
                    mentions.addAll(retweets);
                    list.addAll(Chirp.list(mentions));
                    break;
                }
                case DIRECT_MESSAGES: {
                    ArrayList<DirectMessage> dms = new TwitterRestClient(account)
                            .since_id(since_id)
                            .direct_messages();

                    ArrayList<DirectMessage> dmsent = new TwitterRestClient(account)
                            .since_id(since_id_2)
                            .direct_messages_sent();

                    if (!dms.isEmpty()) {
                        since_id = dms.get(0).id;
                    }

                    if (!dmsent.isEmpty()) {
                        since_id_2 = dmsent.get(0).id;
                    }

                    // Received and sent messages are merged into one column, each tracked by its
                    // own cursor.
                    dms.addAll(dmsent);

                    list = Chirp.list(dms);
                    break;
                }
                case MENTIONS: {
                    ArrayList<Status> statuses = new TwitterRestClient(account)
                            .since_id(since_id)
                            .statuses_mentions();
                    if (!statuses.isEmpty()) {
                        since_id = statuses.get(0).id;
                    }
                    list = Chirp.list(statuses);
                    break;
                }
                case FOLLOWERS: {
                    // Followers and following have no since_id cursor, so every poll returns a
                    // full page, and dedupe() removes the members already shown.
                    list = Chirp.list(new TwitterRestClient(account).statuses_followers(Long.valueOf(query)));
                    break;
                }
                case FOLLOWING: {
                    list = Chirp.list(new TwitterRestClient(account).statuses_friends(Long.valueOf(query).longValue()));
                    break;
                }
                case FAVORITES: {
                    ArrayList<Status> statuses = new TwitterRestClient(account)
                    .since_id(since_id)
                    .favorites(Long.valueOf(query).longValue());
                    if (!statuses.isEmpty()) {
                        since_id = statuses.get(0).id;
                    }
                    list = Chirp.list(statuses);
                    break;
                }
                case LIST: {
                    ArrayList<Status> statuses = new TwitterRestClient(account)
                    .since_id(since_id)
                    .list_statuses(Long.valueOf(query),Long.valueOf(query2));
                    if (!statuses.isEmpty()) {
                        since_id = statuses.get(0).id;
                    }
                    list = Chirp.list(statuses);
                    break;
                }
                case SEARCH: {
                    ArrayList<Status> statuses = new TwitterRestClient(account)
                    .since_id(since_id)
                    .search(query);
                    if (!statuses.isEmpty()) {
                        since_id = statuses.get(0).id;
                    }
                    list = Chirp.list(statuses);
                    break;
                }
                case FACEBOOK_NEWS_FEED: {
                    break;
                }
                case FACEBOOK_PROFILE_FEED: {
                    break;
                }
                case TWITTER_HOME_TIMELINE: {
                    ArrayList<Status> statuses;
                    try {
                        statuses = new TwitterRestClient(account)
                        .since_id(since_id)
                        .statuses_home_timeline();
                        if (!statuses.isEmpty()) {
                            since_id = statuses.get(0).id;
                        }
                    } catch (FailWhale fw) {
                        Log.w(fw);
                        statuses = new ArrayList<Status>();
                    }
                    list = Chirp.list(statuses);
                    break;
                }
                case FOURSQUARE_RECENT_CHECKINS: {
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(e);
            list = new ArrayList<Chirp>();
        }
        return list;
    }

    /**
     * Loads one page below the oldest entry. The guard stops concurrent or pointless requests.
     * fetching_older_chirps is cleared in onPostExecute, or at once if the executor rejects the
     * task.
     */
    void fetch_older_chirps() {
        if (chirps.isEmpty() || fetching_older_chirps || no_more_older_chirps) {
            return;
        }
        fetching_older_chirps = true;
        AsyncTask<Void,ArrayList<Chirp>,ArrayList<Chirp>> task = new AsyncTask<Void, ArrayList<Chirp>, ArrayList<Chirp>>() {
            // Marks an API failure, so onPostExecute neither sets the end-of-feed flag nor merges.
            private boolean failed = false;

            @Override
            protected ArrayList<Chirp> doInBackground(Void... params) {
                ArrayList<Chirp> list = new ArrayList<Chirp>();
                try {
                    switch (type) {
                        case HOME: {
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .statuses_home_timeline());
                            break;
                        }
                        case USER_TIMELINE: {
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .user_id(query)
                                    .statuses_user_timeline());
                            break;
                        }
                        case ME: {
                            // ME pages back through mentions only, and DIRECT_MESSAGES through
                            // received messages only.
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .statuses_mentions());
                            break;
                        }
                        case DIRECT_MESSAGES: {
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .direct_messages());
                            break;
                        }
                        case MENTIONS: {
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .statuses_mentions());
                            break;
                        }
                        case FAVORITES: {
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .favorites(Long.valueOf(query).longValue()));
                            break;
                        }
                        case LIST: {
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .list_statuses(Long.valueOf(query),Long.valueOf(query2)));
                            break;
                        }
                        case SEARCH: {
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .search(query));
                            break;
                        }
                        case FACEBOOK_NEWS_FEED: {
                            break;
                        }
                        case FACEBOOK_PROFILE_FEED: {
                            break;
                        }
                        case TWITTER_HOME_TIMELINE: {
                            list = Chirp.list(new TwitterRestClient(account)
                                    .max_id(max_id())
                                    .statuses_home_timeline());
                            break;
                        }
                        case FOURSQUARE_RECENT_CHECKINS: {
                            break;
                        }
                    }
                } catch (FailWhale fw) {
                    failed = true;
                    Log.w(fw);
                }
                return list;
            }

            // onPostExecute runs on the UI thread, so appending to chirps here does not race with
            // update_ui().
            @Override
            protected void onPostExecute(ArrayList<Chirp> result) {
                fetching_older_chirps = false;
                if (!failed) {
                    // An empty page is read as the end of the feed, and the column is redrawn to
                    // drop its loading state.
                    if (result.isEmpty()) {
                        no_more_older_chirps = true;
                        if (gallery != null && gallery.get() != null) {
                            gallery.get().invalidate(id);
                        }
                    } else {
                        no_more_older_chirps = false;
                        // Appends the deduplicated page and re-sorts the live list. Unlike a poll
                        // merge, there is no prune step here.
                        chirps.addAll(dedupe(result));
                        sort(chirps);
                        truncate(chirps);
                        if (gallery != null && gallery.get() != null) {
                            gallery.get().new_unread_chirps(result,id);
                        }
                    }
                }
            }};

         try {
             task.execute();
         } catch (RejectedExecutionException e) {
             fetching_older_chirps = false;
         }
    }

    /**
     * Upper bound for the next older page: one below the oldest entry's id. Example: oldest id 500
     * gives 499. HOME and ME skip trailing non-status entries such as gaps. Zero means there is
     * nothing to page from.
     */
    long max_id() {
        if (type == HOME || type == ME) {
            for (int i=chirps.size()-1;i>=0;i--) {
                Chirp chirp = chirps.get(i);
                if (chirp.data instanceof Status) {
                    return chirp.id-1;
                }
            }
            return 0;
        } else {
            return chirps.size() > 0 ? chirps.get(chirps.size()-1).id-1 : 0;
        }
    }

    /**
     * The initial load uses default paging. Later polls request 200 items from just below
     * since_id, so the last known status comes back too, proving the new page is contiguous.
     * dedupe() then drops that repeated status.
     */
    ArrayList<Chirp> poll_twitter_home_timeline() {
        try {
            TwitterRestClient api = new TwitterRestClient(account);

            if (chirps.size() > 0) {
                api.param("count", "200");

                ArrayList<Status> statuses = api.since_id(since_id-1).statuses_home_timeline();
                ArrayList<Chirp> result = Chirp.list(statuses);

                if (!statuses.isEmpty()) {
                    Status oldest = statuses.get(statuses.size()-1);
                    // a full page that doesn't reach the last known status leaves a hole
                    if (oldest.id != since_id && statuses.size() > 100) {
                        // The Gap records the missing id range start and the time of the oldest
                        // fetched status, so sort() places it right after that status.
                        result.add(new Chirp(new Chirp.Gap(since_id+1,oldest.created_at)));
                    }
                }

                return result;
            } else {
                return Chirp.list(api.statuses_home_timeline());
            }
        } catch (Exception e) {
            Log.w(e);
            return new ArrayList<Chirp>();
        }
    }

    // Drops entries more than 100 below the visible top; home and me keep recent non-status items
    void prune(ArrayList<Chirp> chirps) {
        final int cutoff = 60 * 60 * 3;
        final int now = (int)(System.currentTimeMillis() / 1000);

        int last = chirps.size()-1;
        int top;

        try {
            // Maps the top visible item of the live list to its index in the new list. If that
            // lookup throws, nothing is pruned. If the item is missing, top is -1 and only indices
            // 0 to 99 are kept.
            top = chirps.indexOf(this.chirps.get(first));
        } catch (Exception e) {
            return;
        }

        if (last > top+100) {
           // Walks downwards so removals do not shift unvisited indices. Example: 250 entries with
           // top 10 removes indices 249 down to 111.
           for (int i=last;i>top+100;--i) {
                Chirp chirp = chirps.get(i);
                if ((type == HOME || type == ME) && chirp.time > now-cutoff &&
                        !(chirp.data instanceof Status)) {
                    continue;
                }
                // Forgetting the id lets the entry be fetched again. Clearing the end flag reopens
                // older paging, since the feed now ends earlier than before.
                idset.remove(chirp.id);
                chirps.remove(i);
                no_more_older_chirps = false;
            }
        }
    }

    /**
     * Returns truncated_length only when it lies in 1..chirps.size(), and the full size otherwise.
     */
    public int size() {
        if (truncated_length > 0 && truncated_length <= chirps.size()) {
            return truncated_length;
        } else {
            return chirps.size();
        }
    }

    String title() {
        switch (type) {
            case HOME:
                return "Home";
            case ME:
                return "Me";
            case USER_TIMELINE:
                return query+"’s Timeline";
            case MENTIONS:
                return "@"+account.screen_name;
            case DIRECT_MESSAGES:
                // The shorter title is used only when the account is AccountManager.twt and
                // one_or_none_dm_columns() reports true.
                if (account == AccountManager.twt && ColumnManager.the.one_or_none_dm_columns()) {
                    return "Direct Messages";
                } else {
                    return account.screen_name+"’s Direct Messages";
                }
            case LIST:
                return "Some Fancy List";
            case TWITTER_HOME_TIMELINE:
                return account.screen_name+"’s Home Timeline";
            case SEARCH:
                return query;
            case FOURSQUARE_RECENT_CHECKINS:
                return "Recent Check-ins";
            case FACEBOOK_NEWS_FEED:
                return "News Feed";
            // Type 14 has no named constant but still gets its own title.
            case 14:
                return "Buzz";
            case FAVORITES:
                return query+"’s Favorites";
            default:
                return "Untitled Column";
        }
    }

    void truncate() {
        truncate(chirps);
    }

    /**
     * Must run on a thread with a Looper. UpdateThread's Handler is created in the field
     * initializer, so it binds to the calling thread, and update_ui() runs there.
     */
    public void update() {
        if (polling) {
            return;
        }
        polling = true;
        if (gallery != null && gallery.get() != null) {
            gallery.get().set_refreshing(id,true);
        }
        Thread updateThread = new UpdateThread();
        // Minimum priority keeps network polling from competing with the UI thread.
        updateThread.setPriority(Thread.MIN_PRIORITY);
        updateThread.start();
    }

    class UpdateThread extends Thread {
        final Handler handler = new Handler();

        Chirp top;
        Chirp unread_top;

        /**
         * Counts direct messages sent by any of the user's own composable Twitter accounts,
         * matched by sender id against account uids.
         */
        protected int my_dms_count(ArrayList<Chirp> chirps) {
            int count = 0;
            HashSet<Long> accounts = new HashSet<Long>();

            for (AccountManager.Account account : AccountManager.all_composable_accounts()) {
                // Twitter accounts only
                if (account.type == AccountManager.Account.twitter) {
                    accounts.add(account.uid());
                }
            }

            for (Chirp chirp : chirps) {
                if (chirp.data instanceof DirectMessage) {
                    DirectMessage dm = (DirectMessage) chirp.data;
                    if (accounts.contains(dm.sender.id)) {
                        count++;
                    }
                }
            }
            return count;
        }

        @Override
        public synchronized void run() {
            try {
                // Fetch and dedupe run here, off the UI thread. The result is handed to the UI
                // thread through the final local captured by the Runnable.
                final ArrayList<Chirp> new_chirps = dedupe(fetch());

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        update_ui(new_chirps);
                    }
                };

                handler.post(r);

                // resumed by notify() at the end of update_ui
                wait();

                // Counted after dedupe(), so an already-known item does not trigger the unread
                // broadcast.
                if (new_chirps != null && new_chirps.size() > 0) {
                    Intent intent = new Intent(BROADCAST_NEW_UNREAD_CHIRPS);
                    intent.putExtra("column_id",id);
                    App.context().sendBroadcast(intent);
                }

                // Saving happens after update_ui() has swapped in the merged list, so the new
                // entries are persisted.
                if (persistence != null) {
                    persistence.save();
                }
            } catch (InterruptedException e) {
                Log.w(e);
            } finally {
                // Sent even when the poll fails, so the poll service hears that this column has
                // finished. polling is cleared here so that the next update() is allowed.
                Intent intent = new Intent(BROADCAST_NOTIFY_POLL_SERVICE);
                intent.putExtra("column_id",id);
                App.context().sendBroadcast(intent);
                polling = false;
            }
        }

        /**
         * Runs on the Handler's thread. It remembers the item at first and the item at
         * unread_count, merges, and then moves both indices to those items' new positions. The
         * effect is that the view stays put while unread entries grow above it.
         */
        protected synchronized void update_ui(ArrayList<Chirp> new_chirps) {
            int old_unread = unread_count;

            // get(unread_count) can exceed the list bounds. In that case both anchors are dropped
            // and the clamps below decide.
            if (Column.this.chirps.size() > 0) {
                try {
                    top = Column.this.chirps.get(first);
                    unread_top = Column.this.chirps.get(unread_count);
                } catch (IndexOutOfBoundsException e) {
                    top = null;
                    unread_top = null;
                }
            } else {
                top = null;
                unread_top = null;
            }

            // The list is merged here, on the UI thread, from the live one, so what the UI thread
            // changed while the poll fetched, such as an older page, is kept.
            ArrayList<Chirp> chirps = append_chirps_to_new_list(new_chirps);
            Column.this.chirps = chirps;

            int size = chirps.size();

            // Example: first 0 and unread_count 0, with 3 newer items merged above. The old top
            // moves to index 3, so first, last and unread_count all become 3.
            if (top != null) {
                int index = chirps.indexOf(top);
                if (index != first && index != -1) {
                    first = index;
                    last = index;
                }
            }

            if (unread_top != null) {
                int index = chirps.indexOf(unread_top);
                if (index != -1) {
                    unread_count = index;
                }
            }

            // Messages the user sent are not unread, so the count is lowered by the number of them
            // in this poll.
            if (type == DIRECT_MESSAGES) {
                unread_count -= my_dms_count(new_chirps);
            }

            // The list can have shrunk, so truncated_length is capped before the index clamps
            // below.
            truncated_length = Math.min(truncated_length,size);

            // Empty lists, indices past the end and negative indices (including a count pushed
            // below zero above) are reset to the top.
            if (size == 0) {
                first = last = unread_count = 0;
            } else if (first >= size) {
                first = last = size - 1;
            } else if (first < 0 || last < 0 || unread_count < 0) {
                first = last = unread_count = 0;
            }

            if (unread_count >= size) {
                unread_count = size-1;
            }

            if (last >= size) {
                last = Math.max(size-1,0);
            }

            // The notification fires only when the unread index grew during this merge.
            if (unread_count > old_unread) {
                ColumnNotificationManager.show(Column.this);
            }

            if (gallery != null && gallery.get() != null) {
                gallery.get().set_refreshing(id,false);
                gallery.get().new_unread_chirps(new_chirps,id);
            }

            // Wakes run(), which is blocked in wait(), so it can broadcast and save.
            notify();
        }
    };
}
