/*
 * Runs Tasks one at a time as an IntentService. onHandleIntent takes each task from the "comp"
 * extra, clears its old notifications and failure entry, stamps the first run time and calls send
 * with a callback for progress notifications, then broadcasts the task whether it succeeded or
 * not. Failures go to failed, which chooses between a task-specific error notification and the
 * shared connection-problems notification, and queues likely network failures in the static
 * failures map for automatic retry. The ongoing posting notification is set up in onCreate and
 * cancelled after each task.
 */
package nu.welriza.moondeck.task;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import java.util.HashMap;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.MainActivity;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.net.FailWhale;

public class TaskService extends IntentService {
	/**
	 * Milliseconds on either side of the last connection drop within which a failure counts as
	 * network trouble.
	 */
	public final static long NETWORK_SWITCH_LIMBO = 15000;
	/**
	 * Keyed by task notification_id and static so Task and TaskFailure can reach it; failed fills
	 * it, and each rerun removes its own entry.
	 */
	public static final HashMap<Integer, TaskFailure> failures = new HashMap<Integer, TaskFailure>();
	private int counter = 0;

	public static int NOTIFICATION_NETWORK_ISSUE = 634;
	public static void dismiss_network_unavailable_notification() {
		try {
			manager().cancel(NOTIFICATION_NETWORK_ISSUE);
		}
		catch(Exception e) {
		}
	}
	/**
	 * A failure is an ordinary error only when the network is up, it lies at least 15000 ms from
	 * App.last_connection_drop, and no timeout was seen; e.g. a failure 4000 ms after a drop
	 * counts as network trouble. In that case the subtitle changes, the failure is stored for
	 * retry, and a failure check is scheduled with a 5000 argument.
	 */
	private void failed(TaskFailure task_failure) {
		// An id is assigned once and kept on retries, so the same notification and map entry are
		// reused.
		task_failure.task.notification_id = task_failure.task.notification_id == null ? uid() : task_failure.task.notification_id;
        boolean network_available = App.network_connected();
		String msg = task_failure.task.error_msg();
		String sub_msg = task_failure.task.error_description_msg();
		if (network_available && Math.abs(task_failure.time - App.last_connection_drop) >= NETWORK_SWITCH_LIMBO &&
            !task_failure.possibly_network_problem) {
            if (msg == null && task_failure.getMessage() != null)
                msg = task_failure.getMessage();
        }
		else {
			sub_msg = "Will auto retry. Tap to edit.";
            // A timeout sets only the possibly flag; either flag leads to the shared notification
            // below.
            task_failure.definitely_network_problem = !task_failure.possibly_network_problem;
			task_failure.add_to_failures();
            App.NetworkStateListener.check_for_failures(5000, null);
		}
		if (task_failure.definitely_network_problem || task_failure.possibly_network_problem)
			network_unavailable_notification();
		else
			task_failure.notify_error(msg, sub_msg);
		// Subscribers receive the task with success still false.
		send_broadcast(task_failure.task);
	}

	public static Intent intent(Task task) {
		Intent intent = new Intent(App.context(), TaskService.class);
		intent.putExtra("comp", task);
		return intent;
	}

	protected static NotificationManager manager() {
		return ((NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	public static void network_unavailable_notification() {
		String msg = "Connection problems.";
		Notification note = new Notification(R.drawable.blackbird_down, msg, System.currentTimeMillis());
		note.setLatestEventInfo(App.context(), msg, "Auto retry when network returns.", note.contentIntent);
		Intent intent = new Intent(App.context(), MainActivity.class);
        intent.setAction( String.valueOf(NOTIFICATION_NETWORK_ISSUE));
		note.contentIntent = PendingIntent.getActivity(App.context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		note.flags |= Notification.FLAG_AUTO_CANCEL;
        try {
            manager().notify(NOTIFICATION_NETWORK_ISSUE, note);
        }
        catch(Exception e){
        }
    }

	private RemoteViews upload_content_view;

	protected final Handler handler = new Handler();
	protected final Notification note = new Notification(R.drawable.blackbird, "Updating Status", System.currentTimeMillis());

    public TaskService() {
		super("TaskService");
	}

	protected TaskService(String name) {
		super(name);
	}

	protected int POSTING_NOTIFICATION() {
		return 887234683;
	}

	private void send_broadcast(Task task) {
		Intent i = new Intent(task.ACTION_BROADCAST);
		i.setPackage(getPackageName());
		i.putExtra("task", task);
		sendBroadcast(i);
	}

	/**
	 * Seconds since the epoch plus a per-instance counter, so two ids taken in the same second
	 * differ; e.g. 5000 seconds with counter 2 gives 5002.
	 */
	private int uid() {
		return (int) (System.currentTimeMillis() / 1000) + (counter++);
	}

	/**
	 * Built once and reused across progress updates until clear_upload_content_view sets it back
	 * to null.
	 */
	private RemoteViews upload_content_view() {
		if (upload_content_view == null)
			upload_content_view = new RemoteViews(getPackageName(), R.layout.notification_image_upload);
		return upload_content_view;
	}

	Interface callback;

	@Override
	public void onCreate() {
		super.onCreate();
		callback = new Interface() {
			@Override
			public Handler handler() {
				return handler;
			}

			@Override
			public void clear_upload_content_view() {
				upload_content_view = null;
			}

			@Override
			public void update_note_image_upload(float percentage, String where) {
				RemoteViews content_view = upload_content_view();
				content_view.setTextViewText(R.id.notification_percentage, ((int) (percentage * 100)) + "%");
				content_view.setProgressBar(R.id.notification_progress_bar, 100, (int) (percentage * 100), false);
				content_view.setTextViewText(R.id.notification_text, "Uploading image to " + where + "\u2026");
				note.contentView = content_view;
				manager().notify(POSTING_NOTIFICATION(), note);
			}

			@Override
			public void update_note_description(String str) {
				note.setLatestEventInfo(TaskService.this, "Updating Status", str, note.contentIntent);
				manager().notify(POSTING_NOTIFICATION(), note);
			}
		};
		// Tapping the posting notification opens MainActivity; the ongoing flag keeps users from
		// swiping it away.
		Intent intent = new Intent(this, MainActivity.class);
        intent.setAction( String.valueOf(POSTING_NOTIFICATION()));
        note.flags |= Notification.FLAG_ONGOING_EVENT;
		note.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Task task = (Task) intent.getSerializableExtra("comp");
		try {
			// Dismissing first means a rerun from the retry queue or a notification tap starts
			// with no stale error on screen.
			dismiss_network_unavailable_notification();
			task.dismiss_notification();
			task.remove_from_failures();
			// time is set only on the first run, so is_expired measures from the original attempt
			// across retries.
			if (task.time == null)
				task.time = System.currentTimeMillis();
			task.send(callback);
			task.success = true;
			send_broadcast(task);
		}
		catch (FailWhale fe) {
			failed(new TaskFailure(task, fe));
		}
		catch (TaskFailure tf) {
			failed(tf);
		}
		// Reached after a success and after any caught failure.
		manager().cancel(POSTING_NOTIFICATION());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_REDELIVER_INTENT has the system resend the intent if the process dies before
		// handling finishes.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Handed to Task.send, so tasks can post to the service's handler and update the posting
	 * notification.
	 */
	public interface Interface {

		public abstract Handler handler();

		public abstract void clear_upload_content_view();

		public abstract void update_note_image_upload(float percentage, String where);

		public abstract void update_note_description(String string);

	}
}
