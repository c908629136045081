package nu.welriza.moondeck.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.List;
import nu.welriza.moondeck.twitter.SavedSearch;
import nu.welriza.moondeck.twitter.Status;
import nu.welriza.moondeck.twitter.User;

import org.json.JSONObject;

/**
 * Twitter REST API v1.1, signed as one account. Builders (since_id, max_id, user_id, geotag,
 * statuses_update, in_reply_to_status_id) add parameters and return the client, so a request reads
 * as one chain ending in a fetch or an action.
 */
public class TwitterRestClient extends OAuth1RestClient {
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	static final String VERIFY_CREDENTIALS = "/1.1/account/verify_credentials.json";

	/**
	 * Signs as the default Twitter account.
	 */
	public TwitterRestClient() {
		this(AccountManager.twt);
	}

	public TwitterRestClient(AccountManager.Account account) {
		super("https", "api.twitter.com", account.key, account.secret);
		consumer_key = CONSUMER_KEY;
		consumer_secret = CONSUMER_SECRET;
	}

	/**
	 * A human reading of a failed post: Twitter's own error message when the answer carries one,
	 * else one for the failure's kind, else null.
	 */
	public static String get_error_msg(FailWhale fw) {
		try {
			JSONObject json = new JSONObject(fw.response);
			if (json.has("errors"))
				return json.getJSONArray("errors").getJSONObject(0).getString("message");
			if (json.has("error"))
				return json.getString("error");
		} catch (Exception e) {
		}
		switch (fw.fail) {
		case FailWhale.UpdateLimited:
			return "Update limit reached, or a duplicate update.";
		case FailWhale.RateLimited:
			return "Rate limit exceeded, try again later.";
		case FailWhale.Unauthorized:
			return "Could not authenticate you.";
		case FailWhale.TwitterSucks:
			return "Twitter is over capacity, try again later.";
		default:
			return null;
		}
	}

	/* ---------------- builders ---------------- */

	public TwitterRestClient since_id(long id) {
		if (id > 0) param("since_id", id);
		return this;
	}

	public TwitterRestClient max_id(long id) {
		if (id > 0) param("max_id", id);
		return this;
	}

	/**
	 * A numeric query is a user id, anything else a screen name.
	 */
	public TwitterRestClient user_id(String query) {
		if (query != null && query.matches("\\d+"))
			param("user_id", query);
		else
			param("screen_name", query);
		return this;
	}

	/**
	 * Null, or 666 (the "no location" value of a place), leaves the update without a location.
	 */
	public TwitterRestClient geotag(Float lat, Float lon) {
		if (lat != null && lon != null && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
			param("lat", lat);
			param("long", lon);
		}
		return this;
	}

	public TwitterRestClient statuses_update(String text) {
		param("status", text);
		return this;
	}

	/**
	 * -1 (or 0) means the update answers nothing.
	 */
	public TwitterRestClient in_reply_to_status_id(long id) {
		if (id > 0) param("in_reply_to_status_id", id);
		return this;
	}

	/**
	 * Sends the update built by statuses_update.
	 */
	public Status POST() throws FailWhale {
		return Status.one(auth().POST("/1.1/statuses/update.json"));
	}

	/* ---------------- timelines ---------------- */

	private ArrayList<Status> statuses(String path) throws FailWhale {
		param("tweet_mode", "extended");
		return Status.list(auth().GET(path));
	}

	public ArrayList<Status> statuses_home_timeline() throws FailWhale {
		return statuses("/1.1/statuses/home_timeline.json");
	}

	public ArrayList<Status> statuses_user_timeline() throws FailWhale {
		return statuses("/1.1/statuses/user_timeline.json");
	}

	public ArrayList<Status> statuses_mentions() throws FailWhale {
		return statuses("/1.1/statuses/mentions_timeline.json");
	}

	public ArrayList<Status> statuses_retweets_of_me() throws FailWhale {
		return statuses("/1.1/statuses/retweets_of_me.json");
	}

	public ArrayList<Status> favorites(long uid) throws FailWhale {
		param("user_id", uid);
		return statuses("/1.1/favorites/list.json");
	}

	public ArrayList<Status> list_statuses(long owner_id, long list_id) throws FailWhale {
		param("owner_id", owner_id).param("list_id", list_id);
		return statuses("/1.1/lists/statuses.json");
	}

	public ArrayList<Status> search(String q) throws FailWhale {
		param("q", q).param("tweet_mode", "extended");
		return Status.list(auth().GET("/1.1/search/tweets.json"), "statuses");
	}

	public ArrayList<DirectMessage> direct_messages() throws FailWhale {
		return DirectMessage.list(auth().GET("/1.1/direct_messages.json"));
	}

	public ArrayList<DirectMessage> direct_messages_sent() throws FailWhale {
		return DirectMessage.list(auth().GET("/1.1/direct_messages/sent.json"));
	}

	public Status statuses_show(long id) throws FailWhale {
		param("id", id).param("tweet_mode", "extended");
		return Status.one(auth().GET("/1.1/statuses/show.json"));
	}

