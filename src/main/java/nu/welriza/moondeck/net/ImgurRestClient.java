/*
 * Fetches one image's metadata as JSON over HTTP and parses the object under the "image" key into
 * a Photo.
 */
package nu.welriza.moondeck.net;

import nu.welriza.moondeck.imgur.Photo;

public class ImgurRestClient extends RestClient {
	public ImgurRestClient() {
		super("http", "api.imgur.com");
	}

	/******************* IMAGE *********************/

	public Photo image(String imageId) throws FailWhale {
		String json = GET("/2/image/"+imageId+".json");
		return Photo.one(json, "image");
	}
}
