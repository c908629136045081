/*
 * Shows a 3×4 grid of favourite contacts that is saved to a file in onPause and restored in
 * onCreate. When no saved file loads, it falls back to contacts built from the accounts
 * AccountManager reports as usable. In standard mode, tapping an empty cell starts
 * ContactsListActivity to pick a contact for it, tapping a filled cell opens its profile, and the
 * context menu edits or clears a cell. In pick mode, cells whose type is not in projection are
 * faded, and tapping a filled cell returns its contact to the caller. grid_index travels from
 * pick_contact through ContactsListActivity and back to onActivityResult to choose the cell to
 * fill.
 */
package nu.welriza.moondeck.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import nu.welriza.moondeck.contacts.Contact;
import nu.welriza.moondeck.contacts.ContactList;
import nu.welriza.moondeck.contacts.ContactView;
import nu.welriza.moondeck.net.AccountManager;

public class ContactsPadActivity extends GeneratedContactsPadActivity implements View.OnClickListener {
	public static final String CONTACTS_PAD_PATH = "contacts_pad.ser";
	public static final int MENU_CLEAR = 2;
	public static final int MENU_EDIT = 1;
	/**
	 * Modes of this activity's own "mode" extra; they differ from ContactsListActivity's mode
	 * values.
	 */
	public static final int MODE_PICK_A_CONTACT = 2;
	public static final int MODE_STANDARD = 1;
	public static final int REQUEST_PICK_CONTACT = 6767;
	/**
	 * Cells in grid order, so a cell's index here is the grid_index sent to and returned by
	 * ContactsListActivity.
	 */
	ArrayList<ContactView> contact_views = new ArrayList<ContactView>();
	/**
	 * Set in onCreateContextMenu and read when a context item is chosen.
	 */
	ContactView selected_cv;
	int mode;
	/**
	 * Contact types allowed in pick mode; forwarded to ContactsListActivity so that it lists only
	 * those types.
	 */
	ArrayList<Integer> projection = new ArrayList<Integer>();

	/**
	 * Adds one contact for each account that AccountManager reports as usable, in the order
	 * Twitter, Facebook, then Foursquare.
	 */
	private ContactList load_defaults() {
		ContactList list = new ContactList();
		if (AccountManager.can_tweet()) list.add(new Contact(AccountManager.twt));
		if (AccountManager.can_fb()) list.add(new Contact(AccountManager.fb));
		if (AccountManager.can_4sq()) list.add(new Contact(AccountManager.fsq));
		return list;
	}

	/**
	 * Returns null when the file is missing or holds an unknown class, which makes load_contacts
	 * fall back to load_defaults.
	 */
	private ContactList load_from_storage() {
		ContactList top_contacts = new ContactList();
		try {
			top_contacts.load(CONTACTS_PAD_PATH);
			top_contacts.sync_with_db();
		} catch (FileNotFoundException e) {
			top_contacts = null;
		} catch (ClassNotFoundException e) {
			top_contacts = null;
		}
		return top_contacts;
	}

	/**
	 * Rebuilds the list from the cells in grid order via super_add, so the saved order follows the
	 * grid.
	 */
	private void save_to_storage() {
		ContactList top_contacts = new ContactList();
		for (ContactView cv : contact_views) {
			top_contacts.super_add(cv.contact);
		}
		top_contacts.save(CONTACTS_PAD_PATH);
	}

