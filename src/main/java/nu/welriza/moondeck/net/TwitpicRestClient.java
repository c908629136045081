package nu.welriza.moondeck.net;

import java.io.File;

import nu.welriza.moondeck.twitpic.Photo;

/**
 * Twitpic photo upload, authorised by OAuth Echo through the Twitter account.
 */
public class TwitpicRestClient extends MultipartRestClient {
	public TwitpicRestClient() {
		super("http", "api.twitpic.com");
		param("key", "YOUR_TWITPIC_API_KEY");
	}

	/**
	 * Returns the picture's public url.
	 */
	@Override
	public String upload_pic(File media, AccountManager.Account account, String message) throws FailWhale {
		new TwitterRestClient(account).echo(this);
		if (message != null)
			param("message", message);
		return Photo.one(MULTIPART_POST("/2/upload.json", media)).url;
	}
}
