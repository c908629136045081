/*
 * Draws a column's chirps as a vertically scrolling list and turns touches into scrolling,
 * flinging, taps and long presses. The Column owns the scroll state: first is the top row, last is
 * one past the bottom visible row, and yoffset is the top row's offset in pixels, zero or negative
 * once settled. scroll_by is the single place that moves that state; onDraw only reads it, and
 * touch handling and the FlingRunnable feed it pixel deltas. The touch code and the fling share
 * prevy and the mode field, so a fling overwrites prevy and a new ACTION_DOWN resets it.
 */
package nu.welriza.moondeck.column;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.util.ImageCache;

public class TimelineView extends View {
    /**
     * Sent with the column's id in the "column_id" extra, one second after scrolling reaches the
     * first row while unread rows remain.
     */
    public static final String BROADCAST_CHIRPS_SEEN = "nu.welriza.moondeck.app.CHIRPS_SEEN";

    private static final int TOUCH_MODE_REST = 0;
    private static final int TOUCH_MODE_SCROLL = 1;
    private static final int TOUCH_MODE_FLING = 2;
    /**
     * Fling thresholds in pixels per second, already scaled for screen density by
     * ViewConfiguration.
     */
    private final int min_velocity;
    private final int max_velocity;
    final Column column;

    /**
     * All four bubble backgrounds are loaded once in the constructor, so drawing a row never goes
     * back to the resources.
     */
    NinePatchDrawable bg_fb;
    NinePatchDrawable bg_4sq;
    NinePatchDrawable bg_bz;
    NinePatchDrawable bg_tr;

    Drawable shadow;

    OnScrollListener scroll_listener;
    LongClickListener long_click_listener;

    /**
     * Shared by every instance; each drawing step sets its own colour, size and alignment before
     * use, so no setting can be relied on from an earlier step.
     */
    static TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    long start_time;

    /**
     * Posted with a delay by scroll_by rather than run straight away.
     */
    Runnable chirps_seen_broadcast = new Runnable() {
        public void run() {
            Intent intent = new Intent(BROADCAST_CHIRPS_SEEN);
            intent.putExtra("column_id", column.id);
            getContext().sendBroadcast(intent);
        }
    };

    public static interface LongClickListener {
        public void long_clicked(Chirp chirp);
    }

    TimelineView(Context c, Column col, OnScrollListener scroll_listener) {
        super(c);
        min_velocity = ViewConfiguration.get(c).getScaledMinimumFlingVelocity();
        max_velocity = ViewConfiguration.get(c).getScaledMaximumFlingVelocity();

        column = col;

        setHapticFeedbackEnabled(false);

        bg_4sq = (NinePatchDrawable) getResources().getDrawable(R.drawable.bubble_fsq);
        bg_fb = (NinePatchDrawable) getResources().getDrawable(R.drawable.bubble_fb);
        bg_bz = (NinePatchDrawable) getResources().getDrawable(R.drawable.bubble_red);
        bg_tr = (NinePatchDrawable) getResources().getDrawable(R.drawable.bubble_grey);

        shadow = getResources().getDrawable(R.drawable.shadow);
        // An alpha of 120 out of 255 draws the bottom shadow at a bit under half strength.
        shadow.setAlpha(120);

        this.scroll_listener = scroll_listener;
    }

    /**
     * Maps a chirp's bg resource id to its preloaded drawable; any id that is not the foursquare,
     * red or facebook bubble falls back to the grey one.
     */
    private final NinePatchDrawable bg_for_id(int id) {
        switch (id) {
        default:
            return bg_tr;
        case R.drawable.bubble_fsq:
            return bg_4sq;
        case R.drawable.bubble_red:
            return bg_bz;
        case R.drawable.bubble_fb:
            return bg_fb;
        }
    }

    /**
     * Walks from the top row, adding each height to yoffset, and returns the first row whose
     * bottom edge lies below the tap. With yoffset -30 and heights 100 and 80, the bottoms are at
     * 70 and 150, so a tap at y=100 picks first+1. Returns -1 when the tap falls below every row.
     */
    static int find_selection(Column col, int tapy) {
        int y = col.yoffset;

        for (int i = col.first, n = col.chirps.size(); i < n; ++i) {
            Chirp c = col.chirps.get(i);

            y += c.getHeight();

            if (y > tapy)
                return i;
        }

        return -1;
    }

