package nu.welriza.moondeck.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.twitter.Entities;
import nu.welriza.moondeck.twitter.Entity;

public class Linkify {
	public static final String HASHTAG_REGEX =
			"#([A-Za-z\u221a\u00dc\u221a\u00ea\u2206\u00e9\u2206\u00e8\u2206\u00ea\u2206\u00ee\u0192\u2264\u2248\u00e4\u2248\u00ed\u00b7\u222b\u00fb\u221a\u00fb\u00ab\u2211\u00bb\u00fa\u221a\u00b6\u221a\u221e\u00ab\u00f9\u2026\u00f4\u2026\u00f5\u2026\u00a3\u0192\u2265\u2248\u00e3\u2248\u00ec\u0192\u220f\u2248\u00f8\u221a\u00fc\u221a\u00e6\u2206\u00f8\u00bb\u00f9\u0192\u00d1\u2206\u00c5\u221a\u00e1\u0192\u00ea\u2206\u00e4\u0192\u00f2\u0192\u00b6\u0192\u00c6\u2206\u00f2\u2248\u00c5\u221a\u00f2\u2206\u2020\u2248\u00fb\u00bb\u00f2\u2248\u00a2\u00bb\u00f6\u2248\u00b6\u2248\u2264\u2206\u00d8Y\u00c3\u00ae\u2206\u2265\u0192\u00d6\u2026\u00ec\u221a\u00df\u0192\u00eb\u2026\u00f3\u0192\u00f4\u0192\u00df\u0192\u00d8\u2206\u00f4\u2248\u00c7\u221a\u220f\u2206\u00b0\u2248\u00fc\u00bb\u00f4\u2248\u00a3\u00bb\u00f5\u2248\u00df\u2248\u2265\u2206\u221ey\u00c3\u00ae\u2206\u00a5\u221a\u00c5\u221a\u00c4\u221a\u00c7\u221a\u00d1\u00ab\u00e7\u0192\u00c7\u0192\u00c4\u221a\u00c9\u221a\u00d6\u00ab\u222b\u0192\u00d1\u221a\u00dc\u00ab\u00ba\u00ab\u00a2\u2206\u00c5\u0192\u00dc\u0192\u00e4\u0192\u00e0\u0192\u00e5\u221a\u00e1\u0192\u00e9\u00b7\u220f\u00e5\u0192\u00ea\u2206\u00e4\u221a\u00ea\u221a\u00e2\u221a\u00e0\u0192\u00f1\u221a\u00e4\u221a\u00e3\u0192\u00f6\u0192\u00ee\u0192\u00ed\u0192\u00f2\u00b7\u222b\u220f\u2206\u00e9\u2206\u00e8\u2206\u00ea\u0192\u2020\u0192\u00fa\u00ab\u00b6\u0192\u00fb\u0192\u00a2\u2206\u00ee\u221a\u00b0\u221a\u2020\u221a\u00a2\u221a\u00a7\u00ab\u00e9\u0192\u00c9\u0192\u00c5\u221a\u00a3\u221a\u2022\u00ab\u00aa\u0192\u00d6\u221a\u00b6\u00ab\u03a9\u00ab\u00a3\u2026\u00ec\u0192\u00e1\u0192\u00e3\u0192\u00e2\u0192\u00e7\u221a\u00df\u0192\u00e8\u00b7\u220f\u00e7\u0192\u00eb\u2026\u00f3\u221a\u221e\u221a\u00a9\u221a\u00ae\u0192\u00f3\u221a\u2122\u221a\u00b4\u0192\u00f5\u0192\u00ef\u0192\u00ec\u0192\u00f4\u00b7\u222b\u03c0\u00ab\u00f9\u2026\u00f4\u2026\u00f5\u0192\u00b0\u0192\u00f9\u00ab\u00df\u0192\u00fc\u0192\u00a3\u2026\u00a3\u0192\u00a7\u00b7\u220f\u00a7\u0192\u00b6I\u221a\u00e7\u221a\u00e5\u0192\u221e\u221a\u00e9\u221a\u00e8\u00ab\u00e8\u0192\u00a8\u0192\u2122\u0192\u00ae\u0192\u00c6\u00b7\u00aa\u00e4\u0192\u2264\u0192\u00a5\u0192\u2202\u2206\u00f2\u0192\u03c0\u0192\u00aa\u2248\u00c5\u0192\u03a9\u0192\u00f8\u00a0\u00baN\u2248\u00c9N\u00c3\u00e0\u2248\u00e1\u221a\u00eb\u2248\u00d6\u2248\u00e4\u221a\u00ec\u221a\u00ed\u221a\u00ee\u221a\u00f1\u00ab\u00eb\u2248\u00e9\u2248\u00e5\u221a\u00ef\u2248\u00ea\u00b7\u00aa\u00e5\u221a\u00f2\u00ab\u00e6\u2206\u2020\u2248\u00ed\u0192\u2022\u00b7\u220f\u2022\u0192\u00df\u0192\u00b1\u221a\u2260\u221a\u00a8i\u221a\u00c6\u221a\u00d8\u00ab\u00ea\u0192\u2260\u0192\u00b4\u0192\u00a9\u0192\u00d8\u00b7\u00aa\u00e3\u0192\u2265\u0192\u00b5\u0192\u2211\u2206\u00f4\u0192\u220f\u0192\u222b\u0192\u00ba\u2248\u00c7\u0192\u00e6\u2248\u00c4\u2248\u00e2\u2248\u00d1n\u00c3\u00e0\u2248\u00e0\u221a\u00b1\u2248\u00dc\u2248\u00e3\u221a\u2265\u221a\u2264\u221a\u00a5\u221a\u2202\u00ab\u00ed\u2248\u00e8\u2248\u00e7\u221a\u00b5\u2248\u00eb\u00b7\u00aa\u00e7\u221a\u220f\u00ab\u00f8\u2206\u00b0\u2248\u00ec\u2248\u00ee\u2248\u00f2\u2248\u00f1\u2248\u00f6\u2248\u00fa\u2248\u2020\u2248\u00fb\u00bb\u00f2\u00b7\u03c0\u00a2\u00b7\u222b\u00fb\u2248\u00a7\u2248\u00a2\u00b7\u03c0\u00a8\u2248\u00b6\u221a\u00fb\u221a\u00f6\u221a\u00f4\u221a\u00f5\u221a\u00fa\u00ab\u00ec\u2248\u00a8\u2248\u2122\u2248\u00ae\u2248\u221e\u2248\u00c6\u2248\u2264\u00b7\u00aa\u00a7\u2206\u00d8\u00b7\u222b\u00c7\u00b7\u222b\u00c4\u2248\u00a5\u00b7\u222b\u00d1\u00ab\u2211\u221a\u00f9\u00b7\u00aa\u2264\u2248\u2202\u2248\u220f\u00bb\u2264\u00b7\u00aa\u220f\u2206\u2265\u2248\u03c0\u2248\u00aa\u2248\u03a9\u00b7\u222b\u00ed\u2248\u00ef\u2248\u00f4\u2248\u00f3\u2248\u00f8\u2248\u00f5\u2248\u00f9\u2248\u00b0\u2248\u00fc\u00bb\u00f4\u00b7\u03c0\u00a3\u221a\u00fc\u2248\u2022\u2248\u00a3\u00b7\u03c0\u2260\u2248\u00df\u221a\u00e6\u221a\u222b\u221a\u03c0\u221a\u00aa\u221a\u00ba\u00ab\u00ee\u2248\u2260\u2248\u00b4\u2248\u00a9\u2248\u00b1\u2248\u00d8\u2248\u2265\u00b7\u00aa\u2022\u2206\u221e\u00b7\u222b\u00c9\u00b7\u222b\u00c5\u2248\u00b5\u00b7\u222b\u00d6\u2206\u00f8\u221a\u03a9\u00b7\u00aa\u2265\u2248\u2211\u221a\u00f8\u00bb\u2265\u00b7\u00aa\u03c0\u2206\u00a5\u2248\u222b\u2248\u00ba\u2248\u00e6\u00b7\u222b\u00ec0-9_]+)";
	public static final String USER_REGEX = "@([A-Za-z0-9_]+)";
	public static final String WEB_LINK_REGEX =
			"(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#!]*[\\w\\-\\@?^=%&amp;/~\\+#!])?";
	
