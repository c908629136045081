/*
 * Manages account sign-in and the account list. Each LoginButton row stands for one Account and
 * adds itself to accounts_layout(). Tapping an unsaved twitter row opens AddAccountActivity;
 * onActivityResult passes the returned credentials to an XAuthLoginFlow, or an SSO token to a
 * LoginFlow. The flow syncs the account off the main thread, then saves it through AccountManager
 * and updates the row. Without the accounts_activity extra, the activity jumps straight to
 * MainActivity when AccountManager.can_tweet() is true; with it, the activity stays open as an
 * account editor.
 */
package nu.welriza.moondeck.app;

import static nu.welriza.moondeck.app.App.context;
import static nu.welriza.moondeck.app.App.dp;
import static nu.welriza.moondeck.net.AccountManager.all_composable_accounts;
import static nu.welriza.moondeck.net.AccountManager.change_default_twitter_account_to;
import static nu.welriza.moondeck.net.AccountManager.twt;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.column.PollService;
import nu.welriza.moondeck.contacts.ContactService;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.AccountManager.Account;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.util.ImageCache;
import nu.welriza.moondeck.util.Log;
import nu.welriza.moondeck.util.SingleSignOn;
import nu.welriza.moondeck.widget.DarkLinearLayout;
import nu.welriza.moondeck.widget.FramedImageView;

public class LoginActivity extends GeneratedLoginActivity implements OnClickListener {
	/**
	 * Id for the managed progress dialog built in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 999;
	/**
	 * Prefix of the action that token_refresh sets on its intent; onCreate finishes at once when
	 * the launch action starts with it.
	 */
	static final String ACTION_TOKEN_REFRESH = "ACTION_TOKEN_REFRESH";
	// request codes for the sign-in activities
	static final int
		TWITTER_SIGN_IN = 1 << 10 | 42
	,	FB_SSO_SIGN_IN = 1 << 10 | 45
	,	FOURSQUARE_SIGN_IN = 1 << 10 | 43
	,	TOKEN_REFRESH_NOTE_ID = 456432;
	/**
	 * Rows created in onCreate; default_twitter and add_another_twitter may be the same object
	 * when the default account has no key yet.
	 */
	LoginButton
		default_twitter
	,	add_another_twitter
	,	facebook
	,	buzz
	,	foursquare;
	/**
	 * Usernames entered for request codes other than TWITTER_SIGN_IN, passed back to
	 * AddAccountActivity as extra suggestions.
	 */
	ArrayList<String> additional_suggestions = new ArrayList<String>();
	/**
	 * Marks request codes whose form was submitted at least once, so the next form opens with the
	 * password focused.
	 */
	SparseBooleanArray did_try = new SparseBooleanArray();
	boolean
		accounts_activity
	,	finish_after_sso = false;
	
	/**
	 * Last username entered per request code, kept even on cancel so a reopened form is prefilled.
	 */
	SparseArray<String> saved_usernames = new SparseArray<String>();
	
	/**
	 * Maps a FailWhale to a message for the user, for example code 401 gives "Incorrect password"
	 * and 418 falls to the default text. A ConnectivitySuspect failure counts as "could not
	 * connect" only when its code is -1; otherwise its code goes through the switch like any
	 * other.
	 */
	static private String fail_whale_error(FailWhale fe) {
		String error = null;
		
		if (fe.fail == FailWhale.ConnectivitySuspect && fe.code == -1)
			error = "Could not connect to service.";
		else
			switch (fe.code) {
			case 500:
			case 501:
			case 502:
			case 503:
			case 403:
				error = "Unable to verify your credentials at this time, please try again later.";
				break;
			case 401:
				error = "Incorrect password";
				break;
			case 404:
				error = "Incorrect username";
				break;
			default:
				error = "Unexpected error, please try again later.";
			}
		
		return error;
	}
	
	/**
	 * Shorthand for token_refresh with the expired-session texts and the broken icon.
	 */
	public static void token_expired(Account ac) {
		token_refresh(ac, "Your Facebook session expired", "Tap to refresh", true);
	}
	
