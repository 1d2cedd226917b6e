/*
 * Draws a check box that is 24 dp by default and keeps only a checked flag. setChecked stores the
 * flag and invalidates, so onDraw repaints either a filled red box with a white tick or a grey
 * outline. It installs no touch handling, so a surrounding row or container calls setChecked.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check box: a rounded square, filled and ticked when checked. Its screens toggle it from the
 * touch handler of the row or container around it, so it leaves touches to that parent.
 */
public class XCheckbox extends View {

    /**
     * One paint draws both the box and the tick, so onDraw sets its style and colour before each
     * shape.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBox = new RectF();
    private final Path mTick = new Path();
    private boolean mChecked;

    public XCheckbox(Context context) {
        this(context, null);
    }

    public XCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 2 dp converted to pixels, so it is 4 px at density 2.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        mChecked = checked;
        invalidate();
        // With animate, the box jumps to 70% scale and grows back to full size over 150 ms.
        if (animate) {
            setScaleX(0.7f);
            setScaleY(0.7f);
            animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is 24 dp. resolveSize caps it by an AT_MOST limit and gives way to an
        // exact size from the layout.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = mPaint.getStrokeWidth();
        // The box is inset by half the stroke on each side so the outline is not clipped. At 48 px
        // with a 4 px stroke, size is 44, the box spans 2 to 46 and the corner radius is 8.8.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        mBox.set(stroke / 2, stroke / 2, size + stroke / 2, size + stroke / 2);
        mPaint.setStyle(mChecked ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        mPaint.setColor(mChecked ? Color.rgb(229, 57, 53) : Color.GRAY);
        canvas.drawRoundRect(mBox, size / 5, size / 5, mPaint);
        if (mChecked) {
            mTick.reset();
            // The tick points are fractions of the box side, so the mark scales with the view.
            mTick.moveTo(mBox.left + size * 0.25f, mBox.top + size * 0.5f);
            mTick.lineTo(mBox.left + size * 0.43f, mBox.top + size * 0.7f);
            mTick.lineTo(mBox.left + size * 0.75f, mBox.top + size * 0.3f);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            canvas.drawPath(mTick, mPaint);
        }
    }
}