	/**
	 * entities is typed as Object, and only an Entities instance triggers the entity pass; null or
	 * any other type is ignored.
	 */
	public static void addLinks(TextView view, Object entities) {
	    view.setLinksClickable(true);
	    view.setMovementMethod(LinkMovementMethod.getInstance());
		// Both the platform Linkify and the casts to Spannable below need a spannable buffer, so
		// plain text is re-set as SPANNABLE first.
		if (!(view.getText() instanceof Spannable)) {
		    view.setText(view.getText(), TextView.BufferType.SPANNABLE);
		}
		android.text.util.Linkify.addLinks(view, android.text.util.Linkify.ALL);
		// Platform spans are converted before the regex passes, so spans added later are already
		// NoUnderlineURLSpan and are not touched twice.
		ununderline(view);
		Spannable text = (Spannable)view.getText();
		// Spans never change the characters, so offsets found in this string snapshot stay valid
		// for the Spannable.
		String txt = text.toString();
		Matcher hashtagMatcher = Pattern.compile(HASHTAG_REGEX).matcher(txt);
		while (hashtagMatcher.find()) {
    		URLSpan image = new NoUnderlineURLSpan("moondeck://tag/"+hashtagMatcher.group(1));
            text.setSpan(image, hashtagMatcher.start(), hashtagMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		Matcher atMatcher = Pattern.compile(USER_REGEX).matcher(txt);
		while (atMatcher.find()) {
    		URLSpan image = new NoUnderlineURLSpan("moondeck://at/"+atMatcher.group(1));
            text.setSpan(image, atMatcher.start(), atMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		Matcher webLinkMatcher = Pattern.compile(WEB_LINK_REGEX).matcher(txt);
		while (webLinkMatcher.find()) {
			
		    // The whole match is used as the URL, scheme included.
		    URLSpan weban = new NoUnderlineURLSpan(webLinkMatcher.group());
            text.setSpan(weban, webLinkMatcher.start(), webLinkMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		if (entities != null && entities instanceof Entities) {
		    linkify_twitter_entites(view, (Entities) entities);
		}
	}
	/**
	 * Uses display_url only to find where each entity sits in the text, and expanded_url as the
	 * link target.
	 */
	private static void linkify_twitter_entites(TextView view, Entities entities) {
	    String txt = view.getText().toString();
	    final Spannable text = (Spannable) view.getText();
	    for (final Entity entity: TextUtils.entities_array(entities)) {
	        // Entities whose expanded_url is missing, blank or the literal text "null" keep
	        // whatever spans the earlier passes gave them.
	        if (entity.expanded_url == null || entity.expanded_url.trim().length() == 0 || entity.expanded_url.equals("null")) continue;
	        // display URL, optionally followed by a numeric suffix like "(2)"
	        Pattern linkPattern = Pattern.compile(Pattern.quote(entity.display_url)+"(?:\\([0-9]+\\))?");
	        // Pattern.quote makes the dots in the display URL literal, so "t.co/x" cannot match
	        // "tXco/x".
	        Matcher match = linkPattern.matcher(txt);
	        while (match.find()) {
	            // getSpans returns every span overlapping the match, of any type, and each one is
	            // removed whole, even a part that reaches outside the match; without this, a
	            // URLSpan from an earlier pass would also react to the tap.
	            for (Object old : text.getSpans(match.start(), match.end(), Object.class)) {
                    text.removeSpan(old);
                }
	            text.setSpan(new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        // Opens expanded_url with ACTION_VIEW through the tapped widget's context
                        // rather than App.context().
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(entity.expanded_url));
                        Context context = widget.getContext();
                        context.startActivity(linkIntent);
                    }
                    
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                }, match.start(), match.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            // 0x99FFFFFF is white at alpha 0x99, so entity links show as translucent white
	            // instead of the gray set by NoUnderlineURLSpan.
	            text.setSpan(new ForegroundColorSpan(0x99FFFFFF), match.start(), match.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	    }
	}
	/**
	 * Each URLSpan is replaced by a NoUnderlineURLSpan with the same URL, start, end and flags.
	 */
	public static void ununderline(TextView view) {
	    if (view.getText() instanceof Spannable) {
	        Spannable text = (Spannable) view.getText();
            // getSpans returns an array snapshot, so adding and removing spans inside the loop
            // does not disturb the iteration.
            URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
            for (URLSpan span: spans) {
                NoUnderlineURLSpan newSpan = new NoUnderlineURLSpan(span);
                // The new span is set before the old one is removed, because getSpanStart and
                // getSpanEnd return -1 once a span is detached.
                text.setSpan(newSpan, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
                text.removeSpan(span);
            }
	    }
	}
	
	/**
	 * A URLSpan whose look is fixed by updateDrawState; tapping it still uses the behavior
	 * inherited from URLSpan.
	 */
	private static class NoUnderlineURLSpan extends URLSpan {
        /**
         * Copies only the URL; position and flags are carried over by the caller in ununderline.
         */
        NoUnderlineURLSpan(URLSpan span) {
            super(span.getURL());
        }
        NoUnderlineURLSpan(String url) {
            super(url);
        }
        public void draw(Canvas canvas, CharSequence text,
                int start, int end, float x,
                int top, int y, int bottom, Paint paint) {
            Drawable img = App.context().getResources().getDrawable(R.drawable.linkify_button);
            img.setBounds(canvas.getClipBounds());
            img.draw(canvas);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so an opaque light gray (0xFFC7C7C7) replaces the theme link
            // color, and the underline is turned off.
            ds.setColor(0xFFC7C7C7);
            ds.setUnderlineText(false);
        }
    }
	
	
}
