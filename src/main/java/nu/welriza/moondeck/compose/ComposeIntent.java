/*
 * Builds intents that open ComposeActivity in one of several modes and turns them back into
 * Composition objects. Each factory stores the mode int, the account when one is given, and
 * mode-specific extras under string keys. resolve reads the mode back and lets the chosen
 * Composition subclass pull its own extras from the intent. mode maps an existing Composition to
 * its int so a failed task can reopen the editor in the same mode.
 */
package nu.welriza.moondeck.compose;

import android.content.Context;
import android.content.Intent;

import nu.welriza.moondeck.foursquare2.Venue;
import nu.welriza.moondeck.net.AccountManager.Account;
import nu.welriza.moondeck.twitter.Status;
import nu.welriza.moondeck.twitter.User;

final public class ComposeIntent {

	static final int MODE_TWEET = 0;
	
	static final int MODE_RETWEET = 1;
	
	static final int MODE_REPLY = 2;
	
	static final int MODE_DM = 3;
	
	/**
	 * resolve has no case for this mode, so a checkin intent comes back as a plain Tweet.
	 */
	static final int MODE_CHECKIN = 4;
	
	public static Intent reply_all(Context context, long id, String username, String reply_all, Account acc){
		Intent i = intent(context, MODE_REPLY, acc);
		i.putExtra("id", id);
		i.putExtra("screen_name", username);
		i.putExtra("reply_all", reply_all);
		return i;
	}
	
	public static Intent reply(Context context, Status status, Account acc){
		Intent i = intent(context, MODE_REPLY, acc);
		i.putExtra("id", status.id);
		i.putExtra("screen_name", status.user.screen_name);
		return i;
	}
	
	public static Intent reply(Context context, String at, Account acc){
		Intent i = intent(context, MODE_TWEET, acc);
		i.putExtra("text", "@" + at + " ");
		return i;
	}
	
	public static Intent direct_message(Context context, long uid, String screen_name, Account acc){
		Intent i = intent(context, MODE_DM, acc);
		i.putExtra("uid", uid);
		i.putExtra("screen_name", screen_name);
		return i;
	}
	
	public static Intent direct_message(Context context, User target, Account acc){
		return direct_message(context, target.id, target.screen_name, acc);
	}
	
	public static Intent retweet(Context context, Status status, Account acc){
		Intent i = intent(context, MODE_RETWEET, acc);
		i.putExtra("retweeting", status.user.screen_name);
		i.putExtra("retweeting_uid", status.user.id);
		i.putExtra("id", status.id);
		i.putExtra("text", status.text);
		i.putExtra("protected", status.user.protected_);
		return i;
	}
	
	public static Intent tweet(Context context, String text){
		Intent i = intent(context, MODE_TWEET, null);
		i.putExtra("text", text);
		return i;
	}
	
	public static Intent checkin(Context context, Venue v){
		Intent i = intent(context, MODE_CHECKIN, null);
		i.putExtra("vid", v.id);
		i.putExtra("vname", v.name);
		return i;
	}

	/**
	 * A null acc leaves the account extra out entirely, as tweet and checkin always do.
	 */
	private static Intent intent(Context context, int mode, Account acc){
		Intent i = new Intent(context, ComposeActivity.class);
		i.putExtra("mode", mode);
		if (acc != null){
			i.putExtra("account", acc);
		}
		return i;
	}

	static Composition resolve(Intent i){
		// A missing mode extra falls back to tweet mode, and so does any mode without its own case
		// here.
		switch (i.getIntExtra("mode", MODE_TWEET)) {
			case MODE_REPLY:
				return new Composition.TwitterReply(i);
			case MODE_RETWEET:
				return new Composition.Retweet(i);
			case MODE_DM:
				return new Composition.DirectMessage(i);
			default:
				return new Composition.Tweet(i);
		}
	}
	
	public static int mode(Composition comp){
		// Retweet and TwitterReply extend Tweet, so they are tested before it.
		if (comp instanceof Composition.Retweet){
			return MODE_RETWEET;
		} else 
		if (comp instanceof Composition.TwitterReply){
			return MODE_REPLY;
		} else
		if (comp instanceof Composition.Tweet){
			return MODE_TWEET;
		} else
		if (comp instanceof Composition.DirectMessage){
			return MODE_DM;
		}
		// Any other Composition subclass is reported as tweet mode.
		return MODE_TWEET;
	}
}
