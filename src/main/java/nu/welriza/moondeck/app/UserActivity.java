/*
 * Drives an abstract profile screen whose subclasses supply the data through the abstract and
 * overridable hooks. onCreate lets handle_intent run, then setup_ui applies the theme and either
 * draws the top bar and content or starts a ContentTask. That task fetches in the background,
 * passes the result to set_content and calls setup_ui again. The follow button is driven by the
 * nullable Boolean following: CheckFriendshipTask looks it up and ChangeFriendshipStatusTask flips
 * it. SendCommentTask posts a comment and, if it succeeds, reloads the content.
 */
package nu.welriza.moondeck.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.contacts.Contact;
import nu.welriza.moondeck.facebook.Profile;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.twitter.User;
import nu.welriza.moondeck.util.Linkify;
import nu.welriza.moondeck.util.Log;
import nu.welriza.moondeck.widget.DarkLinearLayout;
import nu.welriza.moondeck.widget.FramedImageView;

public abstract class UserActivity extends GeneratedUserActivity implements OnClickListener {
    /**
     * Registering the view before performLongClick lets a plain click open its context menu,
     * because the long click is what shows a registered view's menu.
     */
    protected OnClickListener actual_more_button_pressed = new OnClickListener() {
        public void onClick(View v) {
            registerForContextMenu(v);
            v.performLongClick();
        }
    };
    /**
     * Resource ids read by setup_theme each time setup_ui runs, so a subclass can swap them for
     * its own service's drawables.
     */
    protected int background = R.drawable.bubble_grey;
    protected int follow_icon = R.drawable.iconlarge_follow;
    protected int reply_icon = R.drawable.iconlarge_reply;
    protected int service_icon = R.drawable.service_tinyicon_twitter;
    protected int unfollow_icon = R.drawable.iconlarge_unfollow;

    /**
     * Returns null for a null contact or json, for a type other than Twitter, Facebook or
     * Foursquare, and when parsing throws FailWhale.
     */
    public static Object profile_from_contact(Contact c) {
        if (c == null || c.json == null) return null;
        try {
            switch (c.type) {
            case Contact.TYPE_TWITTER:
                return User.one(c.json);
            case Contact.TYPE_FACEBOOK:
                return Profile.one(c.json);
            case Contact.TYPE_FOURSQUARE:
                return nu.welriza.moondeck.foursquare2.User.one(c.json);
            default:
                return null;
            }
        } catch (FailWhale e) {
            Log.w(e);
            return null;
        }
    }

    /**
     * Builds one row and appends it to chirps(): a 75dp framed avatar, then a column holding the
     * message and the user line. The message is turned into a plain String, so its HTML markup is
     * dropped. The user line keeps the Spanned result, and 0x99 alpha draws it at about 60% white.
     * Tapping the row calls chirp_click, which does nothing unless overridden.
     */
    protected void add_chirp(final Chirp chirp) {
        TextView text = new TextView(this);
        text.setText(Html.fromHtml(chirp.text).toString());
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);

        TextView user = new TextView(this);
        user.setTextColor(0x99ffffff);
        user.setText(Html.fromHtml(chirp.user));
        user.setTextSize(15);

        LinearLayout textholder = new LinearLayout(this);
        textholder.setOrientation(LinearLayout.VERTICAL);
        // Leaves a 20dp gap between the avatar and the text column.
        textholder.setPadding(App.dp(20), 0, 0, 0);
        textholder.addView(text);
        textholder.addView(user);

