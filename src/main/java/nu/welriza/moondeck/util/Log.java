/*
 * Wraps android.util.Log with one fixed tag. A null message or throwable returns -1 without
 * logging anything; otherwise the platform's return value is passed through.
 */
package nu.welriza.moondeck.util;

public class Log {
    static final String TAG = "MoonDeck";

    public static int d(String msg) {
        return (msg == null) ? -1 : android.util.Log.d(TAG, msg);
    }

    public static int e(String msg) {
        return (msg == null) ? -1 : android.util.Log.e(TAG, msg);
    }

    public static int i(String msg) {
        return (msg == null) ? -1 : android.util.Log.i(TAG, msg);
    }

    public static int v(String msg) {
        return (msg == null) ? -1 : android.util.Log.v(TAG, msg);
    }

    public static int w(String msg) {
        return (msg == null) ? -1 : android.util.Log.w(TAG, msg);
    }

    public static int w(Throwable tr) {
        return (tr == null) ? -1 : android.util.Log.w(TAG, tr);
    }
}
