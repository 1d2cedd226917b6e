/*
 * Keeps the list scroll as a pixel offset, mOffset, where row i is centred when mOffset equals i
 * times mItemHeight. Touch input moves the offset, and mIndex follows the rounded row. select
 * snaps the offset back onto a row, and onDraw positions every row from the offset and fades it by
 * its distance from the middle. The listener is called during a drag whenever the index changes,
 * and once when the gesture ends.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text values: the selected value sits in the middle, its neighbours above and below
 * fade out. Dragging scrolls it (onPicking reports the value passing the middle); on release it
 * settles on the nearest value, and a tap brings the tapped value to the middle (onPicked).
 */
public class GarviRexPicker extends View {

    public interface OnPickerListener {
        void onPicking(int index);
        void onPicked(int index);
    }

    /** While false the wheel ignores touches. */
    public boolean canScroll = true;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The 40 dp row height in pixels; every offset and index conversion divides or multiplies by
     * it.
     */
    private final float mItemHeight;
    private final int mTouchSlop;
    private List<String> mSelections = new ArrayList<>();
    private OnPickerListener mListener;
    private int mIndex;
    /**
     * mDownY and mDownOffset record where the current gesture began, so a move is measured from
     * there.
     */
    private float mOffset, mDownY, mDownOffset;

    public GarviRexPicker(Context context) {
        this(context, null);
    }

    public GarviRexPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mItemHeight = 40 * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSelections(List<String> selections) {
        mSelections = selections;
        // Keeps the current index while it is still in range, else goes back to the first value.
        select(mIndex < selections.size() ? mIndex : 0);
    }

    public void select(int index) {
        // On an empty list min gives -1 and max lifts it to 0.
        mIndex = Math.max(0, Math.min(mSelections.size() - 1, index));
        mOffset = mIndex * mItemHeight;
        invalidate();
    }

    public void setOnPickChangeListener(OnPickerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canScroll || mSelections.isEmpty()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops enclosing scrolling views from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mDownY = ev.getY();
                mDownOffset = mOffset;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is clamped between the first and last rows. With 80 px rows, dragging
                // up 100 px from offset 0 gives offset 100 and index round(1.25) = 1.
                mOffset = Math.max(0, Math.min((mSelections.size() - 1) * mItemHeight, mDownOffset + mDownY - ev.getY()));
                int index = Math.round(mOffset / mItemHeight);
                if (index != mIndex) {
                    mIndex = index;
                    if (mListener != null) mListener.onPicking(index);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A movement under the touch slop counts as a tap: the tapped point's distance
                // from the middle is added to the offset. With 80 px rows, a tap 80 px below the
                // middle moves one row down. There is no break, so UP falls through to settle like
                // CANCEL.
                if (Math.abs(ev.getY() - mDownY) < mTouchSlop) mOffset += ev.getY() - getHeight() / 2f;
            case MotionEvent.ACTION_CANCEL:
                select(Math.round(mOffset / mItemHeight));
                if (mListener != null) mListener.onPicked(mIndex);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        for (int i = 0; i < mSelections.size(); i++) {
            float y = middle + i * mItemHeight - mOffset;
            // 0 at the middle, rising to 1 at a distance of half the height plus one row; the
            // alpha below falls from 255 to 0 over that span.
            float distance = Math.min(1, Math.abs(y - middle) / (middle + mItemHeight));
            mPaint.setColor(i == mIndex ? Color.rgb(229, 57, 53) : Color.DKGRAY);
            mPaint.setAlpha((int) (255 * (1 - distance)));
            // Subtracting half of ascent plus descent centres the glyphs vertically on y.
            canvas.drawText(mSelections.get(i), getWidth() / 2f, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }
}
