/*
 * Binds the edit-column screen's layout to this activity and hands out its views through typed
 * accessors. onCreate inflates the layout once. Every accessor then searches for its view by id
 * with findViewById on each call, so nothing is cached. Those lookups only find views after
 * onCreate has set the content view, and a cast throws ClassCastException if the layout holds a
 * different widget type under that id.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.widget.BlinkyButton;
import nu.welriza.moondeck.widget.DarkLinearLayout;

/**
 * Extends the app's own Activity base class, whose onCreate runs before this layout is set.
 */
public class GeneratedEditColumnActivity extends nu.welriza.moondeck.app.Activity {
	public LinearLayout bottom_bar() {
		return (LinearLayout) findViewById(R.id.edit_column_activity_bottom_bar);
	}
	public TextView done() {
		return (TextView) findViewById(R.id.edit_column_activity_done);
	}
	public TextView foo() {
		return (TextView) findViewById(R.id.edit_column_activity_foo);
	}
	public TextView header() {
		return (TextView) findViewById(R.id.edit_column_activity_header);
	}
	public LinearLayout home_settings() {
		return (LinearLayout) findViewById(R.id.edit_column_activity_home_settings);
	}
	public BlinkyButton light() {
		return (BlinkyButton) findViewById(R.id.edit_column_activity_light);
	}
	public BlinkyButton notify_button() {
		return (BlinkyButton) findViewById(R.id.edit_column_activity_notify_button);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A RuntimeException from the base setup or from inflating the layout is caught here, so
		// the screen closes instead of the process crashing.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.edit_column_activity);
		}
		catch (RuntimeException e) {
			// finish() only asks for the activity to close, so a subclass that goes on after
			// super.onCreate still runs and must not assume the layout exists.
			finish();
		}
	}
	public TextView remove() {
		return (TextView) findViewById(R.id.edit_column_activity_remove);
	}
	public SeekBar seekbar() {
		return (SeekBar) findViewById(R.id.edit_column_activity_seekbar);
	}
	public BlinkyButton sound() {
		return (BlinkyButton) findViewById(R.id.edit_column_activity_sound);
	}
	public DarkLinearLayout sound_choice() {
		return (DarkLinearLayout) findViewById(R.id.edit_column_activity_sound_choice);
	}
	public View sound_choice_divider() {
		return (View) findViewById(R.id.edit_column_activity_sound_choice_divider);
	}
	public TextView sound_effect() {
		return (TextView) findViewById(R.id.edit_column_activity_sound_effect);
	}
	public TextView sound_name() {
		return (TextView) findViewById(R.id.edit_column_activity_sound_name);
	}
	public TextView update_text() {
		return (TextView) findViewById(R.id.edit_column_activity_update_text);
	}
	public BlinkyButton vibrate() {
		return (BlinkyButton) findViewById(R.id.edit_column_activity_vibrate);
	}
}
