package co.garvirex.adapters;

import android.support.v4.view.ViewPager;
import android.view.View;

import co.garvirex.MainActivity;

/**
 * Moves no pages. It passes MainActivity.alphancy a value that rises away from the centre page.
 */
public class VerticalTransformerFade implements ViewPager.PageTransformer {

    public VerticalTransformerFade() {

    }

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // This is the inverse of the main-menu fade: 0 at centre and 1 one page away. For example,
        // position 0.25 gives 0.25.
        if (position < -1) {
            // This page is way off-screen to the left.
        } else if (position > 1) {
            // This page is way off-screen to the right.
        } else if (position <= 0 || position <= 1 ) {
            // Fade in as the page moves away from the centre
            MainActivity.alphancy(1-((position <= 0)? 1+position : (1-position) ));
        } else if (position == 0) {
            MainActivity.alphancy(0f);
        }
    }
}
