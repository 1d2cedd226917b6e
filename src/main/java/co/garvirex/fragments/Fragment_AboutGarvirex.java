/*
 * Shows the about screen and records, in a shared static UI state, where the user came from, based
 * on the "type" argument. The back button bounces on touch down. On release it restores the
 * matching settings state and pops the fragment back stack, which returns to the previous screen.
 */
package co.garvirex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class Fragment_AboutGarvirex extends Fragment{

    View view;
    ImageView btn_back;
    RecyclerView mList;
    Adapter_Licenses mAdap;
    TextView title;

    String url = "";
    String launch_type = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_aboutinsuit,null);
        /*START ON INIT*/
        Bundle bnd = getArguments();
        // A missing bundle, a missing "type" and an empty "type" all leave launch_type as "",
        // which takes the non-explore branch below.
        if(bnd!=null) {
            if (bnd.getString("type") != null) {
                if (!bnd.getString("type").equals("")) {
                    launch_type = bnd.getString("type");
                } else {
                    launch_type = "";
                }
            }
        } else
        {
            launch_type = "";
        }
        // Only the exact value "explore" writes MainActivity's state; any other value writes
        // Fragment_MainMenu_Down's.
        if(launch_type.equals("explore")){
            MainActivity.UI_STATE = "mExpsetfrag";
        }
        else
        {
            Fragment_MainMenu_Down.UI_STATE = "mabout";
        }
        //Start UI
        btn_back = (ImageView)view.findViewById(R.id.ab_backbtn);
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Returning true on ACTION_DOWN keeps the rest of the gesture routed to this
                // listener, so ACTION_UP arrives even if the finger lifts outside the button.
                switch(ev.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        Animation anim_collapse= AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        anim_collapse.setInterpolator(new MyCustomBounceInterpolator());
                        btn_back.startAnimation(anim_collapse);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Mirrors the state set on entry, so that after the pop the state names
                        // the screen now shown.
                        if(launch_type.equals("explore")){
                            MainActivity.UI_STATE = "mExpsettings";
                        }
                        else{
                            Fragment_MainMenu_Down.UI_STATE = "msettings";
                        }
                        getFragmentManager().popBackStack();
                        break;
                }
                return true;
            }
        });
        return view;
    }
}
