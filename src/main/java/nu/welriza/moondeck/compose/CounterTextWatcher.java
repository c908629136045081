package nu.welriza.moondeck.compose;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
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

   public CounterTextWatcher(Context context, TextView text, TextView counter,
         CashRegister cashregister) {
      this.context = context;
      this.text = text;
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
    * Warns at most once per watcher, and only when the text has reached the limit and a Twitter
    * account is selected.
    */
   private void longer_toast(int left) {
      // Soft limit, warn about Deck.ly
      if (left <= 0 && !longer_toast_shown) {
         boolean will_deckly = false;
         boolean deckly_public = false;
         for (AccountManager.Account account : cashregister.selected_accounts()) {
            if (will_deckly || account.type == AccountManager.Account.twitter) will_deckly = true;

            // Once a Twitter account with protected_ set has been seen, this stays true for the
            // rest of the loop.
            if (deckly_public || (account.type == AccountManager.Account.twitter && account.protected_)) {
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
         this.count.setTextColor(left < 0 ? Color.YELLOW : Color.WHITE);
         longer_toast(left);
         return;
      }
      else
      {
         this.count.setText(left < 0 ? String.valueOf(left) : String.valueOf(left));
         // e.g. 145 characters against 140 shows "-5" in red.
         this.count.setTextColor(left < 0 ? Color.RED : Color.WHITE);
      }
   }

   private void toast(String toast) {
      // Placed 200dp down from the top centre.
      Toast t = Toast.makeText(this.context, toast, Toast.LENGTH_LONG);
      t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, App.dp(200));
      t.show();
   }

   public void afterTextChanged(Editable editable) {
      this.refresh_counter(editable.length());
   }

   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   /**
    * Decide what text limit and mode to use, based on selected accounts.
    */
   public void determine_text_mode() {
      // The limit is the smallest among the selected accounts. Twitter and Foursquare allow 140
      // and Facebook allows 420. Other types, or no selection at all, leave it unlimited.
      this.deckly_available = false;
      int limit = Integer.MAX_VALUE;

      for (AccountManager.Account account : this.cashregister.selected_accounts()) {
         int new_limit = Integer.MAX_VALUE;
         switch (account.type) {
            case AccountManager.Account.facebook: {
               new_limit = 420;
               break;
            }
            case AccountManager.Account.twitter:
            case AccountManager.Account.foursquare: {
               new_limit = 140;
            }
         }
         if (new_limit < limit) {
            limit = new_limit;
         }
      }

      this.text_limit = limit;
      if (limit == Integer.MAX_VALUE) {
         // Hidden, the counter keeps its layout space.
         this.count.setVisibility(View.INVISIBLE);
      } else {
         this.count.setVisibility(View.VISIBLE);
      }
      // Re-evaluates the existing text at once so the counter reflects the new limit without
      // waiting for an edit.
      this.refresh_counter(this.text.getText().length());
   }

   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

}
