/*
 * Shows one picture cropped to a square and fitted to the view, two pixels shorter than the view.
 * The picture comes from a URL through ImageCache, a resource or a bitmap. Opaque pictures are
 * clipped through a border mask, a border is drawn on top, and an optional emblem sits at the
 * bottom-right corner. setBitmap stores the source and discards the scaled copy, and onSizeChanged
 * rebuilds that copy once the view has a real size. onDraw only paints what was built.
 */
package nu.welriza.moondeck.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.util.ImageCache;
import nu.welriza.moondeck.util.Log;

public class FramedImageView extends View {
    /**
     * A drawable resource id. Zero means no emblem.
     */
    public int emblem;
    /**
     * A value of -1 keeps the emblem's intrinsic size. Any other value is used as both width and
     * height in pixels.
     */
    public int emblem_size = -1;
    boolean hasalpha;
    Bitmap original;

    Bitmap scaled;

    public FramedImageView(Context context) {
        this(context, null);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Returns the centred square of the bitmap. For 120 x 80 that gives left 20 and Rect(20, 0,
     * 100, 80). A square bitmap is returned whole.
     */
    private static Rect square(Bitmap bmp) {


        int left = 0, top = 0, wd, ht = bmp.getHeight();
        wd = bmp.getWidth();
        if (wd > ht) {
            left = (wd - ht) / 2;
            wd = ht;
        } else if (wd < ht) {
            top = (ht - wd) / 2;
            ht = wd;
        }
              return new Rect(left, top, left + wd, top + ht);
    }

    /**
     * The cache listener calls setBitmap with whatever it delivers. Calling load again replaces
     * the picture when the later download completes.
     */
    public void load(String url) {
        ImageCache.get_image(url, new ImageCache.Listener() {
            @Override
            protected void onDownloadComplete(Bitmap bitmap) {
                FramedImageView.this.setBitmap(bitmap);
            }});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scaled != null)
            canvas.drawBitmap(scaled, 0, 0, null);
        // The border is drawn over opaque pictures and also when there is no picture yet. A
        // picture with alpha is drawn without it.
        if (!hasalpha || scaled == null) {
            Drawable d = getResources().getDrawable(R.drawable.avatar_border);
            d.setBounds(0, 0, getWidth(), getHeight());
            d.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            if (original != null && w > 0 && h > 0) {
                // The copy is rebuilt only when it is missing or its width or height differs from
                // the view's, so repeated calls with the same size do nothing.
                if (scaled == null || w != scaled.getWidth() || h != scaled.getHeight()) {
                    hasalpha = original.hasAlpha();
                    // The bitmap is 2 pixels shorter than the view. A card image of 80 x 82 gives
                    // an 80 x 80 picture.
                    scaled = Bitmap.createBitmap(w, h - 2, Bitmap.Config.ARGB_8888);
                    Rect src = square(original);
                    Rect dst = new Rect(0, 0, w, h - 2);
                    Canvas can = new Canvas(scaled);
                    Paint p = new Paint();
                    if (!hasalpha) {
                        NinePatchDrawable mask;
                        mask = (NinePatchDrawable) getContext().getResources().getDrawable(
                                R.drawable.avatar_border_mask);
                        mask.setBounds(dst);
                        mask.draw(can);
                        // The mask is drawn first. SRC_IN then keeps the picture only where the
                        // mask has pixels.
                        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    }
                    // This filter turns on bitmap filtering so the scaled picture is drawn
                    // smoothed.
                    can.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
                    can.drawBitmap(original, src, dst, p);
                    if (emblem != 0) {
                        Drawable em = getResources().getDrawable(emblem);
                        int esx = em.getIntrinsicWidth(), esy = em.getIntrinsicHeight();
                        if (emblem_size != -1)
                            esx = esy = emblem_size;
                        // The emblem's right edge touches the view's right side and its bottom
                        // sits 2 pixels above the view's bottom. With w = 80, h = 82 and a
                        // 20-pixel emblem, the bounds are (60, 60, 80, 80).
                        em.setBounds(w - esx, h - esy - 2, w - esx + esx, h - esy - 2 + esy);
                        em.draw(can);
                    }
                }
            }
        } catch (OutOfMemoryError err) {
            Log.w(err);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.scaled = null;
        this.original = bitmap;
        // Before layout the width is 0, so nothing is built here, and the real size arriving later
        // triggers the build.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    public void setImageResource(int id) {
        // The resource must be a BitmapDrawable, or the cast throws.
        setBitmap(((BitmapDrawable) getResources().getDrawable(id)).getBitmap());
    }
}
