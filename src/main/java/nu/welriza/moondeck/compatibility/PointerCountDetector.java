/*
 * Picks a pointer-count strategy by platform level: below Eclair the base class always answers 1,
 * otherwise the subclass asks the event itself.
 */
package nu.welriza.moondeck.compatibility;

import android.os.Build;
import android.view.MotionEvent;

public class PointerCountDetector {
	public int getPointerCount(MotionEvent event){
		return 1;
	}
	
	public static PointerCountDetector new_instance(){
		PointerCountDetector pcd;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR){
			pcd = new PointerCountDetector();
		} else {
			pcd = new EclairPointerCountDetector();
		}
		return pcd;
	}
}
