package nu.welriza.moondeck.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.HashSet;

public class AddAccountActivity extends GeneratedAddAccountActivity {

	HashSet<String> stuff;

	@Override
	public void onBackPressed() {
		// Backing out still returns what was typed as the username, so the caller can prefill it
		// next time.
		final Intent intent = new Intent();
		intent.putExtra("username", username().getText().toString());
		setResult(android.app.Activity.RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// The "additional_suggestions" extra must be present, because building a HashSet from a
		// null list throws.
		stuff = new HashSet<String>(getIntent().getStringArrayListExtra("additional_suggestions"));
		// A missing type reads as 0 and keeps the layout's own texts; only TWITTER_SIGN_IN replaces
		// the title and the username hint.
		switch (getIntent().getIntExtra("type", 0)) {
			default:
				break;
			case LoginActivity.TWITTER_SIGN_IN:
				ohai_text().setText("Sign in to Twitter");
				username().setHint("Username");
				username().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				break;
		}
		String username = getIntent().getStringExtra("username");
		if (username != null) {
			username().setText(username);
			// focus_password only takes effect when a username was passed in to prefill.
			if (getIntent().getBooleanExtra("focus_password", false)) {
				password().requestFocus();
			}
		}
		password().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// This acts on key down and repeats, not on up, and consumes Enter so it isn't
				// typed into the password field. performClick ignores the enabled state, so a
				// disabled button is not clicked.
				if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() != KeyEvent.ACTION_UP)) {
					if (sign_in().isEnabled())
						sign_in().performClick();
					return true;
				}
				return false;
			}
		});
		sign_in().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View sign_in) {
				((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password().getWindowToken(), 0);

				final Intent intent = new Intent();
				intent.putExtra("username", username().getText().toString());
				intent.putExtra("password", password().getText().toString());
				setResult(android.app.Activity.RESULT_OK, intent);
				finish();
			}
		});

		final TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
				// Recomputed on every edit in either field, so clearing one field disables the
				// button again.
				sign_in().setEnabled(username().getText().length() > 0 && password().getText().length() > 0);
			}
		};
		username().addTextChangedListener(textWatcher);
		password().addTextChangedListener(textWatcher);

		/*
		 * The button stays disabled until both fields have text.
		 */
		sign_in().setEnabled(false);

	}

}
