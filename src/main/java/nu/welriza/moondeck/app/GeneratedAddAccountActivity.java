/*
 * Inflates the add-account layout and gives typed access to its views. If super.onCreate or
 * inflation throws a RuntimeException, the activity finishes instead of crashing. Each accessor
 * runs findViewById on every call and casts the result to the view's declared type.
 */
package nu.welriza.moondeck.app;

import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nu.welriza.moondeck.app.pre.R;

public class GeneratedAddAccountActivity extends Activity {
	public TextView ohai_text() {
          return (TextView) findViewById(R.id.add_account_activity_ohai_text);
      }

      @Override
      protected void onCreate(Bundle savedInstanceState) {
          try {
              super.onCreate(savedInstanceState);
              setContentView(R.layout.add_account_activity);
          } catch (RuntimeException re) {
              finish();
          }
      }

      public EditText password() {
          return (EditText) findViewById(R.id.add_account_activity_password);
      }

      public Button sign_in() {
          return (Button) findViewById(R.id.add_account_activity_sign_in);
      }

      public AutoCompleteTextView username() {
          return (AutoCompleteTextView) findViewById(R.id.add_account_activity_username);
      }
}
