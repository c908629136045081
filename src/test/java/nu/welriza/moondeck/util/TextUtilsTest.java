/*
 * Pins the badge text pretty_quantity gives: whole values print bare, 2.5 keeps its decimal, 1500
 * becomes 1.5k, 12345 drops to 12k and 3400000 becomes 3.4M.
 */
package nu.welriza.moondeck.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilsTest {
    @Test
    public void counts_fit_a_badge() {
        assertEquals("7", TextUtils.pretty_quantity(7));
        assertEquals("2.5", TextUtils.pretty_quantity(2.5f));
        // 700 / 14f is exactly 50.0f.
        assertEquals("50", TextUtils.pretty_quantity(700 / 14f));
        assertEquals("950", TextUtils.pretty_quantity(950));
        assertEquals("1.5k", TextUtils.pretty_quantity(1500));
        assertEquals("12k", TextUtils.pretty_quantity(12345));
        assertEquals("3.4M", TextUtils.pretty_quantity(3400000));
    }
}
