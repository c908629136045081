/*
 * Runs the compose screen for tweets, replies, direct messages, retweets and check-ins, keeping
 * everything the user edits in one Composition held in comp. onCreate builds comp from one of
 * three sources: a failed post's task, the launching intent (which may also carry shared media or
 * text), or the saved instance state. For intent launches, a matching static draft may then
 * replace comp, and comp is pushed into the editor and account picker. An anonymous LocationHelper
 * writes GPS fixes into comp until accuracy falls below 100 m or a 60 s timer ends the session.
 * Picked, captured or shared files go to pending_files with a placeholder link added to the text,
 * and sending trims the files the text no longer links before running a CompositionTask. The order
 * in onCreate matters: the text watcher and location_helper must exist before
 * handle_intent_or_restore uses them.
 */
package nu.welriza.moondeck.compose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.ContactsPadActivity;
import nu.welriza.moondeck.app.GeneratedComposeActivity;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.contacts.Contact;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.util.LocationHelper;
import nu.welriza.moondeck.util.MediaScannerTask;
import nu.welriza.moondeck.widget.CashRegister;
import nu.welriza.moondeck.widget.PlacesAdapter;

public class ComposeActivity extends GeneratedComposeActivity {
	/**
	 * has_desired_accurcy compares against this with a strict less-than, so an accuracy of exactly
	 * 100 still counts as not good enough, while the 99 the timeout writes counts as good.
	 */
	static final int DESIRED_LOCATION_ACCURACY = 100;
	/**
	 * Delay in milliseconds of the timeout that startListening posts for each listening session.
	 */
	static final long GPS_TIMEOUT = 60000L;
	/**
	 * These request codes route results in onActivityResult; REQUEST_PLACE is only checked there
	 * for a cancelled result, and REQUEST_GEO is the one whose OK result carries a place.
	 */
	static final int REQUEST_ATTACH_PHOTO = 1337;
	static final int REQUEST_CAPTURE_PHOTO = 1338;
	static final int REQUEST_CONTACT = 1340;
	static final int REQUEST_GEO = 1341;
	static final int REQUEST_PLACE = 1339;

	/**
	 * These drafts are static, so they outlive the activity for as long as the process lives.
	 * There is one slot for each of the tweet, reply and DM modes.
	 */
	private static Composition.TwitterReply draft_reply;
	private static Composition.DirectMessage draft_dm;
	private static Composition draft_tweet;
	/**
	 * Only really_send sets this, so a sent composition empties its mode's draft slot when the
	 * activity finishes instead of being stored again.
	 */
	private boolean clean_draft = false;

	/**
	 * The composition being edited; load_draft_comp and old_style_rt may replace the object, so
	 * handlers always read the field rather than keeping a reference.
	 */
	Composition comp;
	CounterTextWatcher counter_text_watcher;
	/**
	 * One of the ComposeIntent MODE_ constants, read from the intent or the saved state; it picks
	 * the draft slot and the controls setupUi hides or locks.
	 */
	int mode;
	/**
	 * Set by enable_gps and cleared by disable_gps; onResume restarts listening only when it is
	 * set, and locationFetched drops fixes when it is clear.
	 */
	public boolean gps_enabled = false;
	LocationHelper location_helper = null;
	/**
	 * The watcher reads comp through comp(), so it keeps seeing the current composition after comp
	 * is swapped; lock and unlock bracket the code's own text edits in onActivityResult and the
	 * photo service dialog.
	 */
	PictureTextWatcher yfrog_text_watcher = new PictureTextWatcher(this) {
		@Override
		public Composition comp() {
			return ComposeActivity.this.comp;
		}
	};

	@Override
	protected void onDestroy() {
		// A configuration change destroys the activity without finishing it and goes through
		// onSaveInstanceState instead, so drafts are stored only when the screen is really closed.
		if (isFinishing()) {
			if (comp != null) {
				// Editor text and picker selection are copied into comp first so the stored draft
				// matches what was on screen.
				comp.accounts = cashregister().selected_accounts();
				comp.text = tweet().getEditableText().toString();
			}
			save_draft_comp();
		}
		super.onDestroy();
	}

