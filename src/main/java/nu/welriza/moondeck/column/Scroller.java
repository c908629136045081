/*
 * Computes a vertical scroll position over time in one of two modes: a timed scroll eased by a
 * given interpolator or a built-in viscous-fluid curve, or a fling that slows down at a constant
 * deceleration until it stops. A caller starts motion with startScroll or fling, then calls
 * computeScrollOffset each frame and reads getCurrY. Positions in fling mode are relative to 0,
 * while a timed scroll starts from the given startY.
 */
package nu.welriza.moondeck.column;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

class Scroller
{
    private float mCoeffY = 1.0f;
    private float mDeltaY;
    private int mDuration;
    private int mFinalY;
    private Interpolator mInterpolator;
    private int mMode;
    boolean mBouncing = false;
    private float mVelocity;
    private static final int DEFAULT_DURATION = 250;
    private static final int FLING_MODE = 1;
    private static final int SCROLL_MODE = 0;
    private boolean mFinished = true;
    private int mCurrY;
    private long mStartTime;
    private int mStartY;
    private final float mDeceleration;
    private float mDurationReciprocal;
    private float mViscousFluidNormalize;
    private float mViscousFluidScale;

    public Scroller(Context context)
    {
        this(context, null);
    }

    public Scroller(Context context, Interpolator interpolator)
    {
        this.mInterpolator = interpolator;
        // Deceleration in pixels per second squared grows with screen density and the platform
        // scroll friction.
        this.mDeceleration = 61774.047f * (context.getResources().getDisplayMetrics().density) * ViewConfiguration.getScrollFriction();
    }

    /**
     * Maps elapsed fraction 0..1 to progress: after scaling by 8, values below 1 follow an
     * exponential ramp and the rest approach 1 along a decaying curve; the normalizer makes input
     * 1 give exactly 1.
     */
    private float viscousFluid(float x)
    {
        float returnValue;
        x = (x * this.mViscousFluidScale);
        if (x < 1.0f)
            returnValue = x - (1.0f - (float) Math.exp(-x));
        else
            returnValue = 0.36787945f + (1.0f - (float) Math.exp(1.0f - x)) * 0.63212055f;
        return returnValue * this.mViscousFluidNormalize;
    }

    public void abortAnimation()
    {
        this.mCurrY = this.mFinalY;
        this.mFinished = true;
    }

    public boolean computeScrollOffset()
    {
        // Returns false only when the motion was already finished before this call; the call that
        // reaches the end still returns true, so the caller draws the final frame.
        boolean result = true;
        if (this.mFinished)
            result = false;
        else
        {
            int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - this.mStartTime);
            if (timePassed >= this.mDuration)
            {
                this.mCurrY = this.mFinalY;
                this.mFinished = true;
            }
            else
            {
                float sc;
                float distance;
                switch (this.mMode)
                {
                    case SCROLL_MODE:
                        sc = timePassed * this.mDurationReciprocal;
                        if (this.mInterpolator == null)
                            sc = viscousFluid(sc);
                        else
                            sc = this.mInterpolator.getInterpolation(sc);
                        distance = sc * this.mDeltaY;
                        this.mCurrY = (this.mStartY + Math.round(distance));
                        if (this.mCurrY == this.mFinalY)
                            this.mFinished = true;
                        break;
                    case FLING_MODE:
                        sc = timePassed / 1000.0f;
                        // Distance under constant deceleration, v*t - d*t²/2, with t in seconds,
                        // multiplied by the direction sign below.
                        distance = (this.mVelocity * sc) - (sc * sc * this.mDeceleration / 2.0f);
                        this.mCurrY = (this.mStartY + Math.round(distance * this.mCoeffY));
                        if (this.mCurrY == this.mFinalY)
                            this.mFinished = true;
                        break;
                }
            }
        }
        return result;
    }

    public void extendDuration(int extend)
    {
        int passed = timePassed();
        // The new duration counts from the original start time; fling positions do not use the
        // reciprocal.
        this.mDuration = (passed + extend);
        this.mDurationReciprocal = 1.0f / this.mDuration;
        this.mFinished = false;
    }

    public void fling(int velocityY)
    {
        this.mMode = FLING_MODE;
        this.mFinished = false;
        // hypot with 0 is just the absolute velocity; the sign is kept in mCoeffY as +1 or -1.
        float velocity = (float) Math.hypot(0.0, velocityY);
        this.mVelocity = velocity;
        // Time for the speed to fall to zero; e.g. velocity 2000 and deceleration 4000 give 500
        // ms.
        this.mDuration = (int) (1000.0f * velocity / this.mDeceleration);
        this.mStartTime = AnimationUtils.currentAnimationTimeMillis();
        this.mStartY = 0;
        this.mCoeffY = (velocity == 0.0f ? 1.0f : velocityY / velocity);
        // Stopping distance v²/(2d), truncated then signed; the example above gives 2000²/8000 =
        // 500, so velocityY -2000 ends at -500.
        this.mFinalY = Math.round((int) (velocity * velocity / (2.0f * this.mDeceleration)) * this.mCoeffY);
    }

    public final void forceFinished(boolean finished)
    {
        this.mFinished = finished;
    }

    public float getCurrVelocity()
    {
        // Speed without the direction sign, falling linearly from the starting speed.
        return this.mVelocity - this.mDeceleration * timePassed() / 1000.0f;
    }

    public final int getCurrY()
    {
        return this.mCurrY;
    }

    public final int getDuration()
    {
        return this.mDuration;
    }

    public final int getFinalY()
    {
        return this.mFinalY;
    }

    public final int getStartY()
    {
        return this.mStartY;
    }

    public final boolean isFinished()
    {
        return this.mFinished;
    }

    public void setFinalY(int newY)
    {
        this.mFinalY = newY;
        // Keeping mDeltaY in step makes a timed scroll head for the new end; fling positions are
        // computed from velocity and do not use it.
        this.mDeltaY = (this.mFinalY - this.mStartY);
        this.mFinished = false;
    }

    public void startScroll(int startY, int dy)
    {
        startScroll(startY, dy, DEFAULT_DURATION);
    }

    public void startScroll(int startY, int dy, int duration)
    {
        this.mMode = SCROLL_MODE;
        this.mFinished = false;
        this.mDuration = duration;
        this.mStartTime = AnimationUtils.currentAnimationTimeMillis();
        this.mStartY = startY;
        this.mFinalY = (startY + dy);
        this.mDeltaY = (float) dy;
        this.mDurationReciprocal = 1.0f / this.mDuration;
        this.mViscousFluidScale = 8.0f;
        // The normalizer must be 1 while viscousFluid(1) is evaluated, so that the next line gets
        // the raw value and takes its reciprocal.
        this.mViscousFluidNormalize = 1.0f;
        this.mViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    public int timePassed()
    {
        // Narrowed to int, like the elapsed time used in computeScrollOffset.
        return (int) (AnimationUtils.currentAnimationTimeMillis() - this.mStartTime);
    }
}
