package nu.welriza.moondeck.net;

import nu.welriza.moondeck.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Machine translation into English.
 */
public class TranslateRestClient extends RestClient {
	public TranslateRestClient() {
		super("https", "translation.googleapis.com");
		param("key", "YOUR_TRANSLATE_API_KEY");
	}

	/**
	 * The English text, or text itself, unchanged, when no translation could be had.
	 */
	public String translate_to_en(String text) {
		try {
			String json = param("q", text).param("target", "en").param("format", "text").GET("/language/translate/v2");
			return new JSONObject(json).getJSONObject("data").getJSONArray("translations").getJSONObject(0).getString("translatedText");
		} catch (FailWhale e) {
			Log.w(e);
		} catch (JSONException e) {
			Log.w(e);
		}
		return text;
	}
}
