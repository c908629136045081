/*
 * Shows a Twitter user's profile inside the shared user-profile screen, filling the hooks of
 * UserActivity from a User object. handle_intent picks the screen name or user from the launching
 * Intent, fetch_content loads the profile from the local contacts table or the REST API, and
 * setup_content then builds a column of tappable drill-down rows (tweets, followers, following,
 * favorites, mentions, DMs, lists). Each row is a Bunny view that knows which column Intent to
 * open and draws its own count badge. The user's lists arrive later from a background
 * UserListsTask and are appended below a heading. logged_in_account is set in setup_content and
 * decides the DM row, the mentions target and the lists account.
 */
package nu.welriza.moondeck.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.Column;
import nu.welriza.moondeck.column.NewColumnActivity;
import nu.welriza.moondeck.compose.ComposeIntent;
import nu.welriza.moondeck.contacts.Contact;
import nu.welriza.moondeck.contacts.ContactSyncManager;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.net.TwitterRestClient;
import nu.welriza.moondeck.twitter.List;
import nu.welriza.moondeck.twitter.User;
import nu.welriza.moondeck.util.Database;
import nu.welriza.moondeck.util.Log;
import nu.welriza.moondeck.util.MoreUtils;
import nu.welriza.moondeck.util.TextUtils;
import nu.welriza.moondeck.widget.DarkLinearLayout;

import org.json.JSONObject;

public class TwitterUserActivity extends UserActivity implements View.OnClickListener {

    TextView lists_tv;

    AccountManager.Account account, logged_in_account;
    String screen_name;
    User user;
    MoreUtils more_utils;

    /**
     * Builds an Intent for a profile already loaded as a User; the account extra is added only
     * when given, so handle_intent may read it back as null.
     */
    public static Intent intent(User u, AccountManager.Account a) {
        Intent intent = new Intent(App.context(), TwitterUserActivity.class);
        intent.putExtra("user", u);
        if (a != null) {
            intent.putExtra("account", a);
        }
        return intent;
    }

    /**
     * Builds an Intent for a profile known only by screen name; the profile is fetched later by
     * fetch_content.
     */
    static Intent intent(String screen_name, AccountManager.Account a) {
        Intent intent = new Intent(App.context(), TwitterUserActivity.class);
        intent.putExtra("screen_name", screen_name);
        if (a != null) {
            intent.putExtra("account", a);
        }
        return intent;
    }

    /**
     * Appends the fixed rows in display order, then the lists heading, so list rows added later by
     * UserListsTask appear below it. For accounts older than seven days the tweet count is a daily
     * rate: a day is 86,400,000 ms, so 3,500 tweets over 350 days shows 10 with a "Per Day" label.
     * Younger accounts show the plain total. The DM row appears only when the viewed user is one
     * of the logged-in accounts.
     */
    private void setup_drill_down_buttons() {
        long age_in_ms = (new Date()).getTime() - user.created_at.getTime();
        float age_in_days = ((float) age_in_ms) / (24 * 60 * 60 * 1000);
        if (age_in_days > 7) {
            Bunny b = add(Column.USER_TIMELINE, TextUtils.pretty_quantity(user.statuses_count / age_in_days), null);
            b.show_per_day = true;
        } else {
            add(Column.USER_TIMELINE, TextUtils.pretty_quantity(user.statuses_count), null);
        }
        add(Column.FOLLOWERS, TextUtils.pretty_quantity(user.followers_count), null);
        add(Column.FOLLOWING, TextUtils.pretty_quantity(user.friends_count), null);
        add(Column.FAVORITES, TextUtils.pretty_quantity(user.favourites_count), null);

        add(Column.MENTIONS, null, null);

        if (logged_in_account != null) {
            add(Column.DIRECT_MESSAGES, null, null);
        }

        lists_tv = new TextView(this);
        lists_tv.setTextSize(18);
        lists_tv.setText("Loading Lists…");
        lists_tv.setTextColor(0x88ffffff);
        lists_tv.setShadowLayer(0.1f, 0, -2, 0x80000000);
        lists_tv.setPadding(22, 20, 0, 0);
        chirps().addView(lists_tv);
    }

