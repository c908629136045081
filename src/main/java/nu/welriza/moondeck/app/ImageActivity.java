/*
 * Shows one image, fetched by the URL in the intent's "url" extra, as the whole content view. A
 * progress dialog stays up until ImageCache delivers the bitmap. Cancelling that dialog finishes
 * the activity.
 */
package nu.welriza.moondeck.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import nu.welriza.moondeck.util.ImageCache;

public class ImageActivity extends Activity implements DialogInterface.OnCancelListener {

	ImageView iv;
	ProgressDialog progress;

	public void load(String url) {
		ImageCache.get_image(url, new ImageCache.Listener() {
			@Override
			protected void onDownloadComplete(Bitmap bm) {
				iv.setImageBitmap(bm);
				try {
					// The dialog may already be gone when the download completes, so dismissing it
					// can throw.
					progress.dismiss();
				}
				catch (IllegalArgumentException e) {
					// the dialog may already be detached from the window
				}
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.iv = new ImageView(this);
		this.setContentView(iv);
		String url = getIntent().getStringExtra("url");
		this.progress = ProgressDialog.show(this, "", "Loading profile picture…", true, false);
		// The dialog is created non-cancelable and made cancelable right after, so the back key
		// cancels it and fires onCancel.
		progress.setCancelable(true);
		progress.setOnCancelListener(this);
		// load comes last because its listener uses both iv and progress, which must already be
		// assigned.
		load(url);
	}
}
