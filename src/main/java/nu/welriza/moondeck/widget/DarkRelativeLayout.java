/*
 * A RelativeLayout that draws a translucent black overlay over itself and its children while
 * pressed. The overlay can optionally have rounded corners. As in the linear variant, the pressed
 * flag follows both the pressed drawable state and, when the layout is clickable, raw down, up and
 * cancel events.
 */
package nu.welriza.moondeck.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DarkRelativeLayout extends RelativeLayout {
    /**
     * When true, the overlay corners have a 5-pixel radius.
     */
    public boolean round;
    private Paint paint = new Paint();
    private boolean touched;

    public DarkRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Reports whether state_pressed appears among the current drawable states.
     */
    private boolean has_finger() {
        int[] state = getDrawableState();
        for (int i = 0; i < state.length; ++i)
            if (state[i] == android.R.attr.state_pressed)
                return true;
        return false;
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (touched) {
            paint.setColor(0x50000000);
            if (round)
                canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 5.0f, 5.0f, paint);
            else
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean now = has_finger();
        // A redraw is requested only when the pressed flag actually changes.
        if (touched == now) return;
        touched = now;
        invalidate();
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean r = super.onTouchEvent(ev);
        if (this.isClickable()) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The drawable-state path may already have set the flag, so a second redraw is
                // skipped.
                if (!touched) {
                    touched = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up and cancel always clear the flag and redraw, even if it was already clear.
                touched = false;
                invalidate();
                break;
            default:
                break;
            }
        }
        return r;
    }
}