    /**
     * The clicked view is the DarkLinearLayout wrapper built in add, whose only child at index 0
     * is the Bunny; this cast depends on that layout.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            startActivity(((Bunny) ((DarkLinearLayout) v).getChildAt(0)).intent());
        }
    };

    /**
     * Wraps the row in a clickable container 90dp tall, followed by a 2-pixel divider, both
     * appended to the end of chirps(). The Bunny is returned so callers can set show_per_day
     * before it is first drawn.
     */
    Bunny add(int type, String quantity, List list) {
        Bunny b = new Bunny(this, type, quantity, list);
        View divider = new View(this);

        DarkLinearLayout inner_container = new DarkLinearLayout(this);
        inner_container.addView(b, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        inner_container.setOnClickListener(listener);
        divider.setBackgroundResource(R.drawable.list_divider);

        chirps().addView(inner_container, LinearLayout.LayoutParams.MATCH_PARENT, App.dp(90));
        chirps().addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, 2);
        return b;
    }

    @Override
    protected String avatar_url() {
        return Chirp.bigger_twitter_avatar_url(user.profile_image_url);
    }

    /**
     * Strips the "_normal" size marker before the extension. For example ".../abc_normal.png"
     * matches with group 1 ".../abc" and group 2 ".png", giving ".../abc.png". A URL that does not
     * match is returned unchanged.
     */
    @Override
    protected String bigger_avatar_url() {
        String size = "_normal";
        String url = user.profile_image_url;

        Pattern pattern = Pattern.compile("(.*)" + size + "(\\.\\w+)+");
        Matcher m_break_wrap = pattern.matcher(url);
        if (m_break_wrap.matches()) {
            url = m_break_wrap.group(2) != null ? m_break_wrap.group(1) + m_break_wrap.group(2) : m_break_wrap.group(1);
        }
        return url;
    }

    @Override
    protected String bio_text() {
        // A null, blank or literal "null" description counts as no bio and yields null; otherwise
        // the untrimmed text is returned.
        String s;
        if ((user.description == null) || (user.description.trim().equals("null")) || (user.description.trim().length() == 0)) {
            s = null;
        } else {
            s = user.description;
        }
        return s;
    }

    @Override
    protected void dm_clicked(View view) {
        startActivity(ComposeIntent.direct_message(this, user, account));
    }

    /**
     * Reads relationship.source from the friendship JSON. Any failure, whether network, parse or
     * missing key, leaves both flags null, which relationship_status shows as an empty string and
     * updateFollowButton treats as a disabled DM button.
     */
    protected void establish_relationship_status() {
        try {
            String status_= new TwitterRestClient().friendship_show(user.id);
            JSONObject status = new JSONObject(status_);
            status = status.getJSONObject("relationship").getJSONObject("source");
            following = status.getBoolean("following");
            followed_by = status.getBoolean("followed_by");
        } catch (Exception e) {
            following = followed_by = null;
        }
    }

    @Override
    protected Object fetch_content() {
        // Prefers the profile stored in the local contacts table and calls users_show only when
        // none is found; a FailWhale from the API yields null.
        Object u = profile_from_contact(Database.ContactsTable.contact(Contact.TYPE_TWITTER, screen_name));
        if (u == null) {
            try {
                u = new TwitterRestClient().users_show(screen_name);
            } catch (FailWhale fw) {
                u = null;
            }
        }
        return u;
    }

