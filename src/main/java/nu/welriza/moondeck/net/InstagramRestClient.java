/*
 * Resolves a photo page URL through the oEmbed endpoint and returns its "url" field, turning
 * malformed JSON into a parse-error FailWhale.
 */
package nu.welriza.moondeck.net;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramRestClient extends RestClient {
	public InstagramRestClient() {
		super("http", "instagr.am");
	}

	public String image(String url) throws FailWhale {
		String json = param("url", url).GET("/api/v1/oembed/");
		try {
			return new JSONObject(json).getString("url");
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}
}
