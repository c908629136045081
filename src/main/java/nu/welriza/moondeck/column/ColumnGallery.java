/*
 * Shows one full-size timeline per Column in a horizontal Gallery, along with a Header bar. The
 * Header shows either the selected column's title or a scroll timestamp, and draws a marker for
 * each column to the left and right of the selection. Touch handling decides once per gesture
 * whether it is a vertical scroll, which the timeline keeps, or a horizontal one, which the
 * gallery handles; a mostly horizontal fling steps exactly one column through a D-pad key. A
 * single static low-priority thread, shared by every gallery, works through a queue that saves
 * column scroll positions and loads framed avatar bitmaps into chirps. The adapter serves the
 * timeline_views list directly, so every change to that list must be followed by
 * notifyDataSetChanged.
 */
package nu.welriza.moondeck.column;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.util.ImageCache;
import nu.welriza.moondeck.util.Log;
import nu.welriza.moondeck.util.TimeDifference;
import nu.welriza.moondeck.util.WeakValueHashMap;

public class ColumnGallery extends Gallery {

    /**
     * Header text colours: reflect_unread_state uses YELLOW when the column has unread chirps and
     * GRAY otherwise.
     */
    final static int GRAY = 0xffbbbbbb;
    final static int YELLOW = 0xfffddb3d;
    /**
     * Static, so it is shared by all galleries; load_chirp looks a hash up here before loading and
     * framing an image, then stores the result.
     */
    static WeakValueHashMap<Integer, Bitmap> avatar_cache = new WeakValueHashMap<Integer, Bitmap>();
    /**
     * Created and started by the first constructor call only; every gallery and Header queues work
     * on this same instance.
     */
    static SuperAwesomeThread thread;
    /**
     * The view selected last time, handed to Header.onSelectionChanged as the old view so its
     * scroll listener can be swapped back to the dummy one.
     */
    TimelineView cached_selection;
    Header header;
    /**
     * Attached to every timeline that is not selected: it ignores scroll times but still queues a
     * position save when scrolling changes state.
     */
    final nu.welriza.moondeck.column.TimelineView.OnScrollListener dummy_scroll_listener = new nu.welriza.moondeck.column.TimelineView.OnScrollListener() {

        @Override
        public void onScroll(Date then) {
            // noop
        }

        @Override
        public void onScrollStateChanged(Column c, boolean fling) {
            // The thread queues the column only if its persistence wants the position saved.
            thread.add(c);
        }
    };
    /**
     * One view per column; an index in this list is the gallery position, and 6 is only the
     * initial capacity.
     */
    protected ArrayList<TimelineView> timeline_views = new ArrayList<TimelineView>(
            6);
    public nu.welriza.moondeck.column.TimelineView.LongClickListener long_click_listener;
    /**
     * Installed in each TimelineView at construction; it reads the public long_click_listener at
     * click time, so that listener can be set or replaced after columns are added.
     */
    private nu.welriza.moondeck.column.TimelineView.LongClickListener inner_long_click_listener = new nu.welriza.moondeck.column.TimelineView.LongClickListener() {

        @Override
        public void long_clicked(Chirp c) {
            if (long_click_listener != null) {
                long_click_listener.long_clicked(c);
            }
        }
    };
    /**
     * Gesture direction: set on the first onScroll of a gesture and reset to MODE_REST on up or
     * cancel.
     */
    private int mode = MODE_REST;

