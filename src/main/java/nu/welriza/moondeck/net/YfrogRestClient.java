package nu.welriza.moondeck.net;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * yfrog photo upload, authorised by OAuth Echo through the Twitter account. It answers in XML:
 * &lt;rsp stat="ok"&gt;&lt;mediaurl&gt;...&lt;/mediaurl&gt;&lt;/rsp&gt;.
 */
public class YfrogRestClient extends MultipartRestClient {
	private static final Pattern MEDIA_URL = Pattern.compile("<mediaurl>\\s*(.*?)\\s*</mediaurl>");

	public YfrogRestClient() {
		super("http", "yfrog.com");
		param("key", "YOUR_YFROG_API_KEY");
	}

	/**
	 * Returns the picture's public url, or null when the answer holds none.
	 */
	@Override
	public String upload_pic(File media, AccountManager.Account account, String message) throws FailWhale {
		new TwitterRestClient(account).echo(this);
		if (message != null)
			param("message", message);
		Matcher m = MEDIA_URL.matcher(MULTIPART_POST("/api/xauth_upload", media));
		return m.find() ? m.group(1) : null;
	}
}
