/*
 * Lists contacts from the local database, filtered by the account types passed in the launching
 * intent. Tapping a row either opens that contact's profile or returns the contact to the caller,
 * depending on the mode extra. onCreate reads the intent, builds a ListView subclass that draws a
 * logo while empty, and binds a cursor to ContactsAdapter, which fills ContactRow views. Binding
 * only marks each row; update_avatars later downloads avatars for the marked visible rows on a
 * background thread and posts each image back to its row. It runs on throttled scrolls, on scroll
 * idle and on window focus.
 */
package nu.welriza.moondeck.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import java.util.ArrayList;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.contacts.Contact;
import nu.welriza.moondeck.contacts.ContactService;
import nu.welriza.moondeck.contacts.ContactView;
import nu.welriza.moondeck.util.Database;
import nu.welriza.moondeck.util.ImageCache;

public class ContactsListActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	/**
	 * Values of the "mode" intent extra; ContactsPadActivity sends MODE_PICK_A_CONTACT when it
	 * expects a contact back through onActivityResult.
	 */
	static final int MODE_ALL_CONTACTS = 5;
	static final int MODE_PICK_A_CONTACT = 6;
	/**
	 * Contact types passed to Database.ContactsTable.contacts; replaced by the "projection" extra
	 * when the caller sends one.
	 */
	ArrayList<Integer> account_types = new ArrayList<Integer>();
	ContactsAdapter adapter;
	Cursor cursor = null;
	int grid_index;
	SQLiteDatabase db = null;
	ListView listview;
	int mode;
	/**
	 * Wall-clock milliseconds of the last scroll-triggered update_avatars call, used by onScroll
	 * to throttle it.
	 */
	long last_scroll_refresh = 0;
	private static class ContactRow extends ContactView {
		/**
		 * Column order fixes the indices read in set_cursor (1 name, 2 type, 3 avatar URL);
		 * CursorAdapter needs the "_id" column at index 0.
		 */
		public static String[] PROJECTION =
		{
			"_id", "display_name",
			"type", "avatar_url"
		};

		/**
		 * Written by set_cursor on the UI thread and read by the update_avatars thread to decide
		 * which rows need an image.
		 */
		String avatar_url = null;
		boolean update_me = false;

		public ContactRow(Context context) {
			super(context);
			// Clears the inherited load_avatar flag; images for these rows come from
			// update_avatars instead.
			load_avatar = false;
			set_horizontal_orientation();
		}

		/**
		 * Rows are recycled, so the image view is hidden here so that the previous contact's
		 * avatar is not shown until update_avatars supplies the new one.
		 */
		public void set_cursor(Cursor cursor) {
			tv.setText(cursor.getString(1));
			set_service_smallicon(cursor.getInt(2));
			avatar_url = cursor.getString(3);
			update_me = true;
			fiv.setVisibility(View.INVISIBLE);
		}
	}

	private static class ContactsAdapter extends CursorAdapter {
		public ContactsAdapter(Context context, Cursor cursor, boolean auto_requery) {
			super(context, cursor, auto_requery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ContactRow row = (ContactRow) view;
			if (view != null) row.set_cursor(cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The cursor is ignored here; bindView fills the row right after it is created.
			return new ContactRow(parent.getContext());
		}
	}

	/**
	 * Shadows android.widget.ListView inside this activity so that an empty list shows the logo
	 * instead of a blank background.
	 */
	class ListView extends android.widget.ListView {
		public ListView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (getCount() == 0) {
				Rect bounds = new Rect();
				getDrawingRect(bounds);
				// The logo is drawn with the list's full drawing rect as bounds, with centre
				// gravity.
				BitmapDrawable logo_bmp = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.black_logo);
				logo_bmp.setBounds(bounds);
				logo_bmp.setGravity(Gravity.CENTER);
				logo_bmp.draw(canvas);
			} else {
				super.onDraw(canvas);
			}
		}
	}

	private void handle_intent() {
		mode = MODE_ALL_CONTACTS;
		if (getIntent() != null && getIntent().hasExtra("mode")) mode = getIntent().getIntExtra("mode", MODE_ALL_CONTACTS);
		// -1 means no grid cell was requested; the value is only echoed back in the pick result.
		grid_index = getIntent().getIntExtra("grid_index", -1);
		ArrayList<Integer> types = (ArrayList<Integer>) getIntent().getSerializableExtra("projection");
		if (types != null) account_types = types;
	}

	/**
	 * Each call starts a new thread. A row's flag is cleared before its download, so overlapping
	 * calls don't fetch the same row twice. If a download returns null, the row is not retried
	 * until it is bound again.
	 */
	private void update_avatars() {
		new Thread() {
			public void run() {
				final int child_count = listview.getChildCount();
				for (int i = 0; i < child_count; i++) {
					final ContactRow row = (ContactRow) listview.getChildAt(i);
					if (row != null && row.update_me) {
						row.update_me = false;
						final String url = row.avatar_url;
						final Bitmap bitmap = ImageCache.download_synchronously(url, false);
						if (bitmap != null) {
							row.post(new Runnable() {
								public void run() {
									// The row may have been rebound to another contact during the
									// download; the URL comparison keeps a stale image off the
									// row.
									if (row.avatar_url != null && url != null && row.avatar_url.equals(url)) {
										row.fiv.setVisibility(View.VISIBLE);
										row.fiv.setBitmap(bitmap);
									}
								};
							});
						}
					}
				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle_intent();
		listview = new ListView(this);
		// Setting the cache colour hint to the background colour keeps the list from drawing a
		// mismatched fade while it scrolls.
		listview.setBackgroundColor(0xFF353535);
		listview.setCacheColorHint(0xFF353535);
		listview.setFastScrollEnabled(true);
		setContentView(listview);
		listview.setOnItemClickListener(this);
		db = Database.readable_db();
		// Without a database there is nothing to show, so the activity closes and skips the cursor
		// setup below.
		if (db == null) {
			finish();
			return;
		}
		cursor = Database.ContactsTable.contacts(db, account_types, ContactRow.PROJECTION);
		// The activity manages the cursor's deactivate and requery across its own lifecycle.
		startManagingCursor(cursor);
		listview.setAdapter((adapter = new ContactsAdapter(this, cursor, true)));
		// An empty table asks ContactService to refresh; with auto_requery the list can then pick
		// up rows that arrive later.
		if (cursor.getCount() == 0) ContactService.force_refresh(this);
		listview.setOnScrollListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contacts, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) db.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
		// id is the row's _id column, which the adapter supplies, narrowed to int for the table
		// lookup.
		Contact contact = Database.ContactsTable.contact((int) id);
		if (contact != null) {
			if (mode == MODE_PICK_A_CONTACT) {
				Intent result_intent = new Intent();
				result_intent.putExtra("contact", contact);
				result_intent.putExtra("grid_index", grid_index);
				// The caller reads "contact" and "grid_index" back from this intent.
				setResult(RESULT_OK, result_intent);
				finish();
			} else if (mode == MODE_ALL_CONTACTS) {
				// profile_intent can return null, in which case the click does nothing.
				Intent profile = contact.profile_intent();
				if (profile != null) {
					profile.putExtra("contact_id", (int)id);
					startActivity(profile);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.MENU_ID_REFRESH: {
				ContactService.force_refresh(this);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int first_visible, int visible_count, int total_count) {
		long now = System.currentTimeMillis();
		// Limits scroll-driven avatar loading to one run per 500 ms. For example, after a run at
		// t, a scroll event at t+300 is skipped and one at t+501 starts a new run.
		if (now - last_scroll_refresh > 500) {
			last_scroll_refresh = now;
			update_avatars();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scroll_state) {
		// Catches rows that settled after the last throttled run.
		if (scroll_state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) update_avatars();
	}

	@Override
	public void onWindowFocusChanged(boolean has_focus) {
		if (has_focus) update_avatars();
		super.onWindowFocusChanged(has_focus);
	}
}
