/*
 * Checks through Robolectric that the package's launch intent opens LoginActivity and that, before
 * any account exists, the first account row offers to add a Twitter account while the done button
 * stays disabled.
 */
package nu.welriza.moondeck.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void first_start_shows_the_add_twitter_row() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // Child 0 of the accounts layout is the first LoginButton and its child 2 is the label; a
        // change to the row's child order breaks these casts.
        TextView row = (TextView) ((LoginActivity.LoginButton) login.accounts_layout().getChildAt(0)).getChildAt(2);
        assertEquals("Add Twitter", row.getText().toString());
        assertFalse(login.done().isEnabled());
    }
}
