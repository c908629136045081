/*
 * A ListView that paints a centred logo instead of its rows while the adapter reports no items.
 * Otherwise it draws as a normal list.
 */
package nu.welriza.moondeck.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import nu.welriza.moondeck.app.pre.R;

public class PatientListView extends ListView {

    public PatientListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The extra view argument is ignored.
     */
    public PatientListView(Context context, AttributeSet attrs, View dummy) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int np = getCount();
        if (np == 0) {
            // empty list: draw the logo centred instead
            Rect r = new Rect();
            // The drawing rect includes the scroll offset, so the logo stays in the visible area.
            this.getDrawingRect(r);
            BitmapDrawable mLogo = (BitmapDrawable) getContext().getResources().getDrawable(
                    R.drawable.black_logo);
            mLogo.setBounds(r);
            // CENTER gravity draws the bitmap at its own size in the middle of the bounds instead
            // of stretching it.
            mLogo.setGravity(Gravity.CENTER);
            mLogo.draw(canvas);
        } else
            super.onDraw(canvas);
    }
}
