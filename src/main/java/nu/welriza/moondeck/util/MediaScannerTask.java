package nu.welriza.moondeck.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Makes a new picture file show up in the gallery.
 */
public class MediaScannerTask {
	private final Context context;
	private final String path;

	public MediaScannerTask(Context context, String path) {
		this.context = context.getApplicationContext();
		this.path = path;
	}

	public void execute() {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
