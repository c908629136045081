/*
 * Holds the text-size setting in memory and in the "general" shared preferences file.
 */
package nu.welriza.moondeck.app;

import static nu.welriza.moondeck.app.App.context;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
	static final int
		DEFAULT_FONT_SIZE = 27;
	public static int
		textsize = DEFAULT_FONT_SIZE;
	
	static void init() {
		SharedPreferences prefs = context().getSharedPreferences("general", Context.MODE_PRIVATE);
		
		// Falls back to 27, the largest size the text-size dialog offers.
		textsize = prefs.getInt("textsize", DEFAULT_FONT_SIZE);
	}
	
	private static void save(String key, int index) {
		SharedPreferences prefs = context().getSharedPreferences("general", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, index);
		// commit() writes synchronously before returning.
		edit.commit();
	}
	
	static void setTextSize(int i) {
		textsize = i;
		save("textsize", i);
	}
}
