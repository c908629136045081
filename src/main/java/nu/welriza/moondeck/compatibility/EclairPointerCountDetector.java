/*
 * Reports a motion event's real pointer count by asking MotionEvent itself, on platform levels
 * where PointerCountDetector picks this subclass.
 */
package nu.welriza.moondeck.compatibility;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class EclairPointerCountDetector extends PointerCountDetector {
	@Override
	public int getPointerCount(MotionEvent event){
		return event.getPointerCount();
	}
}
