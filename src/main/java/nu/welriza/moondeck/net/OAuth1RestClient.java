/*
 * Signs requests with OAuth 1.0 HMAC-SHA1 and decodes form-encoded OAuth responses. Parameters
 * added through param(String, String) are stored already percent-encoded. To build the
 * Authorization header, the code gathers the oauth fields and merges them with those parameters,
 * together with the request method and the URL read from the connection, into a signature base
 * string. It signs that string with the consumer and token secrets. The connection must already be
 * set up, otherwise the signature comes out empty.
 */
package nu.welriza.moondeck.net;

import com.google.gdata.util.common.base.PercentEscaper;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nu.welriza.moondeck.util.Base64;
import nu.welriza.moondeck.util.Log;

public class OAuth1RestClient extends RestClient {

	private String host;
	/**
	 * Leaves letters, digits and "-._~" unchanged and encodes a space as "%20" rather than "+".
	 */
	private static final PercentEscaper percentEncoder = new PercentEscaper("-._~", false);
	private static final SecureRandom nonceRandom = new SecureRandom();

	public OAuth1RestClient(String scheme, String host, String token, String token_secret) {
		super(scheme, host);
		this.token = token;
		this.token_secret = token_secret;
		this.host = host;
	}

	/**
	 * Decodes an OAuth response string into a map of key-value pairs.
	 * 
	 * @param s
	 *            The string to be decoded
	 * @return Decoded key-value pairs
	 */
	public static HashMap<String, String> decode_oauth_response_string(String s) {
		HashMap<String, String> out = new HashMap<String, String>();

		// Each "&"-separated pair is split at its first "=". A pair without "=" maps to null, and
		// a repeated key keeps its last value. Example: "oauth_token=a%20b&flag" gives
		// oauth_token="a b" and flag=null.
		String[] pairs = s.split("\\&");
		for (int i = 0, len = pairs.length; i < len; i++) {
			String pair = pairs[i];

			int idx = pair.indexOf('=');

			String key, value;
			if (idx < 0) {
				key = percentDecode(pair);
				value = null;
			} else {
				key = percentDecode(pair.substring(0, idx));
				value = percentDecode(pair.substring(idx + 1));
			}

			out.put(key, value);
		}

		return out;
	}

	/**
	 * Gets the URL string as it should be read for OAuth signature.
	 * 
	 * @return
	 */
	private String getUrlString() {
		URL url = conn.getURL();

		StringBuilder b = new StringBuilder(url.getProtocol().toLowerCase(Locale.US));
		b.append("://");
		b.append(url.getHost().toLowerCase(Locale.US));
		b.append(url.getPath());

		return b.toString();
	}

	/**
	 * Joins a sorted parameter map into a string. Percent-encodes parameters
	 * starting with "oauth_".
	 * 
	 * @param params
	 * @return
	 */
	private static String join(TreeMap<String, String> params) {
		StringBuilder b = new StringBuilder();
		Set<Map.Entry<String, String>> set = params.entrySet();
		for (Iterator<Map.Entry<String, String>> it = set.iterator(); it.hasNext();) {
			Map.Entry<String, String> pair = it.next();
			// Only oauth_ entries are encoded here, because entries added through param(String,
			// String) arrive already encoded.
			boolean is_oauth_param = pair.getKey().startsWith("oauth_");
			if (b.length() > 0) b.append("&");
			b.append(is_oauth_param ? percentEncode(pair.getKey()) : pair.getKey());
			b.append("=");
			b.append(is_oauth_param ? percentEncode(pair.getValue()) : pair.getValue());
		}
		return b.toString();
	}

	private String nonce() {
		// The nonce may be negative, for example "-42"; the "-" passes through encoding unchanged.
		return Integer.toString(nonceRandom.nextInt());
	}

