/*
 * Holds one boolean state. A click toggles it through setChecked, which redraws and notifies the
 * listener only on a real change. onMeasure asks for a small default size, and onDraw chooses
 * colours and the thumb side from the state.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round thumb on the left (off) or right (on).
 * A tap toggles it; the listener hears every change of state, from a tap or from setChecked.
 */
public class MySwitch extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MySwitch view, boolean isChecked);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private boolean mChecked;
    private OnCheckedChangeListener mListener;

    public MySwitch(Context context) {
        this(context, null);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Returns early when nothing changes, so setting the same state neither redraws nor calls
        // the listener.
        if (mChecked == checked) return;
        mChecked = checked;
        invalidate();
        if (mListener != null) mListener.onCheckedChanged(this, checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick, so a click listener already sees the new
        // state.
        setChecked(!mChecked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 48 x 28 dp, but resolveSize lets an exact or smaller parent size win.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec), resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        // The track covers the middle two thirds of the height. The thumb's radius is half the
        // height, so it spans the full height at either end.
        mTrack.set(0, height / 6, getWidth(), height * 5 / 6);
        mPaint.setColor(mChecked ? Color.rgb(239, 154, 154) : Color.LTGRAY);
        canvas.drawRoundRect(mTrack, height / 3, height / 3, mPaint);
        mPaint.setColor(mChecked ? Color.rgb(229, 57, 53) : Color.GRAY);
        canvas.drawCircle(mChecked ? getWidth() - height / 2 : height / 2, height / 2, height / 2, mPaint);
    }
}
