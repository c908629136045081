/*
 * Checks two main-menu items on a signed-in MainActivity: the text-size dialog and Quit. The size
 * test clears Prefs.textsize and calls Prefs.init, so 20 can only come back if the new size was
 * saved, not only set. The Quit test installs a SecurityManager whose checkExit throws, turning
 * the app's exit call into an exception the test catches; the poll-alarm count before and after
 * shows Quit cancels polling.
 */
package nu.welriza.moondeck.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.security.Permission;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.pre.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends WithStandIn {
    MainActivity main;

    @Before
    public void sign_in() throws Exception {
        main = Host.signed_in("moonfan", "crescent42").get();
    }


    @Test
    public void text_size_bar_starts_at_the_size_shown_and_keeps_the_new_one() {
        shadowOf(main).clickMenuItem(R.id.MENU_ID_SMALLER);
        Dialog d = ShadowDialog.getLatestDialog();
        SeekBar bar = Host.first(d.getWindow().getDecorView(), SeekBar.class);
        // progress 0..13 is size 14..27; 27 is the default
        assertEquals(13, bar.getProgress());
        // Progress 6 maps to 14 + 6 = 20.
        bar.setProgress(6);
        assertEquals(20, Prefs.textsize);
        Prefs.textsize = 0;
        Prefs.init();
        assertEquals(20, Prefs.textsize);
        // A bar made now starts at 20's place, not one past it.
        assertEquals(6, Host.first(main.smaller().getWindow().getDecorView(), SeekBar.class).getProgress());
    }

    @Test
    public void quit_stops_polling() {
        assertEquals(1, Host.poll_alarms().size());
        SecurityManager before = System.getSecurityManager();
        // The app ends its process; the test keeps its own.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // All other permission checks pass, so the finally block is still allowed to put the
            // old manager back.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            shadowOf(main).clickMenuItem(R.id.MENU_ID_QUIT);
            // Reached only when the click returned without trying to exit.
            throw new AssertionError("Quit did not end the process");
        } catch (SecurityException e) {
            // The status in the message must be 0, a normal exit.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, Host.poll_alarms().size());
    }
}
