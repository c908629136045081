/*
 * Drives the app end to end for a look at it, not to check it: a StandIn server is started, Host
 * launches the launcher screen, and when start.user is set the login screen is filled in and its
 * done button pressed. The intent that button starts is used to build MainActivity, and the run
 * goes on once the first column has chirps. Whichever screen results is drawn into a bitmap and
 * written as PNG, and print walks its views for their texts, followed by each column's chirps when
 * signed in. The server is stopped last, so it serves the whole run.
 */
package nu.welriza.moondeck;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import nu.welriza.moondeck.app.LoginActivity;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.Column;
import nu.welriza.moondeck.column.ColumnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * The start, not a test: runs the stand-in server, lets Robolectric create the app and launch
 * its launcher activity as a phone would, then saves the screen to target/start.png and prints
 * the texts on it. With -Dstart.user and -Dstart.password it signs in first and shows the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandIn server = StandIn.start();
        System.out.println("Stand-in server at " + server.url);
        Activity screen = Host.launch();
        String user = System.getProperty("start.user");
        if (user != null) {
            LoginActivity login = (LoginActivity) screen;
            Host.sign_in(login, 0, user, System.getProperty("start.password"));
            login.done().performClick();
            // Robolectric only records the start of the next activity; that recorded intent is
            // what MainActivity is built from here.
            Intent main = Shadows.shadowOf(login).getNextStartedActivity();
            screen = Robolectric.buildActivity(nu.welriza.moondeck.app.MainActivity.class, main).setup().get();
            // Only the first column is checked, so other columns may still be empty in the
            // printout.
            Host.until("the columns to load", () -> !ColumnManager.the.columns().get(0).chirps.isEmpty());
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; the NATIVE graphics mode lets the
        // draw below produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/start.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen of " + screen.getClass().getSimpleName() + " saved to target/start.png; its texts:");
        print(root);
        if (user != null)
            for (Column c : ColumnManager.the.columns()) {
                System.out.println("Column " + c.title + ":");
                for (Chirp chirp : c.chirps)
                    System.out.println("  " + chirp.user + ": " + chirp.text);
            }
        server.stop();
    }

    /**
     * Depth-first, so texts print in view-tree order; a view that is not VISIBLE is skipped with
     * all its children, and an empty TextView prints nothing.
     */
    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
