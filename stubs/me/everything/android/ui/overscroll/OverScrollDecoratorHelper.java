// Stand-in for overscroll-decor's OverScrollDecoratorHelper (me.everything:overscroll-decor-android), which
// is served only for androidx views: leaves the view as it is, without the bounce effect.
package me.everything.android.ui.overscroll;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

public class OverScrollDecoratorHelper {
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    private OverScrollDecoratorHelper() {
    }

    public static void setUpOverScroll(RecyclerView recyclerView, int orientation) {
    }

    public static void setUpOverScroll(ViewPager viewPager) {
    }
}
