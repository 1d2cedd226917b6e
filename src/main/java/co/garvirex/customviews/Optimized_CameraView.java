package co.garvirex.customviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the camera feed that renders into a GLRootView: no camera or GL here, so it is an
 * empty view bound to nothing.
 */
public class Optimized_CameraView extends View {

    public Optimized_CameraView(Context context) {
        super(context);
    }

    public Optimized_CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Optimized_CameraView(Activity activity, GLRootView rootView) {
        super(activity);
    }
}
