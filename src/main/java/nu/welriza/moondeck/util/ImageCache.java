/*
 * Fetches images by URL through a disk cache whose file name is the URL's hashCode. get_image and
 * get_framed_thumbnail try load first. On a miss they queue a Downloader, and only the first
 * pending job per URL starts an AsyncTask. That task downloads and decodes through
 * download_synchronously. When it finishes, every job waiting on that URL gets the bitmap and is
 * removed. Framed thumbnails are sized to App.avatar_metric and saved back, then masked to rounded
 * corners with a border drawn on top.
 */
package nu.welriza.moondeck.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.net.RestClient;

public class ImageCache
{
	public static final String SPACER_URL = "http://images.example/app/md/spacer.gif";

	/**
	 * Compared in load so the spacer's hash never loads from the cache.
	 */
	private static final Integer SPACER = SPACER_URL.hashCode();

	public abstract static class Listener {
		protected abstract void onDownloadComplete(Bitmap bitmap);
	}

	private static class Downloader
	{
		String url;
		Listener listener;
		boolean frame_it;

		/**
		 * Pending jobs for all URLs. Several may share a URL, but only the first starts a task.
		 */
		static private ArrayList<Downloader> jobs = new ArrayList<Downloader>();

		/**
		 * True only when no pending job has this URL.
		 */
		private boolean should_run() {
			boolean should = true;

			for (Downloader downloader : Downloader.jobs)
			{
				if (downloader.url.equals(this.url)) {
					should = false;
					break;
				}
			}

			return should;
		}

		void execute() {
			try {
				// Checked before this job is added, so a repeat request just waits for the running
				// task's result. A rejected task leaves the job out of the list.
				if (this.should_run())
				{
					new Task().execute();
				}

				jobs.add(this);
			} catch (RejectedExecutionException ex) {
				Log.w(ex);
			}
		}

		protected class Task extends AsyncTask<Void, Void, Bitmap>
		{
			@Override
			protected Bitmap doInBackground(Void... v)
			{
				Bitmap bitmap = ImageCache.download_synchronously(url, frame_it);
				if (frame_it) {
					bitmap = ImageCache.frame(bitmap);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				// Notifies each job for this URL, including the one that started the task, and
				// removes it. On failure no listener is called, but the jobs are still removed so
				// a later request starts a new download.
				Iterator<Downloader> i = jobs.iterator();

				while (i.hasNext()) {
					Downloader d = i.next();
					if (d.url.equals(url))
					{
						if (bitmap != null) {
							d.listener.onDownloadComplete(bitmap);
						}
						i.remove();
					}
				}
			}
		}
	}

	public static boolean cached_file_exists(int url_hash) {
		File f = cached_file(url_hash);

		return f != null && f.exists();
	}

	public static boolean cached_file_exists(String url) {
		return url != null && cached_file_exists(url.hashCode());
	}

	public static File cached_file(String url) {
		return cached_file(url.hashCode());
	}

	static File cached_file(int url_hash) {
		File f = null;

		try
		{
			// The name is the URL's hashCode, so two URLs with equal hashes share one file.
			f = new File(App.context().getCacheDir().getPath(), "/img/" + url_hash);
		} catch (NullPointerException e) {}

		return f;
	}

	public static boolean delete(String url) {
		boolean deleted = false;

		File f = cached_file(url);

		if (f != null && f.exists() && f.isFile() && f.canWrite()) {
			deleted = f.delete();
		}

		return deleted;
	}

	public static Bitmap download_synchronously(String url, boolean frame_thumbnail) {
		Bitmap bitmap = null;

		try
		{
			File f = cached_file(url);

			// A file already present is used without downloading again.
			if (!f.exists())
			{
				BufferedInputStream in = new BufferedInputStream(new URL(RestClient.url(url)).openStream(), 16384);
				// The download is written to a ".part" file that takes the final name only once it
				// is whole, so a dropped connection leaves nothing to load. A file that later fails
				// to decode is deleted below, so the next request fetches it again.
				f.getParentFile().mkdirs();
				File part = new File(f.getPath() + ".part");
				FileOutputStream out = new FileOutputStream(part);
				int read;
				byte[] buffer = new byte[16384];
				while ((read = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, read);
				}
				FileUtils.sync(out);
				out.close();
				in.close();
				part.renameTo(f);
			}

			FileInputStream inStream = new FileInputStream(f);

			bitmap = BitmapFactory.decodeStream(inStream);

			inStream.close();


			if (frame_thumbnail && bitmap != null)
			{
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int m = App.avatar_metric;

				// Resizes when both sides exceed m+7 or the width is under m. Example with m 48:
				// 60x60 shrinks, 50x50 stays, 40x40 grows. The result is saved over the file as
				// JPEG quality 85, so later loads get the final size.
				if ((w > (m + 7) && h > (m + 7)) || w < m)
				{
					bitmap = resize(bitmap, m);
					FileOutputStream out = new FileOutputStream(f);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
					FileUtils.sync(out);
					out.close();
				}
			} else if (bitmap == null) {
				f.delete();
			}
		} catch (NumberFormatException e) {
			Log.w(e);
			bitmap = null;
		} catch (NullPointerException e) {
			Log.w(e);
			bitmap = null;
		} catch (IOException e) {
			Log.w(e);
			bitmap = null;
		} catch (OutOfMemoryError e) {
			Log.w(e);
			bitmap = null;
		}

		return bitmap;
	}

