package co.garvirex.adapters;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer base: each page and its offset go to onTransform.
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View page, float position) {
        onTransform(page, position);
    }
}