    @Override
    protected void follow_clicked(View view) {
        // Only unfollowing a protected user who is currently followed needs confirmation; every
        // other case goes straight to the superclass.
        if (user.protected_ && following) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning!").setMessage("You are about to unfollow a protected user.").setNegativeButton("Cancel", null).setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Inside the anonymous listener, super refers to the listener's own
                    // superclass, so the outer class's super.follow_clicked is reached through
                    // super_follow_clicked.
                    super_follow_clicked(view);
                }
            }).create().show();
        } else {
            super.follow_clicked(view);
        }
    }

    private void super_follow_clicked(View view) {
        super.follow_clicked(view);
    }

    @Override
    protected String full_name() {
        return user.name;
    }

    @Override
    protected void handle_intent() {
        // Sources are checked in order: a VIEW link, taking its last path segment (a link ending
        // "/someone" gives "someone"), then the screen_name extra, then a serialized User. The
        // account extra is read in every case and may be null.
        String action = getIntent().getAction();
        if (action != null && action.equals(android.content.Intent.ACTION_VIEW)) {
            screen_name = getIntent().getData().getLastPathSegment();
        } else if (getIntent().hasExtra("screen_name")) {
            screen_name = getIntent().getStringExtra("screen_name");
        } else if (getIntent().hasExtra("user")) {
            user = (User) getIntent().getSerializableExtra("user");
            screen_name = user.screen_name;
        }
        account = (AccountManager.Account) getIntent().getSerializableExtra("account");
    }

    @Override
    protected boolean has_content() {
        return (user != null);
    }

    @Override
    protected String location_text() {
        String s;
        // Same rule as bio_text: null, blank or literal "null" becomes null.
        if ((user.location == null) || (user.location.trim().equals("null")) || (user.location.trim().length() == 0)) {
            s = null;
        } else {
            s = user.location;
        }
        return s;
    }

    @Override
    protected String logo_text() {
        return screen_name;
    }

    @Override
    protected boolean myself() {
        return (logged_in_account != null);
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Relies on onCreateContextMenu having already created more_utils.
        return more_utils.onContextItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Created once, on the first context menu, and reused for later menus and for item
        // selection.
        if (more_utils == null) {
            more_utils = new MoreUtils(this, new Chirp(user), bio());
        }
        more_utils.build_context_menu(menu, v, menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The spam and block menu is inflated only for users who are not logged-in accounts;
        // returning true lets the menu show even when empty.
        if (user != null && AccountManager.logged_in_twitter_user(user.id) == null) {
            getMenuInflater().inflate(R.menu.twitter, menu);
        }
        return true;
    }

    /**
     * Returns false for any item other than report spam or block, leaving it to other handlers.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.MENU_ID_REPORT_SPAM:
                MoreUtils.block_or_report_spam_dialog(false, user, this);
                consumed = true;
                break;
            case R.id.MENU_ID_BLOCK_USER:
                MoreUtils.block_or_report_spam_dialog(true, user, this);
                consumed = true;
                break;
        }

        return consumed;
    }

    @Override
    protected String relationship_status() {
        String s;

        // Both flags must be known; if either is null the status text is empty. Otherwise the two
        // booleans map to four phrases, e.g. following true and followed_by false gives "You
        // follow".
        if ((following != null) && (followed_by != null)) {
            if (followed_by && following) {
                s = "Following each other";
            } else if (following) {
                s = "You follow";
            } else if (followed_by) {
                s = "Following you";
            } else {
                s = "You are mutually oblivious";
            }
        } else {
            s = "";
        }

        return s;
    }

    @Override
    protected void reply_clicked(View view) {
        Intent i = ComposeIntent.reply(this, user.screen_name, account);
        startActivity(i);
    }

    @Override
    protected void set_content(Object content) {
        user = (User) content;
    }

    @Override
    protected void setup_content() {
        // Must come first, because the drill-down rows, myself() and UserListsTask all read
        // logged_in_account.
        logged_in_account = AccountManager.logged_in_twitter_user(user.id);
        super.setup_content();
        setup_drill_down_buttons();
        try {
            // The lists are fetched off the UI thread. If the executor rejects the task, the
            // exception is logged and the heading keeps its "Loading Lists…" text.
            new UserListsTask().execute(user.screen_name);
        } catch (RejectedExecutionException re) {
            Log.w(re);
        }

        // Set up more button
        more().setVisibility(View.VISIBLE);
        more().setOnClickListener(actual_more_button_pressed);
    }

    @Override
    protected boolean start_following() throws FailWhale {
        // A FailWhale from the API propagates to the caller before the resync runs, so true is
        // returned only after both calls complete.
        new TwitterRestClient().friendship_create(user.id);
        ContactSyncManager.resync_twitter_pair(user.id, null);
        return true;
    }

    @Override
    protected boolean stop_following() throws FailWhale {
        // Mirrors start_following: destroy the friendship, then resync the contact pair, with
        // failures passed to the caller.
        new TwitterRestClient().friendship_destroy(user.id);
        ContactSyncManager.resync_twitter_pair(user.id, null);
        return true;
    }

    @Override
    public void updateFollowButton() {
        super.updateFollowButton();
        // Direct messages are enabled only when the user is known to follow back; an unknown
        // (null) relationship disables the button.
        this.dm().setEnabled(followed_by == null ? false : followed_by);
    }

    /*
     * Drill-down row with icon, title and optional count badge.
     * Types: 2 DMs, 3 favorites, 4 tweets, 5 list, 7 mentions, 8 followers, 9 following.
     */
    private class Bunny extends TextView {
        /**
         * Paints for the translucent badge rectangle, the small "Per Day" label and the centered
         * count.
         */
        protected Paint paintRound;
        protected Paint paintTextPerDay;
        protected Paint paintText;
        protected final int type;
        /**
         * Formatted quantity shown in the badge; null for rows without a count, such as mentions
         * and DMs, which then draw no badge.
         */
        protected final String count;
        protected int prevWidth = 0;
        protected List list;
        protected boolean show_per_day;

        /**
         * Badge geometry in pixels, computed once per row from dp sizes.
         */
        protected int dp92 = App.dp(92);
        protected int dp25 = App.dp(25);
        protected int dp21 = App.dp(21);
        protected int dp48 = App.dp(48);
        protected int dp77 = App.dp(77);
        protected int dp53 = App.dp(53);
        protected int dp56 = App.dp(56);
        protected int dp71 = App.dp(71);

        protected int xTextPerDay = prevWidth - dp92 - dp25 - dp77 ;
        protected int xText = prevWidth - dp71 ;

        /**
         * The badge is 92dp wide and 48dp tall, sits 25dp from the right edge and 21dp from the
         * top, and is repositioned against the real width in onDraw.
         */
        protected RectF rectRound = new RectF(prevWidth - dp92 - dp25, dp21, prevWidth - dp25, dp48 + dp21);

        public Bunny(Context context, int type, String count, List list) {
            super(context);
            this.type = type;
            this.count = count;
            this.list = list;
            // The icon is scaled to a 60dp square and centered, with 15dp between it and the
            // title.
            Drawable d = (BitmapDrawable) TwitterUserActivity.this.getApplicationContext().getResources().getDrawable(icon());
            d.setBounds(0, 0, App.dp(60), App.dp(60));
            ((BitmapDrawable) d).setGravity(Gravity.CENTER);
            setText(title());
            setCompoundDrawables(d, null, null, null);
            setCompoundDrawablePadding(App.dp(15));
            setTextSize(23);
            setTextColor(0xffffffff);
            setGravity(Gravity.CENTER_VERTICAL);
            // The wide right padding keeps the single-line title clear of the badge area; long
            // titles are ellipsized at the end.
            setPadding(App.dp(14), 0, App.dp(110), 0);
            setSingleLine(true);
            setEllipsize(android.text.TextUtils.TruncateAt.END);
            paintRound = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintRound.setColor(0x20ffffff);
            paintTextPerDay = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTextPerDay.setColor(0xa0ffffff);
            paintTextPerDay.setTextSize(App.dp(18));
            paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText.setColor(0xa0ffffff);
            paintText.setTextAlign(Paint.Align.CENTER);
            paintText.setTextSize(App.dp(29));
        }

        private int icon() {
            switch (type) {
                case Column.USER_TIMELINE:
                    return R.drawable.iconlist_tweets;
                case Column.FAVORITES:
                    return R.drawable.iconlist_favourites;
                case Column.FOLLOWERS:
                    return R.drawable.iconlist_followers;
                case Column.LIST:
                    return R.drawable.iconlist_list;
                case Column.FOLLOWING:
                    return R.drawable.iconlist_followers;
                case Column.DIRECT_MESSAGES:
                    return R.drawable.iconlist_dms;
                case Column.MENTIONS:
                    return R.drawable.iconlist_mentions;
            }
            return -1;
        }

        private String title() {
            switch (type) {
                case Column.USER_TIMELINE:
                    return "Tweets";
                case Column.FAVORITES:
                    return "Favorites";
                case Column.FOLLOWERS:
                    return "Followers";
                case Column.LIST:
                    // A LIST row requires a non-null list.
                    return list.slug;
                case Column.FOLLOWING:
                    return "Following";
                case Column.DIRECT_MESSAGES:
                    return "Direct Messages";
                case Column.MENTIONS:
                    return "Mentions";
            }
            return null;
        }

        Intent intent() {
            switch (type) {
                case Column.USER_TIMELINE:
                    return NewColumnActivity.timeline(user);
                case Column.FAVORITES:
                    return NewColumnActivity.faves_of(user);
                case Column.FOLLOWERS:
                    return NewColumnActivity.followers(user);
                case Column.LIST:
                    // List rows open with AccountManager.twt rather than the logged-in account.
                    return NewColumnActivity.list(list, AccountManager.twt);
                case Column.FOLLOWING:
                    return NewColumnActivity.following(user);
                case Column.DIRECT_MESSAGES:
                    return NewColumnActivity.direct_messages(logged_in_account);
                case Column.MENTIONS:
                    // For users who are not logged-in accounts, mentions are found with a search
                    // for "@" plus the screen name.
                    if (logged_in_account == null) {
                        return NewColumnActivity.search("@" + user.screen_name);
                    }
                    return NewColumnActivity.mentions(logged_in_account);
            }
            return null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (count != null) {
                int newWidth = this.getWidth();
                // The positions are tied to the current width. With the badge center at
                // width−25dp−46dp, the count is drawn centered at width−71dp, and "Per Day" starts
                // 77dp left of the badge.
                if (newWidth != prevWidth || prevWidth==0 ) {
                    rectRound.set(newWidth - dp92 - dp25, dp21, newWidth - dp25, dp48 + dp21);
                    xTextPerDay = newWidth - dp92 - dp25 - dp77;
                    xText = newWidth - dp71;
                }
                

                // The badge rectangle has corner radii of 6 pixels.
                canvas.drawRoundRect(rectRound, 6, 6, paintRound);
                if (show_per_day) {
                    canvas.drawText("Per Day", xTextPerDay, dp53, paintTextPerDay);
                }
                canvas.drawText(count, xText, dp56, paintText);
            }
        }
    }

    public class UserListsTask extends AsyncTask<String, Void, ArrayList<List>> {

        @Override
        protected ArrayList<List> doInBackground(String... screen_name) {
            ArrayList<List> lists;
            try {
                // Uses the viewed user's own account when they are logged in, otherwise
                // AccountManager.twt.
                AccountManager.Account a = (logged_in_account == null ? AccountManager.twt : logged_in_account);
                lists = (new TwitterRestClient(a)).user_lists(screen_name[0]);
            } catch (FailWhale fe) {
                Log.w(fe);
                // On an API failure the error is logged and an empty list is returned, so the
                // heading shows "USER HAS NO LISTS".
                lists = new ArrayList<List>();
            }
            return lists;
        }

        @Override
        protected void onPostExecute(ArrayList<List> lists) {

            for (List list : lists) {
                add(Column.LIST, TextUtils.pretty_quantity(list.member_count), list);
            }

            // Sets the heading from the list count; for example, three lists give "3 LISTS".
            switch (lists.size()) {
                case 0:
                    lists_tv.setText("USER HAS NO LISTS");
                    break;
                case 1:
                    lists_tv.setText("LISTS");
                    break;
                default:
                    lists_tv.setText("" + lists.size() + " LISTS");
            }
        }
    }
}
