/*
 * Shows one contact or account as a square placeholder image with an avatar frame over it, a small
 * service badge at its corner and a name label below. The constructor builds the four children and
 * their RelativeLayout rules, each placed relative to the placeholder bg through its view id.
 * set_contact fills in the name, avatar and badge from a Contact. set_account wraps an Account in
 * a Contact and, for non-Twitter types, hides the avatar and moves the badge left as a large logo.
 * clear and fade_out reset or dim the view, and set_horizontal_orientation moves the label beside
 * the placeholder.
 */
package nu.welriza.moondeck.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.net.AccountManager;
import nu.welriza.moondeck.widget.DarkRelativeLayout;
import nu.welriza.moondeck.widget.FramedImageView;

public class ContactView extends DarkRelativeLayout {
    /**
     * Placeholder image; its id is the anchor that the layout rules of fiv, em and tv all refer
     * to.
     */
    public ImageView bg;
    public FramedImageView fiv;
    public ImageView em;
    public TextView tv;

    public Contact contact;
    public AccountManager.Account account;

    /**
     * Set to true only by fade_out; nothing in this class resets it.
     */
    public boolean fade_out;

    /**
     * Read by set_contact to decide whether fiv loads the contact's avatar URL; set_account
     * overwrites it from the account type.
     */
    public boolean load_avatar;

    public ContactView(Context context) {
        super(context, null);

        fade_out = false;
        load_avatar = true;

        this.round = true;

        tv = new TextView(context);
        tv.setText("");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.dp(20));
        tv.setGravity(Gravity.CENTER);
        // Ids let RelativeLayout rules refer to siblings; only bg's id is used by the rules below.
        tv.setId(1);

        bg = new ImageView(context);
        bg.setImageResource(R.drawable.contacts_empty);
        bg.setId(2);

        fiv = new FramedImageView(context);
        fiv.setVisibility(View.GONE);
        fiv.setId(3);

        em = new ImageView(context);
        em.setImageResource(R.drawable.service_smallicon_facebook);
        em.setVisibility(View.GONE);
        em.setId(4);

        RelativeLayout.LayoutParams bglp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bglp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // the avatar frame covers the placeholder background exactly
        int bgsize=bg.getDrawable().getIntrinsicWidth();
        RelativeLayout.LayoutParams fivlp = new RelativeLayout.LayoutParams(bgsize, bgsize);

        fivlp.addRule(RelativeLayout.ALIGN_TOP, bg.getId());
        fivlp.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
        fivlp.topMargin = 1;

        RelativeLayout.LayoutParams emlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the badge to the placeholder's bottom-right corner.
        emlp.addRule(RelativeLayout.ALIGN_BOTTOM, bg.getId());
        emlp.addRule(RelativeLayout.ALIGN_RIGHT, bg.getId());

        RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvlp.addRule(RelativeLayout.BELOW, bg.getId());
        // The label spans the full width with centered text, 10 px below the placeholder.
        tvlp.topMargin = 10;

        // Children draw in the order they are added, so fiv paints over bg and em over both.
        addView(bg, bglp);
        addView(fiv, fivlp);
        addView(em, emlp);
        addView(tv, tvlp);
    }

    public void clear() {
        contact = null;
        // The badge becomes invisible but keeps its layout space; fiv keeps its current visibility
        // and only gets the empty placeholder image.
        em.setVisibility(View.INVISIBLE);
        tv.setText("");
        fiv.setImageResource(R.drawable.contacts_empty);
    }

    public void fade_out() {
        fade_out = true;

        AlphaAnimation a;
        // The view drops to 20% opacity, and setFillAfter keeps it there after the animation ends
        // instead of snapping back.
        a = new AlphaAnimation(1.0f, 0.2f);
        a.setFillAfter(true);
        startAnimation(a);
    }

    /**
     * load_avatar must be set before set_contact, which reads it to decide whether to load the
     * avatar. Only Twitter accounts show an avatar; the others show a large service logo in em.
     */
    public void set_account(AccountManager.Account account) {
        Integer resource = null;

        // For example, a Facebook account gives false, so set_contact below shows the name and
        // badge but skips the avatar download.
        load_avatar = (account.type == AccountManager.Account.twitter);

        this.account = account;
        // set_contact must run before the switch below, which reads contact.type from the field it
        // assigns.
        this.set_contact(new Contact(account));

        if (!load_avatar) {
            fiv.setVisibility(GONE);
            // INVISIBLE rather than GONE keeps bg in the layout, so the rules that align em and tv
            // to it still resolve.
            bg.setVisibility(INVISIBLE);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
            lp.leftMargin = App.dp(5);
            // The badge sits at the placeholder's left edge plus 5 dp, centered vertically in this
            // view.
            lp.addRule(RelativeLayout.CENTER_VERTICAL);

            // Facebook, Buzz and Foursquare replace the contact name with a service label. Any
            // other type keeps the name and the small icon chosen by set_service_smallicon.
            switch (contact.type) {
            case AccountManager.Account.facebook:
                resource = R.drawable.account_facebook;
                tv.setText("Facebook");
                break;
            case AccountManager.Account.google:
                resource = R.drawable.account_buzz;
                tv.setText("Google Buzz");
                break;
            case AccountManager.Account.foursquare:
                resource = R.drawable.account_foursquare;
                tv.setText("Foursquare");
                break;
            default:
            }

            this.em.setLayoutParams(lp);

            if (resource != null) { this.em.setImageResource(resource); }
        }
    }

    /**
     * A null contact goes to clear; otherwise the name is shown with marquee ellipsizing and the
     * avatar is loaded only when load_avatar is set.
     */
    public void set_contact(Contact contact) {
        this.contact = contact;

        if (contact == null) {
            clear();
        } else {
            fiv.setVisibility(VISIBLE);
            tv.setText(contact.name);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            if (this.load_avatar) { fiv.load(contact.avatar_url); }
            set_service_smallicon(contact.type);
        }
    }

    /**
     * Moves the label to the right of the placeholder, vertically centered with 20 dp left
     * padding, and pins bg to the parent's left edge by editing its existing params in place.
     */
    public void set_horizontal_orientation() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, bg.getId());
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        tv.setPadding(App.dp(20), 0, 0, 0);
        tv.setLayoutParams(lp);
        // The single-argument setTextSize uses sp units, unlike the px size set in the
        // constructor.
        tv.setTextSize(21.3f);

        lp = (RelativeLayout.LayoutParams)bg.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }

    /**
     * Maps an account type to its small badge icon and shows em; an unrecognised type leaves em's
     * image and visibility as they were.
     */
    protected void set_service_smallicon(int type) {
        Integer resource = null;

        switch (type) {
        case AccountManager.Account.twitter:
            resource = R.drawable.service_smallicon_twitter;
            break;
        case AccountManager.Account.facebook:
            resource = R.drawable.service_smallicon_facebook;
            break;
        case AccountManager.Account.google:
            resource = R.drawable.service_smallicon_buzz;
            break;
        case AccountManager.Account.foursquare:
            resource = R.drawable.service_smallicon_foursquare;
            break;
        }

        if (resource != null) {
            em.setVisibility(View.VISIBLE);
            em.setImageResource(resource);
        }
    }
}
