package nu.welriza.moondeck.app.pre;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
