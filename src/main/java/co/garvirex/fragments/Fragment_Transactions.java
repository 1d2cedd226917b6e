/*
 * Shows the user's transactions in a WebView loaded from a server script URL keyed by an id read
 * from preferences. onCreateView builds the URL and records a screen state in one of three static
 * UI_STATE fields, chosen by the "type" argument. It then starts LoadU, whose onPostExecute
 * configures the WebView and loads the page after the spinner-hiding client is in place. The back
 * button writes a matching return state to the same field and pops the fragment.
 */
package co.garvirex.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import co.garvirex.items.Utils;

public class Fragment_Transactions extends Fragment {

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
        // The query carries a fixed getTransactions value and the id stored under
        // Utils.VAR_MY_IMEI_ID.
        url = Utils.URL_MAIN_SCRIPTS + "fintech/getClientTransactions.php?getTransactions=93929395&uniqueid=" + Utils.getStringFromPref(getActivity(), Utils.VAR_MY_IMEI_ID) ;
        // Logs the full URL, including that id, at error level.
        Log.e("transactions url", url);
        // A missing or empty "type" becomes "", which falls to the default branch below; bnd is
        // used without a null check, so arguments must be set.
        if (bnd.getString("type") != null) {
            if (!bnd.getString("type").equals(""))
                launch_type = bnd.getString("type");
            else launch_type = "";
        } else launch_type = "";

        // The static field written depends on who opened this screen: "explore" uses MainActivity,
        // "payment" uses Fragment_Payment, and anything else uses Fragment_MainMenu_Down.
        if (launch_type.equals("explore"))
            MainActivity.UI_STATE = "mAddfrag";
        else if(launch_type.equals("payment"))
            Fragment_Payment.UI_STATE = "mPayCardHist";
        else Fragment_MainMenu_Down.UI_STATE = "mCardHist";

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

        // onPostExecute runs on the main thread after onCreateView returns, so the WebViewClient
        // set below is already attached when loading starts.
        new LoadU().execute();

        title.setText(R.string.txt_mytransactionstitle);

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
                        // Writes the state for the screen being returned to, into the same field
                        // chosen on entry.
                        if (launch_type.equals("explore"))
                            MainActivity.UI_STATE = "mExpsetfrag";
                        else if(launch_type.equals("payment"))
                            Fragment_Payment.UI_STATE = "mPayPaymentme";
                        else Fragment_MainMenu_Down.UI_STATE = "mPaymenter";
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
     * AsyncTask with no background work: doInBackground returns null, and onPostExecute enables
     * JavaScript, sets UTF-8 as the default text encoding and loads url.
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
            mContainer.getSettings().setDefaultTextEncodingName("UTF-8");
            mContainer.loadUrl(url);
        }
    }


}
