/*
 * Scroll view whose scrolling can be switched off with setScrollingEnabled; while off it neither
 * intercepts its children's touches nor claims the first touch of a gesture itself.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class GarviRexScrollView extends ScrollView {

    /**
     * Starts true, so the view scrolls like a plain ScrollView until disabled.
     */
    private boolean mScrollable = true;

    public GarviRexScrollView(Context context) {
        super(context);
    }
    public GarviRexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public GarviRexScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // only pass the event to the superclass if scrolling is enabled
                return mScrollable && super.onTouchEvent(ev);
            default:
                // Refusing the down event means the rest of that gesture is not sent here, so
                // these calls only matter while scrolling is on.
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrollable
        return mScrollable && super.onInterceptTouchEvent(ev);
    }
}
