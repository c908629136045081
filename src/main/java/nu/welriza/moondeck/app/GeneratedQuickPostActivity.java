/*
 * Inflates the quick-post layout and gives typed access to its views, each fetched by id at call
 * time rather than stored. These are the text input, send button, send layout, count label and
 * CashRegister view.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.widget.CashRegister;

public class GeneratedQuickPostActivity extends nu.welriza.moondeck.app.Activity {
	public CashRegister cashregister() {
		return (CashRegister) findViewById(R.id.quick_post_activity_cashregister);
	}
	public TextView count() {
		return (TextView) findViewById(R.id.quick_post_activity_count);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A RuntimeException here ends the activity through finish(). A subclass that continues
		// after super.onCreate must cope with the layout being absent.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.quick_post_activity);
		}
		catch (RuntimeException e) {
			finish();
		}
	}
	public Button send_btn() {
		return (Button) findViewById(R.id.quick_post_activity_send_btn);
	}
	public LinearLayout send_layout() {
		return (LinearLayout) findViewById(R.id.quick_post_activity_send_layout);
	}
	public EditText tweet() {
		return (EditText) findViewById(R.id.quick_post_activity_tweet);
	}
}
