/*
 * Holds a post being composed and sends it to one account at a time. The serializable base keeps
 * the shared state: text, target accounts, picture files still to upload, location and title. Each
 * subclass overrides send, and direct messages also column_type, to pick the client call per
 * account type. CompositionTask changes text, accounts and pending_files while uploading and
 * posting.
 */
package nu.welriza.moondeck.compose;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;

import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.Column;
import nu.welriza.moondeck.net.AccountManager.Account;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.net.TwitterRestClient;
import nu.welriza.moondeck.widget.PlacesAdapter;

public abstract class Composition implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Placeholder links put into the text before upload; CompositionTask swaps each for an
	 * uploaded url and refuses to post while any remains.
	 */
	final static String[] PIC_LINKS = new String[]{"http://yfrog.com/xxxxxxx","http://twitpic.com/xxxxxxx"};
	
	String text;
	
	ArrayList<Account> accounts;
	
	/**
	 * Paths of pictures not yet uploaded; each is removed once its upload succeeds.
	 */
	ArrayList<String> pending_files = new ArrayList<String>();
	
	Integer notification_id;
	
	PlacesAdapter.Place place;
	
	Float lat;	
	
	Float lon;
	
	String title;
	
	public long time = 0;
	
	/**
	 * Net change in text length from swapping placeholders for real urls; Tweet.send truncates to
	 * 140 characters only when this is positive.
	 */
	int additional_chars = 0;
	
	boolean geotag;
	
	Float accuraccy;
	
	public Composition(){text = "";}
	
	// placeholder picture link for the chosen photo service, replaced by the uploaded picture's url
	static String DUMMY_PICTURE_LINK(){
		String service = ComposeActivity.get_persistent_value("photo_service");
		if (service.equals("twitpic")) {
			return PIC_LINKS[1];
		}
		return PIC_LINKS[0];
	}
	
	/**
	 * Flag passed to ColumnManager along with the sent chirp: HOME here, DIRECT_MESSAGES for direct
	 * messages.
	 */
	int column_type(){
		return Column.HOME;
	}
	
	abstract Chirp send(Account account) throws FailWhale;

	static class DirectMessage extends Composition {

		private static final long serialVersionUID = 1L;
		
		final long uid;
		
		final String screen_name;
		
		int column_type(){
			return Column.DIRECT_MESSAGES;
		}
		
		DirectMessage(Intent i){
			uid = i.getLongExtra("uid", 0);
			screen_name = i.getStringExtra("screen_name");
			title = "Direct message to " + screen_name;
		}
		
		Chirp send(Account account) throws FailWhale {
			nu.welriza.moondeck.twitter.DirectMessage dm;
			// A positive uid addresses the recipient by id; a missing uid extra reads as 0 and
			// falls back to the screen name.
			if (uid > 0){
				dm = new TwitterRestClient(account).geotag(lat, lon).direct_messages_new(uid, text);
			} else {
				dm = new TwitterRestClient(account).geotag(lat, lon).direct_messages_new(screen_name, text);
			}
			return new Chirp(dm);
		}
		
	}
	
	static class Retweet extends Composition.Tweet {

		private static final long serialVersionUID = 1L;
		
		final long id;
		
		final long retweeting_uid;
		
		final String retweeting;
		
		Retweet(Intent i){
			super(i);
			text = i.getStringExtra("text");
			id = i.getLongExtra("id", 0); 
			retweeting_uid = i.getLongExtra("retweeting_uid", 0);
			retweeting = i.getStringExtra("retweeting");
			title = "Retweeting " + retweeting;
		}
		
		Composition become_old_style(){
			return new Tweet("RT @" + retweeting + " " + text);
		}
		
		protected Chirp send(Account a) throws FailWhale {
			// Twitter-type accounts get a native retweet by id; any other type goes through
			// Tweet.send, which returns null for them.
			switch (a.type){
			default:
				return super.send(a);
			case Account.twitter:
				TwitterRestClient client = new TwitterRestClient(a);
				return new Chirp(client.statuses_retweet(id));
			}
		}
		
		protected String text(Account a){
			switch (a.type){
			case Account.twitter:
				return text;
			default:
				// An existing prefix is kept as is, so the prefix is never doubled.
				if (text.startsWith("RT @" + retweeting + " ")){
					return text;
				}
				return "RT @" + retweeting + " " +  text;
			}
		}
	}
	
	static class Tweet extends Composition {
		
		private static final long serialVersionUID = 1L;
		
		public Tweet(String text){
			this.text = text;
		}
		
		public Tweet(Intent i){
			this(i.getStringExtra("text"));
		}
		
		protected Chirp send(Account a) throws FailWhale {
			Chirp chirp = null;
			
			switch (a.type){
			case Account.twitter:
				String text = this.text;
				// E.g. a 150-character text with additional_chars 10 is cut to its first 140
				// characters; with additional_chars 0 or less the text is sent whole.
				if (additional_chars > 0 && text.length() > 140){
					text = text.substring(0, 140);
				}
				chirp = new Chirp(new TwitterRestClient(a)
					.geotag(lat, lon)
					.statuses_update(text)
					.POST());
				break;
			}
			return chirp;
		}
		
		protected String text(Account a){
			return text;
		}
	}
	
	static class TwitterReply extends Composition.Tweet {
		
		private static final long serialVersionUID = 1L;
		
		final long id;
		
		final String at;
		
		final String reply_all;
		
		TwitterReply(Intent i){
			super(i);
			id = i.getLongExtra("id", 0);
			// super(i) set text from the text extra, but it is overwritten here by the mention or,
			// when present, by reply_all.
			at = "@" + i.getStringExtra("screen_name") + " ";
			text = at;
			if (i.hasExtra("reply_all")){
				reply_all = i.getStringExtra("reply_all");
				text = reply_all;
			} else {
				reply_all = null;
			}
		}
		
		protected Chirp send(Account a) throws FailWhale {
			Chirp chirp = null;
			
			switch (a.type){
			case Account.twitter:
				chirp = new Chirp(new TwitterRestClient(a)
					.geotag(lat, lon)
					.statuses_update(text(a))
					.in_reply_to_status_id(text(a).startsWith(at.trim()) ? id : -1)
					.POST());
				break;
			default:
				return super.send(a);
			}
			return chirp;
		}
	}
}