	/**
	 * Only Facebook accounts get a notification; any other type returns without effect.
	 */
	public static void token_refresh(Account ac, String text, String note_text, boolean broken) {
		// only Facebook accounts need a token refresh
		if (ac.type == Account.facebook) {
			// Reopens this activity in accounts mode for the account that needs a new token.
			Intent intent = new Intent(context(), LoginActivity.class);
			
			intent.putExtra("accounts_activity", true);
			intent.putExtra("type", ac.type);
			intent.putExtra("id", ac.id);
			// The intent's action is part of PendingIntent matching, while extras are not, so
			// adding ac.id keeps one pending intent per account instead of reusing another
			// account's.
			intent.setAction(ACTION_TOKEN_REFRESH+ac.id);
			
			// FLAG_CANCEL_CURRENT drops any earlier pending intent for the same account, so the
			// extras just set are the ones delivered.
			PendingIntent contentIntent = PendingIntent.getActivity(context(),
					0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	
			final NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	
			final Notification notification =
				new Notification(broken ? R.drawable.blackbird_down : R.drawable.blackbird, text, System.currentTimeMillis());
			notification.contentIntent = contentIntent;
			notification.setLatestEventInfo(context(), text, note_text, notification.contentIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// One fixed id for every account, so a new refresh notice replaces the one already
			// shown; LoginFlow cancels it by the same id after a facebook save.
			nm.notify(TOKEN_REFRESH_NOTE_ID, notification);
		}
	}
	
	/**
	 * Turns on background polling and contact syncing, then opens the main screen and closes this
	 * one so Back does not return to login.
	 */
	void launch_main_activity() {
		PollService.setAlarmEnabled(true);
		ContactService.setAlarmEnabled(true);
		startActivity(new Intent(context(), MainActivity.class));
		finish();
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// A result without data is ignored entirely, including a cancel that carries no extras.
		if (data != null) {
			if (resultCode == Activity.RESULT_OK && reqCode == FB_SSO_SIGN_IN) {
				String token = SingleSignOn.authorizeCallback(data);
				if (token != null) {
					// Stores the SSO token on the facebook row's account before the sync, and
					// finishes afterwards only if finish_after_sso is set.
					facebook.ac.key = token;
					new LoginFlow(facebook).execute(finish_after_sso);
				}
			} else {
				String username = data.getStringExtra("username");
				// The request code doubles as the key for the per-form state, matching
				// startActivityForResult(int).
				saved_usernames.put(reqCode, username);
				
				if (resultCode != Activity.RESULT_CANCELED) {
					String password = data.getStringExtra("password");
					did_try.put(reqCode, true);
					
					if (reqCode != TWITTER_SIGN_IN)
						additional_suggestions.add(username);
					
					// Only the foursquare and twitter codes start a flow; any other code just
					// records the username.
					switch (reqCode) {
					case FOURSQUARE_SIGN_IN:
						new XAuthLoginFlow(foursquare)
							.execute(username, password);
						break;
					case TWITTER_SIGN_IN:
						if (add_another_twitter != null)
							new XAuthLoginFlow(add_another_twitter)
								.execute(username, password);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * One account row whose children are added in a fixed order: avatar, service icon, text,
	 * action icon, progress bar. LoginFlow fetches them by index 0, 2, 3 and 4, so changing the
	 * addView order breaks it.
	 */
	class LoginButton extends DarkLinearLayout {
		AccountManager.Account ac;
		TextView tv;
		ImageView iv;
		
		LoginButton(Account ac) {
			super(LoginActivity.this);
			
			this.ac = ac;
			int type = ac.type;
			
			String[] a = new String[]{ "Twitter", "Facebook", "Buzz", "Foursquare" };
			// ac.type indexes both this array and icons below, so it must lie in 0..3 and both
			// arrays must keep the same order.
			String type_name = a[type];
			
			int p = dp(10);
			setPadding(p, 0, p, 0);
			
			tv = new TextView(getContext());
			tv.setText("Add "+type_name);
			tv.setTextSize(21.33f);
			
			iv = new ImageView(getContext());
			iv.setImageResource(R.drawable.iconlist_add);
			
			LayoutParams
				tvlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
			,	iv_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
			,	avatarlp = new LayoutParams(dp(73), dp(75))
			,	bar_lp = new LayoutParams(dp(35), dp(35));
			
			tvlp.weight = 1.f;
			tvlp.leftMargin = dp(27);
			tvlp.gravity = Gravity.CENTER_VERTICAL;
			iv_lp.gravity = Gravity.CENTER_VERTICAL;
			
			FramedImageView avatar = new FramedImageView(getContext());
			avatarlp.gravity = Gravity.CENTER_VERTICAL;
			
			bar_lp.gravity = Gravity.CENTER_VERTICAL;
			bar_lp.rightMargin = dp(13);
			ProgressBar bar = new ProgressBar(getContext());
			bar.setIndeterminate(true);
			// Hidden until a LoginFlow's onPreExecute swaps it in for the action icon.
			bar.setVisibility(GONE);
			
			// the service icon overlaps the lower right of the avatar
			LayoutParams service_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// A negative left margin pulls the icon back over the avatar's right edge.
			service_lp.leftMargin = -dp(18);
			service_lp.bottomMargin = dp(9);
			service_lp.gravity = Gravity.BOTTOM;
			
			int[] icons = new int[]{
					R.drawable.service_smallicon_twitter
				,	R.drawable.service_smallicon_facebook
				,	R.drawable.service_smallicon_buzz
				,	R.drawable.service_smallicon_foursquare };
			ImageView service_icon = new ImageView(getContext());
			service_icon.setImageResource(icons[type]);
			
			addView(avatar, avatarlp);
			addView(service_icon, service_lp);
			addView(tv, tvlp);
			addView(iv, iv_lp);
			addView(bar, bar_lp);
			
			setOnClickListener(LoginActivity.this);
			
			if (ac.saved()) {
				tv.setText(ac.screen_name);
				avatar.load(ac.avatar);
				
				// In accounts mode, a saved twitter row has no action icon; other saved rows show
				// either add (signed out) or remove (signed in).
				if (accounts_activity) {
					if (ac.type == Account.twitter)
						iv.setVisibility(GONE);
					else if (!ac.signed_in())
						reflect_signed_out();
					else
						iv.setImageResource(R.drawable.iconlist_remove);
				} else {
					// Outside accounts mode, a saved row only confirms the sign-in and ignores
					// taps.
					iv.setImageResource(R.drawable.iconlist_confirmed);
					setClickable(false);
				}
				
				if (ac.type == Account.twitter)
					setOnLongClickListener(new OnLongClickListener() {
						public boolean onLongClick(View v) {
							// Toasts only when AccountManager reports that the default changed.
							if (change_default_twitter_account_to(ac))
								toast(ac.screen_name+" is now the default Twitter account.");
							return true;
						}
					});
			} else
				avatar.setImageResource(R.drawable.avatar_blank);
			
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, dp(91));
			lp.gravity = Gravity.CENTER_VERTICAL;
			View separator = new View(getContext());
			separator.setBackgroundColor(0x1affffff);
			// Each row appends itself and a 2px separator, so rows appear in the order they are
			// constructed.
			accounts_layout().addView(this, lp);
			accounts_layout().addView(separator, new LayoutParams(LayoutParams.FILL_PARENT, 2));
		}
		
		void reflect_signed_out() {
			tv.setText("Signed out");
			iv.setImageResource(R.drawable.iconlist_add);
		}
		
		/**
		 * Flips the account's signed-in flag and redraws the row from the new value.
		 */
		void toggle_signed_out() {
			boolean signed_in = ac.toggle_signed_in();
			
			if (signed_in) {
				tv.setText(ac.screen_name);
				iv.setImageResource(R.drawable.iconlist_remove);
			} else
				reflect_signed_out();
		}
	}
	
	/**
	 * The same int serves as the request code, the "type" extra, and the key into saved_usernames
	 * and did_try; did_try.get returns false for a code never tried.
	 */
	void startActivityForResult(int type) {
		Intent intent = new Intent(this, AddAccountActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("username", saved_usernames.get(type));
		intent.putExtra("focus_password", did_try.get(type));
		intent.putExtra("additional_suggestions", additional_suggestions);
		startActivityForResult(intent, type);
	}
	
	/**
	 * Only rows created in this activity are registered, so the cast holds. Unsaved rows react
	 * only for the twitter type; saved non-twitter rows toggle sign-in, and only in accounts mode.
	 */
	public void onClick(View v) {
		LoginButton lb = (LoginButton) v;
		if (!lb.ac.saved())
			switch (lb.ac.type) {
			case Account.twitter:
				startActivityForResult(TWITTER_SIGN_IN);
				break;
			}
		else if (accounts_activity && lb.ac.type == Account.facebook) {
			lb.ac.signed_in();
			lb.toggle_signed_out();
		} else if (accounts_activity && lb.ac.type != Account.twitter)
			lb.toggle_signed_out();
	}
	
	public void onCreate(Bundle b) {
		super.onCreate(b);
		
		boolean handle_invalid_callback = false;
		
		// Accounts mode is set by MainActivity's accounts menu item and by token_refresh.
		accounts_activity = getIntent().getBooleanExtra("accounts_activity", false);
		
		if (accounts_activity)
			done().setVisibility(View.GONE);
		else if (AccountManager.can_tweet() && !handle_invalid_callback) {
			launch_main_activity();
			return;
		}
		
		// While the default account has no key, its row also serves as the add row, so the first
		// sign-in fills the default slot.
		default_twitter = new LoginButton(twt);
		if (twt.key == null)
			add_another_twitter = default_twitter;
		else
			add_another_twitter = new LoginButton(new Account(Account.twitter));

		// Lists the remaining saved twitter accounts after the default and add rows; twt itself is
		// skipped because it already has a row.
		for (Account ac : all_composable_accounts())
			if (ac.type == Account.twitter)
				if (ac != twt) {
					new LoginButton(ac);
				}
					
		done().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				launch_main_activity();
			}
		});
		// Done stays disabled until some account can post; a successful twitter save enables it.
		done().setEnabled(AccountManager.can_tweet());
		
		
		if (getIntent().getAction() != null
				&& getIntent().getAction().startsWith(ACTION_TOKEN_REFRESH))
			finish();
		else if (handle_invalid_callback) {
			onNewIntent(getIntent());
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		if (id == PROGRESS_DIALOG) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("Syncing Accounts");
			pd.setMessage("This won\u2019t take a second\u2026");
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			// Cancelling sets cancel_sync and closes the dialog.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel_sync = true;
					dismissDialogBetter(PROGRESS_DIALOG);
				}
			});
			
			return pd;
		} else
			return super.onCreateDialog(id);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	private boolean cancel_sync;
	
	/**
	 * Runs one account verification. The result is null on success or an error message;
	 * onPreExecute and onPostExecute update the row before and after.
	 */
	private class LoginFlow extends AsyncTask<String, Void, String> {
		private LinearLayout button;
		private FramedImageView avatar_view;
		private TextView text_view;
		private ImageView icon_view;
		private ProgressBar progress_bar;
		protected Account ac;
		protected Bitmap avatar;
		protected String original_text;
		boolean finish_activity;
		boolean silent_fail;
		
		LoginFlow(LoginButton lb) {
			ac = lb.ac;
			button = lb;
			avatar_view = (FramedImageView) button.getChildAt(0);
			// Index 1 is the service icon, which the flow leaves alone.
			text_view = (TextView) button.getChildAt(2);
			icon_view = (ImageView) button.getChildAt(3);
			progress_bar = (ProgressBar) button.getChildAt(4);
			// Captured before onPreExecute changes the text, so a failure can restore it.
			original_text = text_view.getText().toString();
		}
    	@Override
    	protected String doInBackground(String... x) {
			String err = null;
			
			try {
				ac.sync();
			} catch (FailWhale e) {
				// With silent_fail set, err stays null, so onPostExecute takes the success path.
				if (!silent_fail)
					err = fail_whale_error(e);
				return err;
			} catch (Exception e) {
				Log.w(e);
				if (!silent_fail)
					err = e.getMessage();
				return err;
			}
    		
    		try {
    			// A failed avatar download is only logged; avatar stays null and onPostExecute
    			// still shows it.
    			avatar = ImageCache.download_synchronously(ac.avatar, true);
    		} catch (Exception e) {
    			Log.w(e);
    		}
			
			return err;
    	}
    	
    	/**
    	 * finish_activity must be set before execute(), because onPostExecute reads it on
    	 * completion.
    	 */
    	void execute(boolean finish) {
    		finish_activity = finish;
    		execute();
    	}
    	
    	@Override
    	protected void onPostExecute(String err) {
    		boolean fail = false;
    		
    		if (err == null) {
    			avatar_view.setBitmap(avatar);
    			
    			if (ac.screen_name != null && ac.screen_name.length() > 0)
    				text_view.setText(ac.screen_name);
    			else if (silent_fail)
    				text_view.setText("Authenticated");
    			
    			icon_view.setImageResource(accounts_activity ? R.drawable.iconlist_remove : R.drawable.iconlist_confirmed);
    			
				if (ac.type == Account.twitter) {
					// Saves as default only when this is the default row. A false result becomes a
					// failure. A successful save from the add row appends a fresh add row, so
					// another account can be added.
					if (AccountManager.save(ac, button == default_twitter)) {
		    			done().setEnabled(true);
		    			if (button == add_another_twitter)
		    				add_another_twitter = new LoginButton(new Account(Account.twitter));
					} else {
						// Told by the failure branch below, which toasts err.
						err = "You have already signed-in to this account.";
						fail = true;
					}
					
					// Clears the remembered twitter username, so the next add form starts empty.
					saved_usernames.remove(TWITTER_SIGN_IN);
				} else {
					AccountManager.save(ac, true);
					
					if (ac.type == Account.facebook)
						((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TOKEN_REFRESH_NOTE_ID);
				}
    		} else
    			fail = true;
    		
    		// Restores the row to its unsigned state; only this branch makes the row clickable
    		// again.
    		if (fail) {
    			button.setClickable(true);
    			toast(err);
    			text_view.setText(original_text);
    			avatar_view.setImageResource(R.drawable.avatar_blank);
    			icon_view.setImageResource(R.drawable.iconlist_add);
    		}
    		
			text_view.setTextColor(0xffffffff);
			icon_view.setVisibility(View.VISIBLE);
			progress_bar.setVisibility(View.GONE);
    		
    		// Closes only after a successful sync when the caller asked for it, as in the SSO
    		// path.
    		if (finish_activity && err == null)
    			finish();
    	}
    	@Override
    	protected void onPreExecute() {
    		icon_view.setVisibility(View.GONE);
    		progress_bar.setVisibility(View.VISIBLE);
    		// The row stays unclickable after a success, so a verified row cannot start a second
    		// flow.
    		button.setClickable(false);
    		
    		if (ac.screen_name != null && ac.screen_name.length() > 0)
    			text_view.setText(ac.screen_name);
    		else
    			text_view.setText("Verifying account…");
    	}
	}
	
	/**
	 * Logs in with username and password before the normal sync. It expects exactly two arguments,
	 * username then password.
	 */
	class XAuthLoginFlow extends LoginFlow {
		XAuthLoginFlow(LoginButton lb) {
			super(lb);
		}
    	@Override
    	protected String doInBackground(String... x) {
			String err;
			
    		try {
    			// With fewer than two arguments, the array access throws inside the try and its
    			// message becomes the error.
    			ac.xauth(x[0], x[1]);
    			// The parent's sync and avatar steps catch their own exceptions, so errors here
    			// come from xauth only.
    			err = super.doInBackground(x);
    		} catch (FailWhale fe) {
    			err = fail_whale_error(fe);
    		} catch (Exception e) {
    			err = e.getMessage();
    		}
			
			return err;
    	}
	}
	
	/**
	 * Long duration, so error messages stay readable.
	 */
	void toast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}
}
