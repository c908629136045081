/*
 * A horizontal picker of accounts: the first four accounts get tappable cards, and a "more" button
 * opens a multi-choice dialog for the rest. One boolean array, indexed by account position, holds
 * the selection. Cards read and write it through their index, the dialog writes entries from 4
 * upward, and selected_accounts reads all of it. Each card tap flips one entry, plays a lift or
 * drop animation and tells every registered listener. The selection survives state save and
 * restore through a Bundle.
 */
package nu.welriza.moondeck.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.net.AccountManager;

public class CashRegister extends LinearLayout implements View.OnClickListener {
    public interface Listener {
        public void card_pressed(boolean on, AccountManager.Account ac);
    }
    /**
     * Each card wraps one account's image and owns the slot selected[index], where index is the
     * account's position in accounts.
     */
    public class Card extends FrameLayout {
        final AccountManager.Account ac;
        final int index;
        final FramedImageView iv;
        AnimationSet asOff;
        AnimationSet asOn;
        boolean startedon;

        public Card(AccountManager.Account ac, int idx) {
            super(CashRegister.this.getContext());
            this.ac = ac;
            this.index = idx;
            setBackgroundResource(R.drawable.account_switch_bg);
            setOnClickListener(CashRegister.this);
            int dp = App.dp(80);
            // The image is 2 pixels taller than it is wide, because FramedImageView builds its
            // picture at height minus 2. An 80 x 82 view yields an 80 x 80 picture.
            int dp_6 = dp + 2;
            iv = new FramedImageView(getContext());
            iv.setImageResource(ac.type_icon());
            iv.setFocusable(false);
            addView(iv, dp, dp_6);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            // A card that starts selected places its image 12 pixels lower. The same 12 pixels
            // appear in the animations and in the extra card height.
            if (startedon)
                iv.layout(0, 12, getWidth(), getHeight());
            else
                super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * Writes the state into selected and sets the layout offset, then prepares asOn and asOff
         * for the next toggle. When turning off, it also starts a fade to 0.55 alpha that stays
         * after it ends.
         */
        public void setOn(boolean on) {
            iv.clearAnimation();
            asOn = new AnimationSet(true);
            asOff = new AnimationSet(true);
            selected[index] = on;
            AlphaAnimation anim;
            TranslateAnimation tanim;
            if (on) {
                startedon = true;
                asOn.addAnimation(new AlphaAnimation(0.55F, 1));
                asOn.addAnimation(new TranslateAnimation(0, 0, -12.0F, 0));
                anim = new AlphaAnimation(1, 0.55F);
                tanim = new TranslateAnimation(0, 0, 0.0F, -12.0F);
            } else {
                startedon = false;
                asOn.addAnimation(new AlphaAnimation(0.55F, 1));
                asOn.addAnimation(new TranslateAnimation(0, 0, 0.0F, 12));
                anim = new AlphaAnimation(1, 0.55F);
                tanim = new TranslateAnimation(0, 0, 12.0F, 0.0F);
                iv.startAnimation(anim);
                anim.setFillAfter(true);
            }
            this.asOff.addAnimation(anim);
            this.asOff.addAnimation(tanim);
            // Setting a duration on asOn applies 50 ms to both of its parts. asOff has no
            // set-level duration, so its fade keeps 350 ms and its slide keeps 50 ms.
            asOn.setDuration(50);
            anim.setDuration(350);
            tanim.setDuration(50);
            asOn.setFillAfter(true);
            asOff.setFillAfter(true);
        }

        /**
         * Toggling flips the stored state and plays the matching prepared set. It leaves startedon
         * and the layout untouched, and relies on fillAfter to hold the final offset and alpha.
         */
        void toggle() {
            selected[index] = !selected[index];
            iv.startAnimation(selected[index] ? asOn : asOff);
        }
    }
    private final AccountManager.Account[] accounts;
    /**
     * Listeners are added and never removed. Duplicates are called once for each time they were
     * added.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    /**
     * This array has the same length as accounts. Entries from index 4 up have no card and change
     * only through the dialog or set_selected_accounts.
     */
    private boolean[] selected;

    public CashRegister(Context context, AttributeSet as) {
        this(context, as, AccountManager.all_composable_accounts());
    }

    public CashRegister(Context context, AttributeSet attrs,
            ArrayList<AccountManager.Account> acs) {
        super(context, attrs);
        this.setPadding(App.dp(10), 0, App.dp(10), 0);
        accounts = new AccountManager.Account[acs.size()];
        acs.toArray(accounts);

        selected = new boolean[accounts.length];

        final int twc = AccountManager.twitter_count();

        final int px_sz = App.dp(80);
        // The extra 12 is in pixels, not dp, and matches the 12-pixel shift of a selected image.
        int px_sz2 = px_sz + 12;
        final LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
                px_sz, px_sz2);
        ll_lp.rightMargin = App.dp(10);

        // At most four cards are created, so child i is the card for account i for i < 4. The
        // restore loop and find depend on that order.
        for (int i = 0, last = Math.min(accounts.length, 4); i < last; ++i) {
            AccountManager.Account account = accounts[i];
            boolean twitter = account.type == AccountManager.Account.twitter
                    && (twc > 0);
            Card card = new Card(account, i);
            if (twitter) {
                card.iv.load(account.avatar);
                card.iv.emblem = R.drawable.service_smallicon_twitter;
            }
            // Only the first account starts selected. Every other entry, including those beyond
            // the cards, starts false.
            card.setOn(i == 0);
            addView(card, ll_lp);
        }

