package nu.welriza.moondeck.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moondeck.flickr.Photo;
import nu.welriza.moondeck.flickr.PhotoInSet;
import nu.welriza.moondeck.net.FlickrRestClient;
import nu.welriza.moondeck.net.ImgurRestClient;
import nu.welriza.moondeck.net.InstagramRestClient;

/**
 * Finds the links of one picture service in a text and works out the image behind each.
 */
public abstract class ImageURLDecoder {

	/**
	 * A picture link: o is the link found in the text, o_O the tweet's own short link for it (tap
	 * targets fall back from o_O to o to img), img the image itself once known. decoder is null
	 * for Twitter's own media.
	 */
	public static class ShortURL {
		public ImageURLDecoder decoder;
		public URL img;
		public String o;
		public String o_O;

		public ShortURL(String link, URL img) {
			this.o = link;
			this.img = img;
		}
	}

	private final Pattern pattern;

	ImageURLDecoder(String regex) {
		pattern = Pattern.compile(regex);
	}

	public static Iterable<ImageURLDecoder> getAllDecoders() {
		return Arrays.asList(new Twitpic(), new Yfrog(), new Flickr(), new FlickrSet(), new Imgur(), new Instagram());
	}

	/**
	 * This decoder's links in text, each with its id as the pattern's first group.
	 */
	public ArrayList<ShortURL> images(String text) {
		ArrayList<ShortURL> found = new ArrayList<ShortURL>();
		if (text == null)
			return found;
		for (Matcher m = pattern.matcher(text); m.find();) {
			ShortURL u = new ShortURL(m.group(), null);
			u.decoder = this;
			found.add(u);
		}
		return found;
	}

	String id(ShortURL u) {
		Matcher m = pattern.matcher(u.o);
		m.find();
		return m.group(1);
	}

	public boolean isSetsDecoder() {
		return false;
	}

	/**
	 * Fills u.img; may ask the service, so it runs off the UI thread.
	 */
	public abstract void apiCall(ShortURL u) throws Exception;

	/**
	 * One link per picture of the set behind u, each with its img.
	 */
	public Iterable<ShortURL> getSets(ShortURL u) throws Exception {
		return Arrays.asList(u);
	}

	static class Twitpic extends ImageURLDecoder {
		Twitpic() {
			super("https?://(?:www\\.)?twitpic\\.com/(\\w+)");
		}

		@Override
		public void apiCall(ShortURL u) throws Exception {
			u.img = new URL("http://twitpic.com/show/large/" + id(u));
		}
	}

	static class Yfrog extends ImageURLDecoder {
		Yfrog() {
			super("https?://(?:www\\.)?yfrog\\.com/(\\w+)");
		}

		@Override
		public void apiCall(ShortURL u) throws Exception {
			u.img = new URL("http://yfrog.com/" + id(u) + ":iphone");
		}
	}

	/**
	 * A single photo, by its page or its flic.kr short link (the id in base 58).
	 */
	static class Flickr extends ImageURLDecoder {
		Flickr() {
			super("https?://(?:(?:www\\.)?flickr\\.com/photos/[\\w@-]+/(\\d+)|flic\\.kr/p/(\\w+))");
		}

		@Override
		public void apiCall(ShortURL u) throws Exception {
			Matcher m = Pattern.compile("flic\\.kr/p/(\\w+)").matcher(u.o);
			String photo_id = m.find() ? String.valueOf(FlickrRestClient.BaseEncoder.decode(m.group(1))) : id(u);
			ArrayList<Photo> sizes = new FlickrRestClient().photos_getSizes(photo_id);
			// The "Medium" size fits the screen; without it, the largest listed.
			Photo best = null;
			for (Photo p : sizes)
				if (best == null || !"Medium".equals(best.label))
					best = p;
			if (best != null)
				u.img = new URL(best.source);
		}
	}

	static class FlickrSet extends ImageURLDecoder {
		FlickrSet() {
			super("https?://(?:www\\.)?flickr\\.com/photos/[\\w@-]+/sets/(\\d+)");
		}

		@Override
		public boolean isSetsDecoder() {
			return true;
		}

		@Override
		public void apiCall(ShortURL u) {
		}

		/**
		 * Called on the UI thread, so the service is asked from a thread of its own.
		 */
		@Override
		public Iterable<ShortURL> getSets(final ShortURL u) throws Exception {
			FutureTask<ArrayList<PhotoInSet>> call = new FutureTask<ArrayList<PhotoInSet>>(new Callable<ArrayList<PhotoInSet>>() {
				public ArrayList<PhotoInSet> call() throws Exception {
					return new FlickrRestClient().photoset_getPhotos(id(u));
				}
			});
			new Thread(call).start();
			ArrayList<ShortURL> pictures = new ArrayList<ShortURL>();
			for (PhotoInSet p : call.get()) {
				ShortURL picture = new ShortURL(u.o, new URL("http://farm" + p.farm + ".static.flickr.com/" + p.server + "/" + p.id + "_" + p.secret + ".jpg"));
				picture.o_O = u.o_O;
				picture.decoder = this;
				pictures.add(picture);
			}
			return pictures;
		}
	}

	static class Imgur extends ImageURLDecoder {
		Imgur() {
			super("https?://(?:i\\.)?imgur\\.com/(\\w{5,})");
		}

		@Override
		public void apiCall(ShortURL u) throws Exception {
			u.img = new URL(new ImgurRestClient().image(id(u)).links.original);
		}
	}

	static class Instagram extends ImageURLDecoder {
		Instagram() {
			super("https?://(?:www\\.)?instagr(?:\\.am|am\\.com)/p/([\\w-]+)/?");
		}

		@Override
		public void apiCall(ShortURL u) throws Exception {
			u.img = new URL(new InstagramRestClient().image(u.o));
		}
	}
}
