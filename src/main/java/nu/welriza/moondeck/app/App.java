/*
 * Application subclass that keeps a static reference to itself, derives screen-density values,
 * starts the app's managers and alarms, and watches connectivity to retry or drop failed tasks.
 * attachBaseContext sets the static reference and the density values, and onCreate then
 * initialises prefs, accounts and columns, enables alarms, creates the main-thread handler and
 * registers the nested receiver. Each connectivity broadcast records drop times and posts a
 * failure check to that handler. The check walks TaskService.failures under check_lock, deciding
 * per entry whether to discard, give up on, or re-execute the task.
 */
package nu.welriza.moondeck.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.column.PollService;
import nu.welriza.moondeck.contacts.ContactService;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.task.Task;
import nu.welriza.moondeck.task.TaskFailure;
import nu.welriza.moondeck.task.TaskService;
import nu.welriza.moondeck.util.Log;

public final class App extends Application {
    public static int avatar_metric;
    /**
     * Set in attachBaseContext; every static helper here dereferences it, so calling them before
     * then throws.
     */
    private static App the;
    public static boolean hdpi;
    /**
     * Serialises failure checks so two posted checks never walk and mutate TaskService.failures at
     * once.
     */
    public static Object check_lock = new Object();


    /**
     * Wall-clock millis of the latest connection-drop broadcast; 0 until one arrives, which makes
     * the 15-second comparison below fail for every failure.
     */
    public static long last_connection_drop = 0;
    public Handler handler;
    /**
     * Ratio of the screen density to 240 dpi, so 480 dpi gives 2.0 and 240 dpi gives 1.0.
     */
    private float dip;
    private NetworkStateListener network_state_listener = new NetworkStateListener();

    public static Context context() {
        return the.getApplicationContext();
    }

    /**
     * Scales against 240 dpi, not 160, and truncates: at 480 dpi, dp(10) returns 20.
     */
    public static int dp(final int i) {
        return (int) (the.dip * i);
    }

    /**
     * True only for a connected active Wi-Fi network; false when there is no connectivity service
     * or no active network.
     */
    public static boolean in_wifi_mode() {
        ConnectivityManager cm = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return !(ni == null) && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected();
    }

    private void init() {
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        dip = ((float) dm.densityDpi) / DisplayMetrics.DENSITY_HIGH;
        // True for 240 dpi and above.
        hdpi = dm.densityDpi > DisplayMetrics.DENSITY_HIGH || dm.densityDpi == DisplayMetrics.DENSITY_HIGH;
        // Avatar size in pixels: larger on screens of 240 dpi and above.
        avatar_metric = hdpi ? 73 : 50;
    }

    /**
     * Like in_wifi_mode but accepts any connected network type.
     */
    public static boolean network_connected() {
        ConnectivityManager cm = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return !(ni == null) && ni.isConnected();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must be set first, because context(), dp() and the managers initialised in onCreate go
        // through it. Set here, before onCreate, since a host may create the manifest's receivers,
        // and so run their static initialisers, before it.
        App.the = this;
        init();
    }

    @Override
    public void onCreate() {
        // init shared prefs
        Prefs.init();
        // init account managers
        AccountManager.init();
        // init column manager
        ColumnManager.init();
        // init poll service
        if (AccountManager.can_tweet()) {
            // Poll and contact alarms are only enabled when an account that can tweet exists.
            PollService.setAlarmEnabled(true);
        }
        // init contact service
        if (AccountManager.can_tweet()) {
            ContactService.setAlarmEnabled(true);
        }
        // Created on the main thread before the receiver is registered, so posted failure checks
        // always have a handler to run on.
        this.handler = new Handler();
        this.network_state_listener.register(this);
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        Log.w("App.onLowMemory()");
        super.onLowMemory();
        ColumnManager.the.use_less_memory_bitch();
    }

    @Override
    public void onTerminate() {
        // Unregisters through the context saved at register time.
        this.network_state_listener.unregister();
        super.onTerminate();
    }

    public static class NetworkStateListener extends BroadcastReceiver {
        /**
         * Kept so unregister uses the same context that registered the receiver.
         */
        Context ctx;

