/*
 * Turns one item from Twitter, Foursquare or the Facebook graph into a timeline entry. Each
 * constructor copies an id, a time in whole seconds, a text and a user name from its source
 * object, and keeps that object in data. spannable() uses data's runtime type to build the styled
 * text, and as it goes it also sets the bubble background bg and the switched side. layout() wraps
 * that text in a StaticLayout sized to the container. draw() and getHeight() read the layout and
 * avatar fields, and intent() and onClick() open an activity for the Twitter types.
 */
package nu.welriza.moondeck.column;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.Prefs;
import nu.welriza.moondeck.app.TweetActivity;
import nu.welriza.moondeck.app.TwitterUserActivity;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.facebook.Comment;
import nu.welriza.moondeck.facebook.Notification;
import nu.welriza.moondeck.facebook.Stream;
import nu.welriza.moondeck.foursquare2.Checkin;
import nu.welriza.moondeck.foursquare2.Tip;
import nu.welriza.moondeck.foursquare2.Venue;
import nu.welriza.moondeck.graph.Update;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.twitter.DirectMessage;
import nu.welriza.moondeck.twitter.Entities;
import nu.welriza.moondeck.twitter.Status;
import nu.welriza.moondeck.twitter.User;
import nu.welriza.moondeck.util.ImageCache;
import nu.welriza.moondeck.util.Log;
import nu.welriza.moondeck.util.TextUtils;

/**
 * A timeline entry built from a tweet, message, check-in or other item.
 */

public final class Chirp {

	/**
	 * Placeholder for a hole in the timeline. Chirp(Gap) sets the gap flag, so layout() returns
	 * dummy_layout and getHeight() returns a fixed 40dp.
	 */
	static class Gap implements Serializable {
		private final static long serialVersionUID = 1;

		long id;
		int time;

		Gap(long status_id, Date status_date) {
			id = status_id;
			// Milliseconds are divided down to seconds so the value fits the int time fields.
			time = (int) (status_date.getTime() / 1000);
		}
	}

	/**
	 * Both limits are read by truncated_text(): one caps characters, the other caps newlines.
	 */
	public final static int CHARACTER_LIMIT = 180;
	public final static int NEW_LINE_LIMIT = 10;

	/**
	 * Chirp id.
	 */
	public final long id;

	/**
	 * Chirp message time (seconds since the epoch).
	 */
	public final int time;

	/**
	 * Chirp origin object.
	 */
	public final Serializable data;

	/**
	 * Message, or description for various chirp-types.
	 * <p>
	 * For Checkins the checkin type goes here.
	 */
	public final String text;

	/**
	 * The username.
	 * <p>
	 * For Checkins the checkin-user goes here.
	 */
	public final String user;

	/**
	 * Used for gap placeholder.
	 */
	boolean gap;
	/**
	 * The original time of the post - in case there's several
	 * reposts of the same message
	 */
	public final int time_orig;

	/**
	 * Chirp avatar bitmap.
	 */
	Bitmap avatar;

	/**
	 * Chirp layout; used to determine the size of the bubble.
	 */
	public StaticLayout layout;

	/**
	 * Left-right switched display.
	 */
	boolean switched;

	/**
	 * Chirp background bubble drawable-id.
	 */
	int bg;

	/**
	 * Extra pixels added to the bubble height.
	 */
	final static int MARGIN = 1;

