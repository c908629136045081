/*
 * Abstract base for the chirp screen that inflates chirp_activity on top of AbstractMapActivity
 * and exposes each view by id. Subclasses call these accessors after super.onCreate has set the
 * content view; before that, findViewById finds nothing and they return null. Each accessor
 * searches the view tree again on every call, so callers that use a view often may keep the
 * result. Each cast fixes the class the layout must declare for that id; a different class gives a
 * ClassCastException at the call.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.widget.DarkLinearLayout;
import nu.welriza.moondeck.widget.DarkRelativeLayout;
import nu.welriza.moondeck.widget.FramedImageView;

public abstract class GeneratedChirpActivity extends AbstractMapActivity {
	/**
	 * The album section uses the project's DarkRelativeLayout; its image, title and meta text come
	 * from the three accessors below.
	 */
	public DarkRelativeLayout album() {
          return (DarkRelativeLayout) findViewById(R.id.chirp_activity_album);
      }

      public ImageView album_image() {
          return (ImageView) findViewById(R.id.chirp_activity_album_image);
      }

      public TextView album_meta() {
          return (TextView) findViewById(R.id.chirp_activity_album_meta);
      }

      public TextView album_title() {
          return (TextView) findViewById(R.id.chirp_activity_album_title);
      }

      /**
       * A Gallery, so callers fill it through an adapter rather than by adding child views.
       */
      public Gallery attachments() {
          return (Gallery) findViewById(R.id.chirp_activity_attachments);
      }

      /**
       * The project's FramedImageView, not a plain ImageView.
       */
      public FramedImageView avatar() {
          return (FramedImageView) findViewById(R.id.chirp_activity_avatar);
      }

      public LinearLayout background() {
          return (LinearLayout) findViewById(R.id.chirp_activity_background);
      }

      public LinearLayout background_comments() {
          return (LinearLayout) findViewById(R.id.chirp_activity_background_comments);
      }

      public LinearLayout background_images() {
          return (LinearLayout) findViewById(R.id.chirp_activity_background_images);
      }

      public EditText comment_box() {
          return (EditText) findViewById(R.id.chirp_activity_comment_box);
      }

      public RelativeLayout comment_box_layout() {
          return (RelativeLayout) findViewById(R.id.chirp_activity_comment_box_layout);
      }

      public TextView comment_info() {
          return (TextView) findViewById(R.id.chirp_activity_comment_info);
      }

      /**
       * DarkLinearLayout, as are image() and link(); other containers in this layout are plain
       * LinearLayout or RelativeLayout.
       */
      public DarkLinearLayout conversation() {
          return (DarkLinearLayout) findViewById(R.id.chirp_activity_conversation);
      }

      public TextView date() {
          return (TextView) findViewById(R.id.chirp_activity_date);
      }

      public ImageView fave() {
          return (ImageView) findViewById(R.id.chirp_activity_fave);
      }

      public TextView foo() {
          return (TextView) findViewById(R.id.chirp_activity_foo);
      }

      public TextView fullname() {
          return (TextView) findViewById(R.id.chirp_activity_fullname);
      }

      public DarkLinearLayout image() {
          return (DarkLinearLayout) findViewById(R.id.chirp_activity_image);
      }

      public ImageView image_image() {
          return (ImageView) findViewById(R.id.chirp_activity_image_image);
      }

      public TextView image_title() {
          return (TextView) findViewById(R.id.chirp_activity_image_title);
      }

      public LinearLayout likes_list() {
          return (LinearLayout) findViewById(R.id.chirp_activity_likes_list);
      }

      public DarkLinearLayout link() {
          return (DarkLinearLayout) findViewById(R.id.chirp_activity_link);
      }

      public TextView link_title() {
          return (TextView) findViewById(R.id.chirp_activity_link_title);
      }

      /**
       * A plain FrameLayout that holds the map area of this AbstractMapActivity screen.
       */
      public FrameLayout map_frame() {
          return (FrameLayout) findViewById(R.id.chirp_activity_map_frame);
      }

      public ImageView more() {
          return (ImageView) findViewById(R.id.chirp_activity_more);
      }

      /**
       * If super.onCreate or inflation throws a RuntimeException, the activity finishes; a
       * subclass's own onCreate still runs after this returns.
       */
      @Override
      protected void onCreate(Bundle savedInstanceState) {
          try {
              super.onCreate(savedInstanceState);
              setContentView(R.layout.chirp_activity);
          } catch (RuntimeException re) {
              finish();
          }
      }

      public DarkRelativeLayout profile_layout() {
          return (DarkRelativeLayout) findViewById(R.id.chirp_activity_profile_layout);
      }

      /**
       * Despite its name, this returns the LinearLayout container, with its text from
       * progress_bar_text(); send_bar() is the actual ProgressBar.
       */
      public LinearLayout progress_bar() {
          return (LinearLayout) findViewById(R.id.chirp_activity_progress_bar);
      }

      public TextView progress_bar_text() {
          return (TextView) findViewById(R.id.chirp_activity_progress_bar_text);
      }

      public ImageView reply() {
          return (ImageView) findViewById(R.id.chirp_activity_reply);
      }

      public ImageView retweet() {
          return (ImageView) findViewById(R.id.chirp_activity_retweet);
      }

      /**
       * The ScrollView that wraps the scrolling content, typed so that callers can scroll it
       * directly.
       */
      public ScrollView scroller() {
          return (ScrollView) findViewById(R.id.chirp_activity_scroller);
      }

      public ProgressBar send_bar() {
          return (ProgressBar) findViewById(R.id.chirp_activity_send_bar);
      }

      public ImageView send_button() {
          return (ImageView) findViewById(R.id.chirp_activity_send_button);
      }

      public TextView tweet() {
          return (TextView) findViewById(R.id.chirp_activity_tweet);
      }

      public LinearLayout tweet_layout() {
          return (LinearLayout) findViewById(R.id.chirp_activity_tweet_layout);
      }

      /**
       * A second date view, separate from date().
       */
      public TextView vague_date() {
          return (TextView) findViewById(R.id.chirp_activity_vague_date);
      }

      /**
       * The last accessor; like the others, it returns null if the layout has no view with this
       * id.
       */
      public TextView walking_distance() {
          return (TextView) findViewById(R.id.chirp_activity_walking_distance);
      }
}