	/**
	 * Swaps comp for the stored draft of the current mode only when the draft is for the same
	 * target. For tweets, the new comp must be empty. For replies, both ids must be positive and
	 * equal with matching reply_all state, or else the at strings must be equal. For DMs, the uids
	 * must be positive and equal, or else the screen names must be equal.
	 */
	private void load_draft_comp() {
		switch (mode) {
			// A launch that brings its own non-empty text keeps it and ignores the tweet draft.
			case ComposeIntent.MODE_TWEET :
				if (draft_tweet != null && (comp == null || comp.text == null || comp.text.length() == 0)) {
					comp = draft_tweet;
				}
				break;
			case ComposeIntent.MODE_REPLY :
				if (draft_reply != null && comp != null && comp instanceof Composition.TwitterReply) {
					if (((Composition.TwitterReply) comp).id > 0 && draft_reply.id > 0) {
						boolean prev_all_null = draft_reply.reply_all == null;
						boolean comp_all_null = ((Composition.TwitterReply) comp).reply_all == null;
						// True when reply_all is null in both or set in both; for example, comp id
						// 5 with no reply_all and a draft for id 5 with a reply_all do not match,
						// so a plain reply never picks up a reply-all draft.
						boolean all_same_state = !(comp_all_null ^ prev_all_null);
						if (((Composition.TwitterReply) comp).id == draft_reply.id && all_same_state) {
							comp = draft_reply;
							ensure_draft_reply_has_text();
						}
					} else {
						if (((Composition.TwitterReply) comp).at != null && draft_reply.at != null) {
							if (((Composition.TwitterReply) comp).at.equals(draft_reply.at)) {
								comp = draft_reply;
								ensure_draft_reply_has_text();
							}
						}
					}
				}
				break;
			case ComposeIntent.MODE_DM :
				// After a uid match, the break skips the screen name check; when neither uid
				// matches, the screen names decide.
				if (draft_dm != null && comp != null && comp instanceof Composition.DirectMessage) {
					if (((Composition.DirectMessage) comp).uid > 0 && draft_dm.uid > 0
							&& ((Composition.DirectMessage) comp).uid == draft_dm.uid) {
						comp = draft_dm;
						break;
					}
					if (((Composition.DirectMessage) comp).screen_name != null && draft_dm.screen_name != null) {
						if (((Composition.DirectMessage) comp).screen_name.equals(draft_dm.screen_name)) {
							comp = draft_dm;
						}
					}
				}
				break;
			default :
				break;
		}
	}

	private void ensure_draft_reply_has_text() {
		if (comp != null && comp.text != null && draft_reply.reply_all != null
				&& !comp.text.startsWith(draft_reply.reply_all)) {
			comp.text = draft_reply.reply_all;
		} else if (comp != null && comp.text != null && draft_reply.at != null
				&& !comp.text.startsWith(draft_reply.at)) {
			comp.text = draft_reply.at;
		}
	}

	/**
	 * Runs only from onDestroy when finishing, and writes comp into the current mode's slot or,
	 * after a send, empties that slot.
	 */
	private void save_draft_comp() {
		switch (mode) {
			case ComposeIntent.MODE_TWEET :
				if (clean_draft) {
					draft_tweet = null;
				} else {
					// In tweet mode a null comp clears the stored draft. Reply and DM modes keep
					// the previous draft when comp is of another type.
					draft_tweet = comp;
				}
				break;
			case ComposeIntent.MODE_REPLY :
				if (clean_draft) {
					draft_reply = null;
				} else {
					if (comp != null && comp instanceof Composition.TwitterReply) {
						draft_reply = (Composition.TwitterReply) comp;
					}
				}
				break;
			case ComposeIntent.MODE_DM :
				if (clean_draft) {
					draft_dm = null;
				} else {
					if (comp != null && comp instanceof Composition.DirectMessage) {
						draft_dm = (Composition.DirectMessage) comp;
					}
				}
				break;
			default :
				break;
		}
	}