    public ColumnGallery(Context context) {
        super(context);

        setSpacing(8);

        setHorizontalFadingEdgeEnabled(false);
        // An alpha of 1 keeps the neighbouring columns fully opaque.
        setUnselectedAlpha(1);
        // Selection callbacks fire only once a fling settles, so the header is updated once per
        // move, not for every column passed.
        setCallbackDuringFling(false);
        setGravity(Gravity.TOP
                                  | Gravity.FILL_HORIZONTAL
                                  | Gravity.FILL_VERTICAL);

        // The adapter reads timeline_views live, so columns added later appear after
        // notifyDataSetChanged.
        setAdapter(new Adapter());

        // Only the first gallery starts the thread; it runs until interrupted.
        if (thread == null) {
            thread = new SuperAwesomeThread();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView< ? > parent,
                                       View view,
                                       int position,
                                       long id) {
                TimelineView tv = ((TimelineView) view);

                if (ColumnGallery.this.header != null) {
                    // The column is taken from timeline_views by position, not from the view
                    // argument, which may be null.
                    final Column c =
                            ColumnGallery.this.timeline_views.get(position).column;
                    ColumnGallery.this.header.titleview.setText(c.title);
                    ColumnGallery.this.header.invalidate();
                    // INVISIBLE rather than GONE keeps the spinner's space, so the title does not
                    // shift when polling starts or stops.
                    ColumnGallery.this.header.spinner.setVisibility(c.polling ? View.VISIBLE
                            : View.INVISIBLE);
                }
                if (tv != null) {
                    ColumnNotificationManager.clear(tv.column);
                }
                if (ColumnGallery.this.header != null) {
                    // The old selection must be passed before cached_selection is overwritten with
                    // the new view.
                    ColumnGallery.this.header.onSelectionChanged(ColumnGallery.this.cached_selection,
                                                                 tv);
                    ColumnGallery.this.cached_selection = tv;
                }
            }

            @Override
            public void onNothingSelected(AdapterView< ? > parent) {}
        });
    }

    /**
     * A null event makes each TimelineView send itself ACTION_CANCEL, clearing any press highlight
     * once a gesture turns into a horizontal swipe or fling.
     */
    void cancelPress() {
        for (TimelineView tv : this.timeline_views) {
            tv.onTouchEvent(null);
        }
    }

    /**
     * Returns null with no columns; otherwise the view at the selected position.
     */
    public Column getActiveColumn() {
        if (this.timeline_views.size() == 0) {
            return null;
        } else {
            return getActiveTimelineView().column;
        }
    }

    /**
     * Created lazily on the first call; on later calls the context argument is unused.
     */
    public Header getHeader(Context context) {
        if (this.header == null) {
            this.header = new Header(context);
        }
        return this.header;
    }

    /**
     * Redraws the view for a column id; an unknown id does nothing.
     */
    void invalidate(int column_id) {
        final int position = position_for_id(column_id);
        if (position == INVALID_POSITION) {
            return;
        }
        this.timeline_views.get(position).invalidate();
    }

    /**
     * Each call appends a view for every column in ColumnManager.the, in list order, with no check
     * for views already present.
     */
    public void megainit() {
        for (Column column : nu.welriza.moondeck.column.ColumnManager.the.columns) {
            addColumn(column);
        }
    }

    /**
     * Passes new chirps to the column's view. The header is recoloured only if this column is
     * selected. When chirps is non-empty, the header time is set to the date of the chirp at index
     * column.first. The header is always redrawn so its unread markers stay current.
     */
    void new_unread_chirps(ArrayList<Chirp> chirps, int column_id) {
        final int position = position_for_id(column_id);
        if (position == INVALID_POSITION) {
            return;
        }
        final TimelineView tview = this.timeline_views.get(position);
        tview.recognise_new_chirps(chirps);

        if (position == getSelectedItemPosition()) {
            ColumnGallery.this.header.reflect_unread_state(tview.column);
        }

        if (chirps.size() > 0) {
            ColumnGallery.this.header.listener.onScroll(tview.column.chirps.get(tview.column.first).date());
        }
        ColumnGallery.this.header.invalidate();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float x_velocity, float y_velocity) {
        // Example: dx 100 and dy 60 give 60 > 50, so the fling is left to the timeline as
        // vertical; with dy 40 the gallery steps a column.
        final float dx = Math.abs(e1.getX() - e2.getX());
        final float dy = Math.abs(e1.getY() - e2.getY());
        if (dy > dx / 2) {
            return false;
        }
        cancelPress();
        // A finger moving left sends DPAD_RIGHT, which selects the next column.
        if (e2.getX() < e1.getX()) {
            this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        } else {
            this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        }
        // Consuming the fling stops Gallery's own fling, so the move is exactly one column.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float dx, float dy) {
        // Direction is decided only on the first scroll of a gesture and stays locked until up or
        // cancel; equal dx and dy count as horizontal.
        if (this.mode == MODE_REST) {
            if (Math.abs(dx) < Math.abs(dy)) {
                this.mode = MODE_VSCROLL;
                if (this.header != null) {
                    this.header.show_time();
                }
            } else {
                this.mode = MODE_HSCROLL;
                cancelPress();
            }
        }
        switch (this.mode) {
        case MODE_VSCROLL:
            // Returning false leaves the gallery still, so the timeline alone handles the vertical
            // scroll.
            return false;
        case MODE_HSCROLL:
            return super.onScroll(e1,
                                  e2,
                                  dx,
                                  dy);
        }
        // Not reached, because MODE_REST is replaced above before the switch.
        throw new IllegalStateException("Invalid scroll mode in ColumnGallery");
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            this.mode = MODE_REST;
            break;
        }
        super.onTouchEvent(e);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        // Notifications are enabled only while the window lacks focus; on either change, the
        // active column's notifications are cleared.
        ColumnNotificationManager.enabled = !b;
        ColumnNotificationManager.clear(getActiveColumn());
    }

    /**
     * Linear search by column id, where the first match wins; a negative id or no match gives
     * INVALID_POSITION.
     */
    public int position_for_id(int column_id) {
        if (column_id < 0) {
            return INVALID_POSITION;
        }

        for (int i = 0; i < this.timeline_views.size(); i++) {
            if (this.timeline_views.get(i).column.id == column_id) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Resets the layout of every chirp in every column to Chirp.dummy_layout. When scroll is true,
     * only the selected view also gets a zero scroll and a redraw.
     */
    public void relayout(boolean scroll) {
        final TimelineView active_timeline_view = getActiveTimelineView();

        for (TimelineView tv : this.timeline_views) {
            for (Chirp c : tv.column.chirps) {
                c.layout = Chirp.dummy_layout;
            }
            if (scroll && tv == active_timeline_view) {
                tv.scroll_by(0);
                tv.invalidate();
            }
        }
    }

    /**
     * Matches by reference and removes at most one view, then tells the adapter so the gallery
     * drops it.
     */
    public void remove_column(Column column) {
        for (Iterator<TimelineView> it = this.timeline_views.iterator(); it.hasNext();) {
            final TimelineView v = it.next();
            if (v.column == column) {
                it.remove();
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Runs a zero-distance scroll on the column's view and redraws it; an unknown id does nothing.
     */
    void scroll_by_zero(int column_id) {
        final int position = position_for_id(column_id);
        if (position == INVALID_POSITION) {
            return;
        }
        final TimelineView tview = this.timeline_views.get(position);
        tview.scroll_by(0);
        tview.invalidate();
    }

    void set_refreshing(int column_id,
                        boolean refreshing) {
        // The spinner is changed only when this column's position is the selected one.
        final int position = position_for_id(column_id);
        if (position == getSelectedItemPosition()) {
            this.header.spinner.setVisibility(refreshing ? View.VISIBLE
                    : View.INVISIBLE);
        }
    }

    /**
     * A negative selected position, meaning nothing is selected, gives null.
     */
    private TimelineView getActiveTimelineView() {
        final int position = getSelectedItemPosition();
        final TimelineView position_view = (position >= 0) ? this.timeline_views.get(position)
                : null;
        return position_view;
    }

    /**
     * Adds a column to the gallery
     *
     * @param column
     *            {@link Column}
     */
    public void addColumn(Column column) {
        // Every new view starts with the dummy listener; it gets Header.listener only when
        // selected.
        final TimelineView tview = new TimelineView(getContext(),
                                                    column,
                                                    this.dummy_scroll_listener);
        this.timeline_views.add(tview);
        tview.scroll_listener = this.dummy_scroll_listener;
        // The column reaches its gallery through a weak reference, so it does not keep the gallery
        // alive.
        column.gallery = new WeakReference<ColumnGallery>(this);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        // An empty column starts a fetch; otherwise the spinner reflects its current polling state
        // if it is selected.
        if (column.chirps.isEmpty()) {
            column.update();
        } else {
            set_refreshing(column.id, column.polling);
        }
    }

    private static final int MODE_REST = 0;
    private static final int MODE_VSCROLL = 1;
    private static final int MODE_HSCROLL = 2;

    static class SuperAwesomeThread extends Thread {

        /**
         * Holds pairs of an item followed by its hash (null for columns); get always removes two
         * entries, so every add must push two.
         */
        private LinkedList<Object> queue = new LinkedList<Object>();
        /**
         * The hash of the pair just dequeued, read by run right after get on this same thread.
         */
        private Integer hash;

        private synchronized Object get() throws InterruptedException {
            // Waiting in a loop rechecks the queue after every wake-up, including spurious ones.
            while (this.queue.isEmpty()) {
                wait();
            }
            Object thing = this.queue.removeFirst();
            final Object obj_hash = this.queue.removeFirst();
            this.hash = (obj_hash != null) ? (Integer) obj_hash
                    : null;
            return thing;
        }

        /**
         * Uses the cached bitmap for the hash if there is one; otherwise it loads the image
         * through ImageCache, frames it, and caches it.
         */
        private void load_chirp(Chirp chirp, Integer hash) {
            chirp.avatar = avatar_cache.get(hash);
            if (chirp.avatar == null) {
                chirp.avatar = ImageCache.frame(ImageCache.load(hash));
                avatar_cache.put(hash,
                                 chirp.avatar);
            }
        }

        /**
         * Chirps go to the tail, so avatar loads run in the order they were queued.
         */
        protected synchronized void add(Chirp c, Integer hash) {
            this.queue.addLast(c);
            this.queue.addLast(hash);
            notify();
        }

        /**
         * Pushing null and then the column onto the head leaves the column first, keeping the
         * item-then-hash order and placing position saves ahead of pending avatar loads.
         */
        protected synchronized void add(Column c) {
            if (c.persistence != null && c.persistence.should_save_position()) {
                this.queue.addFirst(null);
                this.queue.addFirst(c);
                notify();
            }
        }

        /**
         * Loops forever; an interrupt while waiting is logged and ends the thread. The work runs
         * outside the queue lock, so add is not blocked meanwhile.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    final Object thing = get();
                    if (thing instanceof Column) {
                        ((Column) thing).persistence.save_position();
                    } else if (thing instanceof Chirp) {
                        load_chirp((Chirp) thing,
                                   this.hash);
                    }
                }
            } catch (InterruptedException e) {
                Log.w(e);
            }
        }
    }

    /**
     * Flips between child 0, a centred bar with the spinner and column title, and child 1, the
     * time text; it also draws column markers and a shade while pressed.
     */
    public final class Header extends ViewFlipper {

        final Paint paint;
        final Bitmap marker_grey = BitmapFactory.decodeResource(getResources(),
                                                                R.drawable.marker_grey);
        final Bitmap marker_yellow = BitmapFactory.decodeResource(getResources(),
                                                                  R.drawable.marker_yellow);
        ProgressBar spinner;
        TextView timeview;
        TextView titleview;
        /**
         * Holds the date shown in timeview; its format() gives the displayed text.
         */
        TimeDifference td = new TimeDifference();
        Animation up_in;
        Animation up_out;
        Animation down_in;
        Animation down_out;
        private boolean touched;
        private ShowTitleRunnable show_title_runnable = new ShowTitleRunnable();
        /**
         * Attached only to the selected timeline. When a non-fling scroll stops, it restarts the
         * 2500 ms timer that returns to the title, queues a position save, redraws the markers if
         * the title is showing, and recolours the header once the column has no unread chirps.
         */
        nu.welriza.moondeck.column.TimelineView.OnScrollListener listener = new nu.welriza.moondeck.column.TimelineView.OnScrollListener() {

            @Override
            public void onScroll(Date then) {
                setTime(then);
            }

            @Override
            public void onScrollStateChanged(Column c, boolean fling) {
                if (!fling) {
                    removeCallbacks(Header.this.show_title_runnable);
                    // Removing the pending runnable before posting a new one means only the timer
                    // from the latest scroll stop fires.
                    Header.this.show_title_runnable = new ShowTitleRunnable();
                    postDelayed(Header.this.show_title_runnable,
                                2500);
                    thread.add(c);

                    // Markers are drawn only on the title view, so redrawing is needed only while
                    // child 0 is showing.
                    if (Header.this.getDisplayedChild() == 0) {
                        Header.this.invalidate();
                    }

                    if (c.unread_count == 0) {
                        Header.this.reflect_unread_state(c);
                    }
                }
            }
        };

        public Header(Context context) {
            super(context);
            setBackgroundResource(R.drawable.column_title_bar);
            final int bar_height = App.dp(40);

            final LinearLayout titlebar = new LinearLayout(context);
            this.spinner = new ProgressBar(context);
            titlebar.addView(this.spinner,
                             App.dp(18),
                             App.dp(21));
            this.titleview = new TextView(context);
            titlebar.addView(this.titleview,
                             LayoutParams.WRAP_CONTENT,
                             LayoutParams.WRAP_CONTENT);

            titlebar.setGravity(Gravity.CENTER);
            this.spinner.setPadding(0,
                                    App.dp(3),
                                    0,
                                    0);
            this.titleview.setPadding(App.dp(6),
                                      0,
                                      App.dp(25),
                                      0);

            // The title bar becomes child 0, centred at 40dp high.
            FrameLayout.LayoutParams titlebar_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                    App.dp(40));
            titlebar_params.gravity = Gravity.CENTER;
            addView(titlebar,
                    titlebar_params);

            this.timeview = new TextView(context);
            // The time view becomes child 1, the child show_time switches to.
            addView(this.timeview);

            // Hidden until onItemSelected or set_refreshing sets it to VISIBLE or INVISIBLE.
            this.spinner.setVisibility(View.GONE);

            this.spinner.setIndeterminate(true);
            this.titleview.setTextSize(16);
            this.timeview.setTextSize(16);
            this.titleview.setTextColor(GRAY);
            this.timeview.setTextColor(GRAY);
            this.titleview.setGravity(Gravity.CENTER);
            this.timeview.setGravity(Gravity.CENTER);
            this.timeview.setShadowLayer(0.1f,
                                         0,
                                         -2,
                                         0x66000000);
            this.titleview.setShadowLayer(0.1f,
                                          0,
                                          -2,
                                          0x66000000);
            this.titleview.setEllipsize(TextUtils.TruncateAt.END);
            this.titleview.setSingleLine(true);
            this.timeview.setHeight(bar_height);
            this.titleview.setHeight(bar_height);
            this.timeview.setShadowLayer(0.1f, 0, -2, 0x66000000);
            this.titleview.setShadowLayer(0.1f, 0, -2, 0x66000000);

            // Tapping at the very top (first chirp index 0, no offset) refreshes the column and
            // shows its title; anywhere else it shows the time and scrolls to the top.
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no column selected there is nothing to refresh or scroll.
                    if (getSelectedItemPosition() < 0)
                        return;
                    TimelineView active_timelineview = ColumnGallery.this.timeline_views.get(getSelectedItemPosition());
                    final Column column = active_timelineview.column;
                    if (column.first == 0 && column.yoffset == 0) {
                        column.update();
                        show_title();
                    } else {
                        show_time();
                        active_timelineview.scroll_to_top();
                    }
                }
            });

            down_in = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
            down_out = AnimationUtils.loadAnimation(context, R.anim.push_down_out);
            up_in = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
            up_out = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
            paint = new Paint();
            paint.setColor(0x50000000);
        }

        @Override
        public boolean isOpaque() {
            // The bar reports itself opaque, so views behind it are not drawn first.
            return true;
        }

        /**
         * Fired after a scroll stops; it switches back to the title only if the time is showing.
         */
        private class ShowTitleRunnable implements Runnable {

            @Override
            public void run() {
                if (Header.this.getDisplayedChild() != 0) {
                    show_title();
                }
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // An IllegalArgumentException from the framework's detach is caught, and flipping is
            // stopped instead of letting it propagate.
            try {
                super.onDetachedFromWindow();
            } catch (IllegalArgumentException e) {
                stopFlipping();
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            // Example: 4 columns give last 3; with position 1, column 0 is drawn at x 6, and
            // columns 3 and 2 at width-17 and width-spacing-17. A single column (last 0) draws no
            // markers.
            final int last = ColumnGallery.this.timeline_views.size() - 1;
            if (last > 0) {
                final int position = getSelectedItemPosition();
                final int spacing = App.dp(15);
                for (int i = 0; i < position; i++) {
                    final boolean unread = ColumnGallery.this.timeline_views.get(i).column.unread_count > 0;
                    c.drawBitmap(unread ? marker_yellow
                                           : marker_grey,
                                 i * spacing + 6,
                                 spacing,
                                 null);
                }
                for (int i = 0; i < last - position; i++) {
                    final boolean unread = ColumnGallery.this.timeline_views.get(last - i).column.unread_count > 0;
                    c.drawBitmap(unread ? marker_yellow
                                           : marker_grey,
                                 getWidth() - i * spacing - 17,
                                 spacing,
                                 null);
                }
            }

            // While pressed, a shade is drawn over the whole bar.
            if (this.touched) {
                c.drawRect(0,
                    0,
                    getWidth(),
                    getHeight(),
                    this.paint);
            }
        }

        /**
         * The old view goes back to the dummy listener and the new one gets this header's
         * listener. The time is set from chirp 0, or blanked for an empty column so show_time will
         * not flip to it. Then the colour is updated and the title shown.
         */
        void onSelectionChanged(TimelineView old_view, TimelineView new_view) {
            if (old_view != null) {
                old_view.scroll_listener = ColumnGallery.this.dummy_scroll_listener;
            }
            if (new_view != null) {
                new_view.scroll_listener = this.listener;
                if (new_view.column.chirps.size() > 0) {
                    this.listener.onScroll(new_view.column.chirps.get(0).date());
                } else {
                    ColumnGallery.this.header.timeview.setText("");
                }
                reflect_unread_state(new_view.column);
            }
            show_title();
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The touched flag is updated only while the header is clickable; the result from the
            // superclass is returned unchanged.
            boolean ret = super.onTouchEvent(e);
            if (isClickable()) {
                switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!this.touched) {
                        this.touched = true;
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (this.touched) {
                        this.touched = false;
                        invalidate();
                    }
                    break;
                }
            }
            return ret;
        }

        void reflect_unread_state(Column column) {
            if (column.unread_count > 0) {
                this.titleview.setTextColor(YELLOW);
                this.timeview.setTextColor(YELLOW);
            } else {
                this.titleview.setTextColor(GRAY);
                this.timeview.setTextColor(GRAY);
            }
        }

        @Override
        public void setDisplayedChild(int whichChild) {
            if (whichChild != getDisplayedChild()) {
                super.setDisplayedChild(whichChild);
            }
        }

        /**
         * True when the pressed state is among the current drawable states.
         */
        private boolean has_finger() {
            final int[] state = getDrawableState();
            for (int i = 0; i < state.length; i++) {
                if (state[i] == android.R.attr.state_pressed) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keeps touched in step with the pressed state and redraws only when it changes, in
         * addition to the onTouchEvent updates.
         */
        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            final boolean touched = has_finger();
            if (this.touched != touched) {
                this.touched = touched;
                invalidate();
            }
        }

        void setTime(Date then) {
            if (this.td.then.getTime() != then) {
                // A null date leaves the shown time unchanged.
                if (then != null) {
                    this.td.then.setTime(then);
                    this.timeview.setText(this.td.format());
                }
            }
        }

        /**
         * The title comes back with the push-down animations; it is used from the click handler,
         * the delayed runnable and selection changes.
         */
        private void show_title() {
            setInAnimation(this.down_in);
            setOutAnimation(this.down_out);
            setDisplayedChild(0);
        }

        /**
         * Does nothing while the time text is empty. Otherwise it cancels any pending return to
         * the title and flips to the time with the push-up animations.
         */
        void show_time() {
            if (this.timeview.getText().length() > 0) {
                removeCallbacks(this.show_title_runnable);
                setInAnimation(this.up_in);
                setOutAnimation(this.up_out);
                setDisplayedChild(1);
            }
        }
    }

    /**
     * Maps positions straight to the persistent views in timeline_views, with column ids as stable
     * item ids.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ColumnGallery.this.timeline_views.size();
        }

        @Override
        public Object getItem(int position) {
            return ColumnGallery.this.timeline_views.get(position);
        }

        @Override
        public long getItemId(int position) {
            return ColumnGallery.this.timeline_views.get(position).column.id;
        }

        @Override
        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
            // convertView is ignored; each position always gets its own view back, so each
            // timeline keeps its scroll state.
            return ColumnGallery.this.timeline_views.get(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * A timeline that forwards long clicks through the gallery, always fills the gallery's size
     * and shares its touch events with the gallery.
     */
    class TimelineView extends nu.welriza.moondeck.column.TimelineView {

        public TimelineView(Context context,
                Column column,
                OnScrollListener listener) {
            super(context,
                  column,
                  listener);
            this.long_click_listener = ColumnGallery.this.inner_long_click_listener;
        }

        @Override
        protected void onMeasure(int width,
                                 int height) {
            // The measure spec is ignored, so every timeline is exactly the gallery's current
            // size.
            setMeasuredDimension(ColumnGallery.this.getWidth(),
                                 ColumnGallery.this.getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // a null event cancels any pending press
            if (e == null) {
                // The synthetic event has zero times and coordinates; only its ACTION_CANCEL
                // matters to the timeline.
                super.onTouchEvent(MotionEvent.obtain(0,
                                                      0,
                                                      MotionEvent.ACTION_CANCEL,
                                                      0,
                                                      0,
                                                      0));
                return true;
            }
            boolean ret = false;
            // During a horizontal swipe the timeline gets no events, so it cannot scroll or press.
            if (ColumnGallery.this.mode != MODE_HSCROLL) {
                ret = super.onTouchEvent(e);
            }
            // A copy shifted by the view's left and top turns view coordinates into gallery
            // coordinates, leaving the original event unchanged.
            final MotionEvent gallery_event = MotionEvent.obtain(e);
            gallery_event.offsetLocation(getLeft(),
                                         getTop());
            ColumnGallery.this.onTouchEvent(gallery_event);
            // The gallery's result is ignored; the timeline's own result is returned.
            return ret;
        }
    }
}
