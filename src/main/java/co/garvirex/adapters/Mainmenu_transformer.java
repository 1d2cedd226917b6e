package co.garvirex.adapters;

import android.support.v4.view.ViewPager;
import android.view.View;

import co.garvirex.fragments.Fragment_MainMenu;

/**
 * Moves no pages. It only passes a fade value to Fragment_MainMenu.alphancy.
 */
public class Mainmenu_transformer implements ViewPager.PageTransformer {

    public Mainmenu_transformer() {

    }

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // Inside [-1, 1] alpha is 1 at centre and 0 one page away. For example, position 0.25 or
        // -0.25 gives 0.75.
        if (position < -1) {
            // This page is way off-screen to the left.
        } else if (position > 1) {
            // This page is way off-screen to the right.
        } else if (position <= 0 || position <= 1 ) {
            // Fade the menu with the distance from the centre
            Fragment_MainMenu.alphancy((position <= 0)? 1+position : (1-position) );
        } else if (position == 0) {
            Fragment_MainMenu.alphancy(1f);
        }
    }
}
