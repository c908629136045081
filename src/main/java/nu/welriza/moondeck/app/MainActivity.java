/*
 * Builds the main screen, a vertical layout holding the column header, a ColumnGallery that takes
 * the spare height, and a toolbar. Long-pressing a chirp stores it and opens the gallery's context
 * menu, which a MoreUtils built for that chirp creates and handles. The options menu opens column
 * settings, refresh, the text-size dialog, the accounts editor, or quits. The text-size dialog
 * writes Prefs.textsize and relays out the gallery on each change.
 */
package nu.welriza.moondeck.app;

import static nu.welriza.moondeck.app.App.dp;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.ColumnGallery;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.column.EditColumnActivity;
import nu.welriza.moondeck.column.PollService;
import nu.welriza.moondeck.column.TimelineView;
import nu.welriza.moondeck.compose.ComposeActivity;
import nu.welriza.moondeck.util.MoreUtils;
import nu.welriza.moondeck.widget.ToolBar;

public final class MainActivity extends Activity {
	/**
	 * Text-size range for the dialog; the seek bar covers 0..13 and adds SMALLEST, so progress 5
	 * means size 19.
	 */
	static final int SMALLEST = 14, BIGGEST = 27;
	
	ColumnGallery gallery;
	LinearLayout contentview;
	Chirp long_pressed_chirp;
	MoreUtils more_utils;
	
	/**
	 * On hdpi it shows the raw size, for example "20px"; otherwise it shows both values, as "Size
	 * 20 (" + dp(20) + "px)".
	 */
	private static String text_size_text(int size) {
		if (App.hdpi)
			return size+"px";
		else
			return "Size "+size+" ("+dp(size)+"px)";
	}
	
	TimelineView.LongClickListener long_click_listener = new TimelineView.LongClickListener() {
		public void long_clicked(Chirp chirp) {
			// Clearing more_utils makes onCreateContextMenu build a new MoreUtils for this chirp
			// instead of reusing the previous one.
			more_utils = null;
			long_pressed_chirp = chirp;
			gallery.showContextMenu();
		}
	};
	
    public void onCreate(Bundle state) {
    	super.onCreate(state);
    	
    	gallery = new ColumnGallery(this);
    	// View state is saved only for views with an id, so the fixed id lets setSaveEnabled
    	// restore the gallery.
    	gallery.setId(3246726);
    	gallery.setSaveEnabled(true);
    	gallery.megainit();
    	gallery.long_click_listener = long_click_listener;
    	registerForContextMenu(gallery);
    	
    	// Held weakly so ColumnManager does not keep this activity alive.
    	ColumnManager.the.gallery = new WeakReference<ColumnGallery>(gallery);
    	
    	ToolBar toolbar = new ToolBar(this);
    	toolbar.add_button(R.drawable.toolbaricon_compose, ComposeActivity.class);
    	toolbar.add_button(R.drawable.toolbaricon_contacts, ContactsPadActivity.class);
    	toolbar.add_button(R.drawable.toolbaricon_add, AddColumnActivity.class);
    	
    	LinearLayout.LayoutParams gallerylp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	gallerylp.weight = 1.0f;
    	
    	LinearLayout ll = new LinearLayout(this);
    	contentview = ll;
    	ll.setOrientation(LinearLayout.VERTICAL);
    	ll.setBackgroundColor(0xFF303030);
    	
    	ll.addView(gallery.getHeader(this));
    	ll.addView(gallery, gallerylp);
    	ll.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	
    	setContentView(ll);
    	
    	// Treats the launch intent like a later one, so a "Column ID" extra selects that column on
    	// start.
    	onNewIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// The default of -1 means no column was given; only a position other than -1 changes the
    	// selection.
    	int column_id = intent.getIntExtra("Column ID", -1);
    	int position = gallery.position_for_id(column_id);
    	
    	if (position != -1)
    		gallery.setSelection(position, true);
    	
    	super.onNewIntent(intent);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog d = null;
    	
    	switch (id) {
    	// Dialog id 0 is the text-size dialog; the activity caches it after the first
    	// showDialog(0), so smaller() runs once per activity.
    	case 0:
    		d = smaller();
    		break;
    	}
    	
    	return d;
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    	// Reattaches the same view tree instead of recreating it, so the gallery keeps its columns
    	// and position.
    	setContentView(contentview);
    	gallery.relayout(false);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if (more_utils == null)
    		more_utils = new MoreUtils(this, long_pressed_chirp, null, false, gallery.getActiveColumn());
    	
    	more_utils.build_context_menu(menu, v, menuInfo);
    	
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Relies on more_utils set by onCreateContextMenu for the menu being answered.
		return more_utils.onContextItemSelected(item);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	
    	switch (item.getItemId()) {
    	case R.id.MENU_ID_NOTIFICATIONS:
    		startActivity(EditColumnActivity.intent(this, gallery.getActiveColumn()));
    		break;
    	case R.id.MENU_ID_REFRESH:
    		ColumnManager.the.force_refresh();
    		break;
    	case R.id.MENU_ID_SMALLER:
    		showDialog(0);
    		break;
    	// The extra opens LoginActivity as an editor, so it does not forward straight back here.
    	case R.id.MENU_ID_ACCOUNTS:
    		Intent intent = new Intent(this, LoginActivity.class);
    		intent.putExtra("accounts_activity", true);
    		
    		startActivity(intent);
    		
    		break;
    	case R.id.MENU_ID_QUIT:
    		// Stops polling before the process exits.
    		PollService.setAlarmEnabled(false);
    		System.exit(0);
    		break;
    	default:
    		handled = false;
    	}
    	
    	return handled;
    }

    /**
     * Builds the text-size dialog: a preview label, a seek bar over SMALLEST..BIGGEST, and a
     * bottom spacer.
     */
    Dialog smaller() {
    	final TextView tv = new TextView(this);
		tv.setPadding(0, 0, 0, dp(15));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(Prefs.textsize));
    	tv.setText(text_size_text(Prefs.textsize));
    	
    	SeekBar.OnSeekBarChangeListener listen = new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar sb, int index, boolean from_user) {
				// Shifts progress back into the size range, for example progress 0 gives 14.
				index += SMALLEST;
				
				// Each move saves at once and relays out the gallery, so the columns resize while
				// dragging.
				Prefs.setTextSize(index);
				
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(index));
				tv.setText(text_size_text(index));
				
				gallery.relayout(true);
			}
		};
    	
    	SeekBar sb = new SeekBar(this);
    	sb.setMax(BIGGEST - SMALLEST);
    	// Set before the listener is attached, so the initial position does not rewrite Prefs or
    	// trigger a relayout.
    	sb.setProgress(Prefs.textsize - SMALLEST);
    	sb.setOnSeekBarChangeListener(listen);
    	
    	int m = dp(60);
    	
    	LinearLayout ll = new LinearLayout(this);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	ll.setPadding(m, 0, m, m);
    	ll.setMinimumWidth(dp(400));
    	
    	// Height is the bottom padding plus 37 raw pixels.
    	ll.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, tv.getPaddingBottom() + 37);
    	ll.addView(sb, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	ll.addView(new View(this), LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
    	
    	Dialog d = new Dialog(this);
    	d.setTitle("Adjust Text Size");
    	d.setCanceledOnTouchOutside(true);
    	d.setContentView(ll);
    	
    	return d;
    }
}
