/*
 * Previews a column that is not yet saved and, on request, adds it. Each factory packs the
 * column's type, account, title and two query strings into extras, and onCreate rebuilds an
 * unsaved Column from them, filling a missing title from the column's own title(). The column is
 * shown in a ColumnGallery above an "Add column" button; add_column passes it to ColumnManager and
 * then opens MainActivity on its id.
 */
package nu.welriza.moondeck.column;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moondeck.app.Activity;
import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.MainActivity;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.AccountManager.Account;
import nu.welriza.moondeck.twitter.List;
import nu.welriza.moondeck.twitter.User;

/**
 * Shows a column before it is added, filled from its service, with an action that adds it to the
 * main screen. The factories build the intent for each kind of column; a moondeck://tag/<tag> link
 * opens a search for #tag.
 */
public class NewColumnActivity extends Activity {
	private Column column;

	/**
	 * Account travels as a Serializable extra; its readResolve returns the held instance for a
	 * saved account, so identity checks such as ac == AccountManager.twt still hold once it is
	 * read back.
	 */
	private static Intent intent(int type, Account account, String title, String query, String query2) {
		Intent intent = new Intent(App.context(), NewColumnActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("account", account);
		intent.putExtra("title", title);
		intent.putExtra("query", query);
		intent.putExtra("query2", query2);
		return intent;
	}

	/**
	 * The default account's timeline is the main Home column; another account's is its own.
	 */
	public static Intent home(Account ac) {
		return intent(ac == AccountManager.twt ? Column.HOME : Column.TWITTER_HOME_TIMELINE, ac, null, null, null);
	}

	public static Intent mentions(Account ac) {
		return intent(Column.MENTIONS, ac, null, null, null);
	}

	public static Intent direct_messages(Account ac) {
		return intent(Column.DIRECT_MESSAGES, ac, null, null, null);
	}

	/**
	 * query is the owner's id, query2 the list's id.
	 */
	public static Intent list(List l, Account ac) {
		// The title reads as "owner/slug", e.g. a list with slug "news" owned by screen name "ann"
		// is titled "ann/news".
		return intent(Column.LIST, ac, l.user.screen_name + "/" + l.slug, String.valueOf(l.user.id), String.valueOf(l.id));
	}

	public static Intent search(String query) {
		return intent(Column.SEARCH, AccountManager.twt, null, query, null);
	}

	public static Intent faves_of(User u) {
		return intent(Column.FAVORITES, AccountManager.twt, u.screen_name + "\u2019s Favorites", String.valueOf(u.id), null);
	}

	public static Intent timeline(User u) {
		return intent(Column.USER_TIMELINE, AccountManager.twt, u.screen_name + "\u2019s Timeline", String.valueOf(u.id), null);
	}

	public static Intent followers(User u) {
		return intent(Column.FOLLOWERS, AccountManager.twt, u.screen_name + "\u2019s Followers", String.valueOf(u.id), null);
	}

	public static Intent following(User u) {
		return intent(Column.FOLLOWING, AccountManager.twt, u.screen_name + "\u2019s Following", String.valueOf(u.id), null);
	}

	public static Intent facebook() {
		return intent(Column.FACEBOOK_NEWS_FEED, AccountManager.fb, null, null, null);
	}

	public static Intent buzz() {
		return intent(14, null, null, null, null);
	}

	public static Intent foursquare() {
		return intent(Column.FOURSQUARE_RECENT_CHECKINS, AccountManager.fsq, null, null, null);
	}

	public static Intent facebook_feed(nu.welriza.moondeck.graph.User u) {
		return intent(Column.FACEBOOK_PROFILE_FEED, AccountManager.fb, u.name, String.valueOf(u.id), null);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Intent intent = getIntent();
		if (intent.getData() != null) {
			// a #tag link from a tweet
			intent = search("#" + intent.getData().getLastPathSegment());
		}
		// A missing type falls back to the Home column.
		column = new Column(intent.getIntExtra("type", Column.HOME));
		column.account = (Account) intent.getSerializableExtra("account");
		column.query = intent.getStringExtra("query");
		column.query2 = intent.getStringExtra("query2");
		column.title = intent.getStringExtra("title");
		if (column.title == null)
			column.title = column.title();

		ColumnGallery gallery = new ColumnGallery(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(0xFF303030);
		ll.addView(gallery.getHeader(this));
		// Zero height with weight 1 lets the gallery take all the height left over after the
		// header and the 90 dp button.
		LinearLayout.LayoutParams gallerylp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		gallerylp.weight = 1;
		ll.addView(gallery, gallerylp);

		TextView add = new TextView(this);
		add.setText("Add column");
		add.setTextSize(20);
		add.setTextColor(0xffffffff);
		add.setGravity(Gravity.CENTER);
		add.setBackgroundResource(R.drawable.toolbar_bg);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				add_column();
			}
		});
		ll.addView(add, LinearLayout.LayoutParams.MATCH_PARENT, App.dp(90));
		setContentView(ll);
		// The column is handed to the gallery only after the layout is set as the content view.
		gallery.addColumn(column);
	}

	/**
	 * Adds the column and shows it selected on the main screen.
	 */
	void add_column() {
		ColumnManager.the.add(column);
		Intent main = new Intent(this, MainActivity.class);
		// column.id is read after ColumnManager.the.add, so MainActivity receives the id that call
		// gave the column, not the one it had before.
		main.putExtra("Column ID", column.id);
		// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the screens
		// above it are closed, and finish() closes this one as well.
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main);
		finish();
	}
}