        FramedImageView fiv = new FramedImageView(this);
        fiv.load(chirp.avatar_url());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.dp(75), App.dp(75));
        lp.topMargin = App.dp(7);

        DarkLinearLayout ll = new DarkLinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(App.dp(20), App.dp(9), App.dp(15), App.dp(9));
        ll.addView(fiv, lp);
        ll.addView(textholder);

        chirps().addView(ll);
        ll.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                chirp_click(chirp);
            }
        });
    }

    int tries = 0;

    /**
     * The follow button is disabled while establish_relationship_status runs off the UI thread. It
     * is enabled again only once following is known.
     */
    public class CheckFriendshipTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            establish_relationship_status();
            return null;
        }

        @Override
        protected void onPostExecute(Void code) {
            updateFollowButton();
            // When following is still null, updateFollowButton has just blanked the label, so this
            // shows any status text that is there anyway.
            if (relationship_status() != null) following().setText(relationship_status());
            if (following != null) follow().setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            follow().setEnabled(false);
        }
    }

    /**
     * Switches the relationship optimistically: the UI changes first, then the network call
     * matches the new value.
     */
    public class ChangeFriendshipStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {
            try {
                // following already holds the new wish here. For example, false becomes true in
                // onPreExecute, so start_following is called.
                if (following) {
                    start_following();
                } else stop_following();
            } catch (FailWhale w) {
                Log.w(w);
                // After a failure the status is looked up again rather than keeping the flipped
                // value.
                establish_relationship_status();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void code) {
            updateFollowButton();
            if (following != null) follow().setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            // follow_clicked starts this task only when following is non-null, so there is a value
            // to negate here.
            following = !following;
            updateFollowButton();
            follow().setEnabled(false);
        }
    }

    /**
     * While there is no partial content to show, a modal dialog blocks the screen; cancelling it
     * cancels the task and closes the activity. With partial content, only the inline bar is
     * shown.
     */
    protected class ContentTask extends AsyncTask<String, Void, Object> implements OnCancelListener {
        ProgressDialog progress;

        @Override
        protected Object doInBackground(String... stuff) {
            // tries is shared by every ContentTask of this activity and reset only before a
            // reload after a comment. The first three runs (tries 0, 1, 2) call fetch_content, and
            // every later run returns null without fetching. This caps the loop where setup_ui
            // keeps starting a new ContentTask while has_content() stays false.
            return (tries++ > 2) ? null : fetch_content();
        }

        public void onCancel(DialogInterface dia) {
            cancel(true);
            finish();
        }

        @Override
        protected void onPostExecute(Object result) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached; that is ignored here.
            if (!has_partial_content()) try {
                progress.dismiss();
            } catch (IllegalArgumentException e) {
            }
            else inline_progress_bar().setVisibility(View.GONE);
            // set_content receives null too. A non-null result reruns setup_ui, which renders if
            // has_content is now true or otherwise starts another task, up to the tries cap. A
            // null result closes the screen only when there is no partial content to leave
            // visible.
            set_content(result);
            if (result != null) {
                setup_ui();
            } else if (!has_partial_content()) finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!has_partial_content()) {
                // show() creates the dialog as not cancelable; the next line allows cancelling so
                // that Back reaches onCancel.
                progress = ProgressDialog.show(UserActivity.this, "", "Loading Profile…", true, false);
                progress.setCancelable(true);
                progress.setOnCancelListener(this);
            } else inline_progress_bar().setVisibility(View.VISIBLE);
        }
    }

    public class SendCommentTask extends AsyncTask<Void, Void, Boolean> {
        // Read from the view on the UI thread, in onPreExecute.
        String comment;

        @Override
        protected Boolean doInBackground(Void... v) {
            return send_comment(comment);
        }

        @Override
        protected void onPostExecute(Boolean added) {
            // On success the comment box and keyboard are hidden and the content is reloaded. The
            // send bar is hidden whether or not sending worked.
            if (added) {
                comment_box_layout().setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(comment_box().getWindowToken(), 0);
                // Resetting the shared counter gives the reload its own three fetch attempts.
                tries = 0;
                new ContentTask() {
                    @Override
                    protected void onPostExecute(Object result) {
                        // Empties the chirp list before the base handling rebuilds the UI, so
                        // reloaded rows do not stack on the old ones. This reload starts its
                        // own count of tries.
                        chirps().removeAllViews();
                        super.onPostExecute(result);
                    }
                }.execute();
            }
            send_bar().setVisibility(View.GONE);
            super.onPostExecute(added);
        }

        @Override
        protected void onPreExecute() {
            comment = comment_box().getText().toString();
            send_bar().setVisibility(View.VISIBLE);
        }
    }

    protected void avatar_clicked(View v) {
        String url = bigger_avatar_url();
        // Only a non-null http or https URL opens the viewer; anything else is ignored.
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) return;
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    protected abstract String avatar_url();

    protected String bigger_avatar_url() {
        return avatar_url();
    }

    protected String bio_text() {
        return null;
    }

    protected void chirp_click(Chirp c) {
        return;
    }

    protected void dm_clicked(View v) {
    }

    protected abstract void establish_relationship_status();

    protected abstract String full_name();

    protected abstract void handle_intent();

    protected abstract boolean has_content();

    /**
     * With the default false, loading always uses the modal dialog, and a null fetch result closes
     * the activity.
     */
    protected boolean has_partial_content() {
        return false;
    }

    /**
     * The default returns null, so unless it is overridden every ContentTask ends with a null
     * result.
     */
    protected Object fetch_content() {
        return null;
    }

    protected void follow_clicked(View v) {
        if (following != null) new ChangeFriendshipStatusTask().execute();
    }

    /**
     * A null value means the relationship is unknown; updateFollowButton then blanks the label and
     * disables the button.
     */
    protected Boolean following;
    protected Boolean followed_by;

    protected String location_text() {
        return null;
    }

    protected abstract String logo_text();

    protected abstract boolean myself();

    /**
     * Clicks are told apart by identity against the view accessors, and each branch goes to its
     * own handler or task.
     */
    public void onClick(View v) {
        if (v == reply()) {
            reply_clicked(v);
        } else if (v == dm()) {
            dm_clicked(v);
        } else if (v == follow()) {
            follow_clicked(v);
        } else if (v == avatar()) {
            avatar_clicked(v);
        } else if (v == send_button()) {
            new SendCommentTask().execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent the activity finishes. The listeners below are still attached in both
        // branches.
        if (getIntent() == null) {
            finish();
        } else {
            // handle_intent runs before setup_ui, so whatever state it sets is in place when
            // setup_ui calls the hooks.
            handle_intent();
            setup_ui();
        }

        reply().setOnClickListener(this);
        dm().setOnClickListener(this);
        follow().setOnClickListener(this);
        avatar().setOnClickListener(this);
        send_button().setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        // Each focus change scrolls back to the top of the profile.
        scroller().scrollTo(0, 0);
    }

    protected void reply_clicked(View v) {
        if (comment_box_layout().getVisibility() == View.GONE) {
            comment_box_layout().setVisibility(View.VISIBLE);
        } else comment_box_layout().setVisibility(View.GONE);
    }

    protected abstract String relationship_status();

    protected boolean send_comment(String comment) {
        return true;
    }

    protected void set_content(Object content) {
        return;
    }

    protected void setup_content() {
        // Other users' profiles get a friendship check. On one's own profile the toolbar and
        // relationship label are hidden instead.
        if (!myself()) {
            new CheckFriendshipTask().execute();
        } else {
            toolbar().setVisibility(View.GONE);
            following().setVisibility(View.GONE);
        }
    }

    protected void setup_theme() {
        Resources r = getResources();

        screen_name().setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(service_icon), null, null, null);

        tweet_layout().setBackgroundResource(background);
        tweet_layout().setPadding(0, 0, 0, App.dp(20));

        follow().setImageResource(follow_icon);
        reply().setImageResource(reply_icon);
    }

    protected void setup_top_bar() {
        if (avatar_url() != null) avatar().load(avatar_url());
        if (full_name() != null) fullname().setText(full_name());
        if (logo_text() != null) screen_name().setText(logo_text());
        if (relationship_status() != null) following().setText(relationship_status());
        if (bio_text() != null) {
            bio().setVisibility(View.VISIBLE);
            bio().setText(bio_text());
            Linkify.addLinks(bio(), null);
        } else bio().setVisibility(View.GONE);
        if (location_text() != null) {
            location().setVisibility(View.VISIBLE);
            location().setText(location_text());
        } else location().setVisibility(View.GONE);
    }

    protected void setup_ui() {
        setup_theme();
        // Partial data lets the top bar show while the full fetch runs. For example, the first
        // call draws the bar and starts a ContentTask. When a non-null result arrives and
        // has_content turns true, this method runs again and goes on to setup_content.
        if (!has_content() && has_partial_content()) {
            setup_top_bar();
            if (myself()) {
                toolbar().setVisibility(View.GONE);
                following().setVisibility(View.GONE);
            }
        }
        if (has_content()) {
            setup_top_bar();
            setup_content();
        } else {
            new ContentTask().execute();
        }
    }

    protected boolean start_following() throws FailWhale {
        return false;
    }

    protected boolean stop_following() throws FailWhale {
        return false;
    }

    private String uid;

    protected String uid() {
        // The "uid" extra is cached after the first read. If it is missing, it stays null and is
        // read again on each call.
        if (uid == null) uid = getIntent().getStringExtra("uid");
        return uid;
    }

    /**
     * Shows the unfollow icon while following is true and the follow icon while it is false. With
     * an unknown state the label is cleared and the button disabled.
     */
    public void updateFollowButton() {
        if (following != null) {
            follow().setImageResource(following ? unfollow_icon : follow_icon);
            following().setText(relationship_status());
        } else {
            following().setText("");
            follow().setEnabled(false);
        }
    }
}
