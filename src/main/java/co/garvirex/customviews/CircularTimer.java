/*
 * Keeps a clamped progress value, and each setter triggers a redraw. onDraw fits the largest
 * square into the view, centres it, and sweeps the arc from the top by progress times 3.6 degrees.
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
 * A ring that shows the progress (0 to 100) as an arc drawn clockwise from the top.
 */
public class CircularTimer extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    public CircularTimer(Context context) {
        this(context, null);
    }

    public CircularTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);
        mPaint.setColor(Color.RED);
    }

    public void setProgressWidth(int width) {
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setProgressColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        // Values outside 0 to 100 are clamped: 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole stroke inside the square; with width 10 the
        // bounds start at 5.
        float inset = mPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        mBounds.set(inset, inset, size - inset, size - inset);
        mBounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        // -90 degrees is the top, so progress 25 sweeps 90 degrees, round to the right-hand side.
        canvas.drawArc(mBounds, -90, 360 * mProgress / 100f, false, mPaint);
    }
}
