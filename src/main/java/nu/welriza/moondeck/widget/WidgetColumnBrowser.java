/*
 * Drives a home screen widget that browses the app's columns. Any received intent with an action
 * starts UpdateService. The service reloads the selected column id and page offset from private
 * preferences, applies the tapped action, reconciles both with the current columns and saves them.
 * It then builds either a paged list of column rows or the selected column's first chirps as
 * RemoteViews, pushes them to the widget and stops. Each tappable element carries a PendingIntent
 * that restarts the service with an action, so every tap reruns this cycle.
 */
package nu.welriza.moondeck.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.ListIterator;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.MainActivity;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.Column;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.compatibility.RemoteViewsDetector;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.util.ImageCache;
import nu.welriza.moondeck.util.TimeDifference;

public class WidgetColumnBrowser extends AppWidgetProvider {
	
	private static final String ACTION_ARROW_DOWN = "arrow_down";
	private static final String ACTION_ARROW_UP = "arrow_up";
	private static final String ACTION_COLUMN_DRILL_DOWN = "drill_down";
	private static final String ACTION_COLUMN_DRILL_UP = "drill_up";
	
	public static final int COLUMNS_WITH_ICONS = 5;
	public static final int MAX_COLUMNS_WITH_DOTS = 8;
	public static final int VISIBLE_TWEETS_COUNT = 2;
	public static final int HEIGHT = App.dp(410);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only intents with a non-null action trigger a refresh; the intent is not forwarded,
		// since taps reach UpdateService directly through their own PendingIntents.
		if (intent != null && intent.getAction() != null) {
			context.startService(new Intent(context, UpdateService.class));
		}
	}
	
	public static class UpdateService extends WidgetUpdateService {
		
		static TextPaint text_paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		
		static {
			text_paint.setColor(Color.WHITE);
			text_paint.setTextSize(App.dp(14));
		}
		
		/**
		 * Reloaded from preferences on each handle call: scroll_offset counts pages of eight rows,
		 * selected_column_id is -1 when no column is open, and selected_column_index is derived
		 * from the id by sanity_check.
		 */
		int scroll_offset = 0;
		int selected_column_id = -1;
		int selected_column_index = -1;
		ArrayList<Column> columns;
		private SharedPreferences.Editor editor;
		
		private SharedPreferences prefs;		
		
		@Override
		protected void handle(Intent i) {
			
			columns = ColumnManager.the.columns();
			prefs = App.context().getSharedPreferences("widget_column_browser", Context.MODE_PRIVATE);
			editor = prefs.edit();
			
			// Order matters: clicks change the loaded values, sanity_check resolves the id to an
			// index and clamps the offset, and only the corrected values are saved.
			load_prefs();
			handle_clicks(i);
			sanity_check();
			save_prefs();
			
			RemoteViews updateViews;
			// Below ECLAIR_MR1 a fixed fallback layout replaces both pages.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1) {
				
				if (selected_column_index >= 0) {
					
					// We're viewing a selected column's tweets
					updateViews = build_page_2(columns.get(selected_column_index));
					
				} else {
					
					// We're viewing all columns (column list)
					updateViews = build_page_1();
					
				}
				
			} else {
				updateViews = new RemoteViews(getPackageName(), R.layout.widget_column_browser_sorry);
			}
			
			try {
				ComponentName widget = new ComponentName(this, WidgetColumnBrowser.class);
				AppWidgetManager.getInstance(this).updateAppWidget(widget, updateViews);
			} catch (NullPointerException e) {}
			stopSelf();
			
		}
		
		/**
		 * Lays out at most eight rows starting at index scroll_offset * 8. Row height comes from
		 * the spacing bitmap: with more than eight columns it is (HEIGHT - 40dp) / 8, otherwise
		 * HEIGHT / count. For example, nine columns give rows of (HEIGHT - 40dp) / 8 over two
		 * pages.
		 */
		private RemoteViews build_page_1()
		{
			RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_column_browser_1);
			int count = columns.size();
			int pager_count = count;
			boolean with_dots = columns.size() > 5;
			
			Bitmap black_pixel;
			if (with_dots) {
				if (count > MAX_COLUMNS_WITH_DOTS) {
					pager_count = MAX_COLUMNS_WITH_DOTS;
					black_pixel = create_spacing_bg((HEIGHT - App.dp(40)) / pager_count);
				} else {
					black_pixel = create_spacing_bg(HEIGHT / count);
				}
			} else {
				// With no columns the page stays empty, and the row height is the whole height.
				black_pixel = create_spacing_bg(HEIGHT / Math.max(count, 1));
			}
			
			Bitmap overlay = Bitmap.createBitmap(App.dp(333), black_pixel.getHeight(), Bitmap.Config.ALPHA_8);
			
			RemoteViewsDetector.newInstance().removeAllViews(updateViews, R.id.widget_container);
			for (int i = scroll_offset * MAX_COLUMNS_WITH_DOTS; i < count; i++) {
				
				if (i - (scroll_offset * MAX_COLUMNS_WITH_DOTS) < pager_count) {
					create_column_row(updateViews, columns.get(i), i, black_pixel, overlay);
				} else {
					break;
				}
				
				// A divider follows each row whose next index is still within this page's slots.
				// On a partial last page, such as columns 8 and 9 of ten at offset 1, both rows
				// get one, since 9 and 10 are below 16.
				if (i+1 < (scroll_offset * MAX_COLUMNS_WITH_DOTS) + pager_count) {
					create_divider(updateViews);
				}
				
			}
			
			setup_arrows(updateViews);
			
			return updateViews;
		}
		
		/**
		 * Shows the column title with an unread-dependent marker and color, and a header tap that
		 * returns to the list. Below that come up to VISIBLE_TWEETS_COUNT chirps in list order,
		 * each preceded by a divider, then a closing divider and an open button into MainActivity.
		 */
		private RemoteViews build_page_2(Column c) {
			RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_column_browser_2);
			boolean unread = c.unread_count > 0;
			int marker_res = unread?R.drawable.wdg_iconlist_yellow:R.drawable.wdg_iconlist_grey;
			updateViews.setImageViewResource(R.id.widget_column_title_indicator, marker_res);
			updateViews.setTextViewText(R.id.widget_column_title_name, c.title);
			updateViews.setTextColor(R.id.widget_column_title_name, text_color(unread));
			
			Intent back = new Intent(this, UpdateService.class);
			back.setAction(ACTION_COLUMN_DRILL_UP);
			updateViews.setOnClickPendingIntent(R.id.widget_column_title_container_overlay, PendingIntent.getService(this, 0, back, PendingIntent.FLAG_UPDATE_CURRENT));

			int tweets_added = 0;
			// Each chirp row gets (HEIGHT - 140dp) / 2 of height, and its overlay is 13dp taller.
			Bitmap black_pixel = create_spacing_bg((HEIGHT - App.dp(140)) / VISIBLE_TWEETS_COUNT);
			Bitmap overlay = Bitmap.createBitmap(App.dp(333), black_pixel.getHeight() + App.dp(13), Bitmap.Config.ALPHA_8);
			
			RemoteViewsDetector.newInstance().removeAllViews(updateViews, R.id.widget_column_tweets_container);
			for (ListIterator<Chirp> iterator = c.chirps.listIterator(); iterator.hasNext();) {
				Chirp chirp = iterator.next();
				
				create_divider(updateViews, R.id.widget_column_tweets_container);
				
				tweets_added++;

				RemoteViews twitter_item = new RemoteViews(getPackageName(), R.layout.widget_column_tweet);
				create_tweet_item(twitter_item, chirp, black_pixel, overlay, c.account);
				RemoteViewsDetector.newInstance().addView(updateViews, R.id.widget_column_tweets_container, twitter_item);
				
				if (tweets_added == VISIBLE_TWEETS_COUNT) {
					break;
				}
			}
			
			create_divider(updateViews, R.id.widget_column_tweets_container);
			
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("Column ID", c.id);
			// A per-column action keeps this PendingIntent distinct, since PendingIntent matching
			// ignores extras and FLAG_UPDATE_CURRENT would otherwise replace another column's
			// Column ID.
			i.setAction(c.id + "");
			updateViews.setOnClickPendingIntent(R.id.widget_column_open_button, PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
			
			return updateViews;
		}
		
		private void handle_clicks(Intent i) {
			if (i != null && i.getAction() != null) {
				
				// Respond to any widget actions
				String action = i.getAction();
				// Drill-down actions end in the row index, hence the prefix test; only the id is
				// stored here, and sanity_check turns it into an index.
				if (action.startsWith(ACTION_COLUMN_DRILL_DOWN)) {
					selected_column_id = i.getIntExtra("column_id", -1);
				} else if (action.equals(ACTION_COLUMN_DRILL_UP)) {
					selected_column_id = -1;
					selected_column_index = -1;
				} else if (action.equals(ACTION_ARROW_DOWN)) {
					scroll_offset++;
				} else if (action.equals(ACTION_ARROW_UP)) {
					scroll_offset--;
				}
				
			}
		}
		
		private int indicator_res(Column c) {
			int res;
			
			// More than five columns switches rows from per-column icons to yellow or grey markers
			// by unread count, the same threshold build_page_1 uses.
			boolean with_dots = columns.size() > MAX_COLUMNS_WITH_DOTS - 3;
			if (with_dots) {
				res = c.unread_count > 0 ? R.drawable.marker_yellow : R.drawable.marker_grey;
			} else {
				res = WidgetStarter.icon_resource(c);
			}
			return res;
		}
		
		private void load_prefs() {
			selected_column_id = prefs.getInt("selected_column_id", -1);
			scroll_offset = prefs.getInt("scroll_offset", 0);
		}
		
		/**
		 * If the stored id no longer matches a column, the index stays -1 and the column list is
		 * shown, while the id is kept. An offset past the end drops to the last page: with 17
		 * columns an offset of 5 becomes (17 - 1) / 8 = 2, and with no columns integer division
		 * gives 0.
		 */
		private void sanity_check() {
			
			selected_column_index = -1;
			
			for (int i = 0; i < columns.size(); i++) {
				if (columns.get(i).id == selected_column_id) {
					selected_column_index = i;
					break;
				}
			}
			
			// If scroll_offset is larger than the current number of columns we need to correct it.
			if (scroll_offset * MAX_COLUMNS_WITH_DOTS >= columns.size()) {
				scroll_offset = (columns.size() - 1) / MAX_COLUMNS_WITH_DOTS;
			} else if (scroll_offset < 0) {
				scroll_offset = 0;
			}
		}
		
		private void save_prefs() {
			editor.putInt("selected_column_id", selected_column_id);
			editor.putInt("scroll_offset", scroll_offset);
			editor.commit();
		}
		
		/**
		 * Arrows appear only with more than eight columns. Down is active while (offset + 1) * 8 <
		 * size: with 17 columns, offsets 0 and 1 enable it and offset 2 does not. Up is active at
		 * any offset above zero.
		 */
		private void setup_arrows(RemoteViews updateViews)
		{
			if (columns.size() > MAX_COLUMNS_WITH_DOTS) {
			
				updateViews.setViewVisibility(R.id.widget_arrow_up, View.VISIBLE);
				updateViews.setViewVisibility(R.id.widget_arrow_up_container, View.VISIBLE);
				updateViews.setViewVisibility(R.id.widget_arrow_down, View.VISIBLE);
				updateViews.setViewVisibility(R.id.widget_arrow_down_container, View.VISIBLE);
				
				if ((scroll_offset + 1) * MAX_COLUMNS_WITH_DOTS < columns.size()) {
					updateViews.setImageViewResource(R.id.widget_arrow_down, R.drawable.wdg_arrowdown_white);
					Intent intent = new Intent(this, UpdateService.class);
					intent.setAction(ACTION_ARROW_DOWN);
					updateViews.setOnClickPendingIntent(R.id.widget_arrow_down_overlay,
							PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				} else {
					updateViews.setImageViewResource(R.id.widget_arrow_down, R.drawable.wdg_arrowdown_grey);
				}
				
				if (scroll_offset > 0) {
					updateViews.setImageViewResource(R.id.widget_arrow_up, R.drawable.wdg_arrowup_white);
					Intent intent = new Intent(this, UpdateService.class);
					intent.setAction(ACTION_ARROW_UP);
					updateViews.setOnClickPendingIntent(R.id.widget_arrow_up_overlay,
							PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				} else {
					updateViews.setImageViewResource(R.id.widget_arrow_up, R.drawable.wdg_arrowup_grey);
				}
				
			} else {
				updateViews.setViewVisibility(R.id.widget_arrow_up, View.GONE);
				updateViews.setViewVisibility(R.id.widget_arrow_up_container, View.GONE);
				updateViews.setViewVisibility(R.id.widget_arrow_down, View.GONE);
				updateViews.setViewVisibility(R.id.widget_arrow_down_container, View.GONE);
			}
		}
		
		/**
		 * Unread titles get the opaque accent color, read ones a partly transparent white.
		 */
		private int text_color(boolean unread)
		{
			return unread ? 0xffE6C53A : 0xAAFFFFFF;
		}
		
		/**
		 * A one-pixel-wide bitmap used only for its height.
		 */
		Bitmap create_spacing_bg(int height) {
			return Bitmap.createBitmap(1, height, Bitmap.Config.ALPHA_8);
		}
		
		void create_tweet_item(RemoteViews tweet, Chirp chirp, Bitmap black_pixel, Bitmap overlay, AccountManager.Account account)
		{				
			// The avatar is fetched on the calling thread before framing, so building a page waits
			// on each download.
			Bitmap twitter_avatar = ImageCache.download_synchronously(chirp.avatar_url(), true);
			twitter_avatar = ImageCache.frame(twitter_avatar);
			
			tweet.setImageViewBitmap(R.id.widget_tweet_avatar, twitter_avatar);
			
			String tweettext = chirp.text;
			
			// Buzz posts contain HTML, remove formatting
			if (chirp.data.getClass().getCanonicalName().contains("buzz")) {
				tweettext = Html.fromHtml(tweettext).toString();
			}
			
			tweet.setTextViewText(R.id.widget_tweet_text, tweettext);
			tweet.setTextViewText(R.id.widget_tweet_user, chirp.user);
			
			TimeDifference difference = new TimeDifference();
			difference.then.setTime(chirp.date());
			tweet.setTextViewText(R.id.widget_tweet_time, difference.compact());
			
			Intent intent = chirp.intent(this, account);
			// An action taken from the chirp keeps each tweet's PendingIntent distinct from the
			// others.
			intent.setAction(chirp.toString());
			tweet.setOnClickPendingIntent(R.id.widget_tweet_container_overlay,
					PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			tweet.setImageViewBitmap(R.id.widget_tweet_container_overlay, overlay);
		}
		
		void create_column_row(RemoteViews updateViews, Column c, final int index, Bitmap black_pixel, Bitmap overlay)
		{
			boolean unread = c.unread_count > 0;
			
			RemoteViews row = new RemoteViews(getPackageName(), R.layout.widget_column_row);
			row.setImageViewResource(R.id.widget_column_indicator, indicator_res(c));
			row.setTextViewText(R.id.widget_column_name, c.title);
			row.setTextColor(R.id.widget_column_name, text_color(unread));
			
			row.setImageViewBitmap(R.id.widget_column_height, black_pixel);
			RemoteViewsDetector.newInstance().addView(updateViews, R.id.widget_container, row);

			Intent intent = new Intent(this, UpdateService.class);
			// Appending the index gives each row its own action, so FLAG_UPDATE_CURRENT does not
			// make rows share one column_id extra.
			intent.setAction(ACTION_COLUMN_DRILL_DOWN + index);
			intent.putExtra("column_id", c.id);
			row.setOnClickPendingIntent(R.id.widget_row_container_overlay, PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			row.setImageViewBitmap(R.id.widget_row_container_overlay, overlay);

		}
		
		void create_divider(RemoteViews updateViews)
		{
			create_divider(updateViews, R.id.widget_container);
		}
		
		/**
		 * Appends a divider layout to the given container; the one-argument form targets the
		 * column list.
		 */
		void create_divider(RemoteViews updateViews, int view)
		{
			RemoteViews divider = new RemoteViews(getPackageName(), R.layout.widget_column_divder);
			RemoteViewsDetector.newInstance().addView(updateViews, view, divider);
		}
		
		@Override
		Class<?> widget_type() {
			return WidgetColumnBrowser.class;
		}
		
	}
	
}
