/*
 * Drives the column-browser home-screen widget under Robolectric. Each test signs in and places
 * one widget through the shadow AppWidgetManager. It then changes the widget by broadcasts, by
 * taps on its views or by edits to the app's columns. After each change, redrawn runs the widget's
 * UpdateService and waits for the widget update counter before it reads the drawn view tree. texts
 * and views walk that tree depth-first, so list indexes pick rows from the top.
 */
package nu.welriza.moondeck.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import nu.welriza.moondeck.Host;
import nu.welriza.moondeck.WithStandIn;
import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Column;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.net.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends WithStandIn {
    int widget;

    @Before
    public void place_widget() throws Exception {
        Host.signed_in("moonfan", "crescent42");
        Host.filled();
        widget = shadowOf(AppWidgetManager.getInstance(App.context())).createWidget(WidgetColumnBrowser.class, R.layout.widget_column_browser_1);
        Host.widget_host();
    }


    View widget_view() {
        return shadowOf(AppWidgetManager.getInstance(App.context())).getViewFor(widget);
    }

    /**
     * Lets the widget's service handle what was sent to it, and waits for the redraw.
     */
    View redrawn() throws Exception {
        int before = Host.widget_updates.get();
        Host.serve(WidgetColumnBrowser.UpdateService.class);
        // before is read ahead of serve and Host.served after it: with 4 updates before and 1
        // request served, the wait ends once the counter reaches 5.
        final int expected = before + Host.served;
        Host.until("the redraw", () -> Host.widget_updates.get() >= expected);
        return widget_view();
    }

    View broadcast(String action) throws Exception {
        App.context().sendBroadcast(new Intent(action));
        return redrawn();
    }

    /**
     * Pre-order walk that collects the text of each visible TextView; GONE or INVISIBLE ones are
     * skipped, so a page with nothing shown gives an empty list.
     */
    static ArrayList<String> texts(View v) {
        ArrayList<String> texts = new ArrayList<String>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return texts;
    }

    /**
     * Pre-order walk that collects each view whose id matches; rows share ids, so index 0 is the
     * topmost row.
     */
    static ArrayList<View> views(View v, int id) {
        ArrayList<View> found = new ArrayList<View>();
        if (v.getId() == id)
            found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(views(((ViewGroup) v).getChildAt(i), id));
        return found;
    }

    /**
     * Resource id the ImageView's drawable was made from, as Robolectric's shadow records it; v
     * must be an ImageView or the cast throws.
     */
    static int image(View v) {
        return shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * Taps a view of the widget and lets the widget's service answer.
     */
    View tap(View v) throws Exception {
        v.performClick();
        return redrawn();
    }

    /**
     * Appends n search columns titled Search 0 to Search n-1, which land after the three starting
     * columns.
     */
    static void add_columns(int n) {
        for (int i = 0; i < n; i++) {
            Column c = new Column(Column.SEARCH);
            c.title = "Search " + i;
            c.account = AccountManager.twt;
            ColumnManager.the.add(c);
        }
    }

    @Test
    public void the_first_page_lists_the_columns_with_icons_and_unread_state() throws Exception {
        // A fresh status from lunar gives Home unread items, so after the refresh Home's name
        // turns gold (0xffE6C53A) while Me stays white at 0xAA alpha.
        server.post("lunar", "New at home");
        ColumnManager.the.force_refresh();
        Host.until("the refresh", nu.welriza.moondeck.column.Loaded::all);
        View page = redrawn();
        assertEquals("[Home, Me, Direct Messages]", texts(page).toString());
        ArrayList<View> names = views(page, R.id.widget_column_name);
        assertEquals(0xffE6C53A, ((TextView) names.get(0)).getCurrentTextColor());
        assertEquals(0xAAFFFFFF, ((TextView) names.get(1)).getCurrentTextColor());
        ArrayList<View> icons = views(page, R.id.widget_column_indicator);
        assertEquals(R.drawable.iconlist_tweets, image(icons.get(0)));
        assertEquals(R.drawable.iconlist_dms, image(icons.get(2)));
        // Three columns fit on one page, so the up-arrow container is GONE.
        assertEquals(View.GONE, page.findViewById(R.id.widget_arrow_up_container).getVisibility());

        // Beyond five columns, dots; beyond eight, pages with arrows.
        add_columns(9);
        // 3 + 9 = 12 columns: the first page shows 8 names, with markers in place of icons, yellow
        // for Home's unread items and grey for Me.
        page = broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(8, views(page, R.id.widget_column_name).size());
        assertEquals(R.drawable.marker_yellow, image(views(page, R.id.widget_column_indicator).get(0)));
        assertEquals(R.drawable.marker_grey, image(views(page, R.id.widget_column_indicator).get(1)));
        // At the top of a two-page list, down is white and up is grey.
        assertEquals(R.drawable.wdg_arrowdown_white, image(page.findViewById(R.id.widget_arrow_down)));
        assertEquals(R.drawable.wdg_arrowup_grey, image(page.findViewById(R.id.widget_arrow_up)));
    }

    @Test
    public void the_second_page_of_twelve_holds_the_last_four_and_the_arrows_turn() throws Exception {
        add_columns(9);
        // Page one holds columns 0 to 7 (the three defaults and Search 0 to 4), so tapping the
        // down overlay shows columns 8 to 11.
        View page = tap(broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE).findViewById(R.id.widget_arrow_down_overlay));
        assertEquals("[Search 5, Search 6, Search 7, Search 8]", texts(page).toString());
        assertEquals(R.drawable.wdg_arrowdown_grey, image(page.findViewById(R.id.widget_arrow_down)));
        assertEquals(R.drawable.wdg_arrowup_white, image(page.findViewById(R.id.widget_arrow_up)));
        page = tap(page.findViewById(R.id.widget_arrow_up_overlay));
        assertEquals("Home", texts(page).get(0));
    }

    @Test
    public void a_column_drills_down_to_its_newest_two_and_back() throws Exception {
        View page = broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Overlay index 2 is the third row, Direct Messages.
        page = tap(views(page, R.id.widget_row_container_overlay).get(2));
        ArrayList<String> texts = texts(page);
        assertEquals("Direct Messages", texts.get(0));
        // Items 1 to 6 are two messages, newest first, each given as sender, text and age.
        assertEquals("[tidewatch, New tables are up., 1h, moonfan, 7 is fine., 8h]", texts.subList(1, 7).toString());
        assertTrue(((android.widget.ImageView) views(page, R.id.widget_tweet_avatar).get(0)).getDrawable() != null);

        // getNextStartedActivity pops each started Intent, so the two reads see the message's
        // activity first and then the column's.
        views(page, R.id.widget_tweet_container_overlay).get(0).performClick();
        Intent tweet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(nu.welriza.moondeck.app.TweetActivity.class.getName(), tweet.getComponent().getClassName());
        page.findViewById(R.id.widget_column_open_button).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The open button carries the third column's id in the Column ID extra.
        assertEquals(ColumnManager.the.columns().get(2).id, open.getIntExtra("Column ID", -1));

        page = tap(page.findViewById(R.id.widget_column_title_container_overlay));
        assertEquals("[Home, Me, Direct Messages]", texts(page).toString());
    }

    @Test
    public void the_widget_follows_the_app() throws Exception {
        // Lets the placement's first update finish, so each later redrawn waits for the redraw of
        // a single change.
        redrawn();
        add_columns(1);
        // No broadcast is sent here: adding a column makes the widget redraw by itself.
        assertEquals("[Home, Me, Direct Messages, Search 0]", texts(redrawn()).toString());
        Column added = ColumnManager.the.columns().get(3);
        ColumnManager.the.remove(added);
        assertEquals("[Home, Me, Direct Messages]", texts(redrawn()).toString());
        // The status mentions @moonfan, the signed-in user, so Me (index 1) gets unread items and
        // turns gold after the refresh.
        server.post("perigee", "@moonfan again");
        ColumnManager.the.force_refresh();
        Host.until("the refresh", nu.welriza.moondeck.column.Loaded::all);
        assertEquals(0xffE6C53A, ((TextView) views(redrawn(), R.id.widget_column_name).get(1)).getCurrentTextColor());
        App.context().sendBroadcast(new Intent(nu.welriza.moondeck.contacts.ContactSyncManager.BROADCAST_NEW_AVATARS));
        assertEquals(3, views(redrawn(), R.id.widget_column_name).size());
        // With every column removed, the page is drawn empty.
        for (Column c : new ArrayList<Column>(ColumnManager.the.columns()))
            ColumnManager.the.remove(c);
        assertEquals("[]", texts(redrawn()).toString());
    }
}