	@Override
	protected void onPause() {
		// Listening stops while paused; onResume starts it again when gps_enabled is still set.
		location_helper.stopListening();
		super.onPause();
	}

	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		// In landscape the location row shows its icon without text; every setter below checks the
		// same condition.
		if (dont_show_location_text()) {
			location().setText("");
		}
		// The watcher is created here, before handle_intent_or_restore restores its
		// longer_toast_shown flag and before setupUi calls determine_text_mode on it.
		tweet().addTextChangedListener(
				counter_text_watcher = new CounterTextWatcher(this, tweet(), count(), cashregister()));
		tweet().addTextChangedListener(yfrog_text_watcher);
		// Each fix taken while gps_enabled is set overwrites comp's coordinates and refreshes the
		// label, and listening ends once the fix is more accurate than 100 m.
		location_helper = new LocationHelper(this) {
			@Override
			protected void locationFetched(Location location) {
				try {
					if (gps_enabled) {
						float accuraccy = location.getAccuracy();
						// The accuracy is truncated to int, so a reported 0, or anything under 1
						// m, leaves comp.accuraccy as it was while the coordinates still update.
						if (((int) accuraccy) != 0)
							comp.accuraccy = accuraccy;
						comp.lat = (float) location.getLatitude();
						comp.lon = (float) location.getLongitude();
						update_location_text();
						if (has_desired_accurcy()) {
							stopListening();
						}
					}
				} catch (NullPointerException e) {
					// Ignore.
				}
			}

			// The timer of the latest listening session; a new session cancels the one before.
			final Handler timer = new Handler();
			Runnable timeout;

			@Override
			public void startListening() {
				// Every call that passes this check posts a new 60 s timer, for example on each
				// onResume while gps_enabled is set, and removes the earlier one.
				if (has_desired_accurcy() == false) {
					// The deadline is captured per session, so the check in run compares against
					// this session's start and not a later one.
					final long timeout_at = System.currentTimeMillis() + GPS_TIMEOUT;
					timer.removeCallbacks(timeout);
					timer.postDelayed(timeout = new Runnable() {
						public void run() {
							try {
								long now = System.currentTimeMillis();
								// The run counts as the real timeout when it comes within 2 s of
								// the deadline or after it; for example, a run at 59 000 ms of a
								// 60 000 ms session differs by 1 000 and stops listening.
								if (Math.abs(timeout_at - now) < 2000 || now > timeout_at) {
									stopListening();
									if (comp != null && comp.lat != null && comp.lon != null) {
										// When there are coordinates but no good accuracy, 99 is
										// written, so has_desired_accurcy turns true and later
										// startListening calls, such as on resume, no longer start
										// listening.
										if (comp.accuraccy == null || comp.accuraccy > DESIRED_LOCATION_ACCURACY) {
											comp.accuraccy = Float.valueOf(DESIRED_LOCATION_ACCURACY - 1);
										}
									}
								}
							} catch (Exception e) {
								// Ignore.
							}
						}
					}, GPS_TIMEOUT);
					// Once comp holds an accuracy under 100 m, this method does nothing, so
					// neither a timer nor listening is started.
					super.startListening();
				}
			}
		};
		// This must come before setupUi, which branches on the mode and comp set here.
		handle_intent_or_restore(saved_instance_state);
		setupUi();
	}

	boolean dont_show_location_text() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	void handle_intent_or_restore(Bundle saved_instance_state) {
		// A fresh start happens whenever the bundle lacks "comp", which onSaveInstanceState leaves
		// out when comp was null.
		if (saved_instance_state == null || saved_instance_state.containsKey("comp") == false) {
			mode = getIntent().getIntExtra("mode", ComposeIntent.MODE_TWEET);
			if (!getIntent().getBooleanExtra("failed_post", false)) {
				comp = ComposeIntent.resolve(getIntent());
				// An account extra preselects only that account, though load_details_from_comp may
				// later override it with the composition's own accounts.
				if (getIntent().hasExtra("account")) {
					AccountManager.Account account = (AccountManager.Account) getIntent().getSerializableExtra(
							"account");
					if (account != null) {
						ArrayList<AccountManager.Account> as = new ArrayList<AccountManager.Account>();
						as.add(account);
						cashregister().set_selected_accounts(as);
					}
				}
				comp.geotag = getIntent().getBooleanExtra("geotag", false);
				if (comp.geotag) {
					comp.lat = getIntent().getFloatExtra("lat", 666);
					comp.lon = getIntent().getFloatExtra("lon", 666);
				}
			} else {
				// A failed post is reopened as it was: its failure entry and notification are
				// cleared, and drafts are not consulted.
				CompositionTask task = (CompositionTask) getIntent().getSerializableExtra("task");
				task.remove_from_failures();
				task.dismiss_notification();
				comp = task.comp;
			}
			String action = getIntent().getAction();
			// Ordinary launches may restore a draft and then apply its accounts and location;
			// share launches skip drafts and add the shared content to the intent's composition.
			if (action == null || !action.equals(Intent.ACTION_SEND)) {
				if (!getIntent().getBooleanExtra("failed_post", false)) {
					load_draft_comp();
				}
				load_details_from_comp();
			} else if (action.equals(Intent.ACTION_SEND)) {
				Intent intent = getIntent();
				String type = intent.getType();
				if (type != null) {
					// Shared image or video becomes a pending file plus a placeholder link at the
					// end of the text, separated by one space; for example, "hi" becomes "hi "
					// plus the link plus a trailing space.
					if ((type.startsWith("image") || type.startsWith("video")) && intent.hasExtra(Intent.EXTRA_STREAM)) {
						Bundle extras = intent.getExtras();
						Uri photo_uri = (Uri) extras.get(Intent.EXTRA_STREAM);
						String photo_path = mediaUriToFilepath(photo_uri);
						// A null path (no stream URI, no DATA row, a path inside the app's data
						// directory or a SecurityException) leaves the text unchanged and attaches
						// nothing.
						if (photo_path != null) {
							String tweet_text = tweet().getText().toString();
							if (!tweet_text.endsWith(" ") && tweet_text.length() > 0) {
								tweet_text += " ";
							}
							tweet_text += Composition.DUMMY_PICTURE_LINK() + " ";
							tweet().setText(tweet_text);
							tweet().setSelection(tweet_text.length());
							photo_toast();
							comp.pending_files.add(photo_path);
							comp.text = tweet_text;
						}
					} else if (type.startsWith("text")) {
						if (intent.hasExtra(Intent.EXTRA_TEXT)) {
							Bundle extras = intent.getExtras();
							String shared_text = extras.getString(Intent.EXTRA_TEXT);
							// Shared text replaces the composition text outright rather than
							// appending.
							comp.text = shared_text;
							tweet().setText(comp.text);
						}
					}
				}
			}
		} else {
			// Restored state: a saved place restores the place styling, otherwise GPS is switched
			// on again if it was on, which also starts listening for new fixes.
			mode = saved_instance_state.getInt("mode", ComposeIntent.MODE_TWEET);
			comp = (Composition) saved_instance_state.getSerializable("comp");
			if (comp.place != null) {
				add_place_to_layout(comp);
			} else {
				boolean gps_enabled = saved_instance_state.getBoolean("gps_enabled", false);
				if (gps_enabled) {
					this.gps_enabled = true;
					enable_gps();
				}
			}
			generated_path = saved_instance_state.getString("generated_path");
			// Restores the values written by onSaveInstanceState; generated_path comes back so a
			// camera result that arrives after recreation still finds its file.
			counter_text_watcher.longer_toast_shown = saved_instance_state.getBoolean("longer_toast_shown");
			tweet().set_shortening_enabled(saved_instance_state.getBoolean("shortening_enabled"));
			tweet().set_shortening_cache(saved_instance_state.getSerializable("shortening_cache"));
		}
		if (comp.title != null) {
			title().setText(comp.title);
			title().setVisibility(View.VISIBLE);
		}
		// Every path ends by loading comp.text into the editor; the cursor moves to the end only
		// on a fresh start, and not for a retweet.
		tweet().setText(comp.text);
		if (saved_instance_state == null) {
			if (comp.text != null && !(comp instanceof Composition.Retweet)) {
				tweet().setSelection(comp.text.length());
			}
		}
	}

	/**
	 * Pushes a restored draft's accounts and location into the screen; a place wins over bare
	 * coordinates, and bare coordinates turn GPS on to fetch fresh fixes.
	 */
	private void load_details_from_comp() {
		if (comp != null) {
			if (comp.accounts != null) {
				cashregister().set_selected_accounts(comp.accounts);
			}
			if (comp.place != null) {
				add_place_to_layout(comp);
			} else if (comp.lat != null && comp.lon != null) {
				enable_gps();
			}
		}
	}

	/**
	 * Switches the location row to its place style, showing the remove button instead of the GPS
	 * button; the place name appears only in portrait.
	 */
	private void add_place_to_layout(Composition comp) {
		if (comp != null && comp.place != null) {
			if (dont_show_location_text() == false) {
				location().setText(comp.place.name());
			}
			Drawable bgd = getResources().getDrawable(R.drawable.iconcompose_location_foursquare);
			location().setCompoundDrawablesWithIntrinsicBounds(bgd, null, null, null);
			location_bg().setBackgroundResource(R.drawable.button_style_down);
			remove_location().setVisibility(View.VISIBLE);
			gps().setVisibility(View.GONE);
		}
	}

	void setupUi() {
		/*
		 * Hide the account picker when there is only one account.
		 */
		if (AccountManager.count() == 1) {
			cashregister().setVisibility(View.GONE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tweet().getLayoutParams();
			layoutParams.topMargin = 8;
		}
		// more() may return null, so its listener is attached only when the view exists; a click
		// just hides the keyboard.
		if (more() != null) {
			more().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(tweet().getWindowToken(), 0);
				}
			});
		}
		// Retweet mode starts with the text grey and the editing controls disabled. Focusing the
		// text or title converts the retweet through old_style_rt, and the conversion happens at
		// once when the "protected" extra is set.
		if (mode == ComposeIntent.MODE_RETWEET) {
			// Focus is parked on the add_contact view, made focusable for this, so the text fields
			// do not start focused and trigger the conversion on their own.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			add_contact().setFocusable(true);
			add_contact().setFocusableInTouchMode(true);
			add_contact().requestFocus();
			tweet().setTextColor(Color.GRAY);
			count().setVisibility(View.INVISIBLE);
			location().setEnabled(false);
			add_contact().setEnabled(false);
			add_picture().setEnabled(false);
			camera().setEnabled(false);
			View.OnFocusChangeListener text_focus_listener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					old_style_rt();
				}
			};
			if (comp instanceof Composition.Retweet) {
				if (getIntent().getBooleanExtra("protected", false)) {
					old_style_rt();
				}
			}
			tweet().setOnFocusChangeListener(text_focus_listener);
			title().setOnFocusChangeListener(text_focus_listener);
			// When the retweeting extra names a Twitter account, the editor is focused after its
			// focus listener is attached, so the focus listener runs and converts the retweet at
			// once.
			if (AccountManager.is_twitter(getIntent().getStringExtra("retweeting"))) {
				tweet().requestFocus();
			}
		}
		switch (mode) {
			// Direct messages hide the Google, Facebook and Foursquare cards in the picker.
			case ComposeIntent.MODE_DM : {
				cashregister().hide(AccountManager.Account.google);
				cashregister().hide(AccountManager.Account.facebook);
				cashregister().hide(AccountManager.Account.foursquare);
				break;
			}
			// Only the Foursquare cards remain, and they are switched on and locked so they
			// cannot be changed.
			case ComposeIntent.MODE_CHECKIN : {
				cashregister().hide(AccountManager.Account.google);
				cashregister().hide(AccountManager.Account.facebook);
				cashregister().hide(AccountManager.Account.twitter);
				cashregister().setEnabled(false);
				for (CashRegister.Card card : cashregister().find(AccountManager.Account.foursquare)) {
					card.setOn(true);
					card.setEnabled(false);
				}
				break;
			}
			default :
				break;
		}
		add_picture().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks an image through ACTION_PICK; the chosen URI is resolved to a file path in
				// onActivityResult under REQUEST_ATTACH_PHOTO.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent, REQUEST_ATTACH_PHOTO);
			}
		});
		camera().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera writes to a fresh path that photo_capture_path also stores in
				// generated_path; if the directory cannot be made, no camera is launched.
				Intent get_pic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String photo_path = photo_capture_path();
				if (photo_path != null) {
					get_pic.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photo_path)));
					startActivityForResult(get_pic, REQUEST_CAPTURE_PHOTO);
				}
			}
		});
		send_btn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		add_contact().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contact pad is limited to Twitter contacts through the projection list and
				// opened in pick mode.
				ArrayList<Integer> p = new ArrayList<Integer>();
				p.add(Contact.TYPE_TWITTER);
				Intent intent = new Intent(ComposeActivity.this, ContactsPadActivity.class);
				intent.putExtra("projection", p);
				intent.putExtra("mode", ContactsPadActivity.MODE_PICK_A_CONTACT);
				startActivityForResult(intent, REQUEST_CONTACT);
			}
		});
		remove_location().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the place and coordinates together; disable_gps also clears the accuracy,
				// so the next GPS session starts over.
				remove_location().setVisibility(View.GONE);
				if (gps_enabled) {
					disable_gps();
				}
				comp.place = null;
				comp.lat = null;
				comp.lon = null;
				if (dont_show_location_text() == false) {
					location().setText("Location");
				}
				Drawable bgd = getResources().getDrawable(R.drawable.iconcompose_location);
				location().setCompoundDrawablesWithIntrinsicBounds(bgd, null, null, null);
				location_bg().setBackgroundResource(R.drawable.grey_button);
				gps().setVisibility(View.VISIBLE);
			}
		});
		gps().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enable_gps();
			}
		});
		send_btn().setHapticFeedbackEnabled(true);
		// Runs after mode-specific setup so the counter sees the final state of the editor and
		// picker.
		counter_text_watcher.determine_text_mode();
	}

	/**
	 * Converts a Retweet through become_old_style, reloads the editor with the result and
	 * re-enables the controls disabled in retweet mode; the editor's focus listener is removed so
	 * focusing it again does not reload the text.
	 */
	void old_style_rt() {
		if (comp instanceof Composition.Retweet) {
			comp = ((Composition.Retweet) comp).become_old_style();
		}
		tweet().setText(comp.text);
		tweet().setTextColor(Color.WHITE);
		tweet().setOnFocusChangeListener(null);
		count().setVisibility(View.VISIBLE);
		location().setEnabled(true);
		add_contact().setEnabled(true);
		add_picture().setEnabled(true);
		camera().setEnabled(true);
		title().setVisibility(View.GONE);
	}

	private void toast(String text) {
		Toast toast = Toast.makeText(ComposeActivity.this, text, Toast.LENGTH_LONG);
		// Shown near the top, 200 dp down, with a long duration.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, App.dp(200));
		toast.show();
	}

	/**
	 * A null accuracy, or no comp, counts as not accurate enough.
	 */
	boolean has_desired_accurcy() {
		if (comp != null && comp.accuraccy != null && comp.accuraccy < DESIRED_LOCATION_ACCURACY) {
			return true;
		}
		return false;
	}

	void update_location_text() {
		if (dont_show_location_text() == false) {
			if (comp != null && comp.lat != null && comp.lon != null) {
				// Locale.US keeps the decimal point a dot; for example, 52.37021 and 4.89517 show
				// as "52.3702:4.8952".
				String text = String.format(Locale.US, "%.4f:%.4f", comp.lat, comp.lon);
				location().setText(text);
			}
		}
	}

	@Override
	protected void onResume() {
		if (gps_enabled) {
			location_helper.startListening();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle out_state) {
		if (comp != null) {
			// The editor text is copied into comp before serializing, since comp.text is otherwise
			// only updated on send or finish.
			comp.text = tweet().getText().toString();
			out_state.putSerializable("comp", comp);
			out_state.putInt("mode", mode);
			out_state.putBoolean("gps_enabled", gps_enabled);
			out_state.putBoolean("shortening_enabled", tweet().shortening_enabled);
			out_state.putSerializable("shortening_cache", tweet().shortening_cache);
			out_state.putBoolean("longer_toast_shown", counter_text_watcher.longer_toast_shown);
		}
		if (generated_path != null) {
			out_state.putSerializable("generated_path", generated_path);
		}
		super.onSaveInstanceState(out_state);
	}

	/**
	 * Stops listening, clears the coordinates and accuracy and restores the GPS button, so
	 * has_desired_accurcy is false again afterwards.
	 */
	public void disable_gps() {
		location_helper.stopListening();
		gps_enabled = false;
		if (dont_show_location_text() == false) {
			location().setText("Location");
		}
		location_bg().setBackgroundResource(R.drawable.grey_button);
		gps().setVisibility(View.VISIBLE);
		remove_location().setVisibility(View.GONE);
		comp.lat = null;
		comp.lon = null;
		comp.accuraccy = null;
	}

	/**
	 * Sets the flag before startListening so incoming fixes are accepted; update_location_text
	 * shows any coordinates comp already holds.
	 */
	public void enable_gps() {
		gps_enabled = true;
		Drawable bgd = getResources().getDrawable(R.drawable.iconcompose_location_on);
		location().setCompoundDrawablesWithIntrinsicBounds(bgd, null, null, null);
		location_bg().setBackgroundResource(R.drawable.button_style_down);
		gps().setVisibility(View.GONE);
		remove_location().setVisibility(View.VISIBLE);
		update_location_text();
		location_helper.startListening();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.compose, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Exactly one of the two items is visible: with shortening on and no unshortened links
		// available, only Unshorten shows; in any other case, only Shorten shows.
		boolean show_shortened = tweet().shortening_enabled && !tweet().unshortened_links_available();
		boolean show_unshortened = !show_shortened;
		menu.findItem(R.id.MENU_ID_SHORTEN).setVisible(!show_shortened);
		menu.findItem(R.id.MENU_ID_UNSHORTEN).setVisible(!show_unshortened);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids return false without reaching the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.MENU_ID_PHOTO : {
				select_photo_service();
				break;
			}
			case R.id.MENU_ID_UNSHORTEN : {
				tweet().set_shortening_enabled(false);
				break;
			}
			case R.id.MENU_ID_SHORTEN : {
				tweet().set_shortening_enabled(true);
				break;
			}
			default : {
				handled = false;
				break;
			}
		}
		return handled;
	}

	static final String[] PHOTO_SERVICES = {"yfrog", "twitpic"};

	/**
	 * Values live in the private "compose_activity" preferences; a missing key reads as an empty
	 * string.
	 */
	static String get_persistent_value(String key) {
		SharedPreferences prefs = App.context().getSharedPreferences("compose_activity",
				Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	/**
	 * A null value writes nothing; commit writes synchronously.
	 */
	static void set_persistent_value(String key, String value) {
		if (value != null) {
			SharedPreferences prefs = App.context().getSharedPreferences("compose_activity",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	/**
	 * Preselects the stored service, or index 0 when the stored value matches none. The
	 * placeholder link is read before and after the new choice is stored, and the text is
	 * rewritten only when the two differ. The watcher stays locked while the text is set.
	 */
	private void select_photo_service() {
		int selected_index = 0;
		String photo_service = get_persistent_value("photo_service");
		for (int i = 0; i < PHOTO_SERVICES.length; i++) {
			if (PHOTO_SERVICES[i].equals(photo_service)) {
				selected_index = i;
				break;
			}
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Select photo upload service");
		alert.setSingleChoiceItems(PHOTO_SERVICES, selected_index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String old_service = Composition.DUMMY_PICTURE_LINK();
				set_persistent_value("photo_service", PHOTO_SERVICES[which]);
				String new_service = Composition.DUMMY_PICTURE_LINK();
				dialog.dismiss();
				if (!old_service.equals(new_service)) {
					yfrog_text_watcher.lock();
					String tweet = tweet().getText().toString();
					String new_tweet = tweet.replaceAll(old_service, new_service);
					tweet().setText(new_tweet);
					yfrog_text_watcher.unlock();
				}
			}
		});
		alert.create().show();
	}

	public String photo_capture_path() {
		// The name holds the time in whole seconds, for example "p_1234567.jpg", under
		// Pictures/MoonDeck on external storage.
		String photo_filename = "p_" + System.currentTimeMillis() / 1000 + ".jpg";
		File photo_dir = new File(Environment.getExternalStorageDirectory() + "/Pictures/MoonDeck");
		String photo_dir_path = null;
		// mkdirs is false when the directory already exists, so exists covers that case; when both
		// fail, null is returned and generated_path keeps its previous value.
		if (photo_dir.mkdirs() || photo_dir.exists()) {
			generated_path = photo_dir.getAbsolutePath() + "/" + photo_filename;
			photo_dir_path = generated_path;
		}
		return photo_dir_path;
	}

	String generated_path;

	/**
	 * Counts non-overlapping occurrences of every PIC_LINKS entry in the text, and when there are
	 * more pending files than links, drops files from the front. For example, three files and one
	 * link leave only the last file.
	 */
	void pic_links_check(Composition comp) {
		String text = comp.text;
		int pics_in_text = 0;
		for (String pic_link : Composition.PIC_LINKS) {
			int pos = 0;
			int found = 0;
			while (found != -1 && pos < text.length()) {
				// found is relative to the substring, so pos moves past the match by found plus
				// the link length; in "a X b X" with link "X", pos goes 0, 3, 7 and two matches
				// are counted.
				found = text.substring(pos).indexOf(pic_link);
				if (found != -1) {
					pics_in_text += 1;
					pos += pic_link.length() + found;
				}
			}
		}
		if (comp.pending_files != null && comp.pending_files.size() > pics_in_text) {
			int pics_to_remove = comp.pending_files.size() - pics_in_text;
			ListIterator<String> i = comp.pending_files.listIterator();
			while (i.hasNext() && pics_to_remove > 0) {
				i.next();
				i.remove();
				pics_to_remove -= 1;
			}
		}
	}

	/**
	 * Accounts and text are captured and files trimmed before the task runs; clean_draft must be
	 * set before finish so onDestroy empties the draft slot.
	 */
	void really_send() {
		comp.accounts = cashregister().selected_accounts();
		comp.text = tweet().getEditableText().toString();
		pic_links_check(comp);
		CompositionTask task = new CompositionTask(comp);
		task.execute();
		clean_draft = true;
		finish();
	}

	void send() {
		/*
		 * Ask for confirmation when a reply is addressed to one of the
		 * selected accounts.
		 */
		boolean replying_to_myself = false;
		// Only Twitter accounts are checked, by whether at starts with "@" followed by the
		// account's screen name.
		if (comp instanceof Composition.TwitterReply) {
			Composition.TwitterReply reply = (Composition.TwitterReply) comp;
			for (AccountManager.Account a : cashregister().selected_accounts()) {
				if (a.type == AccountManager.Account.twitter) {
					if (reply.at != null && reply.at.startsWith("@" + a.screen_name)) {
						replying_to_myself = true;
						break;
					}
				}
			}
		}
		if (replying_to_myself == false) {
			really_send();
		} else {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Do you really want to reply to yourself?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("Reply", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							really_send();
						}
					}).setNegativeButton("Cancel", null).show();
		}
	}

	/**
	 * file URIs have their prefix stripped; other URIs are queried for the DATA column, whose
	 * first row is read at index 0 because the projection has only that column. Paths inside the
	 * app's data directory are refused and a SecurityException yields null.
	 */
	private String mediaUriToFilepath(Uri media_uri) {
		if (media_uri == null) {
			return null;
		} else {
			try {
				if (media_uri.toString().startsWith("file://")) {
					String file_path = media_uri.toString().replaceFirst("file://", "");
					return is_in_app_data_dir(file_path) ? null : file_path;
				} else {
					String[] proj = {MediaStore.MediaColumns.DATA};
					Cursor cursor = getContentResolver().query(media_uri, proj, null, null, null);
					String file_name = null;
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						int column_index = 0;
						file_name = cursor.getString(column_index);
					}
					if (cursor != null) {
						cursor.close();
					}
					if (file_name != null && is_in_app_data_dir(file_name)) {
						return null;
					}
					return file_name;

				}
			} catch (SecurityException e) {
				return null;
			}
		}
	}

	private boolean is_in_app_data_dir(String path) {
		try {
			// Canonical paths resolve ".." and symbolic links before comparing; the separator
			// suffix stops a sibling such as the data path followed by "x" from matching. An
			// IOException counts as inside, so the path is refused.
			String canonical = new File(path).getCanonicalPath();
			String data_dir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(data_dir) || canonical.startsWith(data_dir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	private void photo_toast() {
		toast("The image will upload after you tap send");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The watcher stays locked through every branch, and unlock at the end runs for OK,
		// cancelled and other results alike.
		yfrog_text_watcher.lock();
		if (resultCode == Activity.RESULT_OK) {
			boolean pic_link_required = false;
			switch (requestCode) {
				case REQUEST_GEO : {
					// A chosen place replaces GPS, so listening stops before later fixes could
					// overwrite the place's coordinates.
					if (gps_enabled)
						disable_gps();
					comp.place = (PlacesAdapter.Place) data.getSerializableExtra("place");
					comp.lat = comp.place.lat();
					comp.lon = comp.place.lon();
					add_place_to_layout(comp);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tweet().getWindowToken(), 0);
					break;
				}
				case REQUEST_ATTACH_PHOTO : {
					Uri photo_uri = data.getData();
					String picturePath = mediaUriToFilepath(photo_uri);
					if (picturePath != null) {
						// The extension is the text after the last dot, for example "png" from
						// "/a/b.png", which maps to image/png; a path with no dot yields the whole
						// path, usually an unknown type.
						String extension = picturePath.substring(picturePath.lastIndexOf('.') + 1,
								picturePath.length());
						String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						// Unknown, image and video types get a placeholder link; any other known
						// type is attached without one.
						if (type == null || type.startsWith("video") || type.startsWith("image"))
							pic_link_required = true;
						comp.pending_files.add(picturePath);
						photo_toast();
					}
					break;
				}
				case REQUEST_CAPTURE_PHOTO : {
					if (generated_path != null) {
						// The captured file is handed to MediaScannerTask and attached;
						// generated_path was set when the camera was launched.
						new MediaScannerTask(this, generated_path).execute();
						comp.pending_files.add(generated_path);
						photo_toast();
					}
					break;
				}
				case REQUEST_CONTACT : {
					Contact selected_contact = (Contact) data.getSerializableExtra("contact");
					if (selected_contact != null) {
						add_contact_to_text(selected_contact);
					}
					break;
				}
			}
			// The link is appended as for shared media: one separating space when needed, then the
			// link and a trailing space, with the cursor at the end.
			if ((requestCode == REQUEST_ATTACH_PHOTO && pic_link_required)
					|| (requestCode == REQUEST_CAPTURE_PHOTO && generated_path != null)) {
				String text = tweet().getText().toString();
				if (!text.endsWith(" ") && text.length() > 0) {
					text += " ";
				}
				text += Composition.DUMMY_PICTURE_LINK() + " ";
				tweet().setText(text);
				tweet().setSelection(text.length());
			}
		}
		// A cancelled place pick is passed as a click to the first Foursquare card.
		if (resultCode == Activity.RESULT_CANCELED) {
			if (requestCode == REQUEST_PLACE) {
				ArrayList<CashRegister.Card> cards = cashregister().find(AccountManager.Account.foursquare);
				if (cards.size() > 0) {
					cashregister().onClick(cards.get(0));
				}
			}
		}
		yfrog_text_watcher.unlock();
	}

	protected void add_contact_to_text(Contact contact) {
		if (contact != null) {
			String spliced = null;
			if (contact.type == Contact.TYPE_TWITTER) {
				spliced = "@" + contact.name + " ";
			}
			if (spliced != null) {
				ComposeEditText tweet = tweet();
				int current_pos = tweet.getSelectionStart();
				String text = tweet.getEditableText().toString();
				String first_half = text.substring(0, current_pos);
				String second_half = text.substring(current_pos, text.length());
				String new_text = first_half + spliced + second_half;
				tweet.setText(new_text);
				tweet.setSelection(current_pos + spliced.length());
			}
		}
	}
}