	/**
	 * Ends this activity, handing the contact back to whoever started it for a result.
	 */
	public void attach_contact(Contact contact) {
		Intent intent = new Intent();
		intent.putExtra("contact", contact);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void handle_intent() {
		Intent intent = getIntent();
		if (intent != null) {
			mode = intent.getIntExtra("mode", MODE_STANDARD);
			@SuppressWarnings("unchecked")
			ArrayList<Integer> types = (ArrayList<Integer>) intent.getSerializableExtra("projection");
			if (types != null) projection = types;
		}
	}

	ContactList load_contacts() {
		ContactList top_contacts = load_from_storage();
		if (top_contacts == null) top_contacts = load_defaults();
		return top_contacts;
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		super.onActivityResult(request_code, result_code, data);
		// In standard mode the returned grid_index picks the cell; -1 (no cell requested) or an
		// out-of-range value is ignored. In pick mode the contact is passed straight on to this
		// activity's caller.
		if (request_code == REQUEST_PICK_CONTACT && result_code == Activity.RESULT_OK) {
			Contact contact = (Contact) data.getSerializableExtra("contact");
			if (mode == MODE_STANDARD) {
				int index = data.getIntExtra("grid_index", -1);
				if (index >= 0 && index < contact_views.size()) contact_views.get(index).set_contact(contact);
			} else if (mode == MODE_PICK_A_CONTACT) {
				attach_contact(contact);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view instanceof ContactView) {
			ContactView cv = (ContactView) view;
			// An empty cell in pick mode matches no branch, though faded cells never get this
			// listener anyway.
			if (cv.contact == null && mode == MODE_STANDARD) pick_contact(cv);
			else if (cv.contact != null && mode == MODE_STANDARD) show_contact(cv.contact);
			else if (cv.contact != null && mode == MODE_PICK_A_CONTACT) attach_contact(cv.contact);
		} else if (view == all_friends()) {
			// In standard mode the full list opens for browsing, with no result expected; in pick
			// mode it is used to choose any contact.
			if (mode == MODE_STANDARD) {
				Intent intent = new Intent(this, ContactsListActivity.class);
				intent.putExtra("mode", ContactsListActivity.MODE_ALL_CONTACTS);
				startActivity(intent);
			} else if (mode == MODE_PICK_A_CONTACT) {
				pick_contact(null);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			pick_contact(selected_cv);
			break;
		case MENU_CLEAR:
			selected_cv.clear();
			break;
		}
		// Returns true for any item, including ids this activity did not add.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle_intent();
		setup_ui();
		// Moves initial focus onto the all-friends row instead of the profile lookup field.
		all_friends().setFocusable(true);
		all_friends().setFocusableInTouchMode(true);
		all_friends().requestFocus();
		if (!App.hdpi) table_layout().setPadding(0, 0, 0, 0);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info) {
		// Edit and Clear are offered only in standard mode, but the pressed cell is recorded in
		// every mode.
		if (mode == MODE_STANDARD) {
			menu.add(0, MENU_EDIT, 1, "Edit");
			menu.add(0, MENU_CLEAR, 2, "Clear");
		}
		selected_cv = (ContactView) view;
		super.onCreateContextMenu(menu, view, menu_info);
	}

	@Override
	protected void onPause() {
		// Saves the grid before the activity can be stopped, so edits made here survive a restart.
		save_to_storage();
		super.onPause();
	}

	public void pick_contact(ContactView cv) {
		Intent intent = new Intent(this, ContactsListActivity.class);
		// indexOf gives the cell's grid position; with no cell, no grid_index is sent and the
		// result comes back as -1.
		if (cv != null) intent.putExtra("grid_index", contact_views.indexOf(cv));
		intent.putExtra("mode", ContactsListActivity.MODE_PICK_A_CONTACT);
		intent.putExtra("projection", projection);
		startActivityForResult(intent, REQUEST_PICK_CONTACT);
	}

	/**
	 * Cell width leaves a margin of half of 28 dp on each side. For example, on a 480-pixel-wide
	 * screen where App.dp(28) is 42, each cell is 480/4 − 42 = 78 px wide with 21 px on each side,
	 * which fills 120 px per column.
	 */
	void populate_grid_view(ArrayList<Contact> top_contacts) {
		TableLayout table_layout = table_layout();
		TableRow row = null;
		int twenty_eight_dp = App.dp(28);
		int rows = 3;
		int columns = 4;
		int view_margin = twenty_eight_dp/2;
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screen_width = display.getWidth();
		int view_width = (screen_width/columns) - twenty_eight_dp;
		for (int i = 0; i < (rows)*(columns); i++) {
			// Starts a new TableRow every 4 cells, giving 3 rows.
			if ((i % columns) == 0) {
				row = new TableRow(this);
				table_layout.addView(row);
			}
			ContactView cv = new ContactView(this);
			// The cell is added before its layout params are read, so that the row has given it
			// TableRow.LayoutParams to adjust below.
			row.addView(cv);
			registerForContextMenu(cv);
			contact_views.add(cv);
			Contact contact = null;
			// Contacts beyond the twelfth are not shown; missing ones leave empty cells.
			if (i < top_contacts.size()) contact = top_contacts.get(i);
			cv.set_contact(contact);
			// Faded cells get no click listener, so they cannot be picked.
			if (mode == MODE_PICK_A_CONTACT && (contact == null || !projection.contains(Integer.valueOf(contact.type)))) {
				cv.fade_out();
			} else {
				cv.setOnClickListener(this);
			}
			TableRow.LayoutParams layout_params = (TableRow.LayoutParams) cv.getLayoutParams();
			layout_params.leftMargin = view_margin;
			layout_params.rightMargin = view_margin;
			layout_params.width = view_width;
			layout_params.height = App.dp(163);
			layout_params.topMargin = 5;
		}
	}

	public void setup_ui() {
		populate_grid_view(load_contacts());
		all_friends().setOnClickListener(this);
		profile_lookup().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int key_code, KeyEvent event) {
				// Acts on the key-down of Enter, consumes it, and clears the field after opening
				// the typed user's screen.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
					String dm_screen_name = profile_lookup().getText().toString();
					Intent intent = TwitterUserActivity.intent(dm_screen_name, AccountManager.twt);
					startActivity(intent);
					profile_lookup().setText("");
					return true;
				}
				return false;
			};
		});
	}

	public void show_contact(Contact contact) {
		Intent intent = contact.profile_intent();
		// profile_intent may be null, in which case nothing opens.
		if (intent != null) {
			startActivity(intent);
		}
	}
}
