/*
 * Runs a background contact sync that fetches Twitter friends and the user's own accounts into the
 * database, then purges cached avatar images that were replaced. start_sync decides whether to
 * run, clears fetch_array and starts a low-priority thread. That thread builds each FetchTask, so
 * each joins fetch_array, then executes them one after another. Each finished task calls
 * after_check, which reports the combined result once every task is done. Listener calls go
 * through a Handler, and the poll time and failure count live in private preferences.
 */
package nu.welriza.moondeck.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.net.TwitterRestClient;
import nu.welriza.moondeck.twitter.User;
import nu.welriza.moondeck.util.Database;
import nu.welriza.moondeck.util.ImageCache;
import nu.welriza.moondeck.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncManager {

    /**
     * 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    public static final long POLL_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * Sent when replaced avatars are found, using the app widget update action.
     */
    public static final String BROADCAST_NEW_AVATARS = "android.appwidget.action.APPWIDGET_UPDATE";

    public static long get_last_poll() {
        return prefs(App.context()).getLong("last_poll", 0);
    }

    /**
     * All sync state lives in one private preferences file; commit writes synchronously.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ContactSyncManager", Context.MODE_PRIVATE);
    }

    public static void set_last_poll(long at) {
        SharedPreferences.Editor editor = prefs(App.context()).edit();
        editor.putLong("last_poll", at);
        editor.commit();
    }

    public static int get_fail_count() {
        return prefs(App.context()).getInt("fail_count", 0);
    }

    public static void set_fail_count(int n) {
        SharedPreferences.Editor editor = prefs(App.context()).edit();
        editor.putInt("fail_count", n);
        editor.commit();
    }

    /**
     * Holds only what AvatarTask needs to purge one replaced image.
     */
    public class CompactContact {
        String url;
        String uid;
        int type;
    }

    public class AvatarTask extends AsyncTask<Void, Void, Void> {

        /**
         * Collects contacts whose avatar changed, then deletes cached copies of the old images.
         * Returns at once when no readable database is available.
         */
        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<CompactContact> old_avatars = new ArrayList<>();

            SQLiteDatabase db = Database.readable_db();
            if (db == null)
                return null;

            String selection = "old_avatar_url is not null AND avatar_url != old_avatar_url";
            // The image to purge is the replaced one, which the table's trigger kept.
            String[] columns = new String[]{
                    "old_avatar_url",
                    "uid",
                    "type"
            };
            Cursor c = Database.ContactsTable.contacts(db, selection, columns);
            if (c.getCount() > 0) {
                // Places the cursor before the first row so the moveToNext loop visits every row.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    String url = c.getString(0);
                    // Blank or whitespace-only URLs are skipped, since there is no cached image to
                    // delete.
                    if (url != null && url.trim().length() > 0) {

                        CompactContact contact = new CompactContact();
                        contact.url = url;
                        contact.uid = c.getString(1);
                        contact.type = c.getInt(2);
                        old_avatars.add(contact);
                    }
                }
            }
            c.close();
            // Cursor and database are closed before the broadcast and cache deletions, so those
            // steps hold no database handle.
            db.close();

            Log.v(old_avatars.size() + " image(s) to be purged");

            if (old_avatars.size() > 0) {
                // Broadcast once per run, before the deletions, when at least one image is to be
                // purged.
                App.context().sendBroadcast(new Intent(BROADCAST_NEW_AVATARS));
            }

            for (CompactContact compactContact : old_avatars) {
                // Facebook pictures may also be cached under the two Graph picture addresses built
                // from the uid, so both are deleted along with the stored old URL.
                if (compactContact.type == Contact.TYPE_FACEBOOK && compactContact.uid != null) {
                    ImageCache.delete("http://graph.facebook.com/" + compactContact.uid + "/picture");
                    ImageCache.delete("http://graph.facebook.com/" + compactContact.uid + "/picture?type=large");
                }
                ImageCache.delete(compactContact.url);
            }

            return null;
        }
    }

    public Listener listener;

    /**
     * The Handler is bound to the looper of the thread that builds the manager; the service builds
     * it in onCreate, so listener callbacks run on the main thread, not the sync thread.
     */
    Handler handler = new Handler();

    private class LazyThread extends Thread {

        protected LazyThread() {
        }

        @Override
        public synchronized void start() {
            // Priority is lowered just before starting so the sync work yields to foreground
            // threads.
            setPriority(Thread.MIN_PRIORITY);
            super.start();
        }
    }

    public interface Listener {

        void sync_done(final boolean success, final long when);

        void sync_forced();

        void sync_not_started();

        void sync_started();
    }

    /**
     * Follows AsyncTask's callback names but runs them all synchronously on the calling thread:
     * execute calls onPreExecute, doInBackground and onPostExecute in turn, and publishProgress
     * calls onProgressUpdate directly.
     */
    public abstract class FetchTask {

        /**
         * Starts true and is set again by doInBackground; only a FailWhale from fetch_contacts
         * clears it.
         */
        boolean successful = true;
        boolean done = false;
        /**
         * Subclasses either fill this list, which onPostExecute stores, or send pages through
         * publishProgress.
         */
        private ArrayList<Contact> contacts = new ArrayList<Contact>();

        /**
         * A task joins fetch_array when made, so that all of a sync's tasks are in it before the
         * first one finishes and after_check runs.
         */
        FetchTask() {
            fetch_array.add(this);
        }

        protected void fetch_contacts(ArrayList<Contact> contacts) throws FailWhale {
        }

        protected ArrayList<Contact> doInBackground(Void... voids) {

            try {
                fetch_contacts(this.contacts);
                successful = true;
            } catch (FailWhale fw) {
                Log.w(fw);
                // The list is still returned, so whatever was gathered before the FailWhale is
                // stored in onPostExecute.
                successful = false;
            }

            return this.contacts;
        }

        @SuppressWarnings("unchecked")
        public void execute(Void... voids) {
            onPreExecute();
            ArrayList<Contact> contacts = doInBackground(voids);
            onPostExecute(contacts);
        }

        protected void onCancelled() {
            done = true;
            after_check();
        }

        protected void onPostExecute(ArrayList<Contact> contacts) {

            // Stores first, then marks done, so when after_check reports, this task's contacts are
            // already in the database.
            Database.ContactsTable.add(contacts);

            done = true;
            after_check();
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(ArrayList<Contact>... contacts) {
            // Each progress page is stored immediately, so a paged fetch need not keep every page
            // in memory.
            Database.ContactsTable.add(contacts[0]);
        }

        @SuppressWarnings("unchecked")
        public void publishProgress(ArrayList<Contact>... contacts) {
            onProgressUpdate(contacts);
        }
    }

    ArrayList<FetchTask> fetch_array = new ArrayList<FetchTask>();

    public class TwitterTask extends FetchTask {

        @Override
        protected void fetch_contacts(ArrayList<Contact> pear) throws FailWhale {

            // Twitter cursoring: "-1" asks for the first page, and a next_cursor_str of "0" means
            // no more pages.
            String cursor = "-1";
            while (!cursor.equals("0")) {
                TwitterRestClient client = new TwitterRestClient();
                String json_string = client.statuses_friends(AccountManager.twt.uid(), cursor);
                try {
                    JSONObject json = new JSONObject(json_string);
                    ArrayList<Contact> contacts = json_to_contacts(json.getJSONArray("users"), nu.welriza.moondeck.twitter.User.class);
                    // Pages are stored through publishProgress, so this task's own list stays
                    // empty and onPostExecute stores nothing more.
                    publishProgress(contacts);
                    cursor = json.getString("next_cursor_str");
                } catch (JSONException e) {
                    Log.w(e);
                    // A malformed page ends paging without marking the task failed; only a
                    // FailWhale from the request does that.
                    break;
                }
            }
        }
    }

    public class AccountsSyncTask extends FetchTask {

        @Override
        protected void fetch_contacts(ArrayList<Contact> contacts) throws FailWhale {

            JSONObject json = null;
            Contact contact;
            Class<?> clazz;
            // Only Twitter accounts are fetched; other types leave clazz null and are skipped. A
            // JSONException from any account ends the loop, so the accounts after it are not
            // updated.
            Iterator<AccountManager.Account> iterator = AccountManager.all_composable_accounts().iterator();
            try {
                while (iterator.hasNext()) {
                    AccountManager.Account account = iterator.next();
                    clazz = null;
                    json = null;
                    switch (account.type) {
                        case Contact.TYPE_TWITTER:
                            TwitterRestClient client = new TwitterRestClient(account);
                            String json_string = client.users_show(account.uid());
                            json = new JSONObject(json_string);
                            clazz = nu.welriza.moondeck.twitter.User.class;
                            break;
                        default:
                            break;
                    }

                    if (clazz != null && json != null) {
                        contact = json_to_contact(json, clazz);
                        if (account.type == Contact.TYPE_TWITTER && contact != null && contact.avatar_url != null) {
                            // The JSON is parsed again to read the protected flag, which is
                            // written back to the account.
                            User twuzer = User.one(json);
                            if (twuzer != null) {
                                AccountManager.update_protected_(account, twuzer.protected_);
                            }
                            // The avatar URL is swapped for the bigger variant before it is stored
                            // on both the contact and the account.
                            contact.avatar_url = Chirp.bigger_avatar(contact.avatar_url);
                        }
                        if (contact != null) {
                            contacts.add(contact);
                            if (contact.avatar_url != null) {
                                AccountManager.update_avatar(account, contact.avatar_url);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.w(e);
            }
        }
    }

    /**
     * Reports only once every task in fetch_array is done, and success only if each task
     * succeeded. Example: Twitter task succeeded, accounts task failed, so sync_done(false).
     * Because execute is synchronous, the first task's call finds the second not done and does
     * nothing.
     */
    protected void after_check() {

        boolean done = true;
        boolean successful = true;
        for (FetchTask task : fetch_array) {
            if (!task.done) {
                done = false;
                break;
            } else {
                if (!successful || !task.successful) {
                    successful = false;
                }
            }
        }
        if (done) {
            sync_done(successful, System.currentTimeMillis());
        }
    }

    /**
     * Saves last_poll_success only on success, then posts the callback to the handler's thread.
     */
    private void sync_done(final boolean success, final long when) {
        if (success) {
            SharedPreferences.Editor editor = prefs(App.context()).edit();
            editor.putLong("last_poll_success", when);
            editor.commit();
        }
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.sync_done(success, when);
                }
            });
        }
    }

    private void sync_forced() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.sync_forced();
                }
            });
        }
    }

    private void sync_not_started() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.sync_not_started();
                }
            });
        }
    }

    private void sync_started() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.sync_started();
                }
            });
        }
    }

    /**
     * Finds the static one(String) method on clazz by reflection and parses the JSON with it. The
     * result goes to the Contact constructor whose parameter is exactly that result's runtime
     * class. If one returns null, getClass throws NullPointerException and the method returns
     * null; any other failure is logged and also gives null.
     */
    static Contact json_to_contact(JSONObject json, Class<?> clazz) {

        try {
            Contact contact;
            Method one = clazz.getMethod("one", new Class[]{String.class});
            try {
                Object object = one.invoke(null, json.toString());
                contact = Contact.class.getConstructor(new Class[]{object.getClass()}).newInstance(object);
                contact.json = json.toString();
                return contact;
            } catch (NullPointerException ignored) {
            }
        } catch (Exception e) {
            Log.w(e);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Contact> json_to_contacts(JSONArray json_array, Class<?> clazz) {

        ArrayList<Contact> contacts = new ArrayList<Contact>();
        try {
            // The method is looked up once; if that fails, the list comes back empty.
            Method one = clazz.getMethod("one", new Class[]{String.class});
            for (int i = 0; i < json_array.length(); ++i) {
                try {
                    // A JSON error or a null parse skips just that element. Other exceptions, such
                    // as a failing constructor, reach the outer catch and stop the loop, and the
                    // contacts built so far are returned.
                    String json_string = json_array.getJSONObject(i).toString();
                    Object object = one.invoke(null, json_string);
                    Constructor<?> constructor = Contact.class.getConstructor(object.getClass());
                    Contact contact = (Contact) constructor.newInstance(object);
                    contact.json = json_string;
                    contacts.add(contact);
                } catch (JSONException e) {
                    // ignored
                } catch (NullPointerException e) {
                    // ignored
                }
            }
        } catch (Exception e) {
            Log.w(e);
        }
        return contacts;
    }

    public void start_avatar_sync() {
        new AvatarTask().execute();
    }

    /**
     * Idle when every task in fetch_array is done, which includes an empty list.
     */
    public boolean idle() {
        boolean idle = true;
        for (FetchTask task : fetch_array) {
            if (!task.done) {
                idle = false;
                break;
            }
        }
        return idle;
    }

    /**
     * Syncs when no task is running and either f is true or more than POLL_INTERVAL has passed
     * since the last poll. Example: idle with a last poll 25 hours ago gives true. With a last
     * poll 23 hours ago it gives false unless forced, and the listener gets sync_not_started.
     */
    public boolean start_sync(final boolean f) {

        boolean must_sync = false;
        long now = System.currentTimeMillis();
        if (idle() && (f || (now-get_last_poll()) > POLL_INTERVAL)) {
            must_sync = true;
        }

        final boolean forced = f;
        if (must_sync) {
            // Tasks from the previous sync are dropped so after_check sees only this sync's tasks.
            fetch_array.clear();
            new LazyThread() {
                @Override
                public void run() {
                    if (forced) {
                        sync_forced();
                    } else {
                        sync_started();
                    }
                    // Both tasks are built before either runs, so the Twitter task's after_check
                    // call still sees the accounts task pending.
                    FetchTask twitter = AccountManager.can_tweet() ? new TwitterTask() : null;
                    FetchTask accounts = new AccountsSyncTask();
                    if (twitter != null) {
                        twitter.execute();
                    }
                    accounts.execute();
                }
            }.start();
        } else {
            sync_not_started();
        }

        return must_sync;
    }

    /**
     * Refreshes the account's own Twitter user in the database. When victim names another user, it
     * adds or removes that user's contact depending on whether the account follows them.
     * default_account falls back to AccountManager.twt, and nothing happens if both are null; JSON
     * and request failures end the refresh silently, keeping what was already written.
     */
    public static void resync_twitter_pair(Long victim, AccountManager.Account default_account) {

        if (default_account == null) {
            default_account = AccountManager.twt;
        }
        if (default_account == null) {
            return;
        }
        // A victim equal to the account itself is dropped, so only the account's own record is
        // refreshed.
        if (victim != null && victim == default_account.uid()) {
            victim = null;
        }
        try {

            TwitterRestClient client = new TwitterRestClient(default_account);
            JSONObject json_account_user = new JSONObject(client.users_show(default_account.uid()));
            User user_account_user = User.one(json_account_user);

            JSONObject json_victim = null;
            User victim_user = null;
            if (victim != null) {
                client = new TwitterRestClient(default_account);
                json_victim = new JSONObject(client.users_show(victim));
                victim_user = User.one(json_victim);
            }

            if (user_account_user != null) {
                Contact account_contact = json_to_contact(json_account_user, User.class);
                Database.ContactsTable.add(account_contact);
            }

            if (victim_user != null) {
                if (victim_user.following) {
                    // make sure victim is added
                    Contact victim_contact = json_to_contact(json_victim, User.class);
                    Database.ContactsTable.add(victim_contact);
                } else {
                    // make sure victim is removed
                    Database.ContactsTable.remove(Contact.TYPE_TWITTER, String.valueOf(victim));
                }
            }

        } catch (JSONException e) {
        } catch (FailWhale fail_whale) {
        }
    }

}
