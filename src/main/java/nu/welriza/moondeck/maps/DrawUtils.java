package nu.welriza.moondeck.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import nu.welriza.moondeck.app.pre.R;

/**
 * The bitmaps a map of a tweet's location is drawn with: loaded while a tweet screen shows a
 * location, freed when it closes.
 */
public final class DrawUtils {
	public static Bitmap pin;

	public static void allocate_bitmaps(Context context) {
		if (pin == null)
			pin = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_yellow);
	}

	public static void release_bitmaps() {
		if (pin != null)
			pin.recycle();
		pin = null;
	}
}