        // The "more" button is added after the cards and exists only when there are accounts
        // without a card, so the dialog always has at least one row.
        if (accounts.length > 4) {
            ImageView moreAccounts;
            moreAccounts = new ImageView(context);
            moreAccounts.setImageResource(R.drawable.account_more);
            moreAccounts.setBackgroundResource(R.drawable.grey_button);
            OnClickListener oc_lis = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CashRegister.this.select_more_accounts();
                }
            };
            moreAccounts.setOnClickListener(oc_lis);
            int dp12 = App.dp(12);
            moreAccounts.setPadding(dp12, 0, dp12, 0);
            LinearLayout.LayoutParams fl_lp;
            fl_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            fl_lp.topMargin = App.dp(8);
            addView(moreAccounts, fl_lp);
        }
    }

    public void add_listener(Listener lis) {
        listeners.add(lis);
    }

    /**
     * Cards are matched by type and id, not by object identity. An account past index 3 has no
     * card and gives null. Hidden cards are still children and are still found.
     */
    public Card find(AccountManager.Account aa) {
        for (int i = 0, last = getChildCount(); i < last; ++i) {
            View v = getChildAt(i);
            if ((v instanceof Card) && ((Card) v).ac.type == aa.type
                    && ((Card) v).ac.id == aa.id)
                return (Card) v;
        }
        return null;
    }

    /**
     * Returns every card of the given type, hidden ones included, in child order. The list is
     * empty when there are none.
     */
    public ArrayList<Card> find(int type) {
        ArrayList<Card> r = new ArrayList<Card>();
        for (int i = 0, last = getChildCount(); i < last; ++i) {
            View v = getChildAt(i);
            if ((v instanceof Card) && ((Card) v).ac.type == type)
                r.add(((Card) v));
        }
        return r;
    }

    /**
     * Deselecting before hiding removes these accounts from selected_accounts. GONE also takes
     * them out of the row layout.
     */
    public void hide(int account_type) {
        ArrayList<Card> cards = this.find(account_type);
        for (Card c: cards) {
            c.setOn(false);
            c.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only cards reach this handler through this listener. The "more" button has its own.
        if (!(v instanceof Card))
            return;
        Card c = (Card) v;
        c.toggle();
        for (Listener lis: listeners)
            lis.card_pressed(selected[c.index], c.ac);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // state must be the Bundle from onSaveInstanceState, using the same "superState" and
        // "states" keys. The saved array is copied over the indexes that both share, so selected
        // keeps the length of accounts when an account was added or removed since.
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("superState"));
        boolean[] states = b.getBooleanArray("states");
        System.arraycopy(states, 0, selected, 0, Math.min(states.length, selected.length));
        // Only the first four entries have cards. setOn re-applies the layout offset that toggle
        // alone would not restore.
        for (int i = 0, last = Math.min(selected.length, 4); i < last; ++i)
            if (getChildAt(i) instanceof Card)
                ((Card) getChildAt(i)).setOn(selected[i]);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle b = new Bundle();
        b.putParcelable("superState", superState);
        // The keys must match those read in onRestoreInstanceState.
        b.putBooleanArray("states", selected);
        return b;
    }

    void select_more_accounts() {
        // Dialog row k corresponds to account k + 4. With 6 accounts the dialog shows 2 rows, for
        // indexes 4 and 5.
        String[] names = new String[accounts.length - 4];
        boolean[] on = new boolean[accounts.length - 4];
        for (int i = 0; i < names.length; ++i) {
            names[i] = accounts[i + 4].screen_name;
            on[i] = selected[i + 4];
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle("Select Additional Accounts");
        b.setMultiChoiceItems(names, on, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean on) {
                // Ticks are written straight into selected and take effect as soon as they are
                // made, with no confirm button. They reach callers only through selected_accounts.
                selected[which + 4] = on;
            }
        });

        AlertDialog ad = b.create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * The result keeps account order and is empty if nothing is selected.
     */
    public ArrayList<AccountManager.Account> selected_accounts() {
        ArrayList<AccountManager.Account> r = new ArrayList<AccountManager.Account>();
        for (int i = 0; i < accounts.length; ++i)
            if (selected[i])
                r.add(accounts[i]);
        return r;
    }

    /**
     * First clears every entry and card, then selects each account whose id and type match an
     * entry of ars. Entries of ars not in this register are ignored, and duplicates just set the
     * same slot again.
     */
    public void set_selected_accounts(ArrayList<AccountManager.Account> ars) {
        for (int j = 0; j < accounts.length; ++j) {
            Card c = find(accounts[j]);
            if (c != null)
                c.setOn(false);
            selected[j] = false;
        }
        for (int i = 0; i < accounts.length; ++i)
            for (AccountManager.Account ac: ars)
                if (ac.id == accounts[i].id && ac.type == accounts[i].type) {
                    selected[i] = true;
                    Card c = find(ac);
                    if (c != null)
                        c.setOn(true);
                }
    }
}
