/*
 * Builds a horizontal bar of image buttons. Each button starts a given activity when clicked, and
 * all share equal weight so they split the bar's width. Each button draws a translucent dark
 * rectangle over itself while pressed, tracking that from touch events and from its pressed
 * drawable state.
 */
package nu.welriza.moondeck.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;

public final class ToolBar extends LinearLayout
{
	private final static class Button extends ImageView
	{
		private final Paint paint;
		private boolean touched;
		
		Button(int resource, Context context)
		{
			super(context);
			
			setScaleType(ScaleType.CENTER);
			setImageResource(resource);
			
			paint = new Paint();
			paint.setColor(0x50000000);
			setPadding(0, 0, 0, App.dp(4));
		}
		
		/**
		 * Reports whether the current drawable state includes state_pressed, returning at the
		 * first match.
		 */
		private boolean has_finger() {
			
			boolean pressed;
			for (int i = 0, n = getDrawableState().length; i < n; i++) {
				if (getDrawableState()[i] == android.R.attr.state_pressed) {
					pressed = true;
					return pressed;
				}
			}
		
			pressed = false;
			return pressed;
		}
		
		@Override protected void drawableStateChanged() {
			
			super.drawableStateChanged();
			
			// Redraws only when the pressed state differs from the stored flag, so state changes
			// that leave the press unchanged cost no invalidation.
			if (touched != has_finger()) {
				touched = has_finger();
				invalidate();
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			
			if (touched) {
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final boolean b = super.onTouchEvent(event);
			// Touch tracking applies only to clickable buttons; the superclass result is returned
			// unchanged.
			if (isClickable()) {
				
				switch (event.getAction()) {
				
					case MotionEvent.ACTION_DOWN:
						if (!touched) {
							touched = true;
							invalidate();
						}
					break;
					
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						touched = false;
						invalidate();
					break;
				}
			}
			
			return b;
		}
	
	}

	/**
	 * One instance is passed to every added button: 80dp wide, full height, weight 1.
	 */
	final LayoutParams lp = new LayoutParams(App.dp(80), LayoutParams.MATCH_PARENT);
	
	public ToolBar(Activity activity)
	{
		super(activity);
		
		setBackgroundResource(R.drawable.toolbar_bg);
		
		lp.topMargin = 1;
		lp.weight = 1;
	}
	
	public void add_button(int resource, final Class<?> activity_class) {
		Button b = new Button(resource, getContext());
		b.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				getContext().startActivity(new Intent(getContext(), activity_class));
			}
		});
		addView(b, lp);
	}
	
}
