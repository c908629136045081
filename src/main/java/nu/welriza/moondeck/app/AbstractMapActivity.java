/*
 * Base for map screens. Releasing the search key opens the add-column screen with its search box
 * focused. A view intent for an http or https link that no installed app can handle shows a toast
 * instead of throwing.
 */
package nu.welriza.moondeck.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public abstract class AbstractMapActivity extends Activity {
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			final Intent intent = new Intent(this, AddColumnActivity.class);
			intent.putExtra("focus_search", true);
			startActivity(intent);
			// Returning true consumes the key, so the superclass handler is not reached.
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
				// Other intents that fail to resolve are dropped without any message.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					// TODO: Make this translateable.
					Toast.makeText(this, "You need browser to perform this action.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
