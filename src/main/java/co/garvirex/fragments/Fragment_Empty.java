/*
 * Supplies a blank page by inflating fragment_empty; it holds no state and wires nothing.
 */
package co.garvirex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.garvirex.R;

/**
 * An empty page of Fragment_MainMenu's vertical pager.
 */
public class Fragment_Empty extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }
}
