/*
 * Covers signing in: the first sign-in from the launcher, the sign-in button's enabling, failures
 * from a bad password, an unknown user or a stopped server, a request signed with a wrong secret,
 * and the accounts screen. row_text reads the label of a row in LoginActivity's accounts layout,
 * and AccountManager's static state (twt, all_composable_accounts) is checked after each step.
 * AccountManager.init re-reads the saved accounts, as the app does on a new start.
 */
package nu.welriza.moondeck.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.net.TwitterRestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithStandIn {



    /**
     * The third child of a row is its label: a signed-in row shows the screen name, an empty one
     * "Add Twitter".
     */
    static String row_text(LoginActivity login, int row) {
        return ((TextView) ((ViewGroup) login.accounts_layout().getChildAt(row)).getChildAt(2)).getText().toString();
    }

    @Test
    public void first_sign_in_leads_to_the_main_screen_and_is_kept() throws Exception {
        LoginActivity login = (LoginActivity) Host.launch();
        Host.sign_in(login, 0, "moonfan", "crescent42");
        assertEquals("moonfan", row_text(login, 0));
        assertTrue(login.done().isEnabled());
        // uid and avatar are filled in by sign-in itself, before the done button is pressed.
        assertEquals("1001", AccountManager.twt.uid);
        assertTrue(AccountManager.twt.avatar.endsWith("moonfan_normal.png"));
        login.done().performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The next start reads the saved account and goes straight on.
        AccountManager.init();
        LoginActivity again = (LoginActivity) Host.launch();
        // Finishing at once and starting MainActivity shows a saved account skips the login
        // screen.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("moonfan", AccountManager.twt.screen_name);
    }

    @Test
    public void sign_in_is_enabled_only_with_both_fields() {
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class,
                new Intent().putExtra("type", LoginActivity.TWITTER_SIGN_IN).putExtra("additional_suggestions", new java.util.ArrayList<String>()))
                .setup().get();
        assertFalse(add.sign_in().isEnabled());
        add.username().setText("moonfan");
        assertFalse(add.sign_in().isEnabled());
        // Enter in the password field signs in only as the button would.
        android.view.KeyEvent enter = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER);
        add.password().dispatchKeyEvent(enter);
        // With the password empty the key press does nothing and the screen stays open.
        assertFalse(add.isFinishing());
        add.password().setText("x");
        assertTrue(add.sign_in().isEnabled());
        add.password().dispatchKeyEvent(enter);
        // Finishing is what counts as signing in here; no server answer is checked.
        assertTrue(add.isFinishing());
    }

    @Test
    public void failures_are_told_and_the_username_kept() throws Exception {
        LoginActivity login = (LoginActivity) Host.launch();
        Host.sign_in(login, 0, "moonfan", "wrong");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertEquals("Add Twitter", row_text(login, 0));
        // The username from a failed try is kept under its sign-in type for the next attempt.
        assertEquals("moonfan", login.saved_usernames.get(LoginActivity.TWITTER_SIGN_IN));
        Host.sign_in(login, 0, "nobody", "x");
        assertEquals("Incorrect username", ShadowToast.getTextOfLatestToast());
        // With the server stopped even the right password fails to connect, and no account is left
        // able to tweet.
        server.stop();
        Host.sign_in(login, 0, "moonfan", "crescent42");
        assertEquals("Could not connect to service.", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.can_tweet());
    }

    @Test
    public void a_wrongly_signed_request_is_unauthorized() throws Exception {
        AccountManager.Account a = new AccountManager.Account(AccountManager.Account.twitter);
        a.xauth("moonfan", "crescent42");
        // Changing the secret after xauth makes the signature wrong, which must come back as
        // Unauthorized.
        a.secret = a.secret + "x";
        try {
            new TwitterRestClient(a).verify_credentials();
            throw new AssertionError("signed wrongly, yet answered");
        } catch (FailWhale fw) {
            assertEquals(FailWhale.Unauthorized, fw.fail);
        }
    }

    @Test
    public void accounts_screen_adds_refuses_repeats_and_changes_the_default() throws Exception {
        LoginActivity login = (LoginActivity) Host.launch();
        Host.sign_in(login, 0, "moonfan", "crescent42");
        login.done().performClick();

        LoginActivity accounts = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("accounts_activity", true)).setup().get();
        // the default account, then a blank row
        assertEquals("moonfan", row_text(accounts, 0));
        assertEquals("Add Twitter", row_text(accounts, 2));
        Host.sign_in(accounts, 2, "moonfan", "crescent42");
        assertEquals("You have already signed-in to this account.", ShadowToast.getTextOfLatestToast());
        // A new account joins the composable ones without becoming the default.
        Host.sign_in(accounts, 2, "lunar", "tides");
        assertEquals("lunar", row_text(accounts, 2));
        assertEquals(2, AccountManager.all_composable_accounts().size());
        assertEquals("moonfan", AccountManager.twt.screen_name);

        // A reopened accounts screen lists the default, a blank row, then the others.
        accounts = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("accounts_activity", true)).setup().get();
        assertEquals("lunar", row_text(accounts, 4));
        // A long press makes the row's account the default, moves it to the front of the
        // composable list and gives the Home column to it.
        accounts.accounts_layout().getChildAt(4).performLongClick();
        assertEquals("lunar is now the default Twitter account.", ShadowToast.getTextOfLatestToast());
        assertEquals("lunar", AccountManager.twt.screen_name);
        assertEquals("lunar", AccountManager.all_composable_accounts().get(0).screen_name);
        assertNotNull(nu.welriza.moondeck.column.ColumnManager.the.home_column());
        assertEquals(AccountManager.twt, nu.welriza.moondeck.column.ColumnManager.the.home_column().account);
    }
}
