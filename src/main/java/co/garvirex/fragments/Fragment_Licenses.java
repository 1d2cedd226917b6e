/*
 * Shows a list backed by Adapter_Licenses under a title bar with a back button. A required "type"
 * argument decides which static UI_STATE holder this screen writes to on entry and on back.
 * "explore" writes to MainActivity's holder, and any other value writes to
 * Fragment_MainMenu_Down's holder. On API 23 and up, the status bar strip is turned white and the
 * window is switched to dark status icons.
 */
package co.garvirex.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import co.garvirex.MainActivity;
import co.garvirex.R;
import co.garvirex.adapters.Adapter_Licenses;
import co.garvirex.items.MyCustomBounceInterpolator;

public class Fragment_Licenses extends Fragment {

    View view;
    ImageView statusbar, btn_back;
    TextView title;
    RecyclerView mList ;
    Adapter_Licenses mAdap;

    String url = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_licenses,null);
        // Records this screen on the back-state holder of the screen that opened Settings.
        final boolean explore = getArguments().getString("type").equals("explore");
        if (explore) MainActivity.UI_STATE = "mExpsetfrag";
        else Fragment_MainMenu_Down.UI_STATE = "mabout";

        title = (TextView) view.findViewById(R.id.li_maintitle);
        btn_back = (ImageView) view.findViewById(R.id.li_backbtn);
        mList = (RecyclerView) view.findViewById(R.id.li_mainlist);
        // The adapter is built from the activity's resources only; the list takes no other input
        // here.
        mAdap = new Adapter_Licenses(getActivity().getResources());
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mList.setAdapter(mAdap);
        statusbar = (ImageView) view.findViewById(R.id.li_statusbar);

        // Below API 23 the strip gets a colored background, because dark status-bar icons are
        // unavailable there. From API 23, a white strip is paired with the light-status-bar flag
        // so the icons stay visible. The else-if condition always holds when it is reached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            statusbar.setBackgroundResource(R.color.prem_statusbar);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            statusbar.setBackgroundResource(R.color.purewhite);
            setLightStatusBar(getActivity().getWindow().getDecorView(),getActivity());
        }

        // Press plays the bounce animation; release resets the holder and pops the back stack.
        // Returning true consumes every event, so no click listener runs.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        btn_back.startAnimation(anim);

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // The same holder chosen on entry is reset to its settings value, so
                        // explore goes back to "mExpsettings" and any other type goes back to
                        // "msettings".
                        if (explore) MainActivity.UI_STATE = "mExpsettings";
                        else Fragment_MainMenu_Down.UI_STATE = "msettings";
                        getFragmentManager().popBackStack();
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });


        return view;
    }

    /**
     * The light flag is OR-ed into the existing visibility flags so that other flags already set
     * are preserved. The window's status bar color is then made transparent.
     */
    private void setLightStatusBar(View view, Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
