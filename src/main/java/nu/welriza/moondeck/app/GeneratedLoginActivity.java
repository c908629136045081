/*
 * Sets the login screen's layout in onCreate and exposes its views through accessors that repeat a
 * findViewById lookup and cast on every call. If setup throws a RuntimeException, the activity
 * finishes instead of crashing, and its views may then be absent.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;

public class GeneratedLoginActivity extends nu.welriza.moondeck.app.Activity {
	public LinearLayout accounts_layout() {
		return (LinearLayout) findViewById(R.id.login_activity_accounts_layout);
	}
	public TextView done() {
		return (TextView) findViewById(R.id.login_activity_done);
	}
	public LinearLayout mainlayout() {
		return (LinearLayout) findViewById(R.id.login_activity_mainlayout);
	}
	public TextView middle_text() {
		return (TextView) findViewById(R.id.login_activity_middle_text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.login_activity);
		}
		catch (RuntimeException e) {
			finish();
		}
	}
}
