/*
 * Shows a page in a WebView, taking the URL from the "data" argument and the heading from "title".
 * onCreateView records a screen state in MainActivity or Fragment_MainMenu_Down, depending on the
 * "type" argument. LoadU loads the page after onCreateView has returned and the spinner-hiding
 * client is set. The back button writes the matching return state and pops the fragment.
 */
package co.garvirex.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.garvirex.MainActivity;
import co.garvirex.R;
import co.garvirex.items.MyCustomBounceInterpolator;

public class Fragment_WebView extends Fragment {

    View view;

    String url = "";
    String launch_type = "";

    WebView mContainer;
    ProgressBar mLoading;
    ImageView btn_back;
    ImageView statusbar;
    TextView title;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_webview, null);

        Bundle bnd = getArguments();
        // Requires an arguments bundle; a missing "data" key leaves url null.
        url = bnd.getString("data");
        String titletxt = bnd.getString("title");

        // A null or empty "type" becomes "", which selects the non-explore branches here and in
        // the back button.
        if (bnd.getString("type") != null) {
            if (!bnd.getString("type").equals(""))
                launch_type = bnd.getString("type");
            else launch_type = "";
        } else launch_type = "";

        // Only "explore" writes MainActivity.UI_STATE; every other type writes
        // Fragment_MainMenu_Down.UI_STATE.
        if (launch_type.equals("explore"))
            MainActivity.UI_STATE = "mExpsetfrag";
        else Fragment_MainMenu_Down.UI_STATE = "mabout";

        statusbar = (ImageView) view.findViewById(R.id.wb_statusbar);
        // Below API 23 the strip gets a colored background because the icons stay light. From 23
        // on it is light, and setLightStatusBar darkens the icons.
        if (Build.VERSION.SDK_INT < 23)
            statusbar.setBackgroundResource(R.color.prem_statusbar);
        else if (Build.VERSION.SDK_INT >= 23) {
            statusbar.setBackgroundResource(R.color.light_fa);
            setLightStatusBar(getActivity().getWindow().getDecorView(), getActivity());
        }

        title = (TextView) view.findViewById(R.id.wb_maintitle);
        btn_back = (ImageView)view.findViewById(R.id.wb_backbtn);
        mContainer = (WebView)view.findViewById(R.id.wb_mainview);
        mLoading = (ProgressBar)view.findViewById(R.id.wb_loading);

        // The load happens in onPostExecute on the main thread after onCreateView returns, so the
        // WebViewClient set below is in place first.
        new LoadU().execute();

        title.setText(titletxt);

        // Hides the spinner once a page finishes loading.
        mContainer.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoading.setVisibility(View.GONE);
            }
        });

        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Load the bounce animation
                        Animation animationbounce = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        // Use custom animation interpolator to achieve the bounce effect
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        animationbounce.setInterpolator(interpolator);
                        // Animate the button
                        btn_back.startAnimation(animationbounce);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // The return state goes to the same field that was chosen on entry.
                        if (launch_type.equals("explore"))
                            MainActivity.UI_STATE = "mExpsettings";
                        else Fragment_MainMenu_Down.UI_STATE = "msettings";
                        getFragmentManager().popBackStack();
                        break;
                }
                return true;
            }
        });

        return view;
    }

    private void setLightStatusBar(View view, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Defers loading to the main thread: doInBackground does nothing and returns null, and
     * onPostExecute then turns on JavaScript and loads url.
     */
    class LoadU extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mContainer.getSettings().setJavaScriptEnabled(true);
            mContainer.loadUrl(url);
        }
    }
}
