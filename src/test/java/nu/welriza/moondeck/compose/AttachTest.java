/*
 * Drives the compose screen's attachment paths under Robolectric: gallery, camera and shared
 * pictures, a GPS fix, link shortening, the quick-post camera shortcut and shared text. Each test
 * writes picture bytes to a file with picture, hands the file back through the activity's results,
 * taps Send through ComposeTest.send, and then compares the server's record of the posted text and
 * the uploaded bytes with what was written. posted reads only the account's newest post, so each
 * test checks its own post before composing the next.
 */
package nu.welriza.moondeck.compose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AttachTest extends WithStandIn {
    /**
     * JUnit deletes this folder, and the picture files in it, after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void sign_in() throws Exception {
        Host.signed_in("moonfan", "crescent42");
        // Lookups under the MediaStore authority made through the content resolver reach
        // Host.MediaStoreProvider for the rest of the test.
        Robolectric.setupContentProvider(Host.MediaStoreProvider.class, MediaStore.AUTHORITY);
    }


    /**
     * Returns the bytes it wrote so a test can compare them byte for byte with what the server
     * stored for an upload.
     */
    byte[] picture(File f, String name) throws Exception {
        byte[] bytes = StandIn.picture(name, 320);
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return bytes;
    }

    /**
     * setup() takes the activity through create, start and resume, so its buttons and menu can be
     * clicked at once.
     */
    static ComposeActivity open(Intent i) {
        return Robolectric.buildActivity(ComposeActivity.class, i).setup().get();
    }

    String posted() {
        // get(0) is the newest post, as ComposeTest shows with two posts in a row.
        return server.tweets_by("moonfan").get(0).raw;
    }

    @Test
    public void picked_and_taken_pictures_are_uploaded_in_order_and_their_links_posted() throws Exception {
        ComposeActivity c = open(ComposeIntent.tweet(App.context(), "Two views"));
        File picked = folder.newFile("picked.png");
        byte[] first = picture(picked, "first");
        c.add_picture().performClick();
        ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick is answered with the file's Uri, as a gallery would answer it.
        shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        c.camera().performClick();
        ShadowActivity.IntentForResult camera = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera reports no data and the activity reads the path it chose itself, so the
        // picture is written there after the capture starts and before RESULT_OK arrives with a
        // null Intent.
        byte[] second = picture(new File(c.generated_path), "second");
        shadowOf(c).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Links are added in attachment order, each followed by a space; that order decides which
        // upload each posted link must match below.
        assertEquals("Two views http://yfrog.com/xxxxxxx http://yfrog.com/xxxxxxx ", c.tweet().getText().toString());

        ComposeTest.send(c);
        Host.until("the post", () -> posted() != null && posted().startsWith("Two views http://yfrog.com/p"));
        Matcher links = Pattern.compile("http://yfrog.com/(\\w+)").matcher(posted());
        links.find();
        assertArrayEquals(first, server.upload(links.group(1)));
        links.find();
        assertArrayEquals(second, server.upload(links.group(1)));
    }

    @Test
    public void a_shared_picture_goes_to_the_chosen_service() throws Exception {
        File shared = folder.newFile("shared.png");
        byte[] bytes = picture(shared, "shared");
        ComposeActivity c = open(new Intent(Intent.ACTION_SEND).setClass(App.context(), ComposeActivity.class)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        shadowOf(c).clickMenuItem(R.id.MENU_ID_PHOTO);
        AlertDialog services = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(services).clickOnItem(1);
        assertEquals("http://twitpic.com/xxxxxxx ", c.tweet().getText().toString());
        c.tweet().append("at the pier café");
        ComposeTest.send(c);
        Host.until("the post", () -> posted() != null && posted().startsWith("http://twitpic.com/p"));
        assertTrue(posted(), posted().endsWith(" at the pier café"));
        Matcher link = Pattern.compile("http://twitpic.com/(\\w+)").matcher(posted());
        link.find();
        assertArrayEquals(bytes, server.upload(link.group(1)));
        assertEquals(" at the pier café", server.upload_message(link.group(1)));
    }

    @Test
    public void removing_a_picture_link_asks_and_drops_the_picture() throws Exception {
        ComposeActivity c = open(ComposeIntent.tweet(App.context(), "Look"));
        File picked = folder.newFile("p.png");
        picture(picked, "p");
        c.add_picture().performClick();
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        int at = c.tweet().getText().toString().indexOf("http://yfrog.com");
        // Removing at+5 to at+9 cuts "//yf" out of the middle of the link, and that broken link is
        // what raises the question.
        c.tweet().getText().delete(at + 5, at + 9);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // the link is back while the question is open
        assertEquals("Look http://yfrog.com/xxxxxxx ", c.tweet().getText().toString());
        // Confirming drops the whole link and its pending file, and idling the main looper runs
        // the queued work; only "Look " and the link's trailing space remain.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Look  ", c.tweet().getText().toString());
        assertTrue(c.comp.pending_files.isEmpty());
    }

    @Test
    public void a_location_fix_goes_with_the_tweet_until_removed() {
        ComposeActivity c = open(ComposeIntent.tweet(App.context(), "Here"));
        c.gps().performClick();
        LocationManager lm = (LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7047);
        fix.setLongitude(13.191);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Latitude and longitude are shown with four decimals each, so 13.191 appears as 13.1910.
        assertEquals("55.7047:13.1910", c.location().getText().toString());
        ComposeTest.send(c);
        Host.until("the post", () -> "Here".equals(posted()));
        assertEquals(55.7047, server.tweets_by("moonfan").get(0).geo[0], 0.0001);

        ComposeActivity d = open(ComposeIntent.tweet(App.context(), "Somewhere"));
        d.gps().performClick();
        shadowOf(lm).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After removal the label is back to "Location" and the post carries no geo, even though
        // the same fix was delivered.
        d.remove_location().performClick();
        assertEquals("Location", d.location().getText().toString());
        ComposeTest.send(d);
        Host.until("the post", () -> "Somewhere".equals(posted()));
        assertNull(server.tweets_by("moonfan").get(0).geo);
    }

    @Test
    public void links_shorten_to_bitly_and_back_but_picture_links_stay() {
        ComposeActivity c = open(ComposeIntent.tweet(App.context(), "Read http://example.org/a/long/page and http://yfrog.com/xxxxxxx "));
        shadowOf(c).clickMenuItem(R.id.MENU_ID_SHORTEN);
        // Shortening finishes after the menu click returns, so the test waits for a bit.ly link;
        // the yfrog link is left as it was.
        Host.until("the short link", () -> c.tweet().getText().toString().contains("http://bit.ly/"));
        String text = c.tweet().getText().toString();
        assertTrue(text, text.matches("Read http://bit.ly/\\w+ and http://yfrog.com/xxxxxxx "));
        assertTrue(c.tweet().shortening_enabled && !c.tweet().unshortened_links_available());
        // Unshortening is checked right after the click and restores the exact text, trailing
        // space included.
        shadowOf(c).clickMenuItem(R.id.MENU_ID_UNSHORTEN);
        assertEquals("Read http://example.org/a/long/page and http://yfrog.com/xxxxxxx ", c.tweet().getText().toString());
    }

    @Test
    public void quick_post_opens_the_camera_and_posts_the_photo() throws Exception {
        Intent camera_action = new Intent("camera");
        assertEquals(QuickPostActivity.class.getName(),
                App.context().getPackageManager().resolveActivity(camera_action, 0).activityInfo.name);
        // Setup alone starts the camera for a result; the photo goes to generated_path before
        // RESULT_OK, as in the compose camera flow.
        QuickPostActivity q = Robolectric.buildActivity(QuickPostActivity.class, camera_action).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(q).getNextStartedActivityForResult();
        byte[] photo = picture(new File(q.generated_path), "quick");
        shadowOf(q).receiveResult(camera.intent, Activity.RESULT_OK, null);
        q.tweet().append("Sunset");
        // QuickPostActivity has its own Send button, so the posting service is run here instead of
        // through ComposeTest.send.
        q.send_btn().performClick();
        Host.serve(PostalService.class);
        Host.until("the post", () -> posted() != null && posted().endsWith(" Sunset"));
        Matcher link = Pattern.compile("http://yfrog.com/(\\w+)").matcher(posted());
        assertTrue(link.find());
        assertArrayEquals(photo, server.upload(link.group(1)));
    }

    @Test
    public void shared_text_opens_compose_with_it() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a read");
        // The component is whatever the package manager resolves for a plain-text ACTION_SEND, the
        // activity a share from another app would reach.
        share.setClassName(App.context(), App.context().getPackageManager().resolveActivity(share, 0).activityInfo.name);
        assertEquals("Worth a read", open(share).tweet().getText().toString());
    }
}
