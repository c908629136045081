/*
 * Receives task-result broadcasts and passes the Task from the "task" extra to the subclass's
 * onReceive(Task). After create_handler, the work is posted to that handler's thread, otherwise it
 * runs at once; exceptions are only logged.
 */
package nu.welriza.moondeck.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import nu.welriza.moondeck.util.Log;

abstract public class TaskReceiver extends BroadcastReceiver {
	Handler handler;
    public void create_handler() {
        handler = new Handler();
    }
	abstract public void onReceive(Task task) throws Exception;
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Task task = (Task) intent.getSerializableExtra("task");
					onReceive(task);
				}
				catch (Exception e) {
					Log.w(e);
				}
			}
		};
		if (handler != null) {
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}
}
