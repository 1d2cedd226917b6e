package co.garvirex.fragments;

import android.support.v4.app.Fragment;

import org.json.JSONObject;

/**
 * Recommended places. Adapter_Rcmd hands a tapped place to its host through OnListListener.
 */
public class Fragment_Recommended extends Fragment {

    public interface OnListListener {
        void onListListener(JSONObject place);
    }
}
