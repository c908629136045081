package nu.welriza.moondeck.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Redraws a home-screen widget: each start hands its intent to handle(), one at a time and off
 * the main thread, since drawing downloads avatars. Nothing is drawn while no such widget is
 * placed.
 */
public abstract class WidgetUpdateService extends Service {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	protected abstract void handle(Intent i);

	/**
	 * The AppWidgetProvider whose widgets this service draws.
	 */
	abstract Class<?> widget_type();

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, widget_type())).length == 0) {
			stopSelf();
		} else {
			worker.execute(new Runnable() {
				public void run() {
					handle(intent);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
