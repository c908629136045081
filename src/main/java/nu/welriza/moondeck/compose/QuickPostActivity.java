/*
 * Quick compose screen that restores or resolves a Composition and attaches the picture-link and
 * counter watchers to the tweet field. When launched with the "camera" action, it also starts a
 * photo capture into a new file. A successful capture queues the file in pending_files and appends
 * a dummy link, while a cancelled capture closes the screen. Sending copies the selected accounts
 * and the text into the Composition, runs a CompositionTask and finishes. The Composition, the
 * capture path and the toast flag are carried across recreation through the saved state.
 */
package nu.welriza.moondeck.compose;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

import nu.welriza.moondeck.app.GeneratedQuickPostActivity;
import nu.welriza.moondeck.util.MediaScannerTask;

public class QuickPostActivity
extends GeneratedQuickPostActivity {
   CounterTextWatcher counter_text_watcher;
   Composition comp;

   PictureTextWatcher yfrog_text_watcher = new PictureTextWatcher(this){
      @Override
      public Composition comp() {
         return QuickPostActivity.this.comp;
      }
   };
   String generated_path;
   final static int REQUEST_CAPTURE_PHOTO = 14567;

   void launch_camera_intent() {
      // Does nothing unless the launching intent has the "camera" action.
      if (getIntent() == null || !"camera".equals(getIntent().getAction())) return;
      Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // Also stores the path in generated_path, which onActivityResult needs.
      String new_file = this.photo_capture_path();
      if (new_file != null) {
         // EXTRA_OUTPUT tells the capture app to write the full image to this file instead of
         // returning a thumbnail.
         cam.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(new_file)));
         startActivityForResult(cam, REQUEST_CAPTURE_PHOTO);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Locked so the watcher neither snapshots nor checks the text during the programmatic
      // setText below.
      yfrog_text_watcher.lock();
      if (resultCode == RESULT_OK && requestCode == REQUEST_CAPTURE_PHOTO && this.generated_path != null) {
         new MediaScannerTask(this, this.generated_path).execute();
         this.comp.pending_files.add(this.generated_path);
         String string = this.tweet().getText().toString();
         // Adds a separating space only when needed: "hello" becomes "hello " before the link, and
         // empty text stays empty.
         string = string.endsWith(" ") || string.length() <= 0 ? string : string + " ";
         string = string + Composition.DUMMY_PICTURE_LINK() + " ";
         this.tweet().setText(string);
         this.tweet().setSelection(string.length());
      } else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_CAPTURE_PHOTO) {
         // Cancelling the capture closes the whole quick post.
         finish();
      }
      yfrog_text_watcher.unlock();
   }

   @Override
   protected void onCreate(Bundle instance) {
      super.onCreate(instance);
      // A saved Composition takes priority over resolving the launch intent again.
      if (instance != null && instance.containsKey("comp")) {
         this.comp = (Composition)instance.get("comp");
         this.generated_path = instance.getString("generated_path");
      } else {
         this.comp = ComposeIntent.resolve(this.getIntent());
      }
      tweet().addTextChangedListener(this.yfrog_text_watcher);
      this.counter_text_watcher = new CounterTextWatcher(this, this.tweet(), this.count(), this.cashregister());
      tweet().addTextChangedListener(this.counter_text_watcher);
      if (instance != null) {
         // Restored so the length warning is not shown a second time after recreation.
         this.counter_text_watcher.longer_toast_shown = instance.getBoolean("longer_toast_shown");
      }
      send_btn().setOnClickListener(new View.OnClickListener(){

         @Override
         public void onClick(View v) {
            QuickPostActivity.this.send();
         }
      });
      // Only on a fresh start, so recreating the screen after a capture does not open the camera
      // again.
      if (instance == null || !instance.containsKey("comp")) {
         this.launch_camera_intent();
      }
      // Sets the limit and counter visibility from the selected accounts, then refreshes the
      // counter for the current text.
      this.counter_text_watcher.determine_text_mode();
   }

   @Override
   protected void onSaveInstanceState(Bundle state) {
      if (counter_text_watcher != null) {
         state.putBoolean("longer_toast_shown", this.counter_text_watcher.longer_toast_shown);
      }
      if (this.comp != null) {
         state.putSerializable("comp", this.comp);
         if (this.generated_path != null) state.putSerializable("generated_path", this.generated_path);
      }
      super.onSaveInstanceState(state);
   }

   public String photo_capture_path() {
      // Named from the current time in whole seconds.
      String name = "p_" + System.currentTimeMillis() / 1000L + ".jpg";
      File directory = new File(Environment.getExternalStorageDirectory() + "/Pictures/MoonDeck");
      // mkdirs returns false when the directory already exists, so existence is checked as well.
      if (directory.mkdirs() || directory.exists()) {
         this.generated_path = directory.getAbsolutePath() + "/" + name;
         return this.generated_path;
      }
      return null;
   }

   /**
    * The screen closes right after the task starts, without waiting for the post to finish.
    */
   void send() {
      this.comp.accounts = this.cashregister().selected_accounts();
      this.comp.text = this.tweet().getEditableText().toString();
      new CompositionTask(this.comp).execute();
      finish();
   }
}
