/*
 * Draws the children into an offscreen layer. For each enabled edge it then paints a gradient
 * rectangle with DST_OUT, which removes the children's alpha in proportion to the gradient's
 * alpha, and finally composites the layer. Edges start off and sizes start at 0, and each setter
 * triggers a redraw.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose content fades out towards the chosen edges (top, left, bottom, right), over
 * the given sizes in px.
 */
public class GarviRexFadedLayout extends FrameLayout {

    private final Paint mPaint = new Paint();
    private boolean mFadeTop, mFadeLeft, mFadeBottom, mFadeRight;
    private int mSizeTop, mSizeLeft, mSizeBottom, mSizeRight;

    public GarviRexFadedLayout(Context context) {
        this(context, null);
    }

    public GarviRexFadedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public void setFadeEdges(boolean fadeTop, boolean fadeLeft, boolean fadeBottom, boolean fadeRight) {
        mFadeTop = fadeTop;
        mFadeLeft = fadeLeft;
        mFadeBottom = fadeBottom;
        mFadeRight = fadeRight;
        invalidate();
    }

    public void setFadeSizes(int top, int left, int bottom, int right) {
        mSizeTop = top;
        mSizeLeft = left;
        mSizeBottom = bottom;
        mSizeRight = right;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // The layer makes DST_OUT erase only the children's pixels, not whatever lies under this
        // layout.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.dispatchDraw(canvas);
        if (mFadeTop) fade(canvas, 0, 0, 0, mSizeTop, 0, 0, width, mSizeTop);
        if (mFadeLeft) fade(canvas, 0, 0, mSizeLeft, 0, 0, 0, mSizeLeft, height);
        // For the bottom edge, with height 500 and size 50, content is fully erased at y 500 and
        // untouched at y 450, inside the rectangle from 450 to 500.
        if (mFadeBottom) fade(canvas, 0, height, 0, height - mSizeBottom, 0, height - mSizeBottom, width, height);
        if (mFadeRight) fade(canvas, width, 0, width - mSizeRight, 0, width - mSizeRight, 0, width, height);
        canvas.restoreToCount(layer);
    }

    /** Erases the content from fully at (x0, y0) to not at all at (x1, y1), inside the rectangle. */
    private void fade(Canvas canvas, float x0, float y0, float x1, float y1, float left, float top, float right, float bottom) {
        // A size of 0 gives equal start and end points, and then nothing is drawn for that edge.
        if (x0 == x1 && y0 == y1) return;
        // Black is fully opaque, so DST_OUT clears fully at the start point, while transparent
        // clears nothing at the end point. CLAMP holds the end colours beyond the two points.
        mPaint.setShader(new LinearGradient(x0, y0, x1, y1, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, mPaint);
    }
}
