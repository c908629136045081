/*
 * Shows and edits one saved column's settings, reading and writing each through ColumnPreferences
 * under the column's id. The intent carries only that id; onCreate looks the column up in
 * ColumnManager, sets every control from the stored values, then attaches listeners that write
 * each change back at once, so there is no separate save step. Done just closes the screen, and
 * Remove hands the column to ColumnManager before closing.
 */
package nu.welriza.moondeck.column;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import nu.welriza.moondeck.app.GeneratedEditColumnActivity;
import nu.welriza.moondeck.widget.BlinkyButton;

/**
 * One column's settings: how often it is polled, how its notifications behave, and its removal.
 */
public class EditColumnActivity extends GeneratedEditColumnActivity {
	/**
	 * The seek bar steps by the poll service's 3 minutes: progress 0 is 3 minutes, 19 is an hour.
	 */
	static final int STEP = 3, STEPS = 19;

	Column column;
	final ColumnPreferences prefs = new ColumnPreferences();

	/**
	 * A null column (no column is showing) opens nothing but closes at once.
	 */
	public static Intent intent(Context context, Column column) {
		Intent intent = new Intent(context, EditColumnActivity.class);
		intent.putExtra("Column ID", column == null ? -1 : column.id);
		return intent;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		int id = getIntent().getIntExtra("Column ID", -1);
		// A missing id (-1) or a null header() both close the screen before any column is looked
		// up.
		if (id < 0 || header() == null) {
			finish();
			return;
		}
		column = ColumnManager.the.find(id);
		header().setText(column.title);

		seekbar().setMax(STEPS);
		// Inverse of the listener's (progress + 1) * STEP: a stored 15 minutes gives progress 15 /
		// 3 - 1 = 4, and progress 4 writes back (4 + 1) * 3 = 15.
		seekbar().setProgress(prefs.poll_interval(column.id) / STEP - 1);
		show_interval();
		// The listener is attached only after the initial setProgress, so loading the stored value
		// does not write it back.
		seekbar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean from_user) {
				prefs.set_poll_interval(column, (progress + 1) * STEP);
				show_interval();
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
				// Rearms the alarm once per drag rather than on every step that passes.
				PollService.setAlarmEnabled(true);
			}
		});

		// Each toggle saves under its own name and then refreshes the sound row, since turning
		// sound off must hide the ringtone choice.
		toggle(notify_button(), "ne");
		toggle(light(), "light_enabled");
		toggle(vibrate(), "vibrate_enabled");
		toggle(sound(), "sound_enabled");
		show_sound_choice();

		sound_choice().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent pick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				pick.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// The current choice is passed so the picker opens on it; null lets the picker
				// show no existing pick.
				pick.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, prefs.get_ringtone_uri(column));
				startActivityForResult(pick, 0);
			}
		});
		done().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		remove().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColumnManager.the.remove(column);
				finish();
			}
		});
	}

	private void toggle(final BlinkyButton button, final String name) {
		button.setOn(prefs.get_boolean(column, name));
		button.listener = new BlinkyButton.Listener() {
			public void onClick(int id, boolean on) {
				prefs.set_boolean(column, name, on);
				show_sound_choice();
			}
		};
	}

	private void show_interval() {
		update_text().setText("Check every " + prefs.poll_interval(column.id) + " minutes");
	}

	/**
	 * The sound row shows only while sound is on.
	 */
	private void show_sound_choice() {
		int visibility = prefs.get_boolean(column, "sound_enabled") ? View.VISIBLE : View.GONE;
		sound_choice().setVisibility(visibility);
		sound_choice_divider().setVisibility(visibility);
		Uri uri = prefs.get_ringtone_uri(column);
		Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(this, uri);
		sound_name().setText(ringtone == null ? "Default" : ringtone.getTitle(this));
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (result == RESULT_OK && data != null) {
			// A null picked URI is stored as no ringtone, which show_sound_choice then shows as
			// "Default".
			prefs.set_ringtone_uri(column, (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
			show_sound_choice();
		}
	}
}
