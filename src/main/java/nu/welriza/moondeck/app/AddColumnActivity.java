/*
 * Builds the screen for adding a column. With no account extra, or when the only composable
 * account is Twitter, it shows a search box, an "Add column" label and a scrolling list. That list
 * holds either one row per account or that single account's Twitter choices. With an account
 * passed in, it shows only that account's Twitter choices. Twitter choices are four fixed rows
 * plus Lists and Searches sections. Two background tasks fetch these sections and insert them
 * under their headers. Each row's view id is its icon resource, which the click handler switches
 * on to pick the column intent.
 */
package nu.welriza.moondeck.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.NewColumnActivity;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.net.TwitterRestClient;
import nu.welriza.moondeck.twitter.List;
import nu.welriza.moondeck.twitter.SavedSearch;
import nu.welriza.moondeck.twitter.User;
import nu.welriza.moondeck.util.Log;
import nu.welriza.moondeck.widget.DarkLinearLayout;
import nu.welriza.moondeck.widget.FramedImageView;

public class AddColumnActivity extends Activity {

	/**
	 * Set only in the search-box layout and null in the per-account one, which onCreate checks
	 * before focusing it.
	 */
	SearchBox	search_box;

	/**
	 * One row per composable account, each followed by a 2-pixel divider.
	 */
	class AccountsView extends LinearLayout {
		AccountsView(final Context context) {
			super(context);
			setOrientation(VERTICAL);
			for (final AccountManager.Account ac : AccountManager.all_composable_accounts()) {
				add(ac);
		}
		}

		private void add(final AccountManager.Account ac) {
			final TextView top_text = new TextView(getContext());
			top_text.setTextSize(21.3f);
			final FramedImageView avatar = new FramedImageView(getContext());
			final ImageView more = new ImageView(getContext());
			more.setImageResource(R.drawable.iconlist_more);

			// extra offset in raw pixels for icon-only rows
			int margin = 6;
			int avatar_size = App.dp(60);
			// Twitter rows load the account avatar with a service emblem and drop the extra
			// margin. Other services show a fixed icon and label. An unmatched type leaves the
			// text empty.
			switch (ac.type) {
				case AccountManager.Account.twitter:
					avatar.load(ac.avatar);
					avatar.emblem = R.drawable.service_smallicon_twitter;
					avatar.emblem_size = App.dp(30);
					margin = 0;
					avatar_size = App.avatar_metric;
					top_text.setText(ac.screen_name);
					break;
				case AccountManager.Account.facebook:
					avatar.setImageResource(R.drawable.iconlist_fbnewsfeed);
					top_text.setText("Facebook Feed");
					break;
				case AccountManager.Account.google: { // Buzz
					avatar.setImageResource(R.drawable.iconlist_buzztimeline);
					top_text.setText("Buzz Timeline");
					break;
				}
				case AccountManager.Account.foursquare: {
					avatar.setImageResource(R.drawable.iconlist_fsqcheckins);
					top_text.setText("Foursquare Checkins");
					break;
				}
			}

			final LinearLayout.LayoutParams top_text_p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			top_text_p.weight = 1;
			// For a Facebook row this is 6 + 13dp; for a Twitter row, 13dp.
			top_text_p.leftMargin = margin + App.dp(13);
			final DarkLinearLayout lines = new DarkLinearLayout(getContext());
			lines.addView(avatar, avatar_size, avatar_size);
			lines.addView(top_text, top_text_p);
			// The more arrow appears only on Twitter rows, and only when more than one Twitter
			// account exists.
			if (ac.type == AccountManager.Account.twitter && AccountManager.twitter_count() > 1) {
				final LinearLayout.LayoutParams more_p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				more_p.rightMargin = App.dp(25);
				lines.addView(more, more_p);
			}
			lines.setPadding(App.dp(25) + margin, 0, 0, 0);
			lines.setGravity(Gravity.CENTER_VERTICAL);
			lines.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					v.getContext().startActivity(intent());
				}

