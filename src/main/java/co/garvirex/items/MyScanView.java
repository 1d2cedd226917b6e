/*
 * An indeterminate progress bar, drawn as a red bar a quarter of the view's width whose position
 * follows a looping 0 to 1 animator. The animator runs only while the view is attached and shown:
 * visibility changes and attaching go through sweepWhileShown, and detaching cancels it. Each
 * animation frame invalidates, so onDraw reads the current value.
 */
package co.garvirex.items;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: a short bar that sweeps back and forth across the view while it is shown.
 */
public class MyScanView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator mSweep = ValueAnimator.ofFloat(0f, 1f);

    public MyScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.parseColor("#E53935"));
        // Each pass takes 900 ms and reverses forever, so the bar travels left to right and back.
        mSweep.setDuration(900);
        mSweep.setRepeatMode(ValueAnimator.REVERSE);
        mSweep.setRepeatCount(ValueAnimator.INFINITE);
        mSweep.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    public void show() {
        // Showing the view triggers onVisibilityChanged, which starts the sweep.
        setVisibility(VISIBLE);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        sweepWhileShown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sweepWhileShown();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The sweep is cancelled on detach so the animator stops invalidating a view that is off
        // the window.
        mSweep.cancel();
        super.onDetachedFromWindow();
    }

    private void sweepWhileShown() {
        // The View constructor may report a visibility before this class's fields are set.
        if (mSweep == null) {
            return;
        }
        // isShown also requires every ancestor to be visible, and a window token means the view is
        // attached. Otherwise the sweep is cancelled.
        if (isShown() && getWindowToken() != null) {
            // The started check keeps a repeated visibility callback from restarting the sweep
            // from the left.
            if (!mSweep.isStarted()) {
                mSweep.start();
            }
        } else {
            mSweep.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bar = getWidth() / 4f;
        // The bar's left edge moves from 0 to the width minus the bar. At width 400 the bar is 100
        // wide, and at value 0.5 it starts at 150.
        float left = (getWidth() - bar) * (Float) mSweep.getAnimatedValue();
        canvas.drawRect(left, 0, left + bar, getHeight(), mPaint);
    }
}