	/* ---------------- users ---------------- */

	public User verify_credentials() throws FailWhale {
		return User.one(auth().GET(VERIFY_CREDENTIALS));
	}

	public User users_show(String screen_name) throws FailWhale {
		param("screen_name", screen_name);
		return User.one(auth().GET("/1.1/users/show.json"));
	}

	/**
	 * The user as raw JSON.
	 */
	public String users_show(long uid) throws FailWhale {
		param("user_id", uid);
		return auth().GET("/1.1/users/show.json");
	}

	public ArrayList<User> statuses_followers(long uid) throws FailWhale {
		param("user_id", uid);
		return User.list(auth().GET("/1.1/followers/list.json"), "users");
	}

	public ArrayList<User> statuses_friends(long uid) throws FailWhale {
		param("user_id", uid);
		return User.list(auth().GET("/1.1/friends/list.json"), "users");
	}

	/**
	 * One page of friends as raw JSON: "users" and "next_cursor_str" ("0" after the last page).
	 */
	public String statuses_friends(long uid, String cursor) throws FailWhale {
		param("user_id", uid).param("cursor", cursor);
		return auth().GET("/1.1/friends/list.json");
	}

	/**
	 * The relationship with target as raw JSON.
	 */
	public String friendship_show(long target) throws FailWhale {
		param("target_id", target);
		return auth().GET("/1.1/friendships/show.json");
	}

	public String friendship_create(long uid) throws FailWhale {
		param("user_id", uid);
		return auth().POST("/1.1/friendships/create.json");
	}

	public String friendship_destroy(long uid) throws FailWhale {
		param("user_id", uid);
		return auth().POST("/1.1/friendships/destroy.json");
	}

	public String blocks_create(long uid) throws FailWhale {
		param("user_id", uid);
		return auth().POST("/1.1/blocks/create.json");
	}

	public String report_spam(long uid) throws FailWhale {
		param("user_id", uid);
		return auth().POST("/1.1/users/report_spam.json");
	}

	public ArrayList<List> user_lists(String screen_name) throws FailWhale {
		param("screen_name", screen_name);
		return List.list(auth().GET("/1.1/lists/list.json"));
	}

	public ArrayList<List> user_lists_subscriptions(String screen_name) throws FailWhale {
		param("screen_name", screen_name);
		return List.list(auth().GET("/1.1/lists/subscriptions.json"), "lists");
	}

	public ArrayList<SavedSearch> saved_searches() throws FailWhale {
		return SavedSearch.list(auth().GET("/1.1/saved_searches/list.json"));
	}

	/* ---------------- actions on statuses ---------------- */

	/**
	 * The favourited status as raw JSON.
	 */
	public String favorites_create(long id) throws FailWhale {
		param("id", id);
		return auth().POST("/1.1/favorites/create.json");
	}

	public String favorites_destroy(long id) throws FailWhale {
		param("id", id);
		return auth().POST("/1.1/favorites/destroy.json");
	}

	public String statuses_destroy(long id) throws FailWhale {
		return auth().POST("/1.1/statuses/destroy/" + id + ".json");
	}

	public Status statuses_retweet(long id) throws FailWhale {
		return Status.one(auth().POST("/1.1/statuses/retweet/" + id + ".json"));
	}

	public DirectMessage direct_messages_new(long uid, String text) throws FailWhale {
		param("user_id", uid).param("text", text);
		return DirectMessage.one(auth().POST("/1.1/direct_messages/new.json"));
	}

	public DirectMessage direct_messages_new(String screen_name, String text) throws FailWhale {
		param("screen_name", screen_name).param("text", text);
		return DirectMessage.one(auth().POST("/1.1/direct_messages/new.json"));
	}

	public String direct_messages_destroy(long id) throws FailWhale {
		param("id", id);
		return auth().POST("/1.1/direct_messages/destroy.json");
	}

	/* ---------------- sign-in ---------------- */

	/**
	 * xAuth: trades a username and password for the account's token pair. The answer holds
	 * oauth_token, oauth_token_secret, user_id and screen_name.
	 */
	public HashMap<String, String> access_token(String username, String password) throws FailWhale {
		param("x_auth_username", username).param("x_auth_password", password).param("x_auth_mode", "client_auth");
		return decode_oauth_response_string(auth().POST("/oauth/access_token"));
	}

	/**
	 * OAuth Echo: signs a GET of verify_credentials as this account and hands it to a photo
	 * service's upload, which passes it on to Twitter to prove who uploads.
	 */
	void echo(MultipartRestClient upload) throws FailWhale {
		try {
			conn = (HttpURLConnection) new URL(url("https://api.twitter.com" + VERIFY_CREDENTIALS)).openConnection();
			conn.setRequestMethod("GET");
		} catch (IOException e) {
			throw new FailWhale(e, -1);
		}
		upload.x_auth_service_provider = conn.getURL().toString();
		upload.x_verify_credentials_authorization = authorization_header();
	}
}
