/*
 * Uploads a file together with form fields as a multipart POST and returns the response body as
 * text. Fields are collected through the chained param methods, and MULTIPART_POST then writes
 * them ahead of the file part. It reports upload progress through an optional listener and turns
 * every failure into a FailWhale. The two verify-credentials headers are sent only when both of
 * them have been set.
 */
package nu.welriza.moondeck.net;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import nu.welriza.moondeck.util.CountingMultipartEntity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MultipartRestClient {

	public static interface ProgressListener {
		void onUploadComplete();

		void onProgressUpdate(float progress);
	}

	/**
	 * Total byte size of the body being sent. It is set just before the request runs and is read
	 * by the progress callback to work out the fraction done.
	 */
	public long multipart_content_length = 0;
	/**
	 * Sorted by key, so the form fields are written in alphabetical order.
	 */
	protected final TreeMap<String, String> params;
	public ProgressListener progress_listener;
	private final String scheme, host;
	public String service_name;
	protected String x_verify_credentials_authorization;
	protected String x_auth_service_provider;

	public MultipartRestClient(String scheme, String host) {
		params = new TreeMap<String, String>();
		this.scheme = scheme;
		this.host = host;
	}

	private String uri(String path) {
		return RestClient.url(scheme + "://" + host + path);
	}

	/**
	 * A read timeout becomes a TimedOut FailWhale. An unknown host becomes a programmer error
	 * whose message names service_name when it is set, and any other exception becomes an
	 * unexpected error.
	 */
	public String MULTIPART_POST(final String path, final File media) throws FailWhale {
		String json_response = "";
		DefaultHttpClient httpclient;
		try {
			httpclient = new DefaultHttpClient();
		} catch (OutOfMemoryError e) {
			throw FailWhale.programmer_error();
		} catch (Exception e) {
			throw FailWhale.unexpected_error(e);
		}

		try {

			HttpPost post = new HttpPost(uri(path));
			
			// Allows 60 s to connect and 120 s of silence between reads.
			httpclient.getParams().setIntParameter("http.connection.timeout", 60000);
			httpclient.getParams().setIntParameter("http.socket.timeout", 120000);
			
			if(x_auth_service_provider != null && x_verify_credentials_authorization != null){
				post.addHeader("X-Auth-Service-Provider", x_auth_service_provider);
				post.addHeader("X-Verify-Credentials-Authorization", x_verify_credentials_authorization);
			}
			
			CountingMultipartEntity mpe = new CountingMultipartEntity(new CountingMultipartEntity.ProgressListener() {
				boolean complete = false;
				long last_time_updated = 0l;

				@Override
				public void transferred(long num) {
					if (progress_listener != null) {
						long now = System.currentTimeMillis();
						// Progress is reported at most once per 500 ms while bytes remain; for
						// example, 3000 of 12000 bytes reports 0.25. Once the count reaches the
						// total, onUploadComplete fires only once, because complete stays true
						// afterwards.
						if (!complete && num < multipart_content_length && (now - last_time_updated > 500)) {
							last_time_updated = now;
							progress_listener.onProgressUpdate((float) num / (float) multipart_content_length);
						} else if (!complete && num >= multipart_content_length) {
							complete = true;
							progress_listener.onUploadComplete();
						}
					}
				}
			});
			
			for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> param = it.next();
				mpe.addPart(param.getKey(), new StringBody(param.getValue(), Charset.forName("UTF-8")));
			}

			mpe.addPart("media", new FileBody(media));

			// Read only after every part has been added, so the total includes the file; the
			// callback compares transferred bytes against this value.
			multipart_content_length = mpe.getContentLength();

			post.setEntity(mpe);

			HttpResponse resp = httpclient.execute(post);

			// Reads the whole body as UTF-8 before releasing the entity's content.
			json_response = EntityUtils.toString(resp.getEntity(), "UTF-8");
			resp.getEntity().consumeContent();

		} catch (UnsupportedEncodingException e) {
			throw FailWhale.programmer_error(e);
		} catch (ProtocolException e) {
			throw FailWhale.programmer_error(e);
		} catch (MalformedURLException e) {
			throw FailWhale.programmer_error(e);
		} catch (SocketTimeoutException e) {
			throw new FailWhale(e);
		} catch (OutOfMemoryError e) {
			throw FailWhale.programmer_error();
		} catch (UnknownHostException e) {
			String err = "Could not connect.";
			if (service_name != null)
				err = "Could not connect to " + service_name + ".";
			throw FailWhale.programmer_error(new Exception(err));
		} catch (Exception e) {
			throw FailWhale.unexpected_error(e);
		}

		return json_response;
	}

	public MultipartRestClient param(String param, float value) {
		return param(param, Float.toString(value));
	}

	public MultipartRestClient param(String param, long value) {
		return param(param, Long.toString(value));
	}

	public MultipartRestClient param(String param, String value) {
		params.put(param, value);
		return this;
	}

	public String upload_pic(File media, AccountManager.Account account, String secret) throws FailWhale {
		return null;
	}

}
