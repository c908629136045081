package nu.welriza.moondeck.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain HTTP client for one host. Parameters are kept percent-encoded in params and sent as the
 * query string (GET) or as a form body (POST). Every failure becomes a FailWhale.
 */
public class RestClient {
	/**
	 * Server clock minus local clock per host, learnt from each response's Date header.
	 */
	private static final HashMap<String, Long> clock_skew = new HashMap<String, Long>();

	protected final TreeMap<String, String> params = new TreeMap<String, String>();
	protected HttpURLConnection conn;
	private final String scheme, host;
	private boolean auth = false;

	public RestClient(String scheme, String host) {
		this.scheme = scheme;
		this.host = host;
	}

	/**
	 * Where a request for url really goes. With the system property moondeck.server set (e.g.
	 * "http://127.0.0.1:8089"), "scheme://host/path" becomes "<moondeck.server>/host/path", so a
	 * stand-in server can answer for every service; unset, the url is returned unchanged.
	 */
	public static String url(String url) {
		String server = System.getProperty("moondeck.server");
		if (server == null || url == null || !url.contains("://"))
			return url;
		String rest = url.substring(url.indexOf("://") + 3);
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "" : rest.substring(slash);
		// The port of the original url is dropped; the host names the service.
		if (authority.contains(":"))
			authority = authority.substring(0, authority.indexOf(':'));
		return server + "/" + authority + path;
	}

	/**
	 * Now, corrected by the last known clock difference to host.
	 */
	static long currentTimeMillis(String host) {
		Long skew;
		synchronized (clock_skew) {
			skew = clock_skew.get(host);
		}
		return System.currentTimeMillis() + (skew == null ? 0 : skew);
	}

	/**
	 * Marks the request as signed: GET and POST then send authorization_header().
	 */
	RestClient auth() {
		auth = true;
		return this;
	}

	/**
	 * The Authorization header for conn, or null for none.
	 */
	protected String authorization_header() {
		return null;
	}

	public RestClient param(String param, float value) {
		return param(param, Float.toString(value));
	}

	public RestClient param(String param, long value) {
		return param(param, Long.toString(value));
	}

	public RestClient param(String param, String value) {
		try {
			params.put(URLEncoder.encode(param, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public String GET(String path) throws FailWhale {
		return request("GET", path);
	}

	public String POST(String path) throws FailWhale {
		return request("POST", path);
	}

	private String joined_params() {
		StringBuilder b = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> pair = it.next();
			if (b.length() > 0) b.append('&');
			b.append(pair.getKey()).append('=').append(pair.getValue());
		}
		return b.toString();
	}

	private String request(String method, String path) throws FailWhale {
		String query = joined_params();
		boolean post = method.equals("POST");
		String address = url(scheme + "://" + host + path);
		if (!post && query.length() > 0)
			address += (address.contains("?") ? "&" : "?") + query;
		int code = -1;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setUseCaches(false);
			// The URL and method are final now, so the header signs what is sent.
			String authorization = auth ? authorization_header() : null;
			if (authorization != null)
				conn.setRequestProperty("Authorization", authorization);
			if (post) {
				byte[] body = query.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			code = conn.getResponseCode();
			long date = conn.getHeaderFieldDate("Date", 0);
			if (date > 0) {
				synchronized (clock_skew) {
					clock_skew.put(host, date - System.currentTimeMillis());
				}
			}
			if (code / 100 != 2)
				throw new FailWhale(conn, read(conn.getErrorStream()));
			return read(conn.getInputStream());
		} catch (MalformedURLException e) {
			throw new FailWhale(e);
		} catch (SocketTimeoutException e) {
			throw new FailWhale(e);
		} catch (IOException e) {
			throw new FailWhale(e, code);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
