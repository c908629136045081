/*
 * A two-button arrow control: a left arrow centred in the left half and a right arrow centred in
 * the right half, split by a faint vertical line. A finger lifted on either half calls the
 * matching method of the assigned listener.
 */
package nu.welriza.moondeck.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import nu.welriza.moondeck.app.pre.R;

/**
 * Both arrows share one background, so which arrow was hit is decided only by the x position of
 * the release.
 */
public class ArrowsView extends View {
	public interface ArrowsListener {
		public void left();
		public void right();
	}
	/**
	 * Optional; while it is null, touches are still consumed but nothing is reported.
	 */
	public ArrowsListener arrows_listener;
	Bitmap left, right;
	Paint pp;
	
	public ArrowsView(Context context) {
		this(context, null);
	}
	public ArrowsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ArrowsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		left = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mapcontrols_arrowleft);
		right = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mapcontrols_arrowright);
		setBackgroundResource(R.drawable.mapcontrols_button);
		pp = new Paint();
		// 0x44 alpha makes the divider a faint translucent black.
		pp.setColor(0x44000000);
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int ht = getHeight(), wd = getWidth();
		// Centres the bitmap in the left half: with a width of 200 and a 40-pixel arrow, x = (100
		// - 40) / 2 = 30.
		canvas.drawBitmap(left, (wd / 2 - left.getWidth()) / 2.0f, (ht - left.getHeight()) / 2.0f, null);
		// Centres the bitmap in the right half: the same numbers give (300 - 40) / 2 = 130, which
		// is 100 + 30.
		canvas.drawBitmap(right, (3 * wd / 2 - right.getWidth()) / 2.0f, (ht - right.getHeight()) / 2.0f, null);
		// The divider stops 4 pixels short of the top and 6 short of the bottom.
		canvas.drawLine(wd / 2, 4.0f, wd / 2, ht - 6, pp);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int wd = getWidth();
		if (event.getAction() == MotionEvent.ACTION_UP
				&& this.arrows_listener != null) {
			// Any release left of the centre, including an x beyond the left edge, counts as left.
			// Everything else counts as right.
			if ((int) event.getX() < wd / 2) {
				this.arrows_listener.left();
			} else {
				this.arrows_listener.right();
			}
		}
		// Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
		// coming to this view so that ACTION_UP arrives.
		return true;
	}
}