        /**
         * Defers the check onto the main handler; does nothing when the App or its handler is not
         * yet set, and reads App.context() when the runnable runs.
         */
        public static void check_for_failures(long initial_delay, final NetworkInfo network_info) {
            if (App.the != null && App.the.handler != null) {
                App.the.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NetworkStateListener.check_for_failures(network_info, App.context());
                    }
                }, initial_delay);
            }
        }

        private static void check_for_failures(NetworkInfo network_info, Context context) {
            synchronized (App.check_lock) {
                // Check if we actually have failures.
                if (TaskService.failures.size() > 0) {
                    // Load network info if we didn't get any.
                    if (network_info == null) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        network_info = cm.getActiveNetworkInfo();
                    }
                    // We are connected when we have connection info and the connection info signals
                    // that we are indeed connected.
                    boolean connected = network_info != null && network_info.isConnected();
                    Log.w("CHECK_FOR_FAILURES connected = " + connected);
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // When connected, drop failures that are empty or known
                    // network problems. The keys are copied first, because entries leave the map
                    // during the walk.
                    Iterator<Integer> iter = new ArrayList<Integer>(TaskService.failures.keySet()).iterator();
                    while (iter.hasNext()) {
                        Integer id = iter.next();
                        TaskFailure tf = TaskService.failures.get(id);
                        Task task = null;
                        if (tf != null) {
                            task = tf.task;
                        }
                        // The entry leaves the map here, but tf stays in a local variable, so a
                        // connected network-problem failure is still retried below.
                        if (connected && (tf == null || tf.definitely_network_problem)) {
                            TaskService.failures.remove(id);
                        }
                        // Null entries were already removed when connected; otherwise they stay
                        // and are only skipped.
                        if (tf == null || task == null) continue;
                        // Expired tasks are removed rather than retried.
                        if (task.is_expired()) {
                            Log.w("Task to old to retry");
                            task.remove_from_failures();
                            continue;
                        }
                        // A possible network problem becomes definite if a drop happened within 15
                        // s either side of the failure; failure at 100000 and drop at 108000
                        // differ by 8000, so it is promoted. Otherwise, once the failure is over
                        // 15 s old, the task is removed and its error notified.
                        if (tf.possibly_network_problem) {
                            // Check if the connection dropped within 15 seconds
                            // of this failure.
                            if (Math.abs(App.last_connection_drop - tf.time) < 15000) {
                                tf.definitely_network_problem = true;
                            } else {
                                // Give up on failures older than 15 seconds.
                                if (System.currentTimeMillis() - tf.time > 15000) {
                                    task.remove_from_failures();
                                    tf.notify_error(null, null);
                                }
                            }
                        }

                        // If connected, retry tasks that failed due to network problems.
                        if (connected) {
                            // Only definite network problems are retried; the notification
                            // cancelled uses the failure's map key as its id.
                            if (tf.definitely_network_problem) {
                                task.execute();
                                nm.cancel(id);
                            }
                        }
                    }
                    // Returning here means the unavailable notification is dismissed only when no
                    // failures were present at entry.
                    return;
                }
                TaskService.dismiss_network_unavailable_notification();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity-change intents with an action are handled.
            if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo n = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (n != null) {
                    if (n.isConnected()) {
                        Log.v(n.getTypeName().toUpperCase(Locale.US) + " CONNECTION UP");
                        TaskService.dismiss_network_unavailable_notification();
                    } else {
                        Log.w(n.getTypeName().toUpperCase(Locale.US) + " CONNECTION DROPPED");
                        // Read by the 15-second drop test when classifying failures.
                        last_connection_drop = System.currentTimeMillis();
                    }
                    // Delay 0 still goes through the handler, so the check runs after onReceive
                    // returns.
                    check_for_failures(0, n);
                }
            }
        }

        public void register(Context context) {
            ctx = context;
            IntentFilter f = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            ctx.registerReceiver(this, f);
        }

        public void unregister() {
            if (ctx != null) {
                ctx.unregisterReceiver(this);
            }
        }
    }
}
