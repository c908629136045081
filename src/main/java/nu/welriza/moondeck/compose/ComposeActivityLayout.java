/*
 * Hides the compose controls whenever a layout pass leaves this view's bottom edge above a
 * threshold, and shows them otherwise.
 */
package nu.welriza.moondeck.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;

public class ComposeActivityLayout extends LinearLayout {

	final int fullheight;
	
	public ComposeActivityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fixed at construction as display height minus App.dp(60); e.g. an 800-pixel display with
		// App.dp(60) returning 90 gives 710.
		fullheight = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() - App.dp(60);
	}

	@Override
	protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
		if (changed){
			// Posted so the visibility change, which itself requests layout, runs after this pass;
			// with fullheight 710 a bottom of 500 hides the controls and 710 shows them.
			post(new Runnable(){
				@Override
				public void run() {
					View view = findViewById(R.id.compose_activity_controls);
					view.setVisibility( b < fullheight ? View.GONE : View.VISIBLE);
				}
			});
		}
		super.onLayout(changed, l, t, r, b);
	}

}
