/*
 * Runs a Composition as a background task: execute hands the task to PostalService, whose send
 * uploads pending pictures and then posts to each target account. Progress reaches the service's
 * notification through the Interface callbacks. Uploaded files and accounts that posted are
 * removed from the composition as they finish, so what remains describes only the failed work. If
 * any account is left, send throws TaskFailure, and error_intent reopens ComposeActivity with this
 * task attached so the user can edit and resend.
 */
package nu.welriza.moondeck.compose;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.column.Chirp;
import nu.welriza.moondeck.column.ColumnManager;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.net.AccountManager.Account;
import nu.welriza.moondeck.net.FailWhale;
import nu.welriza.moondeck.net.MultipartRestClient;
import nu.welriza.moondeck.net.MultipartRestClient.ProgressListener;
import nu.welriza.moondeck.net.TwitpicRestClient;
import nu.welriza.moondeck.net.TwitterRestClient;
import nu.welriza.moondeck.net.YfrogRestClient;
import nu.welriza.moondeck.task.Task;
import nu.welriza.moondeck.task.TaskFailure;
import nu.welriza.moondeck.task.TaskService.Interface;
import nu.welriza.moondeck.util.Log;

public class CompositionTask extends Task {

	public static final String ACTION_COMPOSE = "ACTION_COMPOSE";
	
	public static final boolean LONGER_ENABLED = false;
	
	private static final long serialVersionUID = 1L;

	public Composition comp;
	
	/**
	 * When set and matching an account that posts a chirp, that chirp's id is kept in
	 * longer_update_id.
	 */
	AccountManager.Account longer_used_account;
	long longer_update_id = 0;
	
	/**
	 * Last FailWhale raised while posting to a twitter-type account; cleared at the start of each
	 * send and read by error_description_msg.
	 */
	FailWhale service_post_fail_whale;
	
	public String pic_message;
	
	static private String description(AccountManager.Account a){
		switch (a.type){
		case Account.google:
			return "Posting to Google Buzz";
		case Account.twitter:
			return "Tweeting as " + a.screen_name;
		case Account.facebook:
			return "Posting to Facebook";
		case Account.foursquare:
			return "Shouting to Foursquare";
		default:
			return "Unknown action";
		}
	}
	
	private static AccountManager.Account figure_out_upload_account(Composition comp){
		// Prefers AccountManager.twt when it is a target; otherwise the twitter-type target with
		// the lowest uid, e.g. uids 30 and 12 pick 12, and AccountManager.twt again if no target
		// is twitter-type.
		if (!comp.accounts.contains(AccountManager.twt)) {
			Account best = null;
			for (Account acc : comp.accounts) {
				if (acc.type == Account.twitter) {
					if (best == null) {
						best = acc;
					} else if (acc.uid() < best.uid()) {//pick the twitter account with the lowest uid
						best = acc;
					}
				}
			}
			if (best == null) {
				return AccountManager.twt;
			}
			return best;
		}
		return AccountManager.twt;
	}
	
	private MultipartRestClient picture_uploader(){
		MultipartRestClient uploader;
		String service = ComposeActivity.get_persistent_value("photo_service");
		if ("twitpic".equals(service)) {
			uploader = new TwitpicRestClient();
		} else {
			uploader = new YfrogRestClient();
		}
		return uploader;
	}
	
