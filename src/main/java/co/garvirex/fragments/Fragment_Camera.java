/*
 * Inflates the camera layout and connects its GLRootView to a new Optimized_CameraView. Both are
 * published through static fields so that other classes can reach them.
 */
package co.garvirex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.garvirex.R;
import co.garvirex.customviews.GLRootView;
import co.garvirex.customviews.Optimized_CameraView;

public class Fragment_Camera extends Fragment {
    /**
     * Both static fields are replaced on each onCreateView, so they always refer to the latest
     * instance's views.
     */
    public static GLRootView glRootView;
    public static Optimized_CameraView cameraView;
    View view;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_camera,null);
        glRootView = (GLRootView)view.findViewById(R.id.optimized_camview);
        cameraView = new Optimized_CameraView(getActivity(),glRootView);
        return view;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    public void doCapture(){

    }
    public void doFilter(){

    }
}
