/*
 * Each request is parsed and then routed by its first path segment while the server's lock is
 * held, so only one request at a time reads or changes the in-memory store. Most error bodies here
 * reuse the HTTP status as their code, and several answers carry fewer fields or looser checks
 * than the services they imitate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not a real service. One local HTTP server (127.0.0.1) that answers for every outside
 * service the app talks to, each under a path that starts with the service's host:
 * /api.twitter.com/... (the Twitter REST API, with xAuth sign-in; every request's OAuth 1.0
 * signature is checked the way the app signs it, with the URL's port dropped), /api.twitpic.com
 * and /yfrog.com (photo uploads, authorised by OAuth Echo), /api.bitly.com and /bit.ly,
 * /api.flickr.com, /api.imgur.com and /instagr.am (image APIs), and the image files themselves.
 * Its state lives in memory, seeded from standin.json (users with passwords, who follows whom,
 * statuses, direct messages, lists, saved searches, pictures).
 * The translation service is a plain stand-in: nothing can translate here, so it answers with the
 * text it was given.
 * start() points the app at it through the moondeck.server system property.
 */
public final class StandIn implements HttpHandler {
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY", CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final Pattern LINK = Pattern.compile("https?://\\S+");

	public static final class User {
		public long id, created;
		public String screen_name, name, password, description, location, url;
		public boolean protected_;
	}

	public static final class Tweet {
		public long id, user, time, in_reply_to, retweet_of;
		public String text, raw, source = "web";
		public double[] geo;
		JSONArray urls = new JSONArray(), media = new JSONArray();
	}

	public static final class Dm {
		public long id, from, to, time;
		public String text;
	}

	static final class TwList {
		long id, owner;
		String slug, name;
		List<Long> members = new ArrayList<Long>(), subscribers = new ArrayList<Long>();
	}

	final LinkedHashMap<Long, User> users = new LinkedHashMap<Long, User>();
	final TreeMap<Long, Tweet> tweets = new TreeMap<Long, Tweet>(Collections.reverseOrder());
	final TreeMap<Long, Dm> dms = new TreeMap<Long, Dm>(Collections.reverseOrder());
	final HashSet<String> follows = new HashSet<String>(), favorites = new HashSet<String>(), blocks = new HashSet<String>();
	final LinkedHashMap<Long, TwList> lists = new LinkedHashMap<Long, TwList>();
	final JSONArray saved_searches;
	final HashMap<String, JSONObject> flickr_photos = new HashMap<String, JSONObject>();
	final HashMap<String, JSONArray> flickr_sets = new HashMap<String, JSONArray>();
	final HashSet<String> imgur = new HashSet<String>(), instagram = new HashSet<String>();
	/** token -> {user id, token secret} */
	final HashMap<String, String[]> tokens = new HashMap<String, String[]>();
	final HashMap<String, byte[]> uploads = new HashMap<String, byte[]>();
	final HashMap<String, String> upload_messages = new HashMap<String, String>();
	final HashMap<String, String> short_links = new HashMap<String, String>();
	final HashMap<String, String> tco = new HashMap<String, String>();
	long next_id = 300000;
	private final HttpServer server;
	public final String url;
	/**
	 * While set, every connection is dropped unanswered, as when the network is gone.
	 */
	public volatile boolean down;
	/**
	 * When set, the next picture breaks off halfway, as when the connection drops; then it clears.
	 */
	public volatile boolean cut;

	/**
	 * Starts a stand-in on a free port and points the app at it.
	 */
	public static StandIn start() throws Exception {
		StandIn s = new StandIn();
		System.setProperty("moondeck.server", s.url);
		return s;
	}

