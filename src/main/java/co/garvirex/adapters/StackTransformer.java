package co.garvirex.adapters;

import android.view.View;

/**
 * The page to the right is held in place behind the current one and fades out as it goes.
 */
public class StackTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View view, float position) {

        int viewWidth = view.getWidth();
        view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);

        if (position < -1){
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1);
            view.setTranslationX(0);

        } else if (position <= 1) { // (0,1]
            // Alpha drops to half at one page right. For example, position 0.5 gives 0.75 and
            // position 1 gives 0.5.
            view.setAlpha(1 - position / 2);

            // Counteract the default slide transition
            view.setTranslationX(viewWidth * -position);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