	public static Bitmap frame(Bitmap bitmap) {
		try {
			if (bitmap != null) {
				// A bitmap with an alpha channel is returned unchanged.
				if (!bitmap.hasAlpha()) {
					Bitmap outMap = round_corners(bitmap);
					// The input is recycled here, so callers must use only the returned bitmap.
					bitmap.recycle();
					Canvas canvas = new Canvas(outMap);

					Drawable d = App.context().getResources().getDrawable(R.drawable.avatar_border);
					d.setBounds(0, 0, outMap.getWidth(), outMap.getHeight());
					d.draw(canvas);

					bitmap = outMap;
				}
			}

		} catch (OutOfMemoryError e) {
			bitmap = null;
		}

		return bitmap;
	}

	private static void get(String url, Listener listener, boolean frame_thumbnail) {
		// get ignores the spacer URL. On a cache hit, framing and the callback run on the calling
		// thread.
		if (!url.equals(SPACER_URL)) {
			Bitmap bitmap = load(url.hashCode());

			if (bitmap != null) {
				if (frame_thumbnail) {
					bitmap = frame(bitmap);
				}
				listener.onDownloadComplete(bitmap);
			}
			else {
				Downloader d = new Downloader();
				d.url = url;
				d.listener = listener;
				d.frame_it = frame_thumbnail;

				d.execute();
			}
		}
	}

	public static void get_framed_thumbnail(String url, Listener listener) {
		ImageCache.get(url, listener, true);
	}

	public static void get_image(String url, Listener listener) {
		ImageCache.get(url, listener, false);
	}

	public static Bitmap load(Integer url_hash) {
		Bitmap bitmap = null;

		if (url_hash.equals(SPACER)) return null;

		try
		{
			File f = cached_file(url_hash);
			// Returns null for an uncached URL without touching the network.
			if (!f.exists()) return null;

			FileInputStream inStream = new FileInputStream(f.getPath());

			bitmap = BitmapFactory.decodeStream(inStream);

			inStream.close();

			if (bitmap == null) return null;

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// Crop slightly oversized images to a centred 73x73 square
			if (w > 73 && h > 73 && (w < 80 || h < 80))
			{
				// Both sides must exceed 73 and at least one be under 80. Example: 76x90 crops
				// from x 1, y 8.
				Bitmap n = Bitmap.createBitmap(bitmap, (w - 73)/2, (h - 73)/2, 73, 73);
				bitmap.recycle();
				bitmap = n;
			}
		} catch(OutOfMemoryError e) {
			Log.w(e);
			bitmap = null;
		} catch (FileNotFoundException e) {
			Log.w(e);
			bitmap = null;
		} catch (IOException e) {
			Log.w(e);
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Crops to a centred square, then scales it to metric by metric. The input is recycled by the
	 * end, either directly or as s when square returned it unchanged.
	 */
	private static Bitmap resize(Bitmap bitmap, int metric) {
		Bitmap s = square(bitmap, bitmap.getWidth(), bitmap.getHeight());
		if (s != bitmap) {
			bitmap.recycle();
		}

		Bitmap n = Bitmap.createScaledBitmap(s, metric, metric, true);
		s.recycle();

		return n;
	}

	private static Bitmap round_corners(Bitmap bitmap) {
		// Two pixels taller than the source. The mask and photo cover only the top source-sized
		// area, while the border in frame spans the full height.
		Bitmap n = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + 2, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(n);
		Paint paint = new Paint();

		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		Drawable d = App.context().getResources().getDrawable(R.drawable.avatar_border_mask);
		d.setBounds(rect);
		d.draw(canvas);

		// SRC_IN keeps photo pixels only where the mask already drew, giving the photo the mask's
		// shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return n;
	}

	private static Bitmap square(Bitmap bitmap, int w, int h) {
		// Keeps the centred square of the shorter side. Example: 100x60 gives offset 20 and a
		// 60x60 crop from x 20. A square input is returned as the same object.
		if (w > h) {
			int offset = (w - h) / 2;
			bitmap = Bitmap.createBitmap(bitmap, offset, 0, h, h);
		} else if (w < h) {
			int offset = (h - w) / 2;
			bitmap = Bitmap.createBitmap(bitmap, 0, offset, w, w);
		}
		return bitmap;
	}
}