    /**
     * Stores the avatar on the chirp and in the shared cache, keyed by the url's hash, and redraws
     * only if the chirp lies between first and last+1.
     */
    void download_avatar(String url, final Integer key, final Chirp chirp) {
        ImageCache.get_framed_thumbnail(url, new ImageCache.Listener() {
            protected void onDownloadComplete(Bitmap avatar) {
                try {
                    chirp.avatar = avatar;

                    ColumnGallery.avatar_cache.put(key, avatar);

                    // When last equals the list size, last+1 runs past its end and subList throws,
                    // so the catch redraws anyway.
                    if (column.chirps.subList(column.first, column.last + 1).indexOf(chirp) != -1)
                        invalidate();
                } catch (IndexOutOfBoundsException e) {
                    invalidate();
                };
            }
        });
    }

    /**
     * Does nothing if the chirp already has an avatar. With open_fn set, or when no cached file
     * exists for the url, it downloads; otherwise it hands the chirp to ColumnGallery.thread.
     */
    void fetch_avatar(Chirp c, boolean open_fn) {
        if (c.avatar == null) {
            String url = c.avatar_url();

            Integer key = url.hashCode();

            c.avatar = ColumnGallery.avatar_cache.get(key);

            if (c.avatar == null) {
                if (open_fn || !ImageCache.cached_file_exists(url))
                    download_avatar(url, key, c);
                else
                    ColumnGallery.thread.add(c, key);
            }
        }
    }

    /**
     * Takes a window from two rows above first to three rows past last. With first=5, last=9 and
     * n=30 this gives c1=3 and c2=12: rows 3 down to 0 with open_fn false, rows 3 to 11 with
     * open_fn true, and rows 12 to 29 with open_fn false.
     */
    void load_avatars() {
        int n = column.chirps.size();

        int c1 = Math.max(column.first - 2, 0);
        int c2 = Math.min(column.last + 3, n);

        for (int i = c1; i >= 0; --i)
            fetch_avatar(column.chirps.get(i), false);

        for (int i = c1; i < c2; ++i)
            fetch_avatar(column.chirps.get(i), true);

        for (int i = c2; i < n; ++i)
            fetch_avatar(column.chirps.get(i), false);
    }

    @Override protected void onDraw(Canvas canvas) {
        // An empty column shows only the centred logo, with no scroll bar, shadow or edge lines.
        if (column.chirps.size() == 0) {
            Rect bounds = new Rect();
            getDrawingRect(bounds);

            BitmapDrawable shadow = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.black_logo);
            shadow.setBounds(bounds);
            shadow.setGravity(Gravity.CENTER);
            shadow.draw(canvas);
        } else {
            canvas.save();
            // Each row is drawn at the origin and the canvas then moves down by that row's height,
            // so yoffset shifts the whole list at once.
            canvas.translate(0, column.yoffset);

            int width = getWidth();
            int height = getHeight();

            for (int i = column.first; i < column.last; ++i) {
                Chirp c = column.chirps.get(i);

                int h = c.getHeight();

                // A gap row draws a line at its top and a centred ellipsis in place of a bubble
                // and content.
                if (c.gap) {
                    paint.setColor(0x50000000);
                    canvas.drawLine(0.0f, 0.0f, width, 0.0f, paint);
                    paint.setTextSize(App.dp(38));
                    paint.setColor(0x99ffffff);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("\u2026", width/2, App.dp(24), paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                } else {
                    NinePatchDrawable d = bg_for_id(c.bg);
                    // Ending the bubble one pixel short of the row height leaves a one-pixel seam
                    // between rows.
                    d.setBounds(0, 0, width, h-1);
                    d.draw(canvas);

                    c.draw(canvas);

                    if (i == selected_index) {
                        paint.setColor(0x50000000);
                        canvas.drawRect(0.0f, 0.0f, width, h-1, paint);
                    }
                }

                canvas.translate(0, h);
            }

            // The footer is drawn only when the loop has reached the end of the list, just below
            // the last row.
            if (column.last == column.size() && (column.fetching_older_chirps || column.no_more_older_chirps)) {
                String text;

                if (column.no_more_older_chirps) {
                    paint.setTextSize(App.dp(23));
                    text = "You have reached the end of all updates";
                } else {
                    paint.setTextSize(App.dp(27));
                    text = "Fetching more…";
                }

                paint.setColor(0x99ffffff);

                canvas.drawText(text, (width-paint.measureText(text))/2.0f, App.dp(43), paint);
            }

            canvas.restore();

            // The scroll bar is a five-pixel strip on the right edge, shown only when the list is
            // scrolled away from its very top. The yellow part covers unread rows; when the top
            // row is past every unread row, the grey bar runs to first and a yellow cap
            // 4+2*unread_count long sits over it.
            if (column.first != 0 || column.yoffset != 0) {
                if (column.first >= column.unread_count) {
                    paint.setColor(0xffaaaaaa);
                    canvas.drawRect(width - 5, 0, width, scroll_bar_height(column.first), paint);

                    if (column.unread_count > 0) {
                        float a = 4.0f + column.unread_count*2;
                        paint.setColor(YELLOW);
                        canvas.drawRect(width - 5, 0, width, a, paint);
                    }
                } else {
                    paint.setColor(YELLOW);
                    canvas.drawRect(width - 5, 0, width, scroll_bar_height(column.unread_count), paint);
                }
            }

            // The bottom shadow and the top lines are drawn after restore, so they stay fixed
            // while the rows scroll.
            shadow.setBounds(0, height - 10, width, height);
            shadow.draw(canvas);

            paint.setColor(0x50000000);
            canvas.drawRect(0.0f, 0.0f, width, 1.0f, paint);

            paint.setColor(0x20ffffff);
            canvas.drawRect(0.0f, 1.0f, width, 3.0f, paint);
        }
    }

