/*
 * A LinearLayout that darkens itself with a translucent black overlay while pressed. The pressed
 * flag is set both from the pressed drawable state and, for clickable layouts, from raw down, up
 * and cancel events. Either path redraws the layout so the overlay appears or disappears.
 */
package nu.welriza.moondeck.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DarkLinearLayout extends LinearLayout {
    /**
     * Protected so subclasses can reach it. It is recoloured to the overlay shade on each pressed
     * draw.
     */
    protected Paint paint = new Paint();
    private boolean touched;

    public DarkLinearLayout(Context context) {
        this(context, null);
    }

    public DarkLinearLayout(Context context, AttributeSet attrs) {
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
        // The overlay is drawn after the children, so it darkens them too.
        super.dispatchDraw(canvas);
        if (touched) {
            paint.setColor(0x50000000);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean now = has_finger();
        // A redraw is requested only when the pressed flag actually changes.
        if (this.touched == now) return;
        this.touched = now;
        this.invalidate();
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first so click handling is unchanged, and its result is returned as is.
        boolean r = super.onTouchEvent(ev);
        // A layout that is not clickable changes its flag only through drawableStateChanged.
        if (this.isClickable()) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touched = false;
                invalidate();
                break;
            }
        }
        return r;
    }
}
