/*
 * Detects when the user deletes one of the dummy picture links in an editable text and asks
 * whether to also drop the pending file that link stands for. beforeTextChanged records the text
 * and the start offset of each link. afterTextChanged rescans, and if fewer links remain and no
 * dialog is open, it takes the first recorded offset that is gone and shows a preview dialog for
 * that link. Remove cuts the link out of the recorded text and drops the pending file with the
 * same ordinal, while Keep leaves both. lock/unlock switch tracking off around programmatic edits,
 * and buggy() switches it off for good when a matching input method is enabled.
 */
package nu.welriza.moondeck.compose;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.util.Log;

public abstract class PictureTextWatcher
implements TextWatcher {
   /**
    * Null until buggy() first runs, then holds the cached result.
    */
   Boolean buggy = null;
   boolean dialog_visible = false;
   boolean lock = false;
   /**
    * Start offsets of the links as of the last beforeTextChanged, in text order.
    */
   ArrayList<Integer> old = new ArrayList<Integer>();
   String old_text;
   Context context;

   public PictureTextWatcher(Context installed_context) {
      this.context = installed_context;
   }

   /**
    * The file argument is an index into pending_files. The nth link in the text is assumed to
    * belong to the nth pending file.
    */
   private View dialog_layout(int file) {
      // An ordinal past the end of pending_files gives no preview, and show_dialog then removes
      // the link without asking.
      if (file >= this.comp().pending_files.size())
         return null;
      String path = this.comp().pending_files.get(file);
      this.dialog_visible = true;
      Bitmap b = this.load_bitmap(path);
      if (b == null) {
         return null;
      }
      LinearLayout linearLayout = new LinearLayout(this.context);
      ImageView imageView = new ImageView(this.context);
      if (b != null) {
         imageView.setImageBitmap(b);
      } else {
         imageView.setImageResource(R.drawable.compose_gallery);
      }
      // Each side is capped on its own, so an oversized image can be squeezed out of its aspect
      // ratio.
      int image_max_height = App.dp(300);
      int image_max_width = App.dp(300);
      int image_height = b.getHeight();
      int image_width = b.getWidth();
      if (image_height > image_max_height) {
         image_height = image_max_height;
      }
      if (image_width > image_max_width) {
         image_width = image_max_width;
      }
      linearLayout.addView(imageView, image_width, image_height);
      // A 2-pixel-high, 300dp-wide spacer under the image.
      linearLayout.addView(new View(this.context), App.dp(300), 2);
      linearLayout.setGravity(Gravity.CENTER);
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      return linearLayout;
   }

   private void keep(Editable s, String old_text) {
      this.dialog_visible = false;
   }

   private Bitmap load_bitmap(String file) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decodes at one eighth of the width and height, so 3264x2448 becomes 408x306.
      options.inSampleSize = 8;
      try {
         FileInputStream fs = new FileInputStream(file);
         Bitmap b = BitmapFactory.decodeStream(fs, null, options);
         fs.close();
         return b;
      }
      catch (FileNotFoundException e) {
         Log.w(e);
         return null;
      }
      catch (IOException e) {
         Log.w(e);
         return null;
      }
   }

   private void remove(Editable s, String old_text, int old_file, int file) {
      int link = Composition.DUMMY_PICTURE_LINK().length();
      try {
         this.comp().pending_files.remove(file);
      }
      catch (IndexOutOfBoundsException e) {
      }
      // With the link at offset 3, keeps characters 0 to 2 and everything from 3 plus the link
      // length on.
      String new_text = old_text.substring(0, old_file) + old_text.substring(old_file + link);
      this.old_text = new_text;
      s.clear();
      s.append(new_text);
      // Cleared only after the rewrite: while it is still set, the afterTextChanged calls fired by
      // clear and append skip the link check.
      this.dialog_visible = false;
   }

   private void show_dialog(final Editable s, final String old_text, final int old_file) {
      if (this.dialog_visible) {
         return;
      }
      // The offset's index in the snapshot is the link's ordinal, and that is used as the index
      // into pending_files.
      final int file = this.old.indexOf(old_file);
      View view = this.dialog_layout(file);
      if (view == null) {
         this.remove(s, old_text, old_file, file);
         return;
      }
      new AlertDialog.Builder(this.context).setCustomTitle(view).setOnCancelListener(new DialogInterface.OnCancelListener(){

         public void onCancel(DialogInterface dialog) {
            PictureTextWatcher.this.keep(s, old_text);
         }
      }).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("Remove", new DialogInterface.OnClickListener(){

         public void onClick(DialogInterface dialog, int which) {
            PictureTextWatcher.this.remove(s, old_text, old_file, file);
         }
      }).setNegativeButton("Keep", new DialogInterface.OnClickListener(){

         public void onClick(DialogInterface dialog, int which) {
            PictureTextWatcher.this.keep(s, old_text);
         }
      }).show();
      // Puts the pre-edit text back while the dialog is open, so the link stays until the user
      // picks Remove or Keep.
      s.clear();
      s.append(old_text);
   }

   /**
    * Collects the start offsets of non-overlapping links: after each match the sweep moves past
    * the whole link, so matches at 2 and 9 give [2, 9].
    */
   private ArrayList<Integer> yfrog_pos(String s) {
      int pic_length = Composition.DUMMY_PICTURE_LINK().length();
      ArrayList<Integer> out = new ArrayList<Integer>();
      int sweep = 0;
      while (sweep < s.length()) {
         // indexOf runs on the substring, so its result is relative to sweep and has sweep added
         // back.
         int pos = s.substring(sweep).indexOf(Composition.DUMMY_PICTURE_LINK());
         if (pos == -1) break;
         out.add(sweep + pos);
         sweep += pos + pic_length;
      }
      return out;
   }

   public abstract Composition comp();

   public void afterTextChanged(Editable s) {
      if (this.buggy() || this.lock) {
         return;
      }
      ArrayList<Integer> new_pos = this.yfrog_pos(s.toString());
      // Offsets after a deleted link shift left. When one link is removed and nothing before it
      // changes, the first old offset missing from the new list is that link.
      if (new_pos.size() < this.old.size() && !this.dialog_visible) {
         for (Integer file : this.old) {
            if (new_pos.contains(file)) continue;
            this.show_dialog(s, this.old_text, file);
            break;
         }
      }
   }

   /**
    * Snapshot taken before every change; afterTextChanged compares against it.
    */
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      if (this.buggy() || this.lock) return;
      this.old_text = s.toString();
      this.old = this.yfrog_pos(this.old_text);
   }

   /**
    * The check runs once and is cached in the buggy field.
    */
   boolean buggy() {
      // Any enabled SwiftKey input method disables picture link tracking
      if (this.buggy == null) {
         this.buggy = false;
         for (InputMethodInfo method : ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList()) {
            if (!method.getPackageName().contains("swiftkey"))
               continue;
            this.buggy = true;
         }
      }
      return this.buggy;
   }

   public void lock() {
      this.lock = true;
   }

   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   public void unlock() {
      this.lock = false;
   }

}
