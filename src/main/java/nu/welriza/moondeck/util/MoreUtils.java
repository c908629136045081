/*
 * Builds the long-press context menu for one timeline item (a chirp) or a Facebook user, and
 * carries out whichever entry is chosen. The constructor works out which logged-in Twitter
 * account, if any, wrote or received the item, and precomputes a reply-all mention string.
 * build_context_menu then shows only the entries those results allow, and onContextItemSelected
 * maps the same item ids back to the private actions. Actions start compose, browser or share
 * activities, copy to the clipboard, or run background tasks, some after a confirmation dialog,
 * and several of them rely on url().
 */
package nu.welriza.moondeck.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.Column;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.column.NewColumnActivity;
import nu.welriza.moondeck.compose.ComposeIntent;
import nu.welriza.moondeck.foursquare2.Checkin;
import nu.welriza.moondeck.graph.Update;
import nu.welriza.moondeck.graph.User;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.BitlyRestClient;
import nu.welriza.moondeck.net.TranslateRestClient;
import nu.welriza.moondeck.task.TweetTask;
import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.Status;

public class MoreUtils {
    public Activity activity;
    /**
     * Set only by the User constructor. When it is non-null, the menu holds just the feed entry.
     */
    User fb_user = null;

    Column column;
    Chirp chirp;
    TextView text_view;
    /**
     * The logged-in Twitter account that wrote the item, or that sent or received a direct
     * message. When non-null it enables "Delete tweet" and hides "Retweet".
     */
    AccountManager.Account twitter_account;
    String reply_all;

    /**
     * True in a detail screen. There, Reply, Retweet and Favorite are left out, and deleting
     * closes the activity.
     */
    private boolean detailed_view;

    public MoreUtils(Activity activity, Chirp chirp, TextView textView) {
        this(activity, chirp, textView, true, null);
    }

    /**
     * These serve both as menu item ids in build_context_menu and as cases in
     * onContextItemSelected, so each must stay unique and differ from the literal 13 used for
     * "Open URL".
     */
    public final static int MODE_REPLY_ALL = 1;
    public final static int MODE_SHARE = 2;
    public final static int MODE_TRANSLATE = 3;
    public final static int MODE_COPY = 4;
    public final static int MODE_COPY_REF = 5;
    public final static int MODE_DELETE_TWEET = 6;
    public final static int MODE_REPORT_SPAM = 7;
    public final static int MODE_BLOCK_USER = 8;
    public final static int MODE_RETWEET = 9;
    public final static int MODE_REPLY = 10;
    public final static int MODE_FAVORITE = 11;
    public final static int MODE_FACEBOOK_FEED = 12;

    public MoreUtils(Activity activity, Chirp chirp, TextView textView, boolean detailed_view, Column col) {
        this.activity = activity;
        this.chirp = chirp;
        this.text_view = textView;
        // column is set first, since figure_out_twitter_uid reads it for direct messages.
        this.column= col;
        this.twitter_account = figure_out_twitter_account();
        this.detailed_view = detailed_view;

        prepare_reply_all();
    }

    /**
     * Goes through the main constructor with a null chirp, so the uid lookup hits a
     * NullPointerException and yields -1, and reply-all is skipped. fb_user is assigned only
     * afterwards.
     */
    public MoreUtils(Activity activity, User user, TextView textView) {
        this(activity, null, textView, true, null);
        this.fb_user = user;
        /* XXX: maybe set some flags here so we know where this was
         * initialized from?
         */
    }

    /**
     * The column's account, passed to the compose intents; it is null when no column was given.
     */
    private AccountManager.Account account(){
        return (column != null) ? column.account : null;
    }

    private static void block_or_report_spam(boolean block_instead_of_spam,
                                       nu.welriza.moondeck.twitter.User user) {
        // The user's chirps are removed from the columns locally before the block or report task
        // runs.
        ColumnManager.the.remove_chirps_by_twitter_user(user.id);
        new TweetTask(user, block_instead_of_spam ? TweetTask.BLOCK : TweetTask.REPORT_SPAM).execute();
    }