				private Intent intent() {
					Intent ret;
					// Facebook, Buzz and Foursquare go straight to their column intents. Any other
					// type, Twitter included, reopens this activity with the account as an extra,
					// which onCreate reads back to show that account's choices.
					switch (ac.type) {
						case AccountManager.Account.facebook:
							ret = NewColumnActivity.facebook();
							break;
						case AccountManager.Account.google:
							ret = NewColumnActivity.buzz();
							break;
						case AccountManager.Account.foursquare:
							ret = NewColumnActivity.foursquare();
							break;
						default:
							ret = new Intent(getContext(), AddColumnActivity.class);
							ret.putExtra("account", ac);
					}
					return ret;
				}
			});

			addView(lines, LinearLayout.LayoutParams.MATCH_PARENT, App.dp(90));
			addView(div(), LinearLayout.LayoutParams.MATCH_PARENT, 2);
		}
	}

	/**
	 * Section title with a spinner. It reads "Loading X…" until done is called.
	 */
	static class Header extends LinearLayout {

		ProgressBar			pb;
		TextView			tv;
		String				text;

		Header(final Context context, final String text) {
			super(context);
			this.setGravity(Gravity.CENTER_VERTICAL);
			// These paddings are raw pixels, unlike the dp sizes used elsewhere.
			this.setPadding(22, 25, 22, 10);

			this.text = text;

			tv = new TextView(context);
			tv.setTextSize(18);
			tv.setText("Loading " + text + "\u2026");
			tv.setTextColor(0x88FFFFFF);
			pb = new ProgressBar(context);

			LayoutParams p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p.weight = 1;
			addView(tv, p);
			addView(pb, App.dp(27), App.dp(27));
		}

		void done(final int count) {
			// A positive count shows the plain title and zero prefixes "No ", so done(0) on
			// "Lists" shows "No Lists". The spinner is hidden in both cases.
			tv.setText(count > 0 ? text : ("No " + text));
			pb.setVisibility(GONE);
		}

	}

	static class SearchBox extends EditText implements View.OnKeyListener {
		SearchBox(Context context) {
			super(context);
			setTextSize(24);
			setHint("Search Twitter");
			setHeight(App.dp(84));
			setOnKeyListener(this);
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts on key down rather than up and consumes Enter so no newline is typed. The box
			// is cleared after the search column is started.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
				Intent intent = NewColumnActivity.search(getText().toString());
				getContext().startActivity(intent);
				setText("");
				return true;
			}
			return false;
		}
	}

	/**
	 * Column choices for one Twitter account. Fixed rows come first, then the Lists and Searches
	 * headers, whose rows the tasks insert later.
	 */
	class TwitterView extends LinearLayout implements View.OnClickListener {
		AccountManager.Account ac;

		TwitterView(final Context context, final AccountManager.Account ac) {
			this(context, ac, false);
		}

		TwitterView(final Context context, final AccountManager.Account ac, final boolean single) {
			super(context);
			setOrientation(VERTICAL);
			setPadding(0, 0, 0, 20);

			this.ac = ac;

			// The single-account layout leaves out the screen-name header.
			if (!single) {
				final Header header = new Header(context, ac.screen_name);
				addView(header);
				// done(1) swaps the loading text for the screen name and hides the spinner, since
				// nothing is fetched for this header.
				header.done(1);
				addView(div(), LinearLayout.LayoutParams.MATCH_PARENT, 2);
			}

			add("Home Timeline", R.drawable.iconlist_tweets);
			addView(div(), LinearLayout.LayoutParams.MATCH_PARENT, 2);
			add("Mentions", R.drawable.iconlist_mentions);
			addView(div(), LinearLayout.LayoutParams.MATCH_PARENT, 2);
			add("Direct Messages", R.drawable.iconlist_dms);
			addView(div(), LinearLayout.LayoutParams.MATCH_PARENT, 2);
			add("Favorites", R.drawable.iconlist_favourites);
			addView(div(), LinearLayout.LayoutParams.MATCH_PARENT, 2);

			// Both headers are added before either task starts, so each task can locate its
			// header. If execute throws RejectedExecutionException, it is logged and any header
			// whose task did not start keeps its loading text.
			try {
				final Header lists_header = new Header(context, "Lists");
				addView(lists_header);
				final Header saved_searches_header = new Header(context, "Searches");
				addView(saved_searches_header);
				new ListsTask(lists_header).execute();
				new SavedSearchesTask(saved_searches_header).execute();
			} catch (final RejectedExecutionException e) {
				Log.w(e);
		}
		}

		public void onClick(final View v) {
			v.getContext().startActivity(intent(v));
		}

		View add(final String text, final int id) {
			return add(text, id, -1);
		}

		/**
		 * A where of -1 appends the row. Any other value inserts it at that child index, as the
		 * tasks do to place rows below a header.
		 */
		View add(final String text, final int id, final int where) {
			final TextView top_text = new TextView(getContext());
			top_text.setTextSize(21.3f);
			top_text.setText(text);
			final ImageView icon = new ImageView(getContext());
			icon.setImageResource(id);

			final LinearLayout.LayoutParams top_text_p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			top_text_p.weight = 1;
			top_text_p.leftMargin = App.dp(20);
			final DarkLinearLayout lines = new DarkLinearLayout(getContext());
			final int icon_size = App.dp(60);
			lines.addView(icon, icon_size, icon_size);
			lines.addView(top_text, top_text_p);
			lines.setPadding(App.dp(25), 0, 0, 0);
			lines.setGravity(Gravity.CENTER_VERTICAL);
			lines.setOnClickListener(this);
			// The icon resource doubles as the view id, which intent(View) switches on.
			lines.setId(id);
			if (where == -1) /* where to place view */{
				addView(lines, LinearLayout.LayoutParams.MATCH_PARENT, App.dp(90));
			} else {
				addView(lines, where, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, App.dp(90)));
			}
			return lines;
		}

		private Intent intent(final View v) {
			// This User is read only by the Favorites case.
			final User user = new User();
			user.screen_name = ac.screen_name;
			user.id = ac.uid();

			Intent ret;
			// Unknown ids fall back to the home timeline. List and search rows carry their List or
			// query string in the view tag, set by the tasks.
			switch (v.getId()) {
				case R.drawable.iconlist_tweets:
				default:
					ret = NewColumnActivity.home(ac);
					break;
				case R.drawable.iconlist_mentions:
					ret = NewColumnActivity.mentions(ac);
					break;
				case R.drawable.iconlist_dms:
					ret = NewColumnActivity.direct_messages(ac);
					break;
				case R.drawable.iconlist_list:
					ret = NewColumnActivity.list((List) v.getTag(), ac);
					break;
				case R.drawable.iconlist_search:
					ret = NewColumnActivity.search((String) v.getTag());
					break;
				case R.drawable.iconlist_favourites:
					ret = NewColumnActivity.faves_of(user);
					break;
			}
			return ret;
		}

		/**
		 * Fetches owned lists, then subscribed lists, on a worker thread. A FailWhale from either
		 * call leaves that part out, so the result can be partial or empty.
		 */
		protected class ListsTask extends AsyncTask<Void, Void, ArrayList<List>> {
			Header	header;

			ListsTask(final Header h) {
				header = h;
			}

			@Override
			protected ArrayList<List> doInBackground(final Void... nothing) {
				final ArrayList<List> lists = new ArrayList<List>();
				try {
					lists.addAll((new TwitterRestClient(ac)).user_lists(ac.screen_name));
				} catch (final FailWhale e) {
				}
				try {
					lists.addAll((new TwitterRestClient(ac)).user_lists_subscriptions(ac.screen_name));
				} catch (final FailWhale e) {
				}
				return lists;
			}

			@Override
			protected void onPostExecute(final ArrayList<List> lists) {
				if (lists.size() > 0) {
					// The index is taken when the task finishes, not when it starts. Lists rows
					// pushing the Searches header down therefore don't misplace search rows,
					// whichever task ends first. Each insertion advances the index past the view
					// just added.
					int index = indexOfChild(header) + 1;
					addView(div(), index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
					for (final List l : lists) {
						// Lists owned by this account show only the slug; others show owner/slug.
						final String name = l.user.id == ac.uid() ? l.slug : (l.user.screen_name + "/" + l.slug);
						add(name, R.drawable.iconlist_list, index++).setTag(l);
						addView(div(), index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
					}
				}
				header.done(lists.size());
			}
		}

		class SavedSearchesTask extends AsyncTask<Void, Void, ArrayList<SavedSearch>> {
			Header	header;

			SavedSearchesTask(final Header h) {
				header = h;
			}

			@Override
			protected ArrayList<SavedSearch> doInBackground(final Void... nothing) {
				ArrayList<SavedSearch> searches;
				try {
					searches = (new TwitterRestClient(ac)).saved_searches();
				} catch (final FailWhale e) {
					// A failure yields an empty list, so the header ends up reading "No Searches".
					searches = new ArrayList<SavedSearch>();
				}
				return searches;
			}

			@Override
			protected void onPostExecute(final ArrayList<SavedSearch> searches) {
				if (searches.size() > 0) {
					int index = indexOfChild(header) + 1;
					addView(div(), index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
					for (final SavedSearch s : searches) {
						// The row shows the saved name, while the tag keeps the query that
						// intent(View) passes to the search column.
						add(s.name, R.drawable.iconlist_search, index++).setTag(s.query);
						addView(div(), index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
					}
				}
				header.done(searches.size());
			}
		}
	}

	/**
	 * Translucent white view that callers size as a 2-pixel divider.
	 */
	View div() {
		final View div = new View(this);
		div.setBackgroundColor(0x1AFFFFFF);
		return div;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		// Present only when an account row relaunched this activity.
		final AccountManager.Account ac = (AccountManager.Account) getIntent().getSerializableExtra("account");
		ScrollView sv = new ScrollView(this);
		final View v;
		AccountManager.Account single_twitter = null;
		// a single Twitter account gets its columns shown directly
		if (AccountManager.all_composable_accounts().size() == 1 && AccountManager.all_composable_accounts().get(0).type == AccountManager.Account.twitter) {
			single_twitter = AccountManager.all_composable_accounts().get(0);
		}
		// When the only composable account is Twitter, a passed account is ignored in favour of
		// that one and shown without its header. Otherwise a passed account gets a bare
		// TwitterView with no search box.
		if (ac == null || single_twitter != null) {
			if (single_twitter != null) {
				sv.addView(new TwitterView(this, single_twitter, true));
			} else {
				AccountsView av = new AccountsView(this);
				// The account list takes initial focus so the search box does not. The
				// focus_search check below moves focus to the box when asked.
				av.setFocusable(true);
				av.setFocusableInTouchMode(true);
				av.requestFocus();
				sv.addView(av);
			}
			LinearLayout l = new LinearLayout(this);
			l.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p.bottomMargin = p.topMargin = App.dp(17);
			p.rightMargin = p.leftMargin = App.dp(12);
			search_box = new SearchBox(this);
			l.addView(search_box, p);
				TextView tv;
			p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p.leftMargin = 22;
			p.topMargin = 15;
			p.bottomMargin = 7;
			tv = new TextView(this);
			tv.setTextSize(18);
			tv.setText("Add column");
			tv.setTextColor(0x88FFFFFF);
			l.addView(tv, p);
			l.addView(div(), LinearLayout.LayoutParams.MATCH_PARENT, 2);
			p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p.weight = 1;
			// Weight 1 lets the scroll view fill the height left under the search box and label.
			l.addView(sv, p);
			v = l;
		} else {
			sv.addView(new TwitterView(this, ac));
			v = sv;
		}
		v.setBackgroundColor(0xFF494949);
		setContentView(v);
		// search_box stays null in the per-account layout, so focus_search has no effect there.
		if (getIntent().getBooleanExtra("focus_search", false) && (search_box != null)) {
			search_box.requestFocus();
		}
	}

}
