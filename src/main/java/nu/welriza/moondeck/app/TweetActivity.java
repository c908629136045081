/*
 * Shows one tweet or direct message in detail and lets the user reply, retweet, fave, open the
 * author's profile, expand the reply chain, or block and report the author. onCreate restores
 * saved state, then setChirp fills the views and wires their click handlers from the chirp passed
 * in the intent. Fave, delete, block and report run as TweetTask jobs whose results come back
 * through task_receiver, which is registered only between onResume and onPause. Per-screen state
 * such as the account, whether the conversation is open and looked-up statuses lives in
 * TweetSavedStuff, so it survives recreation.
 */
package nu.welriza.moondeck.app;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.compose.ComposeIntent;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.task.Task;
import nu.welriza.moondeck.task.TaskReceiver;
import nu.welriza.moondeck.task.TweetTask;
import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.Entities;
import nu.welriza.moondeck.twitter.Status;
import nu.welriza.moondeck.twitter.User;
import nu.welriza.moondeck.util.MoreUtils;

public class TweetActivity extends ChirpActivity {
	User user;
	boolean favorited, no_map_shit;
	long in_reply_to_status_id;

	/**
	 * Tasks for other tweets or users are ignored; the id checks keep this screen from reacting to
	 * work started on another one.
	 */
	TaskReceiver task_receiver = new TaskReceiver() {
		@Override
		public void onReceive(Task task) throws Exception {
			TweetTask tweet_task = (TweetTask) task;

			// Block and report act on the user; fave, unfave and delete act on the tweet
			if ((tweet_task.command == TweetTask.BLOCK || tweet_task.command == TweetTask.REPORT_SPAM)
					&& tweet_task.user.id == user.id) {
				finish();
			} else if (tweet_task.id == _c.id) {
				switch (tweet_task.command) {
					case TweetTask.FAVE:
					case TweetTask.UNFAVE:
						// The fave button was disabled when the click sent the task, so it is
						// re-enabled here and shows the state the task reports, not the guess made
						// on click.
						fave().setEnabled(true);
						favorited = tweet_task.favorited;
						updateFaveButton();
						break;
					case TweetTask.DELETE:
						finish();
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Load inline images
	 */
	private void load_inline_images(Entities entities) {
		// Inline image lookup always uses the shown text, and entity data is passed only when it
		// holds URLs.
		if (entities != null && entities.urls != null) {
			fetch_inline_images(tweet().getText().toString(), entities);
		} else {
			fetch_inline_images(tweet().getText().toString(), null);
		}
	}

	@Override
	protected void onCreate(Bundle saved_state) {
		super.onCreate(saved_state);

		// Restored before anything reads tweet_saved_stuff(), so a recreated screen keeps its
		// account and conversation state.
		restoreStuff(saved_state);
		task_receiver.create_handler();

		if (getIntent() == null) {
			finish();
		} else {
			setChirp(Chirp.from_object(getIntent().getSerializableExtra("twitterstatus")));
		}

		// Re-runs the lookup instead of keeping the list view, since only the flag is saved.
		if (tweet_saved_stuff().conversation_expanded) {
			show_conversation();
		}

		// The intent's account is used only on first creation; a restored account takes
		// precedence.
		if (tweet_saved_stuff().account == null) {
			final AccountManager.Account account = (AccountManager.Account) getIntent().getSerializableExtra("account");
			tweet_saved_stuff().account = account;
		}
	}

	/**
	 * Create the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Block and report are offered only when the author is not one of the logged-in accounts,
		// so no account can block itself.
		if (user != null && AccountManager.logged_in_twitter_user(user.id) == null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.twitter, menu);
		}

		return true;
	}

	/**
	 * Process menu clicks
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.MENU_ID_BLOCK_USER:
				// The boolean selects block (true) or report spam (false) in the shared dialog.
				MoreUtils.block_or_report_spam_dialog(true, user, this);
				break;
			case R.id.MENU_ID_REPORT_SPAM:
				MoreUtils.block_or_report_spam_dialog(false, user, this);
				break;
			default:
				return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		unregisterReceiver(task_receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_TWEET");
		// Task results broadcast while the screen is paused are not delivered here.
		registerReceiver(task_receiver, filter);

		super.onResume();
	}

	void setChirp(Chirp chirp) {
		set_chirp(chirp);
		Status tweet = null;
		String source = null;
		boolean is_dm = false;

		no_map_shit = getIntent().getBooleanExtra("no_map_shit", false);

		if (chirp.data instanceof Status) {
			// For a retweet, the original status supplies the author, fave state, reply link and
			// map shown.
			tweet = chirp.is_retweet() ? chirp.status().retweeted_status : chirp.status();

			user = tweet.user;
			favorited = tweet.favorited;
			in_reply_to_status_id = tweet.in_reply_to_status_id;

			if (tweet.in_reply_to_status_id > 0) {
				conversation().setVisibility(View.VISIBLE);
			}

			source = tweet.source;

			conversation().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					show_conversation();
				}
			});

			updateFaveButton();

			// A map appears for exact coordinates, or for a place only when it is a neighborhood
			// with a bounding box; the intent flag suppresses both.
			if (!no_map_shit && (tweet.geo != null || (tweet.place != null && tweet.place.bounding_box != null && tweet.place.place_type != null && tweet.place.place_type
					.equals("neighborhood")))) {
				try {
					setupMap(tweet);
				} catch (OutOfMemoryError e) {
					// If the map cannot be built for lack of memory, its frame is hidden and the
					// rest of the screen still loads.
					map_frame().setVisibility(View.GONE);
				}
			}

			more().setVisibility(View.VISIBLE);
			more().setOnClickListener(actual_more_button_pressed);
		} else if (chirp.data instanceof DirectMessage) {
			DirectMessage direct_message = (DirectMessage) chirp.data;
			user = direct_message.sender;
			fullname().setText(direct_message.sender.name);
			fave().setVisibility(View.INVISIBLE);
			retweet().setVisibility(View.INVISIBLE);
			is_dm = true;
			reply().setImageResource(R.drawable.iconlarge_dm);
			reply().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(ComposeIntent.direct_message(TweetActivity.this, user, tweet_saved_stuff().account));
				}
			});

			// Replying by direct message is hidden when the sender's screen name passes
			// AccountManager.is_twitter.
			if (AccountManager.is_twitter(direct_message.sender.screen_name)) {
				reply().setVisibility(View.INVISIBLE);
			}

			more().setVisibility(View.VISIBLE);
			more().setOnClickListener(actual_more_button_pressed);
		} else {
			finish();
			return;
		}

		fullname().setText(user.name);

		if (source != null) {
			// Appends the client name after the date, with the HTML of source reduced to plain
			// text, e.g. "5m" becomes "5m via " followed by the link text.
			final SpannableStringBuilder span = new SpannableStringBuilder(date().getText());
			span.append(" via ");
			span.append(Html.fromHtml(source).toString());
			date().setText(span);
		}

		// Final copy for the listeners; it stays null for a direct message, so no retweet handler
		// is set.
		final Status status = tweet;

		if (status != null) {
			retweet().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(ComposeIntent.retweet(TweetActivity.this, status, tweet_saved_stuff().account));
				}
			});
		}

		profile_layout().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An id of zero means only the screen name is known, so the profile is opened by
				// name.
				if (user.id != 0l) {
					startActivity(TwitterUserActivity.intent(user, tweet_saved_stuff().account));
				} else {
					startActivity(TwitterUserActivity.intent(user.screen_name, tweet_saved_stuff().account));
				}
			}
		});

		if (!is_dm) {
			reply().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (status != null) {
						startActivity(ComposeIntent.reply(TweetActivity.this, status, tweet_saved_stuff().account));
					} else {
						startActivity(ComposeIntent.reply(TweetActivity.this, user.screen_name, tweet_saved_stuff().account));
					}
				}
			});
		}

		fave().setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Jump to favorited state
				favorited = !favorited;
				updateFaveButton();

				// Send task
				fave().setEnabled(false);

				// FAVE when the tweet is now favorited, UNFAVE when not.
				new TweetTask(_c, AccountManager.twt, favorited ? TweetTask.FAVE : TweetTask.UNFAVE).execute();
			}
		});

		// Entities come from the outer status even for a retweet, and from the message itself for
		// a direct message.
		final Entities entities = chirp.data instanceof Status ? chirp.status().entities : chirp.data instanceof DirectMessage ? ((DirectMessage) chirp.data).entities : null;
		load_inline_images(entities);
	}

	void show_conversation() {
		new UiTask(this) {
			String tweets[];

			@Override
			protected void background() throws Exception {
				// Runs off the UI thread, so network lookups here do not block the screen; ui()
				// then runs with the result.
				Status tweet = _c.status();
				ArrayList<String> conversation = new ArrayList<String>();

				// Walks the reply chain upward, collecting each text starting with the shown
				// status itself; it stops after the first status of the chain, which answers
				// nothing, so status() gives null for it.
				while (tweet != null) {
					conversation.add(tweet.text);

					if (tweet.in_reply_to_status_id != 0) {
						tweet = AccountManager.twt.status(tweet.in_reply_to_status_id);
					} else {
						// When the numeric reply id is zero, the string id is tried instead.
						tweet = AccountManager.twt.status(tweet.in_reply_to_status_id_str);
					}
				}

				if (conversation.size() > 0) {
					tweets = conversation.toArray(new String[conversation.size()]);
				}
			}

			@Override
			protected void ui() {
				if (tweets != null) {
					// The button is replaced by a list inserted into its parent, and the flag lets
					// onCreate rebuild the list after recreation.
					conversation().setVisibility(View.GONE);
					((ViewGroup) conversation().getParent()).addView(listView_alternative(tweets, new ConversationOnClickListener(_c)));
					tweet_saved_stuff().conversation_expanded = true;
				}
			}
		}.execute();
	}

	class ConversationOnClickListener implements View.OnClickListener {
		Chirp chirp;

		ConversationOnClickListener(Chirp chirp) {
			this.chirp = chirp;
		}

		@Override
		public void onClick(View v) {
			// Every row opens the chirp given at construction, which show_conversation sets to the
			// shown one, using the screen's account.
			this.chirp.onClick(TweetActivity.this, tweet_saved_stuff().account);
		}
	}

	/**
	 * Synchronized so concurrent callers share a single lazily created instance instead of each
	 * making one.
	 */
	protected synchronized TweetSavedStuff tweet_saved_stuff() {
		if (saved_stuff == null) {
			saved_stuff = new TweetSavedStuff();
		}

		return (TweetSavedStuff) saved_stuff;
	}

	/**
	 * Caches looked-up statuses in the saved state
	 */
	class TwitterRestClient extends nu.welriza.moondeck.net.TwitterRestClient {
		@Override
		public Status statuses_show(long id) throws FailWhale {
			// Each id is fetched once and kept in the saved state, so later lookups, even after
			// recreation, skip the network; a lookup that throws FailWhale stores nothing.
			if (!tweet_saved_stuff().statuses_show.containsKey(id)) {
				tweet_saved_stuff().statuses_show.put(id, super.statuses_show(id));
			}

			return tweet_saved_stuff().statuses_show.get(id);
		}
	}

	/**
	 * Serializable state kept across recreation; serialVersionUID pins the serialized form.
	 */
	static class TweetSavedStuff extends ChirpActivity.SavedStuff {
		private static final long serialVersionUID = 1L;
		boolean conversation_expanded = false;
		HashMap<Long, Status> statuses_show = new HashMap<Long, Status>();
	}

	protected void updateFaveButton() {
		fave().setImageResource(favorited ? R.drawable.iconlarge_favourite_on : R.drawable.iconlarge_favourite);
	}
}