	private void upload_pictures(final Interface service) throws TaskFailure {
		try {
			String serv = ComposeActivity.get_persistent_value("photo_service");
			// A blank setting defaults the name to yfrog; the name only feeds notification text,
			// since picture_uploader makes its own choice.
			if (serv == null || serv.trim().length() == 0){
				serv = "yfrog";
			}
			ListIterator<String> it = comp.pending_files.listIterator();
			Account acc = figure_out_upload_account(comp);
			
			while (it.hasNext()){
				final String serv_ = serv;
				service.update_note_description("Uploading image to " + serv_ + "…");
				MultipartRestClient uploader = picture_uploader();
				uploader.service_name = serv_;
				uploader.progress_listener = new ProgressListener(){
					@Override
					public void onProgressUpdate(float progress){
						service.update_note_image_upload(progress, serv_);
					}

					@Override
					public void onUploadComplete() {
						service.update_note_description("Getting image link from " + serv_ + "…");
					}
				};
				String file_string = it.next();
				// Each file needs a non-blank path and name, must exist, be readable and be
				// non-empty; the first check that fails ends the whole send.
				if (file_string == null || file_string.trim().length() == 0){
					throw new TaskFailure(this, "Invalid file path.");
				}
				File file = new File(file_string);
				if (file.getName() == null ||  file.getName().trim().length() == 0){
					throw new TaskFailure(this, "File has no name.");
				}
				if (!file.exists()) {
					throw new TaskFailure(this, "File " + file.getName() + " does not exist.");
				}
				if (!file.canRead()) {
					throw new TaskFailure(this, "Cannot read from file: " + file.getName());
				}
				if (file.length() == 0) {
					throw new TaskFailure(this, "File " + file.getName() + " is empty.");
				}
				String url = uploader.upload_pic(file, acc, pic_message);
				service.clear_upload_content_view();
				if (url == null || url.length() == 0){
					throw new TaskFailure(this, "Invalid url.");
				}
				String pic_found = null;
				
				for (String link : Composition.PIC_LINKS){
					if (comp.text.contains(link)){
						pic_found = link;
						break;
					}
				}
				
				// Without a placeholder the url is appended after a space; otherwise the first
				// placeholder found is replaced and the length difference recorded, e.g. a
				// 24-character placeholder swapped for a 30-character url adds 6.
				if (pic_found == null){
					comp.text += " " + url;
				} else {
					comp.text = comp.text.replaceFirst(pic_found, url);
					comp.additional_chars += url.length() - pic_found.length(); 
				}
				// Removing the uploaded path means a resend of this task skips files already
				// uploaded.
				it.remove();
			}
			if (comp.text == null) return;
			// A placeholder still present means there were more placeholders than files, so
			// posting is refused.
			for (String link : Composition.PIC_LINKS){
				if (comp.text.contains(link)){
					throw new TaskFailure(this, "Missing picture.");
				}
			}
		} catch (FailWhale fe) {
			Log.w(fe);
			throw new TaskFailure(this, fe);
		} 
	}
	
	public CompositionTask(Composition comp){
		super(ACTION_COMPOSE, 0);
		this.comp = comp;
	}
	
	private void post(Interface service) throws TaskFailure {
		Iterator<AccountManager.Account> it = comp.accounts.listIterator();
		while (it.hasNext()) {
			final AccountManager.Account a = it.next();

			try {
				service.update_note_description(description(a));
				final Chirp that = comp.send(a);
				final int flag = comp.column_type();
				if (that != null) {
					// The chirp is added to ColumnManager through the service's handler, not on
					// the thread doing the send.
					service.handler().post(new Runnable() {
						@Override
						public void run() {
							ColumnManager.the.add(that, flag, a);
						}
					});
				}
				if (longer_used_account != null) {
					if (longer_used_account.id == a.id) {
						if (that != null) {
							longer_update_id = that.id;
						}
					}
				}
				// Only accounts that posted without a FailWhale are removed; a failing account
				// stays for a resend and the loop moves on to the next.
				it.remove();
			} catch (FailWhale fe) {
				if (a.type == AccountManager.Account.twitter) {
					service_post_fail_whale = fe;
				}
				Log.w(fe);
			}
		}
	}

	@Override
	public String error_msg() {
		return null;
	}
	
	@Override
	public String error_description_msg() {
		if (service_post_fail_whale != null){
			String msg = TwitterRestClient.get_error_msg(service_post_fail_whale);
			if (msg != null){
				return msg;
			}
		}
		return "Tap to edit.";
	}

	@Override
	public Intent error_intent() {
		Intent intent = new Intent(App.context(), ComposeActivity.class);
		// Mode and the task itself travel with the intent, so the editor opens in the same mode
		// with the unsent composition attached.
		intent.putExtra("mode", ComposeIntent.mode(comp));
		intent.putExtra("task", this);
		intent.putExtra("failed_post", true);
		return intent;
	}
	
	@Override
	public PendingIntent error_pi(Context context, Intent i) {
		// FLAG_CANCEL_CURRENT drops any earlier pending intent for the same target so the new
		// extras take effect.
		PendingIntent pi = PendingIntent.getActivity(context, 0, 
				i, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		return pi;
	}

	@Override
	public void execute(){
		// intent() names TaskService, so the class is set to PostalService here.
		App.context().startService(PostalService.intent(this).setClass(App.context(), PostalService.class));
	}
	
	@Override
	protected long lifespan(){
		return super.lifespan();
	}
	
	@Override
	public void send(Interface service) throws FailWhale, TaskFailure {
		service_post_fail_whale = null;
		// pic_message is derived only once, from the text with every placeholder removed, and is
		// passed to every upload_pic call.
		if (pic_message == null) pic_message = comp.text;
		if (pic_message != null){
			for (String link : Composition.PIC_LINKS){
				pic_message = pic_message.replaceAll(link, "");
			}
		}
		upload_pictures(service);
		post(service);
		// Any account still listed failed to post; a type title such as "abc" becomes "Abc did not
		// update.", with Locale.US keeping the capitalisation independent of the device locale.
		if (comp.accounts.size() > 0){
			String name = comp.accounts.get(0).type_title();
			if (name.length() > 1){
				name = name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1, name.length());
			}
			throw new TaskFailure(this, name + " did not update.");
		}
	}
}
