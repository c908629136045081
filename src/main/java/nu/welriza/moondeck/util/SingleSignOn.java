package nu.welriza.moondeck.util;

import android.content.Intent;

/**
 * Facebook single sign-on, done by the Facebook app.
 */
public class SingleSignOn {
	/**
	 * The access token that the Facebook app returned, or null when it returned an error.
	 */
	public static String authorizeCallback(Intent data) {
		if (data.getStringExtra("error") != null || data.getStringExtra("error_type") != null)
			return null;
		return data.getStringExtra("access_token");
	}
}
