package nu.welriza.moondeck.compose;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.widget.Toast;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.widget.CashRegister;

/**
 * Keeps the character counter beside the compose field in step with the length limit of the
 * currently selected accounts.
 */
public class CounterTextWatcher
implements TextWatcher {
   Context context;
   TextView text;
   TextView count;

   int text_limit = 140;
   boolean deckly_available = false;

   boolean longer_toast_shown = false;
   CashRegister cashregister;

   public CounterTextWatcher(Context context, TextView listener, TextView counter,
         CashRegister cashregister) {
      this.context = context;
      this.text = listener;
      this.count = counter;
      this.cashregister = cashregister;
      if (this.cashregister != null) {
         // Selecting or deselecting an account can change the limit, so the mode is recomputed on
         // every card press.
         this.cashregister.add_listener(new CashRegister.Listener(){
            @Override
            public void card_pressed(boolean selected, AccountManager.Account account) {
               determine_text_mode();
            }
         });
      }
   }

   /**
    * Warns at most once per watcher, and only when the text has reached the limit and a type 0
    * account is selected.
    */
   private void longer_toast(int left) {
      // Soft limit, warn about Deck.ly
      if (left <= 0 && !longer_toast_shown) {
         boolean will_deckly = false;
         boolean deckly_public = false;
         for (AccountManager.Account account : cashregister.selected_accounts()) {
            if (will_deckly || account.type == 0) will_deckly = true;

            // Once a type 0 account with protected_ set has been seen, this stays true for the
            // rest of the loop.
            if (deckly_public || (account.type == 0 && account.protected_)) {
               deckly_public = true;
            } else {
               deckly_public = false;
            }
         }
         if (will_deckly) {
            longer_toast_shown = true;
            boolean first_run;
            String marker = ComposeActivity.get_persistent_value("longer_first_run");
            // Any stored value other than "no", including none, counts as the first run. The
            // longer explanation is shown once, and later warnings are short.
            if (marker == null || !marker.equals("no")) {
               first_run = true;
               ComposeActivity.set_persistent_value("longer_first_run", "no");
            } else {
               first_run = false;
            }
            String string = first_run ? "Using more than 140 characters will activate Deck.ly and allow you to post longer updates." : "Deck.ly activated.";
            string = deckly_public ? string + " This post will be public on Deck.ly." : string;
            this.toast(string);
         }
      }
   }

   private void refresh_counter(int length) {
      int left;
      // With no limit, text_limit is Integer.MAX_VALUE. Since length is never negative, this
      // cannot overflow.
      left = this.text_limit - length;
      if (this.deckly_available) {
         // When over the limit, the excess is shown with a plus sign, e.g. 145 characters against
         // 140 shows "+5".
         this.count.setText(left < 0 ? "+" + String.valueOf(-left) : String.valueOf(left));
         TextView textView = this.count;
         // -256 is opaque yellow and -1 is opaque white, as packed ARGB ints.
         int n = left < 0 ? -256 : -1;
         textView.setTextColor(n);
         longer_toast(left);
         return;
      }
      else
      {
         this.count.setText(left < 0 ? String.valueOf(left) : String.valueOf(left));
         TextView textView = this.count;
         // -65536 is opaque red, e.g. 145 characters against 140 shows "-5" in red.
         int n = left < 0 ? -65536 : -1;
         textView.setTextColor(n);
      }
   }

   private void toast(String toast) {
      // Duration 1 is a long toast. Gravity 49 is top plus horizontal centre, placed 200dp down.
      Toast t = Toast.makeText(this.context, toast, 1);
      t.setGravity(49, 0, App.dp(200));
      t.show();
   }

   public void afterTextChanged(Editable editable) {
      this.refresh_counter(editable.length());
   }

   public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
   }

   /**
    * Decide what text limit and mode to use, based on selected accounts.
    */
   public void determine_text_mode() {
      // The limit is the smallest among the selected accounts. Types 0 and 3 allow 140 and type 1
      // allows 420. Other types, or no selection at all, leave it unlimited.
      this.deckly_available = false;
      int limit = Integer.MAX_VALUE;

      for (AccountManager.Account account : this.cashregister.selected_accounts()) {
         int new_limit = Integer.MAX_VALUE;
         switch (account.type) {
            case 1: {
               new_limit = 420;
               break;
            }
            case 0: 
            case 3: {
               new_limit = 140;
            }
         }
         if (new_limit < limit) {
            limit = new_limit;
         }
      }

      this.text_limit = limit;
      if (limit == Integer.MAX_VALUE) {
         // 4 hides the counter but keeps its layout space; 0 shows it again.
         this.count.setVisibility(4);
      } else {
         this.count.setVisibility(0);
      }
      // Re-evaluates the existing text at once so the counter reflects the new limit without
      // waiting for an edit.
      this.refresh_counter(this.text.getText().length());
   }

   public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
   }

}