	/**
	 * Decodes a HTTP percent-encoded string.
	 * 
	 * @param s
	 *            The string to be decoded
	 * @return Decoded string
	 */
	public static String percentDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (NullPointerException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Percent-encodes a string as per RFC 3986.
	 * 
	 * @param s
	 *            The string to be percent-encoded
	 * @return Percent-encoded string
	 */
	public static String percentEncode(String s) {
		return s == null ? "" : percentEncoder.escape(s);
	}

	protected String consumer_key;
	protected String consumer_secret;
	protected final String token, token_secret;
	protected String oauth_callback;
	protected String oauth_verifier;

	@Override
	OAuth1RestClient auth() {
		super.auth();
		return this;
	}

	/**
	 * Generates the HTTP Authorization header.
	 * 
	 * @return
	 */
	@Override
	protected String authorization_header() {

		// Whole seconds, truncated: 12345 ms gives "12".
		String timestamp = Long.toString(currentTimeMillis(host) / 1000l);

		TreeMap<String, String> oauth_params = new TreeMap<String, String>();
		oauth_params.put("oauth_consumer_key", consumer_key);
		oauth_params.put("oauth_nonce", nonce());
		oauth_params.put("oauth_timestamp", timestamp);
		oauth_params.put("oauth_version", "1.0");
		oauth_params.put("oauth_signature_method", "HMAC-SHA1");
		if (token != null) oauth_params.put("oauth_token", token);
		if (oauth_callback != null) oauth_params.put("oauth_callback", oauth_callback);
		if (oauth_verifier != null) oauth_params.put("oauth_verifier", oauth_verifier);

		// The signature is computed before it is added, so it covers every other oauth field but
		// not itself.
		oauth_params.put("oauth_signature", hmac_sha1_signature(oauth_params));

		StringBuilder b = new StringBuilder();
		Set<Map.Entry<String, String>> set = oauth_params.entrySet();
		for (Iterator<Map.Entry<String, String>> it = set.iterator(); it.hasNext();) {
			Map.Entry<String, String> pair = it.next();
			if (b.length() > 0) b.append(",");
			b.append(percentEncode(pair.getKey()));
			b.append("=\"");
			b.append(percentEncode(pair.getValue()));
			b.append("\"");
		}

		// The prefix goes in after the loop so the length check still separates pairs correctly.
		// The result looks like OAuth oauth_consumer_key="ck",oauth_nonce="7",... with the keys
		// sorted.
		b.insert(0, "OAuth ");

		return b.toString();
	}

	protected String hmac_sha1_signature(TreeMap<String, String> oauth_params) {
		String signature = "";
		try {
			TreeMap<String, String> signature_params = new TreeMap<String, String>(oauth_params);
			// Request parameters overwrite any oauth field of the same name.
			signature_params.putAll(params);

			// The base string is METHOD&encoded URL&encoded joined params, so the already-encoded
			// params end up encoded a second time.
			String base = new StringBuilder(String.valueOf(conn.getRequestMethod())).append('&').append(percentEncode(getUrlString())).append('&').append(percentEncode(join(signature_params))).toString();

			// A null consumer secret encodes to an empty string; without a token secret, the key
			// ends in a bare "&".
			String key = percentEncode(consumer_secret) + '&';
			if (token_secret != null) key += percentEncode(token_secret);

			Mac HMAC = Mac.getInstance("HmacSHA1");
			SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
			HMAC.init(secret);

			signature = Base64.encode(HMAC.doFinal(base.getBytes("UTF-8"))).trim();
		} catch (Exception e) {
			Log.w(e);
		}
		return signature;
	}

	@Override
	public OAuth1RestClient param(String param, float value) {
		super.param(param, value);
		return this;
	}

	@Override
	public OAuth1RestClient param(String param, long value) {
		super.param(param, value);
		return this;
	}

	@Override
	public OAuth1RestClient param(String param, String value) {
		params.put(percentEncode(param), percentEncode(value));
		return this;
	}

	public void set_oauth_callback(String callback) {
		this.oauth_callback = callback;
	}

	public void set_oauth_verifier(String secret) {
		this.oauth_verifier = secret;
	}

}
