/*
 * Runs one Twitter action on a tweet, direct message or user, with command choosing favourite,
 * unfavourite, delete, block or report spam. The Chirp constructor records the id, the payload and
 * whether it is a status or a direct message, taking the user from the status author or the
 * message sender. The User constructor sets only the user, which is enough for block and report.
 * send calls the REST client with the stored account, except for block and report, which loop over
 * every composable account.
 */
package nu.welriza.moondeck.task;

import java.io.Serializable;

import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.contacts.ContactSyncManager;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.net.TwitterRestClient;
import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.Status;
import nu.welriza.moondeck.twitter.User;
import nu.welriza.moondeck.util.Log;

public class TweetTask extends Task {
	/**
	 * Command codes passed as the command argument; any other value falls to the default branches.
	 */
	public final static int DELETE = 3;
	public final static int UNFAVE = 2;
	public final static int FAVE = 1;
	public final static int REPORT_SPAM = 5;
	public final static int BLOCK = 4;
	public final static String ACTION_TWEET = "ACTION_TWEET";
	private static final long serialVersionUID = 1L;
	public long id;
	boolean is_dm = false;
	boolean is_search = false;
	boolean is_status = false;
	AccountManager.Account account;
	public TweetTask(Chirp tweet_, AccountManager.Account account_, int action_) {
		super(ACTION_TWEET, action_);
		account = account_;
		id = tweet_.id;
		data = tweet_.data;
		if (data instanceof Status) {
			is_status = true;
			user = ((Status) data).user;
		} else if (data instanceof DirectMessage) {
			is_dm = true;
			user = ((DirectMessage) data).sender;
		}
	}
	Serializable data;
	public User user;
	public TweetTask(User user_, int action_) {
		super(ACTION_TWEET, action_);
		user = user_;
	}
	/**
	 * BLOCK and REPORT_SPAM read user.screen_name, so those tasks need a non-null user.
	 */
	@Override
	public String error_msg() {
		String msg = null;
		switch (command) {
		case FAVE:
			msg = "Failed faving the tweet.";
			break;
		case UNFAVE:
			msg = "Failed unfaving the tweet.";
			break;
		case DELETE:
			msg = "Failed deleting tweet.";
			break;
		case BLOCK:
			msg = "Failed blocking " + user.screen_name + ".";
			break;
		case REPORT_SPAM:
			msg = "Failed reporting " + user.screen_name + " as spam.";
			break;
		default:
			msg = "Action failed.";
		}
		return msg;
	}
    public boolean favorited;
	@Override
	public void send(TaskService.Interface callback) throws FailWhale {
		switch (command) {
		case FAVE:
		case UNFAVE:
			try {
				// Starts at the state before the request; a FAVE starts false.
				favorited = command == FAVE ? false : true;
				String response = command == FAVE ? new TwitterRestClient(account).favorites_create(id) : 
						new TwitterRestClient(account).favorites_destroy(id);
				// The returned status gives the state the server actually ended in.
				favorited = Status.one(response).favorited;
                ContactSyncManager.resync_twitter_pair(null, account);
			}
			catch (FailWhale e) {
				// After a failed request the tweet is fetched again, so favorited matches the
				// server; if this fetch fails too, its FailWhale leaves send.
				Status status = new TwitterRestClient(account).statuses_show(id);
				favorited = status.favorited;
			}
			break;
		case DELETE:
			// is_dm, set in the Chirp constructor, picks the endpoint that matches the item.
			if (is_dm)
				new TwitterRestClient(account).direct_messages_destroy(id);
			else
				new TwitterRestClient(account).statuses_destroy(id);
			break;
		case BLOCK:
		case REPORT_SPAM:
			boolean block = command == BLOCK;
			// The action runs from every composable Twitter account. Per-account failures are
			// logged, and send fails with the last of them only when no account succeeded.
			FailWhale failure = null;
			boolean done = false;
			for (AccountManager.Account acc : AccountManager.all_composable_accounts()) {
				// only Twitter accounts can block or report
				if (acc.type == AccountManager.Account.twitter)
					try {
						if (block)
							new TwitterRestClient(acc).blocks_create(user.id);
						else
							new TwitterRestClient(acc).report_spam(user.id);
						done = true;
					}
					catch (FailWhale fe) {
						Log.w(fe);
						failure = fe;
					}
			}
			if (!done && failure != null)
				throw failure;
			break;
		default:
			break;
		}
		// Only after a fave or unfave: the status held by the columns, if found, gets the final
		// flag.
		if (command == FAVE || command == UNFAVE) {
			Status status = ColumnManager.the.find_twitter_status(id);
			if (status != null)
				status.favorited = favorited;
		}
	}

}
