/*
 * Binds the user profile layout to the activity and exposes its views through typed accessors.
 * These cover the header fields, action icons, a comment box with send controls, progress
 * indicators and the scrolling content area. onCreate must run first because it inflates the
 * layout. Each accessor then does a fresh findViewById and cast on every call, so repeated calls
 * repeat the search of the view tree. If base setup or inflation throws a RuntimeException, the
 * activity finishes rather than crashing.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.widget.FramedImageView;

public class GeneratedUserActivity extends nu.welriza.moondeck.app.Activity {
	public FramedImageView avatar() {
		return (FramedImageView) findViewById(R.id.user_activity_avatar);
	}
	public LinearLayout background() {
		return (LinearLayout) findViewById(R.id.user_activity_background);
	}
	public TextView bio() {
		return (TextView) findViewById(R.id.user_activity_bio);
	}
	public LinearLayout chirps() {
		return (LinearLayout) findViewById(R.id.user_activity_chirps);
	}
	public EditText comment_box() {
		return (EditText) findViewById(R.id.user_activity_comment_box);
	}
	public RelativeLayout comment_box_layout() {
		return (RelativeLayout) findViewById(R.id.user_activity_comment_box_layout);
	}
	public ImageView dm() {
		return (ImageView) findViewById(R.id.user_activity_dm);
	}
	public ImageView follow() {
		return (ImageView) findViewById(R.id.user_activity_follow);
	}
	public TextView following() {
		return (TextView) findViewById(R.id.user_activity_following);
	}
	public TextView fullname() {
		return (TextView) findViewById(R.id.user_activity_fullname);
	}
	/**
	 * inline_progress_bar returns a ProgressBar widget, while progress_bar below returns a
	 * LinearLayout container. They are separate views with different ids and types.
	 */
	public ProgressBar inline_progress_bar() {
		return (ProgressBar) findViewById(R.id.user_activity_inline_progress_bar);
	}
	public TextView location() {
		return (TextView) findViewById(R.id.user_activity_location);
	}
	public ImageView more() {
		return (ImageView) findViewById(R.id.user_activity_more);
	}
	/**
	 * my_avatar and avatar are distinct views with their own ids, though both are FramedImageView.
	 */
	public FramedImageView my_avatar() {
		return (FramedImageView) findViewById(R.id.user_activity_my_avatar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A caught exception turns a failed inflation into finish(). Code after super.onCreate in
		// a subclass still runs and must not assume these views exist.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.user_activity);
		}
		catch (RuntimeException e) {
			finish();
		}
	}
	public RelativeLayout profile_layout() {
		return (RelativeLayout) findViewById(R.id.user_activity_profile_layout);
	}
	public LinearLayout progress_bar() {
		return (LinearLayout) findViewById(R.id.user_activity_progress_bar);
	}
	public TextView progress_bar_text() {
		return (TextView) findViewById(R.id.user_activity_progress_bar_text);
	}
	public ImageView reply() {
		return (ImageView) findViewById(R.id.user_activity_reply);
	}
	public TextView screen_name() {
		return (TextView) findViewById(R.id.user_activity_screen_name);
	}
	public LinearLayout scrolled_content() {
		return (LinearLayout) findViewById(R.id.user_activity_scrolled_content);
	}
	public ScrollView scroller() {
		return (ScrollView) findViewById(R.id.user_activity_scroller);
	}
	/**
	 * send_bar is a ProgressBar separate from both progress views above, found by its own id.
	 */
	public ProgressBar send_bar() {
		return (ProgressBar) findViewById(R.id.user_activity_send_bar);
	}
	public Button send_button() {
		return (Button) findViewById(R.id.user_activity_send_button);
	}
	public LinearLayout toolbar() {
		return (LinearLayout) findViewById(R.id.user_activity_toolbar);
	}
	public LinearLayout tweet_layout() {
		return (LinearLayout) findViewById(R.id.user_activity_tweet_layout);
	}
}
