/*
 * Chooses how RemoteViews child views are handled by platform level: below ECLAIR_MR1 both base
 * methods do nothing, otherwise the subclass forwards them to RemoteViews.
 */
package nu.welriza.moondeck.compatibility;

import android.os.Build;
import android.widget.RemoteViews;

public class RemoteViewsDetector {
	public static RemoteViewsDetector newInstance(){
		RemoteViewsDetector rvd;
		if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.ECLAIR_MR1){
			rvd = new RemoteViewsDetector();
		} else {
			rvd = new EclairRemoteViewsDetector();
		}
		return rvd;
	}

	public void addView(RemoteViews rv, int id, RemoteViews v) {}
	public void removeAllViews(RemoteViews rv, int id) {}
}