	/**
	 * Dummy layout, used for all "gaps".
	 */
	final static StaticLayout dummy_layout = new StaticLayout(
		new SpannableString(""),
		TimelineView.paint, App.dp(20), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

	/**
	 * For a retweet, id and time come from the outer status, while text, user and time_orig come
	 * from the retweeted status. time_orig therefore holds the original post time, and time holds
	 * when it was retweeted.
	 */
	public Chirp(Status status) {
		layout = dummy_layout;
		id = status.id;
		time = (int) (status.created_at.getTime() / 1000);
		bg = R.drawable.bubble_darkgrey;

		data = status;

		if (status.retweeted_status != null) {
			time_orig = (int) (status.retweeted_status.created_at.getTime() / 1000);
			text = status.retweeted_status.text;
			user = status.retweeted_status.user.screen_name;
		} else {
			time_orig = time;
			text = status.text;
			user = status.user.screen_name;
		}
	}

	/**
	 * Uses the account creation time as the chirp time. A description that is the literal string
	 * "null" becomes empty text.
	 */
	public Chirp(User user) {
		layout = dummy_layout;
		bg = R.drawable.bubble_darkgrey;
		id = user.id;
		String text = user.description;
		this.text =  text.equals("null") ? "" : text;
		this.user = user.screen_name;
		time = (int) (user.created_at.getTime() / 1000);
		time_orig = time;
		data = user;
	}

	public Chirp(DirectMessage msg) {
		layout = dummy_layout;
		bg = R.drawable.bubble_darkgrey;
		id = msg.id;
		text = msg.text;
		user = msg.sender.screen_name;
		time = (int) (msg.created_at.getTime() / 1000);
		time_orig = time;

		data = msg;
	}

	/**
	 * The string id is reduced to its hashCode, widened to long. The text holds the check-in type,
	 * and the user is first and last name joined by a space.
	 */
	public Chirp(Checkin checkin) {
		layout = dummy_layout;
		bg = R.drawable.bubble_darkgrey;
		id = checkin.id.hashCode();
		time = (int) (checkin.createdAt.getTime() / 1000);
		time_orig = time;

		text = checkin.type;
		user = checkin.user.firstName + ' ' + checkin.user.lastName;

		data = checkin;
	}

	/**
	 * Has no time of its own, so time and time_orig are 0. The user is empty, so no name line is
	 * added later.
	 */
	public Chirp(Venue venue) {
		layout = dummy_layout;
		bg = R.drawable.bubble_darkgrey;
		id = venue.id.hashCode();
		time = 0;
		time_orig = time;

		text = venue.name;
		user = "";

		data = venue;
	}

	public Chirp(Tip tip) {
		layout = dummy_layout;
		bg = R.drawable.bubble_darkgrey;
		id = tip.id.hashCode();
		time = (int) (tip.createdAt.getTime() / 1000);
		time_orig = time;

		text = tip.text;
		user = tip.user.firstName + ' ' + tip.user.lastName;

		data = tip;
	}

	/**
	 * Parses the part of the id after the first '_': "123_456" gives 456. With no '_', indexOf
	 * returns -1, so pos is 0 and the whole id is parsed.
	 */
	public Chirp(Update update) {
		layout = dummy_layout;
		long post_id = 0;
		int pos = update.id.indexOf('_') + 1;

		try {
			post_id = Long.parseLong(update.id.substring(pos, update.id.length()));
		} catch (NumberFormatException e) {
			// Non-numeric post ids fall back to zero.
		}

		id = post_id;
		time = (int) (update.created_time.getTime() / 1000);
		time_orig = time;
		bg = R.drawable.bubble_darkgrey;

		// A check-in shows its place name. A missing or blank message falls back to the item's
		// name when there is one. Otherwise the message is used as it is.
		if ((update.type != null) && update.type.equals("checkin")) {
			text = update.place.name;
		} else if (((update.message == null) || (update.message.trim().length() == 0)) && (update.name != null)) {
			text = update.name;
		} else {
			text = update.message;
		}

		user = (update.from != null) && (update.from.name != null) ? update.from.name : "";

		data = update;
	}

	/**
	 * A "like" notification puts its title in text and leaves user empty. Every other type shows
	 * the body as text and the title as user.
	 */
	public Chirp(Notification notification) {
		layout = dummy_layout;
		bg = R.drawable.bubble_darkgrey;
		id = notification.notification_id;
		time = (int) (notification.created_time.getTime() / 1000);
		time_orig = time;

		if (notification.type.equals("like")) {
			text = notification.title_text;
			user = "";
		} else{
			text = notification.body_text;
			user = notification.title_text;
		}

		data = notification;
	}

	public Chirp(Comment comment) {
		layout = dummy_layout;
		bg = R.drawable.bubble_darkgrey;
		// Uses the last '_', so "1_2_3" gives id 3. Unlike the Update constructor, a non-numeric
		// tail throws NumberFormatException here.
		int pos = comment.id.lastIndexOf('_') + 1;
		id = Long.parseLong(comment.id.substring(pos, comment.id.length()));
		time = (int) (comment.time.getTime() / 1000);
		time_orig = time;

		text = comment.text;
		user = comment.profile != null ? comment.profile.name : "";

		data = comment;
	}

	public Chirp(Gap gap) {
		layout = dummy_layout;
		bg = R.drawable.bubble_darkgrey;
		id = gap.id;
		time = gap.time;
		time_orig = time;

		data = gap;
		text = "";
		user = "";

		this.gap = true;
	}

	/**
	 * Appends each positive count as padding spaces plus the number, and puts an icon ImageSpan
	 * over one of the spaces. The caller passes an empty builder, so the photo icon lands on index
	 * 0.
	 */
	private void add_attachments_stuff(SpannableStringBuilder msg, Context ctx, int photos, int likes,
			int comments) {
		if (photos > 0) {
			msg.append("  " + photos);
			msg.setSpan(new ImageSpan(ctx, R.drawable.icon_attatchment_pic, ImageSpan.ALIGN_BOTTOM),
				0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (likes > 0) {
			// Example: after photos "  1" (length 3), start becomes 6 and the like icon covers
			// index 6. That is the fourth of the five spaces appended next, at indices 3 to 7.
			// With nothing before, the span covers indices 0 to 4.
			int start = msg.length();

			if (start > 0) {
				start += 3;
			}

			int end = start == 0 ? 4 : start + 1;
			msg.append("     " + likes);
			msg.setSpan(new ImageSpan(ctx, R.drawable.icon_attatchment_like, ImageSpan.ALIGN_BOTTOM),
				start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (comments > 0) {
			int start = msg.length();

			if (start > 0) {
				start += 3;
			}

			int end = start == 0 ? 4 : start + 1;
			msg.append("     " + comments);
			msg.setSpan(new ImageSpan(ctx, R.drawable.icon_attatchment_comment, ImageSpan.ALIGN_BOTTOM),
				start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// When counts were added and the chirp has text, two newlines with a 3px size separate
		// them from the message.
		if ((msg.length() > 0) && (text.length() > 0)) {
			msg.insert(0, "\n\n");
			msg.setSpan(spacer_3, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Rewrites an avatar URL ending in "_normal" plus an extension to "_bigger". For example,
	 * "a/b_normal.png" becomes "a/b_bigger.png". URLs that don't match are returned unchanged.
	 */
	public static String bigger_avatar(String url)
	{
		Pattern pat = Pattern.compile("(.*)_normal(\\.\\w+)+");
		Matcher mat = pat.matcher(url);

		if (mat.matches()) {
			if (mat.group(2) == null)
				return mat.replaceFirst("$1_bigger");
			return mat.replaceFirst("$1_bigger$2");
		}

		return url;
	}

	public static String bigger_twitter_avatar_url (String url)
	{
		// Asks for the larger image only on hdpi screens.
		return App.hdpi ? bigger_avatar(url) : url;
	}

	/**
	 * Construct url for the avatar image of the chirp.
	 */

	public String avatar_url()
	{
		// Status is tested with instanceof, so subclasses match. The other types must match the
		// class exactly. Any case without a usable image source falls back to
		// ImageCache.SPACER_URL.
		String url;

		if (data instanceof Status) {
			Status status = (Status) data;
			Status rt_status = status.retweeted_status;
			String avatar = rt_status != null ? rt_status.user.profile_image_url : status.user.profile_image_url;
			url = bigger_twitter_avatar_url(avatar);
		} else if (data.getClass() == DirectMessage.class) {
			DirectMessage msg = (DirectMessage) data;
			url = bigger_twitter_avatar_url(msg.sender.profile_image_url);
		} else if (data.getClass() == User.class) {
			User user = (User) data;
			url = bigger_twitter_avatar_url(user.profile_image_url);
		} else if (data.getClass() == Checkin.class) {
			Checkin checkin = (Checkin) data;
			url = checkin.user.photo;
		} else if (data.getClass() == Tip.class) {
			Tip tip = (Tip) data;
			url = tip.user.photo;
		} else if ((data.getClass() == Stream.class) && (((Stream) data).profile != null)) {
			Stream stream = (Stream) data;
			url = stream.profile.pic_square;
		} else if ((data.getClass() == Update.class) && (((Update) data).from != null)
				&& (((Update) data).from.id > 0)) {
			long id = ((Update) data).from.id;
			url = "http://graph.facebook.com/" + id + "/picture";
		} else if ((data.getClass() == Notification.class) && !((Notification) data).type.equals("like")
				&& !((Notification) data).type.equals("photo_like_or_tag")
				&& (((Notification) data).profile != null)) {
			Notification notification = (Notification) data;
			url = notification.profile.pic_square;
		} else if ((data.getClass() == Venue.class) && (((Venue) data).categories != null)
				&& !((Venue) data).categories.isEmpty()) {
			Venue venue = (Venue) data;
			url = venue.categories.get(0).icon;
		} else {
			url = ImageCache.SPACER_URL;
		}

		return url;
	}

	public Checkin checkin() {
		return (Checkin) data;
	}

	public Date date() {
		// The multiplication uses long because seconds times 1000 overflow int. For example,
		// 1,300,000,000 × 1000 exceeds 2,147,483,647.
		return new Date(1000L * time);
	}

	public Date date_orig() {
		return new Date(1000L * time_orig);
	}

	/**
	 * Draws the avatar and the text layout, mirrored when the chirp is switched.
	 */

	void draw(Canvas canvas)
	{
		// When not switched, the avatar is right-aligned inside the left avatar column. When
		// switched, it starts avatar_metric from the right edge. Either way it is drawn padding
		// pixels from the top.
		int padding = App.dp(20);
		int avatar_metric = App.avatar_metric;

		if (avatar != null) {
			int avatar_width = avatar.getWidth();
			int left = !switched ? avatar_metric - avatar_width : canvas.getWidth() - avatar_metric;
			canvas.drawBitmap(avatar, left, padding, null);
		}

		if (layout != null) {
			int dx = switched ? padding : padding + avatar_metric;
			int dy = App.dp(16);
			// Translates the canvas to place the text beside the avatar column, then undoes the
			// translation so later drawing on the same canvas is not shifted.
			canvas.translate(dx, dy);
			layout.draw(canvas);
			canvas.translate(-dx, -dy);
		}
	}

	/**
	 * Returns the chirp bubble height; the bubble height is either defined by the height of the
	 * chirp layout, or by the chirp avatar height (whichever is larger) - plus padding.
	 */

	public int getHeight()
	{
		// Example: a 100px layout with a 48px avatar_metric gives 100 + 1 + dp(35). Gaps always
		// use dp(40).
		return gap ? App.dp(40) : Math.max(layout.getHeight(), App.avatar_metric) + MARGIN + App.dp(35);
	}

	/**
	 * Returns the intent used for chirp events.
	 *
	 * @return The intent used for chirp events, or NULL if the chirp is non-click-able.
	 */

	private Intent intent(Context cx) {
		// Statuses and direct messages both open TweetActivity with data under "twitterstatus".
		// Users go through TwitterUserActivity.intent. Every other type returns null, so onClick
		// does nothing for them.
		if (data instanceof Status) {
			Intent intent = new Intent(cx, TweetActivity.class);
			intent.putExtra("twitterstatus", data);
			return intent;
		} else if (data instanceof DirectMessage) {
			Intent intent = new Intent(cx, TweetActivity.class);
			intent.putExtra("twitterstatus", data);
			return intent;
		} else if (data instanceof User) {
			return TwitterUserActivity.intent((User) data, null);
		} else {
			return null;
		}
	}

	public Intent intent(Context cx, AccountManager.Account account) {
		Intent intent = intent(cx);
		// The account extra is added only when the intent's action is not ACTION_VIEW.
		boolean clear_task = (intent != null) && (intent.getAction() != null) &&
			intent.getAction().equals(Intent.ACTION_VIEW);
		if ((intent != null) && !clear_task) {
			intent.putExtra("account", account);
		}
		return intent;
	}

	/**
	 * Returns true if underlying chirp is a retweet.
	 */

	public boolean is_retweet() {
		// Casts data to Status, so it only works for chirps built from a Status. Other types throw
		// ClassCastException.
		return status().retweeted_status != null;
	}

	/**
	 * Constructs a chirp layout that fits within the specified container width.
	 *
	 * @param tp The text paint.
	 * @param container_width The container area width in pixels.
	 * @return The layout of the chirp.
	 */
	public StaticLayout layout(TextPaint tp, int container_width)
	{
		// Calling this runs spannable(), which also sets bg and switched. Those fields are only
		// meaningful after a layout has been built.
		if (gap) {
			return dummy_layout;
		}

		// Text width is the container minus the avatar column and 30dp of padding. A zero or
		// negative width yields dummy_layout rather than a broken layout.
		int msg_width = container_width - App.avatar_metric - App.dp(30);

		if (msg_width <= 0) {
			return dummy_layout;
		}

		Spannable chirp_text;

		try {
			chirp_text = spannable();
		} catch (Exception ee) {
			Log.w(ee);
			chirp_text = new SpannableString("");
		}

		return new StaticLayout(chirp_text, tp, msg_width, Layout.Alignment.ALIGN_NORMAL,
			1.0f, 1.0f, false);
	}

	/**
	 * Dispatches on runtime type to the matching constructor. Any object not listed here throws
	 * IllegalArgumentException.
	 */
	public static Chirp from_object(Object object) {
		if (object instanceof Status) {
			return new Chirp((Status) object);
		} else if (object instanceof DirectMessage) {
			return new Chirp((DirectMessage) object);
		} else if (object instanceof User) {
			return new Chirp((User) object);
		} else if (object instanceof Update) {
			return new Chirp((Update) object);
		} else if (object instanceof Checkin) {
			return new Chirp((Checkin) object);
		} else if (object instanceof Venue) {
			return new Chirp((Venue) object);
		} else if (object instanceof Comment) {
			return new Chirp((Comment) object);
		} else if (object instanceof Notification) {
			return new Chirp((Notification) object);
		} else if (object instanceof Gap) {
			return new Chirp((Gap) object);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static ArrayList<Chirp> list(ArrayList<? extends Object> objects) {
		// Keeps the input order, one chirp per object. It stops at the first unsupported object
		// with the exception from from_object.
		ArrayList<Chirp> chirps = new ArrayList<Chirp>(objects.size());

		for (Object object : objects) {
			chirps.add(from_object(object));
		}

		return chirps;
	}

	public void onClick(Context cx, AccountManager.Account account) {
		try {
			Intent intent = intent(cx, account);

			if (intent != null) {
				cx.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			// A missing target activity is logged instead of crashing the click.
			Log.w(e);
		}
	}

	/**
	 * These shared size spans are in pixels. fsq_spacer and spacer_9 both give 9px, and spacer_3
	 * gives 3px, for the blank lines between sections.
	 */
	private static AbsoluteSizeSpan fsq_spacer = new AbsoluteSizeSpan(9);
	private static AbsoluteSizeSpan spacer_3 = new AbsoluteSizeSpan(3);
	private static AbsoluteSizeSpan spacer_9 = new AbsoluteSizeSpan(9);

	/**
	 * Tints every http, https or ftp URL found in the text with a translucent white, drawn over
	 * the plain white set earlier.
	 */
	private static void colorify(SpannableStringBuilder msg) {
		final String text = msg.toString();
		String expr = "(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#!]*[\\w\\-\\@?^=%&amp;/~\\+#!])?";
		Matcher matcher = Pattern.compile(expr).matcher(text);
		int start, end;

		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			msg.setSpan(new ForegroundColorSpan(0x99ffffff), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Shrinks runs of two or more newlines to 12px so paragraph breaks take less height.
	 */
	private static void pretty_paragraphs(SpannableStringBuilder msg) {
		final String text = msg.toString();
		Matcher matcher = Pattern.compile("\n\n+").matcher(text);
		int start, end;

		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			msg.setSpan(new AbsoluteSizeSpan(12), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Facebook posts starting with these words read as a continuation of the poster's name, so
	 * spannable() puts the name in front of the text instead of in the name line.
	 */
	private static boolean should_do_fb_prefix(String text) {
		return text.startsWith("is ") || text.startsWith("has ") || text.startsWith("did ") ||
			text.startsWith("was ") ||
			text.startsWith("and ") || text.startsWith("wants ") ||
			text.startsWith("had ") || text.startsWith("thinks ");
	}

	/**
	 * Constructs a spannable chirp.
	 *
	 * @return Spannable text of the chirp.
	 */

	public SpannableStringBuilder spannable() {
		// Builds three parts in order: msg (the main text), extra_text (shout, counts or
		// followers) and name (the dimmed footer). It appends extra_text and then name to msg.
		// Along the way it assigns bg and switched.
		Context ctx = App.context();
		boolean is_fun_checkin = data instanceof Checkin;
		boolean is_fb_checkin = (data instanceof Update) && (((Update) data).type != null) &&
			((Update) data).type.equals("checkin");
		boolean is_fb_msg = (data instanceof Update) && !is_fb_checkin;
		boolean is_dm = data instanceof DirectMessage;
		boolean is_tip = data instanceof Tip;
		boolean is_fb_notification = (data instanceof Notification);
		boolean is_fb_like = is_fb_notification && ((Notification) data).type.equals("like");
		boolean is_user = data instanceof User;
		boolean is_venue = data instanceof Venue;
		SpannableStringBuilder msg = new SpannableStringBuilder();
		SpannableStringBuilder extra_text = new SpannableStringBuilder();
		SpannableStringBuilder name = new SpannableStringBuilder();
		// The name line uses the preferred text size capped at 23, converted with App.dp.
		int name_sz = App.dp(Prefs.textsize < 23 ? Prefs.textsize : 23);
		int msg_sz = App.dp(Prefs.textsize);
		Entities entities = null;

		if (is_fun_checkin) {
			Checkin checkin = (Checkin) data;
			// switched is true when the check-in belongs to the signed-in Foursquare user, which
			// puts the bubble on the other side.
			switched = checkin.user.id.equals(AccountManager.fsq.uid());

			// A venueless check-in with a location name shows that name, and any shout goes below
			// it after a 9px spacer.
			if (checkin.type.equals("venueless") && (checkin.venue == null)
					&& (checkin.location != null) && (checkin.location.name.length() > 0)) {
				msg.append(checkin.location.name);

				if (checkin.shout.length() > 0) {
					extra_text.append("\n\n");
					extra_text.setSpan(fsq_spacer, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					extra_text.append(checkin.shout);
				}
			} else if (checkin.venue == null) {
				if (checkin.shout.length() == 0) {
					msg.append("Off the grid");
				} else {
					msg.append("Shout: ");
					msg.append(checkin.shout);
				}
			} else {
				msg.append(checkin.venue.name);

				if (checkin.shout.length() > 0) {
					extra_text.append("\n\n");
					extra_text.setSpan(fsq_spacer, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					extra_text.append(checkin.shout);
				}
			}

			bg = R.drawable.bubble_fsq;
		} else if (is_fb_checkin) {
			Update update = (Update) data;
			// A Facebook check-in is laid out like a Foursquare one: place name, or "Off the
			// grid", or "Shout:" with the message.
			switched = update.from.id == AccountManager.fb.uid();

			if (update.place == null) {
				if (update.message.length() == 0) {
					msg.append("Off the grid");
				} else {
					msg.append("Shout: ");
					msg.append(update.message);
				}
			} else {
				msg.append(update.place.name);

				if (update.message.length() > 0) {
					extra_text.append("\n\n");
					extra_text.setSpan(fsq_spacer, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					extra_text.append(update.message);
				}
			}

			bg = R.drawable.bubble_fb;
		} else {
			String text = this.text;
			entities = entities();
			// An empty result means no truncation.
			String truncated_text = truncated_text(text);

			if (truncated_text.length() != 0) {
				// Truncated text gets three trailing spaces, and the truncation icon covers the
				// middle one (length - 2 to length - 1). Only untruncated text goes through
				// display_urls with the entities.
				msg.append(truncated_text + "   ");

				ImageSpan span = new ImageSpan(ctx, R.drawable.truncated_indicator,
						ImageSpan.ALIGN_BASELINE);
				msg.setSpan(span, msg.length() - 2, msg.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				msg.append(TextUtils.display_urls(text, entities));
			}
		}

		if (msg.length() > 0) {
			// The whole message is made white at msg_sz first. The later spans for URLs, prefixes
			// and paragraphs are layered over this base.
			msg.setSpan(new TextAppearanceSpan(null, 0, msg_sz, ColorStateList.valueOf(0xffffffff),
					null), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (!(is_fun_checkin || is_fb_checkin)) {
				colorify(msg);

				if (entities != null) {
					int entities_count = 0;

					if (entities.media != null) {
						entities_count += entities.media.size();
					}

					if (entities.urls != null) {
						entities_count += entities.urls.size();
					}

					// Entity-based URL tinting runs only when there is at least one media or URL
					// entity.
					if (entities_count > 0) {
						TextUtils.display_urls_colorify(msg, entities);
					}
				}
			}

			pretty_paragraphs(msg);
		}

		if (is_fb_msg) {
			Update update = (Update) data;
			switched = update.from.id == AccountManager.fb.uid();
			int photos = 0;

			// Video and photo posts each count as one photo attachment.
			if (update.type != null && update.type.equals("video")) {
				photos = 1;
			}

			if (update.type != null && update.type.equals("photo")) {
				photos = 1;
			}

			int likes = 0;

			// likes_.count is preferred when positive; otherwise the plain likes field is used.
			if ((update.likes_ != null) && (update.likes_.count > 0)) {
				likes = update.likes_.count;
			} else {
				likes = update.likes;
			}

			int comments = 0;

			if (update.comments != null) {
				comments = update.comments.count;
			}

			add_attachments_stuff(extra_text, ctx, photos, likes, comments);
			bg = R.drawable.bubble_fb;
		} else if (is_fb_notification) {
			bg = R.drawable.bubble_fb;
		} else if (is_fun_checkin || is_venue || is_fb_checkin) {
			/* Background stays as is */
		} else {
			// Twitter-type chirps get the grey bubble. switched is set when the signed-in Twitter
			// user sent the message or status.
			bg = R.drawable.bubble_grey;

			if (is_dm) {
				DirectMessage dm = (DirectMessage) data;
				switched = dm.sender.id == AccountManager.twt.uid();
			} else if (data instanceof Status) {
				switched = status().user.id == AccountManager.twt.uid();
			}
		}

		if (is_dm && switched) {
			DirectMessage dm = (DirectMessage) data;
			// A direct message the user sent shows its recipient in place of the sender.
			name.append("Sent to " + dm.recipient.screen_name);
		} else if (is_fb_like) {
			// A like shows only an icon plus its text in the name line. msg is cleared, so no
			// message body remains.
			name.append("  ");
			name.append(text);
			msg.clear();
			name.setSpan(new ImageSpan(ctx, R.drawable.icon_attatchment_like, ImageSpan.ALIGN_BOTTOM),
					0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (is_fb_msg) {
			Update update = (Update) data;

			// A recipient is shown only if its name appears in the message fewer times than it
			// occurs in the recipient list. For example, "Ann" listed twice but written once
			// counts as unnamed.
			if ((update.to != null) && (update.message != null) && (update.to.data != null)
					&& (update.to.data.size() > 0)) {
				ArrayList<nu.welriza.moondeck.graph.User> to_users = new ArrayList<nu.welriza.moondeck.graph.User>();
				int to_num = update.to.data.size();
				HashMap<String, Integer> to_names = new HashMap<String, Integer>();
				HashMap<String, nu.welriza.moondeck.graph.User> to_name2user = new HashMap<String, nu.welriza.moondeck.graph.User>();

				for (int i = 0; i < to_num; ++i) {
					String to_name = update.to.data.get(i).name;
					Integer occurs = to_names.get(to_name);

					if (occurs == null) {
						occurs = 1;
					} else {
						occurs = occurs + 1;
					}

					to_names.put(to_name, occurs);
					// For duplicate names, the last recipient object with that name is the one
					// kept.
					to_name2user.put(to_name, update.to.data.get(i));
				}

				for (String to_name : to_names.keySet()) {
					// The recipient name is matched literally. A recipient counts as unnamed if its
					// name appears in the message fewer times than it occurs in the recipient list.
					Matcher matcher = Pattern.compile(Pattern.quote(to_name)).matcher(update.message);
					int found_num = 0;

					while (matcher.find()) {
						++found_num;
					}

					if (found_num == 0) {
						to_users.add(to_name2user.get(to_name));
					} else {
						int match_num = to_names.get(to_name);

						if (found_num < match_num) {
							to_users.add(to_name2user.get(to_name));
						}
					}
				}

				// Only one unnamed recipient gets the arrow prefix and the sender name line. With
				// none or several, neither is added.
				if (to_users.size() == 1) {
					String to_text = " " + to_users.get(0).name + " ";
					msg.insert(0, to_text);

					msg.setSpan(new TextAppearanceSpan(null, 0, msg_sz,
						ColorStateList.valueOf(0x99ffffff), null), 0, to_text.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ImageSpan span = new ImageSpan(ctx, R.drawable.fb_white_arrow,
					ImageSpan.ALIGN_BASELINE);
					// The arrow icon replaces the leading space of the " name " prefix.
					msg.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					name.append(user);
				}
			} else {
				// "'s" or the typographic "’s" attaches the name directly. Other prefix words get
				// a space, so "Kim" and "is here" become "Kim is here", with the dimmed span over
				// indices 0 to 4.
				boolean apostrophe = text.startsWith("'s") || text.startsWith("\u2019s");

				if (should_do_fb_prefix(text) || apostrophe) {
					int name_sz_ = user.length();

					if (!apostrophe) {
						msg.insert(0, " ");
						name_sz_++;
					}

					msg.insert(0, user);
					msg.setSpan(new TextAppearanceSpan(null, 0, msg_sz, ColorStateList.valueOf(0x99ffffff),
						null), 0, name_sz_, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					name.append(user);
				}
			}
		} else if (is_fb_notification || is_tip || is_dm || is_fb_checkin) {
			name.append(user);
		} else if (is_fun_checkin) {
			if (((Checkin) data).isMayor) {
				name.append("  Mayor ");
				ImageSpan span = new ImageSpan(ctx, R.drawable.icon_mayor_smallwhite,
					ImageSpan.ALIGN_BASELINE);
				name.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			name.append(user);
		} else if (is_venue) {
			name.append(user);
		} else {
			if (is_user) {
				User user = (User) data;
				NumberFormat format = NumberFormat.getInstance();
				// The follower count is formatted with the default locale's grouping, such as
				// "1,234 followers".
				String followers = format.format(user.followers_count);

				if (msg.length() > 0) {
					extra_text.append("\n\n");
					extra_text.setSpan(fsq_spacer, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				extra_text.append(followers + " followers");
				name.append(this.user);

				// switched is true when this profile is the signed-in Twitter user.
				switched = this.user().id == AccountManager.twt.uid();
			} else {
				// Other data, such as a Facebook comment or a tip, shows its user's name.
				Status status = data instanceof Status ? status() : null;
				Status retweeted_status = status != null ? status.retweeted_status : null;

				if (retweeted_status != null) {
					/* Retweeted - do stuff with the image and the name */
					ImageSpan span = new ImageSpan(ctx, R.drawable.retweet_indicator,
						ImageSpan.ALIGN_BASELINE);
					// The retweet icon covers the first of the two leading spaces. The original
					// author's name follows in dim text, and the name line credits the retweeting
					// account.
					final String rt_prefix = "  " + retweeted_status.user.screen_name + " ";
					msg.insert(0, rt_prefix);

					TextAppearanceSpan tspan = new TextAppearanceSpan(null, 0, msg_sz,
						ColorStateList.valueOf(0x99ffffff), null);
					msg.setSpan(tspan, 0, rt_prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					msg.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					name.append("Retweeted by " + status.user.screen_name);
				} else {
					name.append(user);
				}
			}
		}

		if (extra_text.length() > 0) {
			// When msg has text, the first two characters of extra_text are its spacer newlines,
			// so the bold style starts after them.
			int start = msg.length() > 0 ? 2 : 0;
			TextAppearanceSpan tspan = new TextAppearanceSpan(null, Typeface.BOLD, name_sz,
				 ColorStateList.valueOf(0xaaffffff), null);
			int length = extra_text.length();
			extra_text.setSpan(tspan, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			msg.append(extra_text);
		}

		if (name.length() > 0) {
			name.setSpan(new TextAppearanceSpan(null, 0, name_sz, ColorStateList.valueOf(0x99ffffff), null),
					0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The name line gets a 9px-high blank line before it only when text precedes it.
			if (msg.length() > 0) {
				name.insert(0, "\n\n");
				name.setSpan(spacer_9, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			msg.append(name);
		}

		return msg;
	}

	/**
	 * Only statuses and direct messages carry entities. Any other type returns null, which
	 * spannable() treats as no entities.
	 */
	public Entities entities() {
		if (data instanceof Status) {
			return ((Status) data).entities;
		} else if (data instanceof DirectMessage) {
			return ((DirectMessage) data).entities;
		} else {
			return null;
		}
	}

	private static String truncated_text(String text)
	{
		String s = text;
		int new_lines = 0;
		int i = 0;

		// The loop stops right after the tenth newline, so i is one past it and the cut below
		// keeps that newline.
		for (; i < s.length() && new_lines < NEW_LINE_LIMIT; ++i) {
			if (s.charAt(i) == '\n') {
				++new_lines;
			}
		}

		if (new_lines == NEW_LINE_LIMIT) {
			s = s.substring(0, i);
		}

		// The cut text is cut again to CHARACTER_LIMIT when still longer, and is returned as it is
		// when the newline cut shortened it. Otherwise the result is an empty string, which
		// callers read as no truncation. For example, 300 characters with no newlines give the
		// first 180, and 100 characters with 12 newlines give the text up to the tenth newline.
		return (s.length() > CHARACTER_LIMIT) ? s.substring(0, CHARACTER_LIMIT) : (s.length() < text.length()) ? s : "";
	}

	/**
	 * Like user() below, this is an unchecked cast. Callers must know data's type first.
	 */
	public Status status() {
		return (Status) data;
	}

	public User user() {
		return (User) data;
	}
}