    public static void block_or_report_spam_dialog(final boolean block_instead_of_spam,
            final nu.welriza.moondeck.twitter.User user, final Activity activity) {
        new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(block_instead_of_spam ? "Really block " + user.screen_name + "?" :
                "Really report as spam?")
        .setMessage(null)
        .setPositiveButton(block_instead_of_spam ? "Block" : "Report",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming starts the task and then closes the calling activity; Cancel
                        // only dismisses the dialog.
                        block_or_report_spam(block_instead_of_spam, user);
                        activity.finish();
                    }
        })
        .setNegativeButton("Cancel", null)
        .show();
    }

    private void copy_ref_to_clipboard(){
        final ClipboardManager clipboard =
            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The full URL is copied at once. If shortening succeeds, the short link replaces it when
        // the background call returns; a null result leaves the full URL in place.
        clipboard.setText(url());

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // url() is evaluated again here, on the background thread; it reads only chirp.
                return new BitlyRestClient().shorten(url());
            }

            @Override
            protected void onPostExecute(String del_url) {
                if (del_url != null)
                    clipboard.setText(del_url);
                super.onPostExecute(del_url);
            }
        }.execute();
    }

    private void copy_to_clipboard(){
        ClipboardManager clipboard =
            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(chirp.text);
    }

    private void delete_tweet() {
        new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Really delete tweet?")
        .setMessage(null)
        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The tweet leaves the columns immediately, without waiting for the delete task to
                // finish.
                ColumnManager.the.remove_tweet(chirp.id);
                new TweetTask(chirp, twitter_account,
                              TweetTask.DELETE).execute();
                if (detailed_view)
                    activity.finish();
            }
        })
        .setNegativeButton("Cancel", null)
        .show();
    }

    private void facebook_feed() {
        if (fb_user != null)
            activity.startActivity(NewColumnActivity.facebook_feed(fb_user));
    }

    private void fave()
    {
        if (chirp == null || chirp.data == null)
            return;

        /*
         * We don't have any sort of error handling here.
         */
        Toast.makeText(activity, "Tweet favorited.",
                       Toast.LENGTH_LONG).show();
        // Uses the global Twitter account rather than the column's, and the toast is shown before
        // the task has run.
        new TweetTask(chirp, AccountManager.twt,
                      TweetTask.FAVE).execute();
    }

    /**
     * Matches the uid from figure_out_twitter_uid against the composable Twitter accounts. A
     * direct message that is not matched that way is then tried against its recipient, and the
     * result is null when nothing matches.
     */
    private AccountManager.Account figure_out_twitter_account() {
        AccountManager.Account twt_account = null;
        long twt_uid = figure_out_twitter_uid();

        for (AccountManager.Account candidate : AccountManager.all_composable_accounts())
            if (candidate.type == AccountManager.Account.twitter &&
                    candidate.uid() == twt_uid) {
                twt_account = candidate;
                break;
            }

        /*
         * In case this is a DM, see whether one of the currently logged in users
         * is a recipient to this DM.
         */
        if (twt_account == null && chirp != null
                && chirp.data instanceof DirectMessage) {
            long dm_recipient = ((DirectMessage) chirp.data).recipient.id;
            for (AccountManager.Account candidate : AccountManager.all_composable_accounts())
                if (candidate.type == AccountManager.Account.twitter &&
                        candidate.uid() == dm_recipient) {
                    twt_account = candidate;
                    break;
                }
        }

        return twt_account;
    }

    /**
     * A status yields its author. A direct message yields the column account in a direct-message
     * column, and otherwise its sender. Any other type yields -1, and a null chirp, data, user or
     * sender ends in the caught NullPointerException, which also gives -1.
     */
    private long figure_out_twitter_uid() {
        long uid = -1;
        try {
            if (chirp.data instanceof Status) {
                uid = ((Status) chirp.data).user.id;
            } else if (chirp.data instanceof DirectMessage) {
                if (column != null
                        && column.type == Column.DIRECT_MESSAGES
                        && column.account != null) {
                    /*
                     * For this column type, the account associated with the
                     * column is taken as the sender.
                     */
                    uid = column.account.uid();
                } else {
                    uid = ((DirectMessage) chirp.data).sender.id;
                }
            }
        } catch (NullPointerException e) {
            return -1;
        }
        return uid;
    }

    private void prepare_reply_all() {
        if (chirp == null || chirp.data == null)
            return;

        if (chirp.data instanceof Status) {
            String text_filtered = chirp.text;

            // The author goes first so the string starts with them. The contains check keeps each
            // name once, and the comparison is case-sensitive.
            ArrayList<String> names = new ArrayList<String>();
            names.add(chirp.user);

            // Group 1 of each match is taken as a screen name.
            Pattern p = Pattern.compile(Linkify.USER_REGEX);
            Matcher m = p.matcher(text_filtered);
            while (m.find()) {
                String name = m.group(1);
                if (!names.contains(name))
                    names.add(name);
            }

            // Removes every logged-in Twitter screen name, so the user does not mention
            // themselves.
            for (AccountManager.Account candidate : AccountManager.all_composable_accounts())
                if (candidate.type == AccountManager.Account.twitter &&
                    names.contains(candidate.screen_name))
                    names.remove(candidate.screen_name);

            /*
             * Simple heuristic.  If I as the user have been mentioned, the
             * names array will contain more than one name if I have been
             * removed because we already know that the tweet was originally
             * addressed to me. Otherwise the tweet just wasn't for me so I'll
             * skip it to prevent stupid mucking about.
             */
            if (names.size() > 1) {
                reply_all = "";
                for (String name : names)
                    reply_all += "@" + name + " ";
            }
        }
    }

    private void reply() {
        if (chirp == null || chirp.data == null)
            return;

        if (chirp.data instanceof Status) {
            activity.startActivity(ComposeIntent.reply(activity, chirp.status(), account()));
        } else if (chirp.data instanceof DirectMessage) {
            // A direct message gets its reply as a new direct message to the sender.
            activity.startActivity(ComposeIntent.direct_message(activity,
                ((DirectMessage)chirp.data).sender, account()));
        }
    }

    private void reply_all() {
        // Reached only when reply_all is non-null, because the menu entry is added only in that
        // case.
        activity.startActivity(ComposeIntent.reply_all(activity, chirp.id,
                chirp.user, reply_all, account()));
    }

    private void retweet(){
        if (chirp == null || chirp.data == null)
            return;

        if (chirp.data instanceof Status)
            activity.startActivity(ComposeIntent.retweet(activity,
                        chirp.status(), account()));
    }

    /*
     * Most basic share (ACTION_SEND) ever seen.
     */
    private void share(){
        String from = null;
        String source = null;

        // The source is chosen from the data class's package name. Twitter types are credited to
        // the global Twitter account, with "User" for a profile, while facebook and graph types
        // are credited to the Facebook account.
        if (chirp.data.getClass().getCanonicalName().contains("twitter")) {
            from = "@" + AccountManager.twt.screen_name;
            source = "Tweet";
            if (chirp.data instanceof nu.welriza.moondeck.twitter.User)
                source = "User";
        } else if (chirp.data.getClass().getCanonicalName().contains("facebook")) {
            from = AccountManager.fb.screen_name;
            source = "Facebook Status";
        } else if (chirp.data.getClass().getCanonicalName().contains("graph")){
            from = AccountManager.fb.screen_name;
            source = "Facebook Status";
        }

        StringBuilder sb = new StringBuilder();
        // Example body: "alice: hello", a blank line, "Original Tweet: " followed by the link, a
        // blank line, and the signature. A profile gets "Link to profile " before its link
        // instead.
        sb.append(chirp.user).append(": ").append(chirp.text).append("\n\n");
        if (source != null && !source.equals("User"))
            sb.append("Original ").append(source).append(": ");
        else
            sb.append("Link to profile ");
        sb.append(url()).append("\n\n");
        sb.append("Sent via MoonDeck");

        StringBuilder subject = new StringBuilder();
        subject.append(source).append(" forwarded by ").append(from);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());

        activity.startActivity(intent);
    }

    /*
     * Open tweet hyperlink in browser.
     */
    private void openUrl() {
        // Offered only when url() is non-null.
        String url = url();
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        launchBrowser.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(launchBrowser);
    }

    private void translate(){
        // The placeholder appears first and the text is translated to English in the background.
        // The view then receives the translation, and links are reapplied from the chirp's
        // entities.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return new TranslateRestClient().translate_to_en(chirp.text);
            }

            protected void onPostExecute(String translation) {
                text_view.setText(translation);
                Linkify.addLinks(text_view, chirp.entities());
                super.onPostExecute(translation);
            };

            protected void onPreExecute() {
                text_view.setText("Translation in progress\u2026");
                super.onPreExecute();
            }
        }.execute();
    }

    public void build_context_menu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        // The fb_user branch excludes all other entries. The third argument of add sets each
        // entry's position.
        if (fb_user != null) {
            menu.add(0, MODE_FACEBOOK_FEED, 1, "Feed column");
        } else if (chirp != null) {
            if (!detailed_view && chirp.data.getClass().getCanonicalName().contains("twitter"))
             menu.add(0, MODE_REPLY, 1, "Reply");

            if (reply_all != null)
                menu.add(0, MODE_REPLY_ALL, 2, "Reply all");
            menu.add(0, MODE_SHARE, 3, "Share");
            if (url() != null)
                menu.add(0, 13, 4, "Open URL");
            if (text_view != null)
                menu.add(0, MODE_TRANSLATE, 5, "Translate");
            menu.add(0, MODE_COPY, 5, "Copy");
            if (url() != null)
                menu.add(0, MODE_COPY_REF, 6, "Copy URL");
            // twitter_account is non-null only when a logged-in account wrote the item or took
            // part in the direct message.
            if (twitter_account != null)
                menu.add(0, MODE_DELETE_TWEET, 7, "Delete tweet");
            if (!detailed_view && chirp != null && chirp.data != null
                    && chirp.data.getClass().getCanonicalName().contains("twitter")) {
                // Retweet is offered only when no logged-in account is tied to the status.
                if (twitter_account == null && chirp.data instanceof Status)
                    menu.add(0, MODE_RETWEET, 8, "Retweet");
                if (chirp.data instanceof Status)
                    menu.add(0, MODE_FAVORITE, 10, "Favorite");
            }
        }
    }

    /**
     * Every call returns true, including for ids not listed here.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MODE_REPLY_ALL:
            reply_all();
            break;
        case MODE_SHARE:
            share();
            break;
        case MODE_TRANSLATE:
            translate();
            break;
        case MODE_COPY:
            copy_to_clipboard();
            break;
        case MODE_COPY_REF:
            copy_ref_to_clipboard();
            break;
        case MODE_DELETE_TWEET:
            delete_tweet();
            break;
        case 13:
            openUrl();
            break;
        case MODE_REPLY:
            reply();
            break;
        case MODE_RETWEET:
            retweet();
            break;
        case MODE_FAVORITE:
            fave();
            break;
        case MODE_FACEBOOK_FEED:
            facebook_feed();
        }
        return true;
    }

    /**
     * A Status gives its status page and a Twitter user gives their profile page. An Update id
     * such as "12_34" gives id=12 and story_fbid=34. An id without "_" throws, the exception is
     * swallowed, and url stays null. A Checkin without a venue and any other type also give null,
     * which hides "Open URL" and "Copy URL".
     */
    String url() {
        if (chirp == null || chirp.data == null)
            return null;


        String url = null;
        if (chirp.data instanceof Status) {
            // For author alice and id 42, the link ends in alice/status/42.
            url = "http://twitter.com/" + chirp.user + "/status/" + chirp.id;
        } else if (chirp.data instanceof Update) {
            Update status = (Update) chirp.data;
            try {
                String uid = status.id.split("_")[0];
                String sid = status.id.split("_")[1];
                url = "http://www.facebook.com/home.php?#!/profile.php?id=" + uid
                        + "&v=wall&story_fbid=" + sid;
            } catch (Exception e) {

            }
        } else if (chirp.data instanceof nu.welriza.moondeck.twitter.User) {
            url = "http://twitter.com/" + chirp.user;
        } else if (chirp.data instanceof Checkin) {
            Checkin status = (Checkin) chirp.data;
            if(status.venue != null)
                url  = "http://foursquare.com/venue/" + status.venue.id;
        }
        return url;
    }
}