	public StandIn() throws Exception {
		InputStream in = StandIn.class.getResourceAsStream("/standin.json");
		JSONObject seed = new JSONObject(new String(read(in), StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		for (JSONObject o : objects(seed.getJSONArray("users"))) {
			User u = new User();
			u.id = o.getLong("id");
			u.screen_name = o.getString("screen_name");
			u.name = o.getString("name");
			u.password = o.getString("password");
			u.description = o.optString("description");
			u.location = o.optString("location");
			u.url = o.optString("url", null);
			u.protected_ = o.optBoolean("protected");
			u.created = now - o.getLong("days_old") * 86400000L;
			users.put(u.id, u);
		}
		JSONArray f = seed.getJSONArray("follows");
		for (int i = 0; i < f.length(); i++)
			follows.add(f.getJSONArray(i).getLong(0) + ">" + f.getJSONArray(i).getLong(1));
		for (JSONObject o : objects(seed.getJSONArray("statuses"))) {
			Tweet t = new Tweet();
			t.id = o.getLong("id");
			t.user = o.getLong("user");
			t.time = now - o.getLong("minutes_ago") * 60000L;
			t.in_reply_to = o.optLong("in_reply_to");
			t.retweet_of = o.optLong("retweet_of");
			if (o.has("geo"))
				t.geo = new double[] { o.getJSONArray("geo").getDouble(0), o.getJSONArray("geo").getDouble(1) };
			set_text(t, o.optString("text", null), o.optString("media", null));
			tweets.put(t.id, t);
		}
		for (JSONObject o : objects(seed.getJSONArray("dms"))) {
			Dm d = new Dm();
			d.id = o.getLong("id");
			d.from = o.getLong("from");
			d.to = o.getLong("to");
			d.text = o.getString("text");
			d.time = now - o.getLong("minutes_ago") * 60000L;
			dms.put(d.id, d);
		}
		JSONArray fav = seed.getJSONArray("favorites");
		for (int i = 0; i < fav.length(); i++)
			favorites.add(fav.getJSONArray(i).getLong(0) + ">" + fav.getJSONArray(i).getLong(1));
		for (JSONObject o : objects(seed.getJSONArray("lists"))) {
			TwList l = new TwList();
			l.id = o.getLong("id");
			l.owner = o.getLong("owner");
			l.slug = o.getString("slug");
			l.name = o.getString("name");
			for (int i = 0; i < o.getJSONArray("members").length(); i++)
				l.members.add(o.getJSONArray("members").getLong(i));
			for (int i = 0; i < o.getJSONArray("subscribers").length(); i++)
				l.subscribers.add(o.getJSONArray("subscribers").getLong(i));
			lists.put(l.id, l);
		}
		saved_searches = seed.getJSONArray("saved_searches");
		for (JSONObject o : objects(seed.getJSONArray("flickr_photos")))
			flickr_photos.put(o.getString("id"), o);
		for (JSONObject o : objects(seed.getJSONArray("flickr_sets")))
			flickr_sets.put(o.getString("id"), o.getJSONArray("photos"));
		for (int i = 0; i < seed.getJSONArray("imgur").length(); i++)
			imgur.add(seed.getJSONArray("imgur").getString(i));
		for (int i = 0; i < seed.getJSONArray("instagram").length(); i++)
			instagram.add(seed.getJSONArray("instagram").getString(i));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/* ---------------- for tests and the start: the store as the services see it ---------------- */

	public synchronized User user(String screen_name) {
		for (User u : users.values())
			if (u.screen_name.equalsIgnoreCase(screen_name))
				return u;
		return null;
	}

	/**
	 * Posts a status as screen_name, as if from elsewhere; returns its id.
	 */
	public synchronized long post(String screen_name, String text) {
		Tweet t = new Tweet();
		t.id = next_id++;
		t.user = user(screen_name).id;
		t.time = System.currentTimeMillis();
		try {
			set_text(t, text, null);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		tweets.put(t.id, t);
		return t.id;
	}

	public synchronized Tweet tweet(long id) {
		return tweets.get(id);
	}

	public synchronized List<Tweet> tweets_by(String screen_name) {
		ArrayList<Tweet> found = new ArrayList<Tweet>();
		for (Tweet t : tweets.values())
			if (t.user == user(screen_name).id)
				found.add(t);
		return found;
	}

	public synchronized List<Dm> dms_from(String screen_name) {
		ArrayList<Dm> found = new ArrayList<Dm>();
		for (Dm d : dms.values())
			if (d.from == user(screen_name).id)
				found.add(d);
		return found;
	}

	public synchronized byte[] upload(String id) {
		return uploads.get(id);
	}

	public synchronized String upload_message(String id) {
		return upload_messages.get(id);
	}

	public synchronized boolean follows(String a, String b) {
		return follows.contains(user(a).id + ">" + user(b).id);
	}

	public synchronized boolean favorited(String screen_name, long id) {
		return favorites.contains(user(screen_name).id + ">" + id);
	}

	public synchronized boolean blocked(String a, String b) {
		return blocks.contains(user(a).id + ">" + user(b).id);
	}

	/* ---------------- the store's JSON ---------------- */

	static final SimpleDateFormat DATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	static {
		DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private static synchronized String date(long time) {
		return DATE.format(new Date(time));
	}

	/**
	 * Links in text become t.co links with url entities; a picture becomes a media entity.
	 */
	private void set_text(Tweet t, String text, String media) throws JSONException {
		if (text == null)
			return;
		t.raw = text;
		StringBuffer b = new StringBuffer();
		Matcher m = LINK.matcher(text);
		while (m.find()) {
			String code = "t" + Long.toString(next_id++, 36), short_link = "http://t.co/" + code;
			tco.put(code, m.group());
			t.urls.put(new JSONObject().put("url", short_link).put("expanded_url", m.group()).put("display_url", m.group().replaceFirst("https?://", "")));
			m.appendReplacement(b, Matcher.quoteReplacement(short_link));
		}
		m.appendTail(b);
		t.text = b.toString();
		if (media != null) {
			String code = "m" + Long.toString(next_id++, 36), short_link = "http://t.co/" + code;
			t.media.put(new JSONObject().put("url", short_link).put("media_url", "http://pbs.twimg.com/media/" + media + ".png")
					.put("display_url", "pic.twitter.com/" + code)
					.put("expanded_url", "http://twitter.com/" + users.get(t.user).screen_name + "/status/" + t.id + "/photo/1"));
			t.text = t.text + " " + short_link;
		}
	}

	String avatar(User u) {
		return "http://a0.twimg.com/profile_images/" + u.id + "/" + u.screen_name + "_normal.png";
	}

	int count_tweets(long user) {
		int n = 0;
		for (Tweet t : tweets.values())
			if (t.user == user)
				n++;
		return n;
	}

	JSONObject user_json(User u, User viewer) throws JSONException {
		int followers = 0, friends = 0, faves = 0;
		for (String f : follows) {
			if (f.endsWith(">" + u.id)) followers++;
			if (f.startsWith(u.id + ">")) friends++;
		}
		for (String f : favorites)
			if (f.startsWith(u.id + ">")) faves++;
		return new JSONObject().put("id", u.id).put("id_str", String.valueOf(u.id)).put("screen_name", u.screen_name).put("name", u.name)
				.put("description", u.description).put("location", u.location).put("url", u.url == null ? JSONObject.NULL : u.url)
				.put("profile_image_url", avatar(u)).put("protected", u.protected_).put("followers_count", followers)
				.put("friends_count", friends).put("favourites_count", faves).put("statuses_count", count_tweets(u.id))
				.put("created_at", date(u.created)).put("verified", false)
				.put("following", viewer != null && follows.contains(viewer.id + ">" + u.id));
	}

	/**
	 * Tweets here carry no retweet_count, favorite_count or in_reply_to_user_id, all of which
	 * Twitter's tweet objects include.
	 */
	JSONObject tweet_json(Tweet t, User viewer) throws JSONException {
		JSONObject o = new JSONObject().put("id", t.id).put("id_str", String.valueOf(t.id)).put("created_at", date(t.time))
				.put("source", t.source).put("user", user_json(users.get(t.user), viewer))
				.put("favorited", viewer != null && favorites.contains(viewer.id + ">" + t.id))
				.put("entities", new JSONObject().put("urls", t.urls).put("media", t.media))
				.put("in_reply_to_status_id", t.in_reply_to == 0 ? JSONObject.NULL : (Object) t.in_reply_to)
				.put("in_reply_to_status_id_str", t.in_reply_to == 0 ? JSONObject.NULL : String.valueOf(t.in_reply_to))
				.put("geo", t.geo == null ? JSONObject.NULL : new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(t.geo[0]).put(t.geo[1])));
		Tweet original = tweets.get(t.retweet_of);
		if (original != null) {
			o.put("retweeted_status", tweet_json(original, viewer));
			// text and full_text are always both set to the same string, whereas Twitter sends
			// full_text only with tweet_mode=extended.
			o.put("full_text", "RT @" + users.get(original.user).screen_name + ": " + original.text);
		} else
			o.put("full_text", t.text);
		return o.put("text", o.getString("full_text"));
	}

	JSONObject dm_json(Dm d) throws JSONException {
		// The urls entity is always empty here, even when the text holds a link, unlike Twitter's
		// direct messages.
		return new JSONObject().put("id", d.id).put("id_str", String.valueOf(d.id)).put("created_at", date(d.time)).put("text", d.text)
				.put("sender", user_json(users.get(d.from), null)).put("recipient", user_json(users.get(d.to), null))
				.put("sender_screen_name", users.get(d.from).screen_name).put("recipient_screen_name", users.get(d.to).screen_name)
				.put("entities", new JSONObject().put("urls", new JSONArray()));
	}

	JSONObject list_json(TwList l) throws JSONException {
		User owner = users.get(l.owner);
		return new JSONObject().put("id", l.id).put("id_str", String.valueOf(l.id)).put("slug", l.slug).put("name", l.name)
				.put("full_name", "@" + owner.screen_name + "/" + l.slug).put("description", "").put("member_count", l.members.size())
				.put("subscriber_count", l.subscribers.size()).put("user", user_json(owner, null));
	}

	/* ---------------- HTTP ---------------- */

	static final class Failure extends Exception {
		final int code, error;

		/**
		 * The HTTP status doubles as the body's error code, so a missing page reads 404 here where
		 * Twitter answers 34, and a failed sign-in reads 401 where Twitter answers 32.
		 */
		Failure(int code, String message) {
			this(code, code, message);
		}

		/** code is the HTTP status, error the code in the errors body. */
		Failure(int code, int error, String message) {
			super(message);
			this.code = code;
			this.error = error;
		}
	}

	static final class Request {
		String method, host, path, service;
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		HttpExchange ex;

		String get(String name) throws Failure {
			String v = params.get(name);
			if (v == null)
				throw new Failure(400, "Missing parameter " + name);
			return v;
		}

		long number(String name) throws Failure {
			try {
				return Long.parseLong(get(name));
			} catch (NumberFormatException e) {
				throw new Failure(400, "Bad parameter " + name);
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (down) {
			ex.close();
			return;
		}
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		try {
			Request r = parse(ex);
			Object answer;
			synchronized (this) {
				answer = route(r);
			}
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = "image/png";
			} else if (answer instanceof String[]) {
				// {type, text}
				type = ((String[]) answer)[0];
				body = ((String[]) answer)[1].getBytes(StandardCharsets.UTF_8);
			} else
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Failure f) {
			code = f.code;
			body = ("{\"errors\":[{\"code\":" + f.error + ",\"message\":" + JSONObject.quote(f.getMessage()) + "}]}").getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		boolean cut_now = type.equals("image/png") && cut;
		ex.sendResponseHeaders(code, cut_now ? 0 : body.length);
		OutputStream out = ex.getResponseBody();
		if (cut_now) {
			// Sent chunked and never ended, so the reader meets the end of the stream too early.
			cut = false;
			out.write(body, 0, body.length / 2);
			out.flush();
			throw new IOException("cut");
		}
		out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void form(String query, Map<String, String> into) throws IOException {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private Request parse(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.ex = ex;
		r.method = ex.getRequestMethod();
		r.host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
		String raw = ex.getRequestURI().getRawPath();
		int slash = raw.indexOf('/', 1);
		r.service = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
		r.path = slash < 0 ? "/" : raw.substring(slash);
		form(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = read(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), r);
		else
			form(new String(body, StandardCharsets.UTF_8), r.params);
		return r;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void multipart(byte[] body, String boundary, Request r) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		for (int at = indexOf(body, delimiter, 0); at >= 0;) {
			int start = at + delimiter.length + 2, next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int head_end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, head_end - start, StandardCharsets.ISO_8859_1);
			byte[] content = java.util.Arrays.copyOfRange(body, head_end + 4, next - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (head.contains("filename="))
					r.files.put(name.group(1), content);
				else
					r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	/* ---------------- OAuth 1.0, signed as OAuth1RestClient signs ---------------- */

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> oauth_header(String header) throws Failure {
		if (header == null || !header.startsWith("OAuth "))
			throw new Failure(401, "Could not authenticate you.");
		Map<String, String> o = new HashMap<String, String>();
		try {
			for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header); m.find();)
				o.put(URLDecoder.decode(m.group(1), "UTF-8"), URLDecoder.decode(m.group(2), "UTF-8"));
		} catch (IOException e) {
			throw new Failure(401, "Could not authenticate you.");
		}
		return o;
	}

	/**
	 * The user the request is signed by (null for an xAuth request, which has no token yet), or a
	 * 401 when the signature is wrong. The base is the URL without port or query, the method, and
	 * every parameter (query, form and oauth_* but the signature) encoded and sorted.
	 */
	User verify(String header, String method, String base_url, Map<String, String> params) throws Failure {
		// Only the consumer key, the token and the signature are checked; oauth_nonce and
		// oauth_timestamp are signed but never compared, while Twitter rejects a timestamp far
		// from its own clock.
		Map<String, String> oauth = oauth_header(header);
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")))
			throw new Failure(401, "Could not authenticate you.");
		String[] token = oauth.containsKey("oauth_token") ? tokens.get(oauth.get("oauth_token")) : new String[] { null, "" };
		if (token == null)
			throw new Failure(401, "Invalid or expired token.");
		TreeMap<String, String> all = new TreeMap<String, String>();
		for (Map.Entry<String, String> p : params.entrySet())
			all.put(encode(p.getKey()), encode(p.getValue()));
		for (Map.Entry<String, String> p : oauth.entrySet())
			if (!p.getKey().equals("oauth_signature"))
				all.put(encode(p.getKey()), encode(p.getValue()));
		StringBuilder joined = new StringBuilder();
		for (Map.Entry<String, String> p : all.entrySet())
			joined.append(joined.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(p.getValue());
		String base = method + "&" + encode(base_url) + "&" + encode(joined.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(token[1])).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(oauth.get("oauth_signature")))
				throw new Failure(401, "Could not authenticate you.");
		} catch (Failure f) {
			throw f;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return token[0] == null ? null : users.get(Long.valueOf(token[0]));
	}

	/**
	 * OAuth Echo: a photo service checks the header the app signed for the provider URL.
	 */
	User echo(Request r) throws Exception {
		URL provider = new URL(r.ex.getRequestHeaders().getFirst("X-Auth-Service-Provider"));
		User u = verify(r.ex.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization"), "GET",
				provider.getProtocol() + "://" + provider.getHost() + provider.getPath(), new HashMap<String, String>());
		if (u == null)
			throw new Failure(401, "Could not authenticate you.");
		return u;
	}

	/* ---------------- routing ---------------- */

	private Object route(Request r) throws Exception {
		String s = r.service, p = r.path;
		if (s.equals("api.twitter.com"))
			return twitter(r);
		if (s.equals("api.twitpic.com") && p.equals("/2/upload.json")) {
			User u = echo(r);
			// The key, like yfrog's key and Flickr's api_key, only has to be present here, and any
			// value passes, whereas the real services reject a key they do not know.
			r.get("key");
			String id = upload(r);
			return new JSONObject().put("id", id).put("text", r.params.containsKey("message") ? r.params.get("message") : "")
					.put("url", "http://twitpic.com/" + id).put("type", "jpg").put("size", uploads.get(id).length)
					.put("timestamp", date(System.currentTimeMillis())).put("user", new JSONObject().put("id", u.id).put("screen_name", u.screen_name));
		}
		if (s.equals("yfrog.com") && p.equals("/api/xauth_upload")) {
			echo(r);
			r.get("key");
			String id = upload(r);
			return new String[] { "text/xml", "<?xml version=\"1.0\"?><rsp stat=\"ok\"><mediaid>" + id + "</mediaid><mediaurl>http://yfrog.com/" + id + "</mediaurl></rsp>" };
		}
		if (s.equals("twitpic.com") && p.startsWith("/show/"))
			return uploaded(p.substring(p.lastIndexOf('/') + 1));
		if (s.equals("yfrog.com") && p.endsWith(":iphone"))
			return uploaded(p.substring(1, p.length() - ":iphone".length()));
		if (s.equals("api.bitly.com") && p.equals("/v3/shorten")) {
			// Always answers in plain text with a trailing newline, as Bitly does for format=txt;
			// the format parameter is never read, and Bitly answers in JSON when it is absent.
			// login and apiKey only have to be present.
			r.get("login");
			r.get("apiKey");
			String long_url = r.get("longUrl");
			String code = null;
			for (Map.Entry<String, String> e : short_links.entrySet())
				if (e.getValue().equals(long_url))
					code = e.getKey();
			if (code == null)
				short_links.put(code = "b" + Long.toString(next_id++, 36), long_url);
			return new String[] { "text/plain", "http://bit.ly/" + code + "\n" };
		}
		if (s.equals("bit.ly") || s.equals("t.co")) {
			String long_url = (s.equals("bit.ly") ? short_links : tco).get(p.substring(1));
			if (long_url == null)
				throw new Failure(404, "Not found");
			r.ex.getResponseHeaders().set("Location", long_url);
			throw new Failure(301, long_url);
		}
		if (s.equals("api.flickr.com") && p.equals("/services/rest/"))
			return new String[] { "text/javascript", "jsonFlickrApi(" + flickr(r) + ")" };
		if (s.equals("api.imgur.com") && p.startsWith("/2/image/")) {
			String id = p.substring("/2/image/".length()).replace(".json", "");
			if (!imgur.contains(id))
				throw new Failure(404, "Image not found");
			// Every image reports 320 by 240 and type image/png, whatever was asked for, rather
			// than its real size.
			return new JSONObject().put("image", new JSONObject().put("image", new JSONObject().put("title", "").put("type", "image/png").put("width", 320).put("height", 240))
					.put("links", new JSONObject().put("original", "http://i.imgur.com/" + id + ".png").put("imgur_page", "http://imgur.com/" + id)
							.put("small_square", "http://i.imgur.com/" + id + "s.png").put("large_thumbnail", "http://i.imgur.com/" + id + "l.png")));
		}
		if (s.equals("instagr.am") && p.equals("/api/v1/oembed/")) {
			Matcher m = Pattern.compile("/p/([\\w-]+)").matcher(r.get("url"));
			if (!m.find() || !instagram.contains(m.group(1)))
				throw new Failure(404, "No media");
			return new JSONObject().put("url", "http://distillery.instagram.com/media/" + m.group(1) + ".jpg").put("title", "");
		}
		if (s.equals("translation.googleapis.com") && p.equals("/language/translate/v2")) {
			// Nothing can translate here: the text comes back as it was.
			return new JSONObject().put("data", new JSONObject().put("translations", new JSONArray().put(new JSONObject().put("translatedText", r.get("q")))));
		}
		if (s.equals("a0.twimg.com") || s.equals("pbs.twimg.com") || s.matches("farm\\d+\\.static\\.flickr\\.com") || s.equals("i.imgur.com")
				|| s.equals("distillery.instagram.com")) {
			int size = p.contains("_normal") ? 48 : p.contains("_bigger") ? 73 : s.endsWith("twimg.com") && p.startsWith("/profile_images") ? 256 : 320;
			return picture(p.replaceAll("_(normal|bigger)", ""), size);
		}
		throw new Failure(404, "Sorry, that page does not exist");
	}

	private String upload(Request r) throws Failure {
		byte[] media = r.files.get("media");
		if (media == null || media.length == 0)
			throw new Failure(400, "No media");
		String id = "p" + Long.toString(next_id++, 36);
		uploads.put(id, media);
		upload_messages.put(id, r.params.get("message"));
		return id;
	}

	private byte[] uploaded(String id) throws Failure {
		byte[] media = uploads.get(id);
		if (media == null)
			throw new Failure(404, "No such picture");
		return media;
	}

	/**
	 * A picture of one colour, chosen by its name.
	 */
	public static byte[] picture(String name, int width) throws IOException {
		BufferedImage img = new BufferedImage(width, width * 3 / 4 + (width < 100 ? width / 4 : 0), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private JSONObject flickr(Request r) throws Failure, JSONException {
		r.get("api_key");
		String method = r.get("method");
		if (method.equals("flickr.photos.getSizes")) {
			JSONObject photo = flickr_photos.get(r.get("photo_id"));
			if (photo == null)
				return new JSONObject().put("stat", "fail").put("code", 1).put("message", "Photo not found");
			String base = "http://farm" + photo.getInt("farm") + ".static.flickr.com/" + photo.getString("server") + "/" + photo.getString("id") + "_" + photo.getString("secret");
			// Only a Thumbnail and a Medium size are listed, where Flickr lists every size it has
			// for the photo.
			return new JSONObject().put("stat", "ok").put("sizes", new JSONObject().put("size", new JSONArray()
					.put(new JSONObject().put("label", "Thumbnail").put("width", 100).put("height", 75).put("source", base + "_t.jpg").put("url", "").put("media", "photo"))
					.put(new JSONObject().put("label", "Medium").put("width", 500).put("height", 375).put("source", base + ".jpg").put("url", "").put("media", "photo"))));
		}
		if (method.equals("flickr.photosets.getPhotos")) {
			JSONArray ids = flickr_sets.get(r.get("photoset_id"));
			if (ids == null)
				return new JSONObject().put("stat", "fail").put("code", 1).put("message", "Photoset not found");
			JSONArray photos = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject photo = flickr_photos.get(ids.getString(i));
				photos.put(new JSONObject(photo.toString()).put("isprimary", i == 0 ? "1" : "0"));
			}
			return new JSONObject().put("stat", "ok").put("photoset", new JSONObject().put("id", r.get("photoset_id")).put("photo", photos));
		}
		return new JSONObject().put("stat", "fail").put("code", 112).put("message", "Method not found");
	}

	/* ---------------- Twitter ---------------- */

	private User named(Request r) throws Failure {
		User u = null;
		if (r.params.containsKey("user_id"))
			u = users.get(r.number("user_id"));
		else if (r.params.containsKey("screen_name"))
			u = user(r.get("screen_name"));
		if (u == null)
			throw new Failure(404, "User not found.");
		return u;
	}

	private boolean hidden(Tweet t, User viewer) {
		User author = users.get(t.user);
		return blocks.contains(viewer.id + ">" + author.id)
				|| author.protected_ && author.id != viewer.id && !follows.contains(viewer.id + ">" + author.id);
	}

	/** The page size asked for: 20 unless count asks otherwise, up to 200. */
	private static int count(Request r) throws Failure {
		return r.params.containsKey("count") ? (int) Math.min(200, r.number("count")) : 20;
	}

	/**
	 * The newest count (default 20) of the given tweets or messages after since_id and up to
	 * max_id, newest first.
	 */
	private JSONArray page(Request r, List<JSONObject> items) throws Failure, JSONException {
		long since = r.params.containsKey("since_id") ? r.number("since_id") : 0;
		long max = r.params.containsKey("max_id") ? r.number("max_id") : Long.MAX_VALUE;
		int count = count(r);
		JSONArray out = new JSONArray();
		for (JSONObject o : items)
			if (o.getLong("id") > since && o.getLong("id") <= max && out.length() < count)
				out.put(o);
		return out;
	}

	private JSONArray timeline(Request r, User viewer, java.util.function.Predicate<Tweet> which) throws Failure, JSONException {
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		for (Tweet t : tweets.values())
			if (which.test(t) && !hidden(t, viewer))
				found.add(tweet_json(t, viewer));
		return page(r, found);
	}

	private JSONObject cursor_page(Request r, List<User> all, User viewer) throws Failure, JSONException {
		// Cursors here are plain offsets into the list, whereas Twitter's are opaque numbers that
		// a client can only echo back.
		int from = r.params.containsKey("cursor") && !r.get("cursor").equals("-1") ? (int) r.number("cursor") : 0;
		int count = Math.max(1, count(r));
		JSONArray page = new JSONArray();
		for (int i = from; i < Math.min(all.size(), from + count); i++)
			page.put(user_json(all.get(i), viewer));
		String next = from + count < all.size() ? String.valueOf(from + count) : "0";
		return new JSONObject().put("users", page).put("next_cursor_str", next).put("next_cursor", Long.parseLong(next))
				.put("previous_cursor_str", from == 0 ? "0" : String.valueOf(Math.max(0, from - count)));
	}

	private Tweet own_tweet(Request r, long id) throws Failure {
		Tweet t = tweets.get(id);
		if (t == null)
			throw new Failure(404, "No status found with that ID.");
		return t;
	}

	private Object twitter(Request r) throws Exception {
		String p = r.path;
		HashMap<String, String> signed = new HashMap<String, String>(r.params);
		// Every Twitter path, access_token included, passes verify first, with a base URL built
		// from the request's own host plus the service name as the first path segment, not
		// Twitter's own https host.
		final User me = verify(r.ex.getRequestHeaders().getFirst("Authorization"), r.method, "http://" + r.host + "/" + r.service + p, signed);
		if (p.equals("/oauth/access_token")) {
			User u = user(r.get("x_auth_username"));
			if (u == null)
				throw new Failure(404, "Unknown user.");
			if (!u.password.equals(r.get("x_auth_password")) || !"client_auth".equals(r.get("x_auth_mode")))
				throw new Failure(401, "Invalid user name or password.");
			String token = u.id + "-" + Long.toString(next_id++, 36), secret = "s" + Long.toString(System.nanoTime(), 36);
			tokens.put(token, new String[] { String.valueOf(u.id), secret });
			return new String[] { "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + u.id + "&screen_name=" + u.screen_name };
		}
		if (me == null)
			throw new Failure(401, "Could not authenticate you.");
		boolean post = r.method.equals("POST");
		if (p.equals("/1.1/account/verify_credentials.json"))
			return user_json(me, me);
		if (p.equals("/1.1/statuses/home_timeline.json"))
			return timeline(r, me, t -> t.user == me.id || follows.contains(me.id + ">" + t.user));
		if (p.equals("/1.1/statuses/user_timeline.json")) {
			final User u = named(r);
			if (u.protected_ && u.id != me.id && !follows.contains(me.id + ">" + u.id))
				throw new Failure(401, "Not authorized.");
			return timeline(r, me, t -> t.user == u.id);
		}
		if (p.equals("/1.1/statuses/mentions_timeline.json"))
			return timeline(r, me, t -> t.user != me.id && t.retweet_of == 0 && t.text.toLowerCase(Locale.US).contains("@" + me.screen_name.toLowerCase(Locale.US)));
		if (p.equals("/1.1/statuses/retweets_of_me.json"))
			return timeline(r, me, t -> {
				if (t.user != me.id)
					return false;
				for (Tweet o : tweets.values())
					if (o.retweet_of == t.id)
						return true;
				return false;
			});
		if (p.equals("/1.1/favorites/list.json")) {
			final User u = named(r);
			return timeline(r, me, t -> favorites.contains(u.id + ">" + t.id));
		}
		if (p.equals("/1.1/lists/statuses.json")) {
			// Only list_id is read, whereas Twitter can also find a list by slug together with
			// owner_screen_name or owner_id.
			final TwList l = lists.get(r.number("list_id"));
			if (l == null)
				throw new Failure(404, "List not found.");
			return timeline(r, me, t -> l.members.contains(t.user));
		}
		if (p.equals("/1.1/search/tweets.json")) {
			if (r.params.getOrDefault("q", "").trim().isEmpty())
				throw new Failure(400, 25, "Query parameters are missing.");
			final String[] terms = r.get("q").toLowerCase(Locale.US).split("\\s+");
			// Each term must appear as a lowercase substring, and retweets are left out, whereas
			// Twitter's search does its own word matching and can return retweets.
			return new JSONObject().put("statuses", timeline(r, me, t -> {
				if (t.retweet_of != 0)
					return false;
				for (String term : terms)
					if (!t.text.toLowerCase(Locale.US).contains(term))
						return false;
				return true;
			})).put("search_metadata", new JSONObject());
		}
		if (p.equals("/1.1/statuses/show.json")) {
			Tweet t = own_tweet(r, r.number("id"));
			if (hidden(t, me))
				throw new Failure(403, "Sorry, you are not authorized to see this status.");
			return tweet_json(t, me);
		}
		if (p.equals("/1.1/direct_messages.json") || p.equals("/1.1/direct_messages/sent.json")) {
			boolean sent = p.contains("sent");
			ArrayList<JSONObject> found = new ArrayList<JSONObject>();
			for (Dm d : dms.values())
				if ((sent ? d.from : d.to) == me.id)
					found.add(dm_json(d));
			return page(r, found);
		}
		if (p.equals("/1.1/users/show.json"))
			return user_json(named(r), me);
		if (p.equals("/1.1/friends/list.json") || p.equals("/1.1/followers/list.json")) {
			User u = named(r);
			boolean friends = p.contains("friends");
			ArrayList<User> all = new ArrayList<User>();
			for (User o : users.values())
				if (follows.contains(friends ? u.id + ">" + o.id : o.id + ">" + u.id))
					all.add(o);
			return cursor_page(r, all, me);
		}
		if (p.equals("/1.1/friendships/show.json")) {
			// Only target_id is read and the source is always the signed-in user; Twitter also
			// accepts target_screen_name and a source_id or source_screen_name.
			User t = users.get(r.number("target_id"));
			if (t == null)
				throw new Failure(404, "User not found.");
			boolean following = follows.contains(me.id + ">" + t.id), followed_by = follows.contains(t.id + ">" + me.id);
			return new JSONObject().put("relationship", new JSONObject()
					.put("source", new JSONObject().put("id", me.id).put("screen_name", me.screen_name).put("following", following).put("followed_by", followed_by))
					.put("target", new JSONObject().put("id", t.id).put("screen_name", t.screen_name).put("following", followed_by).put("followed_by", following)));
		}
		if (p.equals("/1.1/lists/list.json") || p.equals("/1.1/lists/subscriptions.json")) {
			User u = named(r);
			boolean owned = p.contains("list.json");
			JSONArray found = new JSONArray();
			for (TwList l : lists.values())
				if (owned ? l.owner == u.id : l.subscribers.contains(u.id))
					found.put(list_json(l));
			return owned ? found : new JSONObject().put("lists", found).put("next_cursor_str", "0");
		}
		if (p.equals("/1.1/saved_searches/list.json")) {
			JSONArray found = new JSONArray();
			for (JSONObject o : objects(saved_searches))
				if (o.getLong("user") == me.id)
					found.put(new JSONObject().put("id", o.getLong("id")).put("id_str", String.valueOf(o.getLong("id"))).put("name", o.getString("name"))
							.put("query", o.getString("query")).put("created_at", date(me.created)));
			return found;
		}
		if (!post)
			throw new Failure(404, "Sorry, that page does not exist");
		if (p.equals("/1.1/statuses/update.json")) {
			String text = r.params.getOrDefault("status", "");
			if (text.isEmpty())
				throw new Failure(403, 170, "Missing required parameter: status.");
			// Only the newest own status is compared, and the body's error code is 403, where
			// Twitter answers a duplicate with code 187.
			for (Tweet t : tweets.values())
				if (t.user == me.id && t.retweet_of == 0) {
					// the newest own status
					if (text.equals(t.raw))
						throw new Failure(403, "Status is a duplicate.");
					break;
				}
			// The raw text is measured, so each link counts at its full length, while Twitter
			// counts a link at its t.co length.
			if (text.length() > 140)
				throw new Failure(403, "Status is over 140 characters.");
			Tweet t = new Tweet();
			t.id = next_id++;
			t.user = me.id;
			t.time = System.currentTimeMillis();
			t.source = "<a href=\"http://example.org/moondeck\">Moondeck</a>";
			if (r.params.containsKey("in_reply_to_status_id") && tweets.containsKey(r.number("in_reply_to_status_id")))
				t.in_reply_to = r.number("in_reply_to_status_id");
			if (r.params.containsKey("lat") && r.params.containsKey("long"))
				t.geo = new double[] { Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("long")) };
			set_text(t, text, null);
			tweets.put(t.id, t);
			return tweet_json(t, me);
		}
		if (p.startsWith("/1.1/statuses/destroy/")) {
			Tweet t = own_tweet(r, Long.parseLong(p.replaceAll(".*/(\\d+)\\.json", "$1")));
			if (t.user != me.id)
				throw new Failure(403, "You may not delete another user's status.");
			tweets.remove(t.id);
			return tweet_json(t, me);
		}
		if (p.startsWith("/1.1/statuses/retweet/")) {
			Tweet original = own_tweet(r, Long.parseLong(p.replaceAll(".*/(\\d+)\\.json", "$1")));
			// Answers with error code 403, where Twitter uses 327 for a status already retweeted.
			for (Tweet t : tweets.values())
				if (t.user == me.id && t.retweet_of == original.id)
					throw new Failure(403, "You have already retweeted this Tweet.");
			Tweet t = new Tweet();
			t.id = next_id++;
			t.user = me.id;
			t.time = System.currentTimeMillis();
			t.retweet_of = original.id;
			tweets.put(t.id, t);
			return tweet_json(t, me);
		}
		if (p.equals("/1.1/favorites/create.json") || p.equals("/1.1/favorites/destroy.json")) {
			Tweet t = own_tweet(r, r.number("id"));
			if (p.contains("create"))
				favorites.add(me.id + ">" + t.id);
			else
				favorites.remove(me.id + ">" + t.id);
			return tweet_json(t, me);
		}
		if (p.equals("/1.1/direct_messages/new.json")) {
			User to = named(r);
			// The error code here is 403, where Twitter uses 150 for this case.
			if (!follows.contains(to.id + ">" + me.id))
				throw new Failure(403, "You cannot send messages to users who are not following you.");
			Dm d = new Dm();
			d.id = next_id++;
			d.from = me.id;
			d.to = to.id;
			d.text = r.get("text");
			d.time = System.currentTimeMillis();
			dms.put(d.id, d);
			return dm_json(d);
		}
		if (p.equals("/1.1/direct_messages/destroy.json")) {
			Dm d = dms.get(r.number("id"));
			if (d == null || d.from != me.id && d.to != me.id)
				throw new Failure(404, "No direct message with that ID found.");
			dms.remove(d.id);
			return dm_json(d);
		}
		if (p.equals("/1.1/friendships/create.json") || p.equals("/1.1/friendships/destroy.json")) {
			User u = named(r);
			if (p.contains("create"))
				follows.add(me.id + ">" + u.id);
			else
				follows.remove(me.id + ">" + u.id);
			return user_json(u, me);
		}
		if (p.equals("/1.1/blocks/create.json") || p.equals("/1.1/users/report_spam.json")) {
			User u = named(r);
			blocks.add(me.id + ">" + u.id);
			follows.remove(me.id + ">" + u.id);
			follows.remove(u.id + ">" + me.id);
			return user_json(u, me);
		}
		throw new Failure(404, "Sorry, that page does not exist");
	}

	private static List<JSONObject> objects(JSONArray a) throws JSONException {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			list.add(a.getJSONObject(i));
		return list;
	}
}
