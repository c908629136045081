/*
 * Inflates the notifications screen in onCreate and exposes its views through accessors that look
 * each one up by id anew on every call. These include the scroller, the top bar, the columns
 * container and the text views.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;

public class GeneratedNotificationsActivity extends nu.welriza.moondeck.app.Activity {
	public LinearLayout columns() {
		return (LinearLayout) findViewById(R.id.notifications_activity_columns);
	}
	public TextView foo() {
		return (TextView) findViewById(R.id.notifications_activity_foo);
	}
	public TextView fullname() {
		return (TextView) findViewById(R.id.notifications_activity_fullname);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A failure in base setup or layout inflation closes the activity rather than propagating,
		// so the accessors are only meaningful when onCreate completed normally.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.notifications_activity);
		}
		catch (RuntimeException e) {
			finish();
		}
	}
	public ScrollView scroller() {
		return (ScrollView) findViewById(R.id.notifications_activity_scroller);
	}
	public RelativeLayout top_bar() {
		return (RelativeLayout) findViewById(R.id.notifications_activity_top_bar);
	}
}
