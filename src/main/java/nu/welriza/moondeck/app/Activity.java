package nu.welriza.moondeck.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

abstract public class Activity extends android.app.Activity {

	/**
	 * Calls {@link #dismissDialog(int)} and ignores exception if the provided
	 * {@code id} hasn't been registered with the activity.
	 */
	public void dismissDialogBetter(final int id) {
		try {
			super.dismissDialog(id);
		} catch (final IllegalArgumentException e) {
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Don't react to search key on certain pages.
			if (this instanceof AddColumnActivity || this instanceof AddAccountActivity || this instanceof LoginActivity) {
				return false;
			}

			final Intent intent = new Intent(this, AddColumnActivity.class);
			intent.putExtra("focus_search", true);
			startActivity(intent);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void startActivity(final Intent intent) {
		try {
			super.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			// This may be an HTTP link.
			if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
				final String url = intent.getDataString();
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					// TODO: Make this translateable.
					Toast.makeText(this, "You need browser to perform this action.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
