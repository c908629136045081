/*
 * Base for serializable units of background work: execute packs the task into an intent for
 * TaskService, which calls send and then broadcasts the task on ACTION_BROADCAST. Subclasses
 * supply send and error_msg, and may override lifespan and the error notification hooks.
 * notification_id ties a task to its failure notification and to its entry in
 * TaskService.failures.
 */
package nu.welriza.moondeck.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.util.Log;

abstract public class Task implements Serializable {
	private static final long serialVersionUID = 1L;
	Integer notification_id;
	public Task(String action_broadcast_, int command_) {
		ACTION_BROADCAST = action_broadcast_;
		command = command_;
	}
	final String ACTION_BROADCAST;
	final public int command;
	public boolean success = false;
    public Long time;
    protected long lifespan() {
        return 0;
    }
    /**
     * A zero lifespan means the task never expires, and time stays null until the service first
     * runs the task. Example: with lifespan 60000 and time 1000, the task expires once the clock
     * passes 61000.
     */
    public boolean is_expired() {
        return lifespan() != 0 && time != null && time + lifespan() < System.currentTimeMillis();
    }
	abstract public void send(TaskService.Interface callback)
			throws FailWhale, TaskFailure;
	abstract public String error_msg();
	public String error_description_msg() {
		return "Tap to retry.";
	}
	public Intent error_intent() {
		return null;
	}
	public PendingIntent error_pi(Context context, Intent service_pi) {
		return null;
	}
	public void execute() {
		App.context().startService(TaskService.intent(this));
	}
	/**
	 * An entry is removed only when notification_id is set, but the emptiness check runs either
	 * way, so an empty map always clears the shared network notification.
	 */
	public void remove_from_failures() {
		if (notification_id != null)
			TaskService.failures.remove(notification_id);
		if (TaskService.failures.size() == 0)
			TaskService.dismiss_network_unavailable_notification();
	}
	/**
	 * cancel takes an int, so a null notification_id throws on unboxing; that and any other
	 * exception are logged, not passed on.
	 */
	public void dismiss_notification() {
		try {
			NotificationManager notificationManager = (NotificationManager) App.context().getSystemService(
					Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notification_id);
		}
		catch (Exception e) {
			Log.w("Failed dismissing notification");
		}
	}
}
