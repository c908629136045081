/*
 * Shows one chirp in full and builds its detail screen. The screen holds the text with links, the
 * author, exact and relative dates and the avatar, plus comment rows, likes, link, album and image
 * attachments, background-loaded inline image previews and an optional map position with a
 * walking-time estimate. set_chirp records the chirp that the context menu later hands to
 * MoreUtils. Background image tasks share one progress bar through a reference count. The account
 * and any half-typed comment survive recreation through a serializable holder in the saved-state
 * Bundle. Map bitmaps are allocated in setupMap and released in onDestroy only if that allocation
 * happened.
 */
package nu.welriza.moondeck.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.maps.DrawUtils;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.twitter.Entities;
import nu.welriza.moondeck.twitter.Entity;
import nu.welriza.moondeck.util.DateUtils;
import nu.welriza.moondeck.util.ImageCache;
import nu.welriza.moondeck.util.ImageURLDecoder;
import nu.welriza.moondeck.util.ImageURLDecoder.ShortURL;
import nu.welriza.moondeck.util.Linkify;
import nu.welriza.moondeck.util.LocationHelper;
import nu.welriza.moondeck.util.Log;
import nu.welriza.moondeck.util.MoreUtils;
import nu.welriza.moondeck.util.TextUtils;
import nu.welriza.moondeck.util.TimeDifference;
import nu.welriza.moondeck.widget.DarkLinearLayout;
import nu.welriza.moondeck.widget.FramedImageView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The view accessors called throughout, such as tweet(), image(), likes_list() and comment_box(),
 * are inherited from the superclass.
 */
public class ChirpActivity extends GeneratedChirpActivity {

    /**
     * Created on the first context menu and reused afterwards, so onContextItemSelected depends on
     * a menu having been built first.
     */
    MoreUtils more_utils;

    /**
     * Set by set_chirp and read when more_utils is first created, so a later set_chirp does not
     * reach an existing more_utils.
     */
    Chirp _c;
    /**
     * Shared by set_chirp and add_comment: each comment with a date overwrites td.then before
     * calling ago(), so the chirp's own relative date must be shown before any comments are added.
     */
    TimeDifference td = new TimeDifference();

    /**
     * One listener shared by every view that opens an Intent; it is created on first use by
     * intent_click_listener().
     */
    View.OnClickListener intent_click_listener;

    /**
     * Count of pending users of the progress bar; the bar is hidden only when it falls back to
     * zero.
     */
    private int refs = 0;
    /**
     * Written to the saved state only when non-null; restoreStuff sets it from a Bundle.
     */
    SavedStuff saved_stuff;
    /**
     * geoPoint is set by setupMap and read by setup_walking_indicator, so the map must be set up
     * before the indicator.
     */
    GeoPoint geoPoint;
    double lon;
    double lat;
    /**
     * Set only after DrawUtils.allocate_bitmaps returns, so onDestroy releases bitmaps only if
     * they were allocated.
     */
    boolean draw_utils_loaded;

    /**
     * comment holds the text of the open comment box, or null when the box was hidden, so a
     * restore reopens the box only if it was open.
     */
    static class SavedStuff implements Serializable {
        private static final long serialVersionUID = 1L;
        AccountManager.Account account;
        String comment;
    }

    /**
     * Pairs the layout that will receive a preview with the short URL to resolve for it.
     */
    protected static class InlineImageTaskRequest {
        private LinearLayout imageBox;
        private ImageURLDecoder.ShortURL shortUrl;

        public InlineImageTaskRequest(LinearLayout imageBox, ImageURLDecoder.ShortURL shortUrl) {
            this.imageBox = imageBox;
            this.shortUrl = shortUrl;
        }

        public LinearLayout getImageBox() {
            return imageBox;
        }

        public ImageURLDecoder.ShortURL getShortUrl() {
            return shortUrl;
        }
    }

    /**
     * Each task loads one image. doInBackground fills the fields and onPostExecute reads them on
     * the UI thread after the background step has finished.
     */
    class InlineImagesTask extends AsyncTask<InlineImageTaskRequest, Void, Bitmap> {

        private LinearLayout imageBox;
        private String url;
        private String linkUrl;

