/*
 * Forwards adding and clearing child views straight to RemoteViews; RemoteViewsDetector creates
 * this subclass only on ECLAIR_MR1 or later.
 */
package nu.welriza.moondeck.compatibility;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.RemoteViews;

@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
public class EclairRemoteViewsDetector extends RemoteViewsDetector {
	
	@Override
	public void addView(RemoteViews rv, int id, RemoteViews v) {
		rv.addView(id, v);
	}

	@Override
	public void removeAllViews(RemoteViews rv, int id) {
		rv.removeAllViews(id);
	}
}
