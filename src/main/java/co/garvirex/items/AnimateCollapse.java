/*
 * An animation that resizes a view's layout height each frame, from the start height toward start
 * plus delta.
 */
package co.garvirex.items;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from startHeight by delta pixels (negative shrinks it), never below 0.
 */
public class AnimateCollapse extends Animation {

    private final View mView;
    private final int mDelta;
    private final int mStartHeight;

    public AnimateCollapse(View view, int delta, int startHeight) {
        mView = view;
        mDelta = delta;
        mStartHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With start 200 and delta -200, the height at half time is 100. The clamp keeps an
        // overshooting interpolator from making it negative, and requestLayout applies the new
        // height.
        mView.getLayoutParams().height = Math.max(0, mStartHeight + (int) (mDelta * interpolatedTime));
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
