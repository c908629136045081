package nu.welriza.moondeck.app;

import android.os.AsyncTask;

import nu.welriza.moondeck.util.Log;

/**
 * Runs background() off the UI thread, then ui() on it, unless the activity has finished. A
 * failure in background() is logged, and ui() still runs.
 */
abstract class UiTask {
	private final android.app.Activity activity;

	UiTask(android.app.Activity activity) {
		this.activity = activity;
	}

	protected abstract void background() throws Exception;

	protected abstract void ui();

	void execute() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
				try {
					background();
				} catch (Exception e) {
					Log.w(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				if (!activity.isFinishing())
					ui();
			}
		}.execute();
	}
}
