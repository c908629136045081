package nu.welriza.moondeck;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.concurrent.Callable;

import nu.welriza.moondeck.app.AddAccountActivity;
import nu.welriza.moondeck.app.LoginActivity;
import nu.welriza.moondeck.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * What the tests do as a phone and its user would: start the launcher, sign in through the
 * screens, and wait while the app works in the background.
 */
public final class Host {
    /**
     * Runs the main looper, its clock moving on, until cond holds, for up to ten seconds.
     */
    public static void until(String what, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                if (cond.call())
                    return;
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The launcher activity, as the phone's launcher starts it.
     */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
    }

    /**
     * Taps the row (a child of accounts_layout), types the name and password into the sign-in screen, presses Enter, and
     * waits for the row to finish.
     */
    public static void sign_in(LoginActivity login, int row, String username, String password) {
        login.accounts_layout().getChildAt(row).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class, asked.intent).setup().get();
        add.username().setText(username);
        add.password().setText(password);
        add.password().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(login).receiveResult(asked.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // the row's spinner, child 4, shows while the account is checked
        final android.view.ViewGroup button = (android.view.ViewGroup) login.accounts_layout().getChildAt(row);
        until("the sign-in to finish", () -> button.getChildAt(4).getVisibility() != android.view.View.VISIBLE);
    }

    /**
     * Starts the app and signs in as username; returns the main screen it goes on to.
     */
    public static ActivityController<MainActivity> signed_in(String username, String password) throws Exception {
        LoginActivity login = (LoginActivity) launch();
        sign_in(login, 0, username, password);
        login.done().performClick();
        Intent main = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /**
     * The first shown TextView under v that reads text, or null.
     */
    public static android.widget.TextView text(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE)
            return null;
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text))
            return (android.widget.TextView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.TextView found = text(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Taps the row that shows text on activity's screen, once it shows.
     */
    public static void tap(final Activity activity, final String text) {
        until("a row reading " + text, () -> text(activity.getWindow().getDecorView(), text) != null);
        android.view.View v = text(activity.getWindow().getDecorView(), text);
        // the text itself, or the row that holds it
        (v.hasOnClickListeners() ? v : (android.view.View) v.getParent()).performClick();
    }

    /**
     * How many starts the last serve() handed on.
     */
    public static int served;

    /**
     * Runs the services of kind that the app started, as the phone would; others are dropped.
     */
    public static android.app.Service serve(Class<? extends android.app.Service> kind) {
        Intent started;
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = null;
        served = 0;
        int id = 1;
        // Starts that come while it runs go to the same instance, as on a phone.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (started.getComponent().getClassName().equals(kind.getName())) {
                if (service == null)
                    service = Robolectric.buildService(kind, started).create();
                service.withIntent(started).startCommand(0, id++);
                served++;
            }
        return service == null ? null : service.get();
    }

    /**
     * The phone's media store, as far as a camera intent asks it: a file:// output is registered
     * there and handed on as a content:// one.
     */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(android.net.Uri u) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) {
            return null;
        }

        @Override
        public int delete(android.net.Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Waits until every column has loaded.
     */
    public static void filled() {
        until("the columns to fill", nu.welriza.moondeck.column.Loaded::all);
    }

    /**
     * The phone's widget host, as far as Robolectric lacks it: an update for a provider redraws
     * each of its placed widgets.
     */
    public static final java.util.concurrent.atomic.AtomicInteger widget_updates = new java.util.concurrent.atomic.AtomicInteger();

    public static void widget_host() {
        final android.appwidget.AppWidgetManager awm = android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        Object host = java.lang.reflect.Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { com.android.internal.appwidget.IAppWidgetService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider"))
                        awm.updateAppWidget(awm.getAppWidgetIds((android.content.ComponentName) args[0]), (android.widget.RemoteViews) args[1]);
                    widget_updates.incrementAndGet();
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        org.robolectric.util.ReflectionHelpers.setField(awm, "mService", host);
    }

    /**
     * The first view of kind under v, or null.
     */
    public static <T extends android.view.View> T first(android.view.View v, Class<T> kind) {
        if (kind.isInstance(v))
            return kind.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = first(((android.view.ViewGroup) v).getChildAt(i), kind);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Taps the main screen's toolbar button at index (compose, contacts, add column) and gives
     * the screen it starts.
     */
    public static Intent toolbar(MainActivity main, int index) {
        android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((android.view.ViewGroup) content.getChildAt(2)).getChildAt(index).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The notification shown with title, or null.
     */
    public static android.app.Notification notification(String title) {
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications())
            if (title.equals(String.valueOf(shadowOf(n).getContentTitle())))
                return n;
        return null;
    }

    /**
     * The poll service's scheduled alarms.
     */
    public static java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> poll_alarms() {
        android.app.AlarmManager am = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> found = new java.util.ArrayList<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(nu.welriza.moondeck.column.PollService.class.getName()))
                found.add(a);
        return found;
    }
}
