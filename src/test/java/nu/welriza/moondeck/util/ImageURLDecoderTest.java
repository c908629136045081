/*
 * Checks the image link decoders on one text that holds a link per service plus one plain link, h,
 * that no decoder claims. Results are joined in getAllDecoders order, so that order is part of
 * what is asserted.
 */
package nu.welriza.moondeck.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageURLDecoderTest {
    static final String TEXT = "a http://twitpic.com/ab12 b http://yfrog.com/xy9z c http://www.flickr.com/photos/eclipse/3000001 "
            + "d http://flic.kr/p/4ER e http://www.flickr.com/photos/eclipse/sets/72157600000000001 f http://imgur.com/moOnPic "
            + "g http://instagr.am/p/TideShot/ h http://example.org/pic";

    /**
     * Each decoder's finds in TEXT, and whether it expands sets.
     */
    static String finds(ImageURLDecoder d) {
        ArrayList<String> found = new ArrayList<String>();
        for (ImageURLDecoder.ShortURL u : d.images(TEXT)) {
            // Each ShortURL must point back to the decoder that found it; its o is the link as
            // written in the text.
            assertTrue(u.decoder == d);
            found.add(u.o);
        }
        // The "sets " mark also checks which decoder expands Flickr sets.
        return (d.isSetsDecoder() ? "sets " : "") + found;
    }

    @Test
    public void each_decoder_finds_only_its_own_links() throws Exception {
        ArrayList<String> all = new ArrayList<String>();
        for (ImageURLDecoder d : ImageURLDecoder.getAllDecoders())
            all.add(finds(d));
        assertEquals("[[http://twitpic.com/ab12], [http://yfrog.com/xy9z], "
                + "[http://www.flickr.com/photos/eclipse/3000001, http://flic.kr/p/4ER], "
                + "sets [http://www.flickr.com/photos/eclipse/sets/72157600000000001], [http://imgur.com/moOnPic], "
                + "[http://instagr.am/p/TideShot/]]", all.toString());
        // Both empty and null text must give no links from every decoder.
        for (ImageURLDecoder d : ImageURLDecoder.getAllDecoders())
            assertEquals(0, d.images("").size() + d.images(null).size());
    }

    @Test
    public void twitpic_and_yfrog_links_give_their_images_directly() throws Exception {
        ImageURLDecoder.ShortURL pic = new ImageURLDecoder.Twitpic().images(TEXT).get(0);
        pic.decoder.apiCall(pic);
        assertEquals("http://twitpic.com/show/large/ab12", pic.img.toString());
        ImageURLDecoder.ShortURL frog = new ImageURLDecoder.Yfrog().images(TEXT).get(0);
        frog.decoder.apiCall(frog);
        assertEquals("http://yfrog.com/xy9z:iphone", frog.img.toString());
    }
}
