/*
 * Scales ViewPager pages by their distance from the centre: the page in view stays full size and
 * neighbours shrink toward smallerScale. The page change callbacks are empty, and dpToPx and
 * sleepRoom are separate helpers that use the application context.
 */
package co.garvirex.adapters;

import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.garvirex.GarviRex;
import co.garvirex.R;

public class CardTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    ViewPager mPager;
    RelativeLayout sg_layout;
    ImageView sg_img;

    private int baseElevation = 1;
    private int raisingElevation = 1;
    private float smallerScale = 0.98f; // scaling factor
    private float startOffset = 0f;


    public CardTransformer(ViewPager pager) {
        mPager = pager;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void transformPage(View page, float position) {

        float absPosition = Math.abs(position - startOffset);
        int pagerWidth = page.getWidth();

        if (absPosition >= 1) {
            page.setScaleX(smallerScale);
            page.setScaleY(smallerScale);
        } else {
            // Linear blend from 1 at the centre to smallerScale one page away; at position 0.5 the
            // scale is (0.98 - 1) * 0.5 + 1 = 0.99.
            page.setScaleX(((smallerScale - 1) * absPosition) + 1);
            page.setScaleY(((smallerScale - 1) * absPosition) + 1);
        }
    }

    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = GarviRex.getContext().getResources().getDisplayMetrics();
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5, which rounds to 5.
        return Math.round(dp * (displayMetrics.density));
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void sleepRoom(View view) {
        Animation bounce = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.scale_bounce_cards);
        // fillAfter keeps the view at the animation's final frame instead of snapping back.
        bounce.setFillAfter(true);
        view.startAnimation(bounce);
    }
}
