/*
 * start makes the view visible and runs an endless one-second linear rotation about its centre;
 * stop clears the rotation and hides the view. onDraw always draws the same 270-degree arc, so the
 * turning gap is what shows the motion.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * A loading indicator: an open ring that spins between start() and stop(), and is hidden once stopped.
 */
public class GarviRex_Progress extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public GarviRex_Progress(Context context) {
        this(context, null);
    }

    public GarviRex_Progress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // A 3 dp stroke, converted to pixels.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.rgb(229, 57, 53));
    }

    public void start() {
        setVisibility(VISIBLE);
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        startAnimation(rotation);
    }

    public void stop() {
        clearAnimation();
        // INVISIBLE hides the ring but keeps its space in the layout.
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        mBounds.set(inset, inset, size - inset, size - inset);
        mBounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        // Starts at 0 degrees, the right-hand side, and leaves a 90-degree gap.
        canvas.drawArc(mBounds, 0, 270, false, mPaint);
    }
}
