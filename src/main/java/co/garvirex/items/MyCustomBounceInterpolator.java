/*
 * Maps animation progress to a decaying oscillation that overshoots 1 and settles there, giving a
 * bouncing finish.
 */
package co.garvirex.items;

import android.view.animation.Interpolator;

public class MyCustomBounceInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float mAmplitude = 0.6f;
        float mFrequency = 8.482301f;

        // The endpoints are pinned because the formula alone gives about 0.008 at input 0 and
        // about 0.99988 at input 1.
        if ((input == 0) || (input == 1)) {
            return input;
        } else {
            return (float) Math.pow(2.0, -10.0f * input)
                    * (float) Math.sin((input - mAmplitude / 5.0f) * mFrequency / mAmplitude) + 1.0f;
        }
    }
}
