package nu.welriza.moondeck.column;

/**
 * Whether the columns have loaded, which only this package can see.
 */
public final class Loaded {
    public static boolean all() {
        for (Column c : ColumnManager.the.columns())
            if (c.chirps.isEmpty() || c.polling)
                return false;
        return true;
    }
}
