package nu.welriza.moondeck.compose;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moondeck.net.BitlyRestClient;
import nu.welriza.moondeck.util.Linkify;

/**
 * The compose text box, which can swap the links in its text for bit.ly links and back. The
 * picture placeholders are never shortened: the upload looks for them as they are.
 */
public class ComposeEditText extends EditText {
	private static final Pattern WEB_LINK = Pattern.compile(Linkify.WEB_LINK_REGEX);

	public boolean shortening_enabled = false;
	/**
	 * Each long link shortened so far, with its short link.
	 */
	public HashMap<String, String> shortening_cache = new HashMap<String, String>();

	public ComposeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The links in the text that are neither short links made here nor picture placeholders.
	 */
	private ArrayList<String> long_links() {
		ArrayList<String> links = new ArrayList<String>();
		for (Matcher m = WEB_LINK.matcher(getText()); m.find();)
			if (!shortening_cache.containsValue(m.group()) && !Arrays.asList(Composition.PIC_LINKS).contains(m.group()))
				links.add(m.group());
		return links;
	}

	public boolean unshortened_links_available() {
		return !long_links().isEmpty();
	}

	/**
	 * On shortens the long links now; off puts the long links back.
	 */
	public void set_shortening_enabled(boolean enabled) {
		shortening_enabled = enabled;
		if (enabled) {
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... links) {
					for (String link : links) {
						String short_link = shortening_cache.containsKey(link) ? shortening_cache.get(link) : new BitlyRestClient().shorten(link);
						if (short_link != null)
							shortening_cache.put(link, short_link);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void nothing) {
					replace_links(false);
				}
			}.execute(long_links().toArray(new String[0]));
		} else
			replace_links(true);
	}

	@SuppressWarnings("unchecked")
	public void set_shortening_cache(Serializable cache) {
		if (cache != null)
			shortening_cache = (HashMap<String, String>) cache;
	}

	private void replace_links(boolean to_long) {
		String text = getText().toString();
		for (Map.Entry<String, String> pair : shortening_cache.entrySet())
			text = to_long ? text.replace(pair.getValue(), pair.getKey()) : text.replace(pair.getKey(), pair.getValue());
		if (!text.equals(getText().toString())) {
			setText(text);
			setSelection(text.length());
		}
	}
}
