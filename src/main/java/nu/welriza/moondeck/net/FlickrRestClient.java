package nu.welriza.moondeck.net;

import java.util.ArrayList;

import nu.welriza.moondeck.flickr.Photo;
import nu.welriza.moondeck.flickr.PhotoInSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrRestClient extends RestClient {
	/**
	 * Base encoder over a 58-character alphabet
	 */
	public static class BaseEncoder {
		protected static String alphabetString = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
		protected static char[] alphabet = alphabetString.toCharArray();
		protected static int base_count = alphabet.length;

		/**
		 * Decodes a string rappresentation to its corresponding numerical value
		 * 
		 * @param str
		 *            String-encoded number
		 * @return Actual number
		 */
		public static long decode(String str) {
			long out = 0;
			// Reads from the rightmost character, and the place value grows by 58 per step.
			// Example: "21" = 1*58 + 0 = 58. An empty string gives 0. A character outside the
			// alphabet has index -1 and subtracts its place value. Long inputs overflow silently.
			for (long i = 1; str.length() > 0; i *= base_count) {
				String tempStr = str.substring(str.length() - 1);
				out += i * (long) alphabetString.lastIndexOf(tempStr);
				str = str.substring(0, str.length() - 1);
			}
			return out;
		}

		/**
		 * Encodes a positive numerical value into a string.
		 * 
		 * @param num
		 *            A positive numerical value to encode
		 * @return The string-version of input
		 */
		public static String encode(long num) {
			String out = "";
			// Example: 58 gives "21", the inverse of decode. Zero and negative input give an empty
			// string.
			while (num >= base_count) {
				long div = num / base_count;
				// This leaves num % base_count, the digit for this position.
				num -= (base_count * div);
				out = alphabet[(int) num] + out;
				num = div;
			}
			if (num > 0) {
				out = alphabet[(int) num] + out;
			}
			return out;
		}
	}

	public FlickrRestClient() {
		super("http", "api.flickr.com");
		param("api_key", "YOUR_FLICKR_API_KEY");
		param("format", "json");
	}

	/**
	 * With format=json Flickr wraps the body as jsonFlickrApi(...). The prefix is removed and the
	 * last character is dropped as the closing parenthesis.
	 */
	public String GET() throws FailWhale {
		String json = super.GET("/services/rest/");
		// Strip the JSONP wrapper
		if (json.contains("jsonFlickrApi(")) {
			json = json.replaceFirst("jsonFlickrApi\\(", "");
			json = json.substring(0, json.length() - 1);
		}
		return json;
	}

	/**
	 * Method flickr.photos.getSizes
	 * 
	 * @param photo_id
	 * @return
	 * @throws FailWhale
	 */
	public ArrayList<Photo> photos_getSizes(String photo_id) throws FailWhale {
		param("method", "flickr.photos.getSizes").param("photo_id", photo_id);
		String json = GET();
		ArrayList<Photo> ret = new ArrayList<Photo>();
		// Parse JSON
		try {
			JSONObject jsonObj = new JSONObject(json);
			ret.addAll(Photo.list(jsonObj.getJSONObject("sizes").getJSONArray("size")));
		} catch (JSONException e) {
			// On a parse failure no FailWhale is thrown, and an empty list is returned.
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Method flickr.photosets.getPhotos
	 * 
	 * @param photoset_id
	 * @return
	 * @throws FailWhale
	 */
	public ArrayList<PhotoInSet> photoset_getPhotos(String photoset_id) throws FailWhale {
		param("method", "flickr.photosets.getPhotos").param("photoset_id", photoset_id);
		String json = GET();
		ArrayList<PhotoInSet> ret = new ArrayList<PhotoInSet>();
		// Parse JSON
		try {
			JSONObject jsonObj = new JSONObject(json);
			ret.addAll(PhotoInSet.list(jsonObj.getJSONObject("photoset").getJSONArray("photo")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
