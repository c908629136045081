/*
 * Base class of ContactsPadActivity that inflates contacts_pad_activity and exposes its views by
 * id. ContactsPadActivity calls super.onCreate first, so the layout exists before setup_ui fills
 * table_layout and wires up all_friends and profile_lookup. A RuntimeException during inflation
 * finishes the activity.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.widget.DarkLinearLayout;

public class GeneratedContactsPadActivity extends Activity {
	/**
	 * The all-friends row that ContactsPadActivity makes focusable and clickable.
	 */
	public DarkLinearLayout all_friends() {
          return (DarkLinearLayout) findViewById(R.id.contacts_pad_activity_all_friends);
      }

      public RelativeLayout content() {
          return (RelativeLayout) findViewById(R.id.contacts_pad_activity_content);
      }

      @Override
      protected void onCreate(Bundle savedInstanceState) {
          try {
              super.onCreate(savedInstanceState);
              setContentView(R.layout.contacts_pad_activity);
          } catch (RuntimeException re) {
              finish();
          }
      }

      public EditText profile_lookup() {
          return (EditText) findViewById(R.id.contacts_pad_activity_profile_lookup);
      }

      public LinearLayout spacer() {
          return (LinearLayout) findViewById(R.id.contacts_pad_activity_spacer);
      }

      /**
       * The table into which populate_grid_view adds the 3 rows of contact cells.
       */
      public TableLayout table_layout() {
          return (TableLayout) findViewById(R.id.contacts_pad_activity_table_layout);
      }
}