    static final int YELLOW = 0xfffddb3d;

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A new size needs the rows laid out again at the new width; scroll_by(0) does that and
        // recomputes last, then avatars are fetched for the new window.
        if (changed && column.chirps.size() > 0) {
            scroll_by(0);
            load_avatars();
        }
    }

    /**
     * Fires after the long-press timeout from ACTION_DOWN, but only if the finger has not started
     * scrolling and ACTION_MOVE has already highlighted a row.
     */
    private Runnable pending_check_for_long_press = new Runnable() {
        @Override public void run() {
            if (long_click_listener != null && mTouchMode == TOUCH_MODE_REST && selected_index != -1) {
                Chirp chirp = column.chirps.get(selected_index);

                if (chirp != null)
                    long_click_listener.long_clicked(chirp);
            }
        }
    };

    private int prevy = 0;
    private int selected_index = -1;
    private VelocityTracker tracker;
    private int initialy = 0;
    private int mTouchMode = TOUCH_MODE_REST;
    private long touch_time;

    @Override public boolean onTouchEvent(MotionEvent ev) {
        int y;

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touch_time = 0;

            // An earlier touch's check is dropped, so each check times this touch alone.
            removeCallbacks(pending_check_for_long_press);
            postDelayed(pending_check_for_long_press, ViewConfiguration.getLongPressTimeout());

            tracker = VelocityTracker.obtain();

            y = (int) ev.getY();
            prevy = y;
            initialy = y;

            // Touching a running fling stops it and goes straight to scrolling, so the list is
            // caught without counting as a tap. stop() sets REST and notifies the listener, and
            // the mode is then overwritten with SCROLL. start_time keeps the fling's start value
            // in this case.
            if (mTouchMode == TOUCH_MODE_FLING) {
                flinger.stop();
                mTouchMode = TOUCH_MODE_SCROLL;
            } else {
                start_time = SystemClock.elapsedRealtime();
            }
            break;
        case MotionEvent.ACTION_UP:
            // A lifted finger is no long press.
            removeCallbacks(pending_check_for_long_press);
            if (mTouchMode != TOUCH_MODE_FLING) {
                // Velocity comes out in pixels per second, capped at max_velocity; it rests only
                // on movements added during ACTION_MOVE.
                tracker.computeCurrentVelocity(1000, max_velocity);

                int velocity = (int) tracker.getYVelocity();

                if (Math.abs(velocity) > min_velocity) {
                    flinger.start(velocity);

                    selected_index = -1;
                } else {
                    Chirp selected_chirp = null;

                    // A tap without movement highlights the row under the finger for 100 ms, then
                    // clears it.
                    if (mTouchMode == TOUCH_MODE_REST) {
                        selected_index = find_selection(column, prevy);
                        selected_chirp = selected_index == -1 ? null : column.chirps.get(selected_index);
                        invalidate();
                        postDelayed(new Runnable() {
                            public void run() {
                                selected_index = -1;
                                invalidate();
                            }
                        }, 100);
                    } else {
                        scroll_listener.onScrollStateChanged(column, false);
                        mTouchMode = TOUCH_MODE_REST;

                        if (selected_index != -1) {
                            selected_chirp = column.chirps.get(selected_index);
                            selected_index = -1;
                        }
                    }

                    // Clicks are dropped once the press has lasted past the long-press timeout,
                    // since the long-press check handles that case.
                    if (selected_chirp != null && touch_time < ViewConfiguration.getLongPressTimeout())
                        selected_chirp.onClick(getContext(), column.account);
                }
            }
            tracker.recycle();
            tracker = null;

            touch_time = 0;
            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel can arrive without a prior down, so the tracker is checked for null.
            if (tracker != null) {
                tracker.recycle();
                tracker = null;
            }

            if (selected_index >= 0) {
                selected_index = -1;
                invalidate();
            }

            if (mTouchMode == TOUCH_MODE_SCROLL) {
                mTouchMode = TOUCH_MODE_REST;
                scroll_listener.onScrollStateChanged(column, false);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            touch_time = SystemClock.elapsedRealtime() - start_time;

            tracker.addMovement(ev);
            y = (int) ev.getY();
            int dy = y - prevy;
            prevy = y;

            if (mTouchMode == TOUCH_MODE_REST) {
                // After the finger has rested 100 ms, the row under it is highlighted as press
                // feedback.
                if (selected_index == -1 && touch_time > 100) {
                    selected_index = find_selection(column, prevy);
                    invalidate();
                }

                // Movement within 15 px of the touch point is treated as jitter and does not
                // scroll.
                if (Math.abs(y - initialy) < 15)
                    return true;

                else {
                    mTouchMode = TOUCH_MODE_SCROLL;
                    scroll_listener.onScrollStateChanged(column, true);
                }
            }

            // Any real movement drops the highlight, so finishing a scroll never clicks a row.
            if (dy != 0) {
                selected_index = -1;

                scroll_by(dy);
                invalidate();
            }
            break;
        }

        return true;
    }

    void recognise_new_chirps(ArrayList<Chirp> new_chirps) {
        for (Chirp c : new_chirps)
            fetch_avatar(c, false);

        // Rows can only be laid out once the view has a width, so the scroll state is refreshed
        // only after layout.
        if (getWidth() > 0)
            scroll_by(0);

        invalidate();
    }

    public static abstract class OnScrollListener {
        abstract public void onScroll(Date startDate);

        abstract public void onScrollStateChanged(Column column, boolean scrolling);
    }

    private class FlingRunnable implements Runnable {
        private final Scroller mScroller;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        /**
         * Every end of a fling goes through here and reports the end of scrolling to the listener.
         */
        private void stop() {
            mTouchMode = TOUCH_MODE_REST;
            scroll_listener.onScrollStateChanged(column, false);
        }

        @Override public void run() {
            if (mTouchMode != TOUCH_MODE_FLING)
                return;

            // The fling ends when the scroller is done, or when scroll_by reports that the top or
            // the last chirp has been reached.
            if (!mScroller.computeScrollOffset())
                stop();
            else {
                int y = mScroller.getCurrY();
                // The scroller gives absolute positions, so each frame scrolls by the change since
                // the last frame, kept in prevy.
                int dy = y - prevy;

                invalidate();

                if (scroll_by(dy)) {
                    post(this);

                    prevy = y;
                } else
                    stop();
            }
        }

        public void start(int velocity) {
            // prevy is zeroed because the first frame's delta is measured against it.
            prevy = 0;

            mScroller.fling(velocity);

            mTouchMode = TOUCH_MODE_FLING;

            post(this);

            start_time = SystemClock.elapsedRealtime();
        }
    }

    private final FlingRunnable flinger = new FlingRunnable();

    /**
     * The part of the row scrolled off the top, -yoffset, is turned into a bar length. Row 0 gives
     * 6 times the hidden fraction of the first row. For any other row it is 4 plus 2 per row plus
     * twice the hidden fraction; with row=3, yoffset -50 and a 100 px row that is 1+4+6 = 11 px.
     */
    float scroll_bar_height(int row) {
        float a = -column.yoffset;

        return row == 0 ? 6f * (a / column.chirps.get(0).getHeight())
                : a / column.chirps.get(row).getHeight() * 2f + 4f + row*2;
    }

    /**
     * Scroll this column in the Y direction by Ydx
     *
     * @return true if the column is neither at the top nor at its last chirp after scrolling
     **/
    public boolean scroll_by(int Ydx) {
        Column col = column;

        boolean ret = false;

        int width = getWidth();
        int height = getHeight();

        int n = col.size();

        if (n == 0 || col.chirps.isEmpty())
            return ret;

        // A positive yoffset leaves empty space above the top row, which is filled by earlier rows
        // below.
        col.yoffset += Ydx;

        if (col.yoffset > 0) { // scroll earlier in time
            if (col.first == 0)
                col.yoffset = 0;
            else {
                int old_first = col.first;

                // Steps first back and subtracts each row's height until the rows cover the space,
                // laying out any row still on dummy_layout at the current width first.
                do {
                    --col.first;

                    Chirp c = col.chirps.get(col.first);

                    if (c.layout == Chirp.dummy_layout)
                        c.layout = c.layout(paint, width);

                    int h = c.getHeight();

                    col.yoffset -= h;

                    if (col.yoffset <= 0)
                        break;
                } while (col.first > 0);

                // Rows ran out before the gap was filled, so the first row sits at the top.
                if (col.yoffset > 0)
                    col.yoffset = 0;

                if (col.first != old_first)
                    scroll_listener.onScroll(col.chirps.get(col.first).date());

                // Rows above unread_count count as unread, so moving first up marks them seen.
                // With unread_count 5 and first now 2, unread_count drops to 2, and the broadcast
                // is posted once first reaches 0.
                if (col.unread_count > col.first) {
                    if (col.unread_count > 0 && col.first == 0)
                        postDelayed(chirps_seen_broadcast, 1000);

                    col.unread_count = col.first;
                }
            }
        } else { // scroll later in time
            if (n > 0) {
                Chirp c = col.chirps.get(col.first);

                if (c.layout == Chirp.dummy_layout)
                    c.layout = c.layout(paint, width);

                int h = c.getHeight();

                // At most one row is dropped per call, and only once the top row is fully off
                // screen. With h=120 and yoffset -130, first moves on one and yoffset becomes -10;
                // a larger jump leaves the rest for later calls.
                if (col.yoffset <= -h && col.first < n - 1) {
                    ++col.first;
                    col.yoffset += h;

                    scroll_listener.onScroll(col.chirps.get(col.first).date());
                }
            }
        }

        int y = col.yoffset;

        col.last = col.first;

        // last ends one past the lowest row that reaches into the view, and each row is laid out
        // as it is reached.
        while (col.last < n && y < height) {
            Chirp c = col.chirps.get(col.last);

            if (c.layout == Chirp.dummy_layout)
                c.layout = c.layout(paint, width);

            y += c.getHeight();

            ++col.last;
        }

        // Older chirps are requested once the visible rows come within 20 of the end while moving
        // toward them.
        if (!col.fetching_older_chirps && col.last > n-20 && Ydx < 0) // scrolling backwards in time
            col.fetch_older_chirps();

        // Pins the last chirp at the top with no offset; ret stays false here, which ends any
        // fling.
        if (col.first >= n - 1) {
            col.first = n - 1;
            col.last = n;
            col.yoffset = 0;
        } else if (col.first != 0 || col.yoffset != 0)
            ret = true;

        return ret;
    }

    public void scroll_to_top() {
        // 3025 is 55 squared, and first is clamped to 8..55, so v rises from 816 at first≤8 to
        // 3025 at first≥55. After the ×10 this gives 8160 to 30250, capped at 30000; the positive
        // sign scrolls toward the first row.
        int v = 3025-(int)Math.pow((Math.max(Math.min(column.first, 55), 8) - 55), 2);

        v *= 10;

        flinger.start(Math.min(v, 30000));
    }
}
