/*
 * A toggle button built as a vertical stack: a full-width indicator light on top, an icon, then a
 * label, with the icon and label taken from the BlinkyButton styled attributes. Each click flips
 * the on state, which swaps the light image and the icon opacity, and then reports the new state
 * to the listener. Thin dividers can be drawn at either edge, and the pressed darkening comes from
 * DarkLinearLayout.
 */
package nu.welriza.moondeck.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;

public class BlinkyButton extends DarkLinearLayout implements View.OnClickListener {
    public interface Listener {
        public void onClick(int id, boolean on);
    }

    /**
     * Both dividers are drawn by default. Clear these flags for buttons at the ends of a row.
     */
    public boolean divider_left = true;
    public boolean divider_right = true;
    public Listener listener;
    public boolean on;
    ImageView iv;
    ImageView light;
    TextView tv;
    /**
     * This paint is separate from the inherited one, which DarkLinearLayout recolours to its
     * overlay shade on every draw.
     */
    private final Paint paint = new Paint();

    public BlinkyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        on = false;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the icon gets this margin, which spaces it below the light.
        lp.topMargin = App.dp(6);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundResource(R.drawable.notify_bg);

        light = new ImageView(context);
        // The light stretches across the full width and is scaled with FIT_XY below.
        addView(light, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        iv = new ImageView(context);
        addView(iv, lp);

        tv = new TextView(context);
        addView(tv, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        this.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.BlinkyButton);
        // index 1 is the label text, index 0 the icon
        tv.setText(ta.getString(1));
        iv.setImageDrawable(ta.getDrawable(0));
        // An icon at half opacity marks the off state. setOn raises it to 255.
        iv.setAlpha(127);
        light.setScaleType(ScaleType.FIT_XY);
        ta.recycle();

        light.setImageResource(R.drawable.notify_lightoff);
        tv.setTextSize(13.333333f);
        tv.setTextColor(0xff8e8e8e);
        setOnClickListener(this);

        paint.setColor(0x1AFFFFFF);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dividers end 8 dp above the bottom edge.
        int height = getHeight() - App.dp(8);
        if (divider_left) {
            canvas.drawLine(0, 0, 0, height, paint);
        }
        if (divider_right) {
            int x = getWidth() - 1;
            canvas.drawLine(x, 0, x, height, paint);
        }
        // Calling super last paints the children and the pressed overlay over the dividers.
        super.dispatchDraw(canvas);
    }

    @Override
    public void onClick(View v) {
        // The state is flipped before the listener runs, so the listener receives the new value.
        setOn(!on);
        if (listener != null) {
            // The id is that of the clicked view, which is this button, because the constructor
            // registers this object as its own click listener.
            listener.onClick(v.getId(), on);
        }
    }

    /**
     * Changing the state here does not notify the listener. Only clicks do.
     */
    public void setOn(boolean on) {
        this.on = on;
        light.setImageResource(on ? R.drawable.notify_lighton : R.drawable.notify_lightoff);
        iv.setAlpha(on ? 255 : 127);
    }
}
