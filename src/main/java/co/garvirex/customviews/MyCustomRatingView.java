/*
 * Turns the touch x into a ratio rounded to tenths, which are half-dot steps, and stores it. It
 * redraws and notifies the listener only when the ratio changes. onDraw outlines all five dots,
 * then fills them again through a clip that is the ratio's share of the width.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five dots in a row, filled up to the rating. A tap or drag sets the rating from the touch x, in
 * half-dot steps, and hands the listener the ratio 0 to 1.
 */
public class MyCustomRatingView extends View {

    public interface OnRateChangeListener {
        void onChanged(float ratio);
    }

    private static final int COUNT = 5;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRatio;
    private OnRateChangeListener mListener;

    public MyCustomRatingView(Context context) {
        this(context, null);
    }

    public MyCustomRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnRateChangeListener(OnRateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No break: DOWN falls through, so the first touch already sets a rating.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // With width 500 and x 230, 0.46 times 10 rounds to 5, giving ratio 0.5, which is
                // two and a half dots; x beyond either edge is clamped to 0 or 1.
                float ratio = Math.round(Math.max(0, Math.min(1, ev.getX() / getWidth())) * COUNT * 2) / (COUNT * 2f);
                // Repeated moves inside the same step neither redraw nor call the listener.
                if (ratio != mRatio) {
                    mRatio = ratio;
                    invalidate();
                    if (mListener != null) mListener.onChanged(ratio);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) COUNT;
        // Each dot fits its cell or the height, whichever is smaller, shrunk by a stroke width so
        // the outline is not cut off.
        float radius = Math.min(cell, getHeight()) / 2 - mPaint.getStrokeWidth();
        mPaint.setColor(Color.rgb(229, 57, 53));
        for (int i = 0; i < COUNT; i++) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cell * (i + 0.5f), getHeight() / 2f, radius, mPaint);
        }
        canvas.save();
        // The clip ends at the ratio's share of the width, so 0.5 fills two dots and half of the
        // third.
        canvas.clipRect(0, 0, getWidth() * mRatio, getHeight());
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < COUNT; i++) {
            canvas.drawCircle(cell * (i + 0.5f), getHeight() / 2f, radius, mPaint);
        }
        canvas.restore();
    }
}
