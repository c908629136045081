/*
 * Carries a failed task together with either a cause or a plain message, plus flags that
 * TaskService uses to tell network trouble apart from other errors. The cause-based constructor
 * marks a possible network problem when the cause's message mentions a connection timeout.
 * add_to_failures files the failure under the task's notification_id. notify_error posts a
 * notification whose tap reruns the task through TaskService, unless the task supplies its own
 * intent or PendingIntent.
 */
package nu.welriza.moondeck.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;

public class TaskFailure extends Throwable {
	private static final long serialVersionUID = 1L;
	public TaskFailure(Task task_, Throwable error_) {
		task = task_;
		error = error_;
        if (error != null && error.getMessage() != null &&
            error.getMessage().contains("Connection timed out"))
            possibly_network_problem = true;
	}
	String msg;
	public TaskFailure(Task task_, String msg_) {
		task = task_;
		msg = msg_;
	}
	
	public Task task;
    /**
     * Set when the failure is built; TaskService compares it with the time of the last connection
     * drop.
     */
    public long time = System.currentTimeMillis();
    public boolean definitely_network_problem = false;
    public boolean possibly_network_problem = false;
	Throwable error;
	
	private NotificationManager manager() {
		return ((NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE));
	}
	
	public void add_to_failures() {
        TaskService.failures.put(task.notification_id, this);
    }

	/**
	 * With a cause, only the text after the first colon is kept, if anything follows it; e.g.
	 * "Host: gone" becomes " gone". A plain message is returned unchanged.
	 */
	public String getMessage() {
		String msg_raw = error != null ? error.getMessage() : msg;
		if (error != null && msg_raw != null) {
			int colon_index = msg_raw.indexOf(":");
			if (colon_index > -1 && colon_index + 1 < msg_raw.length())
				msg_raw = msg_raw.substring(colon_index + 1);
		}
		return msg_raw;
	}
	/**
	 * A null title falls back to the task's error_msg, then to getMessage; a null description
	 * falls back to error_description_msg.
	 */
	public void notify_error(String title, String description) {
        if (title == null)
            title = task.error_msg();
        if (title == null && getMessage() != null)
            title = getMessage();
        if (description == null)
            description = task.error_description_msg();
		Intent note_intent = null;
        note_intent = task.error_intent();
        if (note_intent == null)
            note_intent = TaskService.intent(task);
        // The notification id as action makes each task's intent distinct, so FLAG_CANCEL_CURRENT
        // for one task does not replace another task's PendingIntent.
        note_intent.setAction( String.valueOf(task.notification_id));
        Notification note = new Notification(R.drawable.blackbird_down, title, System.currentTimeMillis());
		note.setLatestEventInfo(App.context(), title, description, note.contentIntent);
		
		note.contentIntent = task.error_pi(App.context(), note_intent);
		if (note.contentIntent == null)
			note.contentIntent = PendingIntent.getService(App.context(), 0, note_intent, PendingIntent.FLAG_CANCEL_CURRENT);
		note.flags |= Notification.FLAG_AUTO_CANCEL;
        // notification_id must already be set, since it is unboxed here; TaskService.failed
        // assigns one before calling this.
        manager().notify(task.notification_id, note);
	}
}
