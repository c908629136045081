/*
 * Inflates compose_activity and exposes its views by id for the compose screen. If super.onCreate
 * or inflation throws a RuntimeException, the activity finishes. Each accessor runs findViewById
 * on every call and casts to the view's declared class.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.compose.ComposeEditText;
import nu.welriza.moondeck.widget.CashRegister;

public class GeneratedComposeActivity extends Activity {
	public TextView add_contact() {
          return (TextView) findViewById(R.id.compose_activity_add_contact);
      }

      public TextView add_picture() {
          return (TextView) findViewById(R.id.compose_activity_add_picture);
      }

      public ImageView camera() {
          return (ImageView) findViewById(R.id.compose_activity_camera);
      }

      /**
       * Typed as the project's CashRegister widget, so the layout must declare that class for this
       * id.
       */
      public CashRegister cashregister() {
          return (CashRegister) findViewById(R.id.compose_activity_cashregister);
      }

      public LinearLayout controls() {
          return (LinearLayout) findViewById(R.id.compose_activity_controls);
      }

      public TextView count() {
          return (TextView) findViewById(R.id.compose_activity_count);
      }

      public ImageView gps() {
          return (ImageView) findViewById(R.id.compose_activity_gps);
      }

      public TextView location() {
          return (TextView) findViewById(R.id.compose_activity_location);
      }

      public LinearLayout location_bg() {
          return (LinearLayout) findViewById(R.id.compose_activity_location_bg);
      }

      public ImageView more() {
          return (ImageView) findViewById(R.id.compose_activity_more);
      }

      /**
       * Subclasses must call this before using any accessor, since the views exist only after
       * setContentView.
       */
      @Override
      protected void onCreate(Bundle savedInstanceState) {
          try {
              super.onCreate(savedInstanceState);
              setContentView(R.layout.compose_activity);
          } catch (RuntimeException re) {
              finish();
          }
      }

      public ImageView remove_location() {
          return (ImageView) findViewById(R.id.compose_activity_remove_location);
      }

      public Button send_btn() {
          return (Button) findViewById(R.id.compose_activity_send_btn);
      }

      public LinearLayout send_layout() {
          return (LinearLayout) findViewById(R.id.compose_activity_send_layout);
      }

      public TextView title() {
          return (TextView) findViewById(R.id.compose_activity_title);
      }

      /**
       * The text field is the project's ComposeEditText, not a plain EditText, so callers get its
       * extra methods directly.
       */
      public ComposeEditText tweet() {
          return (ComposeEditText) findViewById(R.id.compose_activity_tweet);
      }
}
