package nu.welriza.moondeck.net;

import nu.welriza.moondeck.util.Log;

/**
 * bit.ly link shortening.
 */
public class BitlyRestClient extends RestClient {
	public BitlyRestClient() {
		super("http", "api.bitly.com");
		param("login", "YOUR_BITLY_LOGIN");
		param("apiKey", "YOUR_BITLY_API_KEY");
		param("format", "txt");
	}

	/**
	 * The short link for long_url, or null when it could not be had.
	 */
	public String shorten(String long_url) {
		try {
			String short_url = param("longUrl", long_url).GET("/v3/shorten").trim();
			return short_url.startsWith("http") ? short_url : null;
		} catch (FailWhale e) {
			Log.w(e);
			return null;
		}
	}
}