        @Override
        protected Bitmap doInBackground(InlineImageTaskRequest... params) {
            // Only the first request is used, so each execute call passes exactly one.
            InlineImageTaskRequest inlineImageTaskRequest = params[0];
            ImageURLDecoder.ShortURL short_url = inlineImageTaskRequest.getShortUrl();

            imageBox = inlineImageTaskRequest.getImageBox();

            Bitmap bitmap = null;
            try {
                // Set decoders were already expanded through getSets in fetch_inline_images, so
                // only other decoders make their API call here, off the main thread, before img is
                // read.
                if (short_url.decoder != null && !short_url.decoder.isSetsDecoder()) {
                    short_url.decoder.apiCall(short_url);
                }
                if (short_url.img == null)
                    bitmap = null;
                else {
                    url = short_url.img.toString();
                    // The tap target falls back in order: o_O (the entity URL set in
                    // fetch_inline_images), then o, then the image URL itself.
                    linkUrl = short_url.o_O;
                    if (linkUrl == null) linkUrl = short_url.o;
                    if (linkUrl == null) linkUrl = url;
                    bitmap = ImageCache.download_synchronously(url, false);
                }
            } catch (Exception e) {
                Log.w(e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView iv = new ImageView(ChirpActivity.this);
            iv.setBackgroundResource(R.drawable.image_bg);
            iv.setImageBitmap(bitmap);
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            iv.setAdjustViewBounds(true);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // linkUrl is null only when img was null, and then the bitmap is null too, so
                    // this view is never added.
                    if (linkUrl != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = App.dp(25);
            params.bottomMargin = params.rightMargin = params.leftMargin = App.dp(15);
            params.gravity = Gravity.CENTER;
            // A failed download or decode adds nothing, so the box is not shown empty.
            if (bitmap != null) {
                imageBox.addView(iv, params);
                imageBox.setVisibility(View.VISIBLE);
            }
            // Balances the ref in onPreExecute and runs whether or not an image was added, so the
            // bar cannot stay stuck on.
            deref_progress_bar();
        }

        @Override
        protected void onPreExecute() {
            // Takes a progress-bar reference before the background work starts.
            ref_progress_bar("Loading image previews");
        }
    }

    /**
     * The year is shown only when it differs from the current year, and AM/PM become lowercase: a
     * date this year gives "Tue 3 March 4:05pm", one from last year "Tue 3 March 2020 4:05pm".
     */
    private static String date_string(Date me) {
        String date;
        if ((new Date()).getYear() != me.getYear())
            date = DateUtils.formatDate("EEE d MMMM yyyy h:mm a", me).replace(" AM", "am").replace(" PM", "pm"); //$NON-NLS-1$ //$NON-NLS-2$
        else
            date = DateUtils.formatDate("EEE d MMMM h:mm a", me).replace(" AM", "am").replace(" PM", "pm"); //$NON-NLS-1$ //$NON-NLS-2$

        return date;
    }

    /**
     * The comment box is reopened with its saved text only when a holder exists and its comment is
     * non-null.
     */
    protected void restoreStuff(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("saved_stuff")) { //$NON-NLS-1$
            saved_stuff = (SavedStuff) savedInstanceState.getSerializable("saved_stuff"); //$NON-NLS-1$
            if (saved_stuff != null && saved_stuff.comment != null) {
                comment_box_layout().setVisibility(View.VISIBLE);
                comment_box().setText(saved_stuff.comment);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (saved_stuff != null) {
            savedInstanceState.putSerializable("saved_stuff", saved_stuff); //$NON-NLS-1$
            // The box text is recorded only while the box is visible. Otherwise comment is
            // cleared, so a hidden box is not reopened on restore.
            if (comment_box_layout().getVisibility() == View.VISIBLE) {
                saved_stuff.comment = comment_box().getText().toString();
            } else {
                saved_stuff.comment = null;
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reports that no route is shown.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Each shorter overload passes null for the next parameter, ending in the full form.
     */
    protected void add_comment(String text, String info, Date when, String profile_pic_url) {
        add_comment(text, info, when, profile_pic_url, null);
    }

    protected void add_comment(String text, String info, Date when, String profile_pic_url, String link_url) {
        add_comment(text, info, when, profile_pic_url, link_url, null);
    }

    protected void add_comment(String text, String info, Date when, String profile_pic_url, String link_url, View.OnClickListener act) {
        add_comment(text, info, when, profile_pic_url, link_url, act, null);
    }

    protected void add_comment(String text, String info, Date when, String profile_pic_url, String link_url, View.OnClickListener act, Intent target_profile) {
        add_comment(text, info, when, profile_pic_url, link_url, act, target_profile, null);
    }

    /**
     * Builds one comment row with an avatar on the left and the text above an info line on the
     * right. A row opens link_url if one is given, otherwise it runs act.
     */
    protected void add_comment(String text, String info, Date when, String profile_pic_url, String link_url, View.OnClickListener act, Intent target_profile, Chirp chirp) {
        TextView comment = new TextView(this);
        comment.setText(text, TextView.BufferType.SPANNABLE);
        comment.setTextColor(Color.WHITE);
        comment.setTextSize(18);

        // Links are made clickable only when no custom action is given, so taps on the text reach
        // act.
        if (act == null)
            Linkify.addLinks(comment, null);

        {
            // Without a date, td is not touched and the info line shows info alone. With one, it
            // becomes info, a middle dot and td.ago().
            if (when != null)
                td.then.setTime(when);
            TextView time = new TextView(this);
            String str = info;
            if (when != null)
                str += " \u00b7 " + td.ago(); //$NON-NLS-1$
            // White at about 60% opacity, which dims the info line under the comment text.
            time.setTextColor(0x99ffffff);
            // info is parsed as HTML, so it may carry markup such as bold names.
            time.setText(Html.fromHtml(str));
            time.setTextSize(15.3f);

            LinearLayout info_tvs = new LinearLayout(this);
            info_tvs.setOrientation(LinearLayout.VERTICAL);
            // These paddings and the 50x52 avatar size are raw pixels, unlike the dp-based sizes
            // elsewhere.
            info_tvs.setPadding(20, 0, 0, 0);
            info_tvs.addView(comment);
            info_tvs.addView(time);

            FramedImageView avatar = new FramedImageView(this);
            if (profile_pic_url != null)
                avatar.load(profile_pic_url);
            else
                avatar.setImageResource(R.drawable.compose_link);

            // The shared listener reads the Intent back from the avatar's tag.
            if (target_profile != null) {
                avatar.setTag(target_profile);
                avatar.setOnClickListener(intent_click_listener());
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, 52);
            params.topMargin = 7;

            DarkLinearLayout comment_ly = new DarkLinearLayout(this);
            comment_ly.setOrientation(LinearLayout.HORIZONTAL);
            comment_ly.setPadding(20, 18, 15, 0);
            comment_ly.addView(avatar, params);
            comment_ly.addView(info_tvs);

            // Rows appear in the order add_comment is called.
            background_comments().addView(comment_ly);

            // link_url takes precedence. act is used only when no link is given.
            if (link_url != null) {
                comment_ly.setTag(new Intent(Intent.ACTION_VIEW, Uri.parse(link_url)));
                comment_ly.setOnClickListener(intent_click_listener());
            } else if (act != null) {
                comment_ly.setOnClickListener(act);
            }
        }
    }

    /**
     * Every view given this listener must carry an Intent as its tag, because onClick casts the
     * tag and starts it.
     */
    View.OnClickListener intent_click_listener() {
        if (intent_click_listener == null)
            intent_click_listener = new View.OnClickListener() {
                @Override
                public void onClick(View src) {
                    Intent intent = (Intent) src.getTag();
                    startActivity(intent);
                }
            };
        return intent_click_listener;
    }

    /**
     * A null count falls back to the number of named users. With users [X, Y] and count 5, the
     * text reads "X and 4 others liked this" with X and 4 bold. With no names and count 1 it reads
     * "1 person liked this". A zero count hides the line.
     */
    protected void setup_like_text(ArrayList<String> users, Integer count) {
        if (count == null)
            count = users.size();
        if (count == 0) {
            comment_info().setVisibility(View.GONE);
        } else {
            StringBuilder textBuilder = new StringBuilder();

            if (users.size() > 0) {
                textBuilder.append("<b>").append(users.get(0)).append("</b>"); //$NON-NLS-1$ //$NON-NLS-2$
                if (count > 1) {
                    textBuilder.append(" and <b>").append(count - 1).append("</b> "); //$NON-NLS-1$ //$NON-NLS-2$
                    textBuilder.append("other");
                    if ((count - 1) > 1)
                        textBuilder.append("s"); //$NON-NLS-1$
                }
            } else {
                textBuilder.append("<b>").append(count).append("</b> "); //$NON-NLS-1$ //$NON-NLS-2$
                if (count == 1)
                    textBuilder.append("person");
                else
                    textBuilder.append("people");
            }

            textBuilder.append(" liked this");

            // The leading spaces separate the text from the arrow icon, which is set only when
            // names exist.
            comment_info().setText(Html.fromHtml((users.size() > 0 ? "&nbsp;&nbsp;" : "") + textBuilder.toString()));
            comment_info().setVisibility(View.VISIBLE);

            if (users.size() > 0) {
                comment_info().setCompoundDrawablesWithIntrinsicBounds(R.drawable.wdg_arrowright_white, 0, 0, 0);
                // Tapping toggles the names list and flips the arrow between right and down.
                comment_info().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View src) {
                        if (likes_list().getVisibility() == View.VISIBLE) {
                            likes_list().setVisibility(View.GONE);
                            comment_info().setCompoundDrawablesWithIntrinsicBounds(R.drawable.wdg_arrowright_white, 0, 0, 0);
                        } else {
                            likes_list().setVisibility(View.VISIBLE);
                            comment_info().setCompoundDrawablesWithIntrinsicBounds(R.drawable.wdg_arrowdown_white, 0, 0, 0);
                        }
                    }
                });
            }

            // For a single named liker, the summary line is dropped and the one-entry list is
            // shown directly.
            if (users.size() == 1 && count == 1) {
                comment_info().setVisibility(View.GONE);
                likes_list().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The text becomes "You liked this." only when count is exactly 1 and fullname is "You".
     * fullname is compared only when count is 1.
     */
    protected void add_like(String fullname, Intent target_profile, Integer count) {
        DarkLinearLayout likes_ll = new DarkLinearLayout(this);

        TextView comment = new TextView(this);
        comment.setText("  " + (count != null && count == 1 && fullname.equals("You") ? "You liked this." : fullname));
        comment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_attatchment_like, 0, 0, 0);

        if (target_profile != null) {
            likes_ll.setTag(target_profile);
            likes_ll.setOnClickListener(intent_click_listener());
        }

        likes_ll.addView(comment);

        likes_list().addView(likes_ll);
        // The TextView's layout params exist once it has been added to likes_ll, so margins are
        // set after the rows are attached.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) comment.getLayoutParams();
        lp.setMargins(App.dp(30), App.dp(10), 0, App.dp(10));
    }

    /**
     * The first call wins: while the link view is visible, later calls change nothing.
     */
    protected void set_link(final String name, final String url) {
        if (link().getVisibility() != View.VISIBLE) {
            link().setVisibility(View.VISIBLE);
            link_title().setText(name);
            link().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View src) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }
    }

    /**
     * As with set_link, only the first album is shown. The artwork arrives asynchronously and is
     * skipped if null or already recycled.
     */
    protected void set_album(final String album_name, final String metadata, String artwork_url, final String url) {
        if (album().getVisibility() != View.VISIBLE) {
            album().setVisibility(View.VISIBLE);
            album_title().setText(album_name);
            album_meta().setText(metadata);
            album().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View src) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
            ImageCache.get_image(artwork_url, new ImageCache.Listener() {
                @Override
                protected void onDownloadComplete(final Bitmap bm) {
                    if (bm != null && !bm.isRecycled()) {
                        album_image().setImageBitmap(bm);
                    }
                }
            });
        }
    }

    void setup_image_attachment(final String image, final String url) {
        setup_image_attachment(image, url, false);
    }

    /**
     * With fit set, a bitmap wider than the screen minus 42dp is scaled down keeping its aspect
     * ratio, and the original is recycled after the scaled copy is shown. For example, a 2000x1000
     * bitmap with 1000 px available becomes 1000x500. Narrower images are left as they are.
     */
    void setup_image_attachment(final String image, final String url, final boolean fit) {
        if (image().getVisibility() != View.VISIBLE) {
            image().setVisibility(View.VISIBLE);
            ImageCache.get_image(image, new ImageCache.Listener() {
                @Override
                protected void onDownloadComplete(final Bitmap bm) {
                    image_image().setImageBitmap(bm);

                    if (fit) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int width = dm.widthPixels - App.dp(42);

                        if (bm != null && bm.getWidth() > width) {
                            Bitmap scaled = Bitmap.createScaledBitmap(bm, width, (int) (((float) width / (float) bm.getWidth()) * bm.getHeight()), true);
                            image_image().setImageBitmap(scaled);
                            bm.recycle();
                        }
                    }
                }
            });
            // A tap handler is added only for a non-blank URL. keep_link gets the first chance to
            // handle it.
            if (url != null && url.trim().length() > 0)
                image().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View src) {
                        if (!keep_link(url))
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
        }
    }

    /**
     * A list that can sit inside the scroller, where a ListView can't: one row per item, each
     * opening listener.
     */
    View listView_alternative(String[] items, View.OnClickListener listener) {
        // Every row shares the same listener, which receives the tapped row as its view.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String item : items) {
            TextView text = new TextView(this);
            text.setText(item);
            text.setTextColor(Color.WHITE);
            text.setTextSize(18);
            DarkLinearLayout row = new DarkLinearLayout(this);
            row.setPadding(App.dp(20), App.dp(15), App.dp(20), App.dp(15));
            row.addView(text);
            row.setOnClickListener(listener);
            list.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return list;
    }

    /**
     * Hook for subclasses: returning true consumes the tap, while false here lets the image link
     * open in a viewer.
     */
    protected boolean keep_link(String url) {
        return false;
    }

    void set_chirp(Chirp chirp) {
        _c = chirp;

        // time_orig is in seconds, so it is scaled to milliseconds for the calendar.
        td.then.setTimeInMillis(1000 * ((long) chirp.time_orig));
        tweet().setText(chirp.text, TextView.BufferType.SPANNABLE);

        // The text is shown again in the display form built from the entities, replacing the raw
        // text set above, before links are added.
        String fakeText = TextUtils.display_urls(chirp.text, chirp.entities());
        tweet().setText(fakeText, TextView.BufferType.SPANNABLE);

        Linkify.addLinks(tweet(), chirp.entities());

        fullname().setText(chirp.user);
        vague_date().setText(td.ago());
        date().setText(date_string(chirp.date_orig()));

        avatar().load(chirp.avatar_url());

        // An empty text hides the tweet view. chirp.text must be non-null, since it is used before
        // this check.
        if (chirp.text.length() == 0)
            tweet().setVisibility(View.GONE);

    }

    /**
     * Skipped when an image or album attachment is already shown. Candidates come from every
     * decoder run over the text, plus each entity: a media_url is used directly, while other
     * entities run their expanded URL through the decoders and get o_O set to the entity URL for
     * tapping.
     */
    protected void fetch_inline_images(String text, Entities entities) {
        if (image().getVisibility() == View.VISIBLE || album().getVisibility() == View.VISIBLE)
            return;
        ArrayList<Entity> ents = TextUtils.entities_array(entities);

        ArrayList<ImageURLDecoder.ShortURL> shortURLs = new ArrayList<ImageURLDecoder.ShortURL>();
        for (ImageURLDecoder decoder : ImageURLDecoder.getAllDecoders())
            shortURLs.addAll(decoder.images(text));

        for (Entity e : ents) {
            if (e.media_url != null && e.media_url.trim().length() > 0) {
                try {
                    // A malformed media URL is skipped, and the other entities are still
                    // processed.
                    shortURLs.add(new ShortURL(e.url, new URL(e.media_url)));
                } catch (MalformedURLException e1) {
                    // fall through
                }
            } else {
                for (ImageURLDecoder decoder : ImageURLDecoder.getAllDecoders()) {
                    ArrayList<ShortURL> images = decoder.images(e.expanded_url);
                    for (ShortURL u : images)
                        u.o_O = e.url;
                    shortURLs.addAll(images);
                }
            }
        }

        try{
            for (ShortURL shortURL : shortURLs) {
                final LinearLayout imageBox = new LinearLayout(this);
                imageBox.setOrientation(LinearLayout.VERTICAL);
                // Each box stays invisible until its first image is added in onPostExecute.
                imageBox.setVisibility(View.INVISIBLE);
                background_images().addView(imageBox, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // A set decoder expands one URL into several images. Each gets its own task, and
                // all of them share the same box.
                if(shortURL.decoder != null && shortURL.decoder.isSetsDecoder()) {
                    for (ShortURL setURL : shortURL.decoder.getSets(shortURL)) {
                        new InlineImagesTask().execute(new InlineImageTaskRequest(imageBox, setURL));
                    }
                }else{
                    new InlineImagesTask().execute(new InlineImageTaskRequest(imageBox, shortURL));
                }
            }
        }catch (Exception e){
            Log.w(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases only what setupMap allocated.
        if (draw_utils_loaded)
            DrawUtils.release_bitmaps();
        super.onDestroy();
    }

    ImageView comment() {
        return reply();
    }

    ImageView share() {
        return retweet();
    }

    ImageView like() {
        return fave();
    }

    /**
     * Turns a normal tap into a context menu by registering the view and simulating a long click.
     */
    protected View.OnClickListener actual_more_button_pressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            registerForContextMenu(v);
            v.performLongClick();
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Created with the current chirp and tweet view on the first menu, then reused.
        if (more_utils == null)
            more_utils = new MoreUtils(this, _c, tweet());
        more_utils.build_context_menu(menu, v, menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Relies on onCreateContextMenu having created more_utils.
        return more_utils.onContextItemSelected(item);
    }

    /**
     * Each call must be matched by one deref_progress_bar. The last description wins. A non-empty
     * one gets an ellipsis, as in "Loading image previews…", and an empty one clears the text.
     */
    void ref_progress_bar(String bar_desc) {
        refs++;
        progress_bar().setVisibility(View.VISIBLE);
        TextView progress_bar_text = progress_bar_text();
        String str = ""; //$NON-NLS-1$
        if (bar_desc.length() > 0)
            str = bar_desc + "\u2026"; //$NON-NLS-1$
        progress_bar_text.setText(str);
    }

    void deref_progress_bar() {
        refs--;
        // The bar hides only when the count returns exactly to zero.
        if (refs == 0) {
            progress_bar().setVisibility(View.GONE);
        }
    }

    /**
     * Allocates map bitmaps first, then finds the chirp's position. status.place must be present
     * when geo is absent.
     */
    void setupMap(nu.welriza.moondeck.twitter.Status status){
        try{
            DrawUtils.allocate_bitmaps(this);
            draw_utils_loaded = true;

            if(status.geo == null) {
                // bounding box points are [lon, lat]; use their average
                JSONArray coords = new JSONArray(status.place.bounding_box.coordinates);
                JSONArray points = coords.getJSONArray(0);
                int len = points.length();
                lon = 0;
                lat = 0;

                for (int i = 0; i < len; i++) {
                    JSONArray a = points.getJSONArray(i);
                    lon += a.getDouble(0);
                    lat += a.getDouble(1);
                }

                // A square box with corners at lon 10 or 12 and lat 50 or 52 averages to lon 11,
                // lat 51.
                lon /= len;
                lat /= len;
            }else{
                // geo coordinates are [lat, lon]
                JSONArray coords = new JSONArray(status.geo.coordinates);
                lat = coords.getDouble(0);
                lon = coords.getDouble(1);
            }

            // GeoPoint takes microdegrees: lat 51.5 becomes 51500000.
            geoPoint = new GeoPoint((int) ((lat) * 1E6), (int) ((lon) * 1E6));
            // The walk is estimated from where the phone last knew itself to be.
            GeoPoint here = LocationHelper.load_last_known_location();
            if (here != null)
                setup_walking_indicator(here);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Converts the distance from the given location to the chirp into walking minutes. When no
     * estimate comes back the label is hidden. Otherwise it reads "Walk here in 1 minute" or, for
     * 3, "Walk here in 3 minutes".
     */
    public void setup_walking_indicator(final GeoPoint current_location) {
        Integer minutes = LocationHelper.distance_to_minutes(LocationHelper.distance(current_location, geoPoint));
        if (minutes != null) {
            String final_str = "Walk here in " + minutes + " minute"; //$NON-NLS-1$ //$NON-NLS-2$
            if (minutes != 1)
                final_str += "s"; //$NON-NLS-1$
            walking_distance().setText(final_str);
            walking_distance().setVisibility(View.VISIBLE);
        } else
            walking_distance().setVisibility(View.GONE);
    }
}
