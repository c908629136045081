/*
 * Maps a column's type to the drawable a widget shows for it; several types share one icon, and
 * any type without a case gets the tweets icon.
 */
package nu.welriza.moondeck.widget;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Column;

public final class WidgetStarter {
	/**
	 * The icon a widget shows for a column of c's kind.
	 */
	public static int icon_resource(Column c) {
		switch (c.type) {
		// ME has no return of its own, so it falls through to the mentions icon, as FOLLOWING does
		// with FOLLOWERS and the two Facebook feeds share one icon.
		case Column.ME:
		case Column.MENTIONS:
			return R.drawable.iconlist_mentions;
		case Column.DIRECT_MESSAGES:
			return R.drawable.iconlist_dms;
		case Column.FAVORITES:
			return R.drawable.iconlist_favourites;
		case Column.LIST:
			return R.drawable.iconlist_list;
		case Column.SEARCH:
			return R.drawable.iconlist_search;
		case Column.FOLLOWERS:
		case Column.FOLLOWING:
			return R.drawable.iconlist_followers;
		case Column.FACEBOOK_NEWS_FEED:
		case Column.FACEBOOK_PROFILE_FEED:
			return R.drawable.iconlist_fbnewsfeed;
		case Column.FOURSQUARE_RECENT_CHECKINS:
			return R.drawable.iconlist_fsqcheckins;
		case 14:
			return R.drawable.iconlist_buzztimeline;
		default:
			return R.drawable.iconlist_tweets;
		}
	}
}
