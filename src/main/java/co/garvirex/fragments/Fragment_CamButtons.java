/*
 * Builds the overlay shown over the camera scanner: about, explore and settings buttons, a tap
 * area that forces autofocus, a status label and the pulsing scan animation. The scan animation
 * starts as soon as the view is created. The about button hides the other buttons and slides an
 * about panel into cont while fading in MainActivity's blur layer. Closing the panel reverses this
 * and brings the buttons back once the panel has been removed. A spacer at the bottom follows
 * navigation bar visibility, and static fields expose the label and animation through the static
 * methods at the end.
 */
package co.garvirex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.R;
import co.garvirex.adapters.VerticalViewPager;
import co.garvirex.customviews.QRScanAnimationView;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;

public class Fragment_CamButtons extends Fragment {

    /**
     * view_about is inflated once and reused, so the same view is added to and removed from cont
     * each time the panel opens and closes.
     */
    View view,view_about;
    ImageView btn_about,btn_explore,btn_settings;
    Animation anim;
    /**
     * Static so setState, stopWaving and getScanAnimation can reach the most recent view. They only work
     * after onCreateView has run.
     */
    static QRScanAnimationView mAnim;
    TextView btn_exploretxt;
    RelativeLayout cont,bottom_helper;
    /**
     * Static like mAnim, so it points to the label of the fragment whose view was created last.
     */
    static TextView statetext;
    ImageView focushelper;
    TextView mHintClosebtn;
    RelativeLayout mHintContainer;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_camera_scannerview,null);
        //Inflate the about dialog
        view_about = inflater.inflate(R.layout.util_aboutdialog,null);
        mHintContainer = (RelativeLayout)view.findViewById(R.id.cam_hintcontainer);
        mHintClosebtn = (TextView)view.findViewById(R.id.cam_hintclosebtn);
        btn_about = (ImageView)view.findViewById(R.id.cam_aboutbtn);
        btn_explore = (ImageView)view.findViewById(R.id.cam_swipebtn);
        focushelper =   (ImageView)view.findViewById(R.id.cam_focushelper);

        btn_exploretxt = (TextView)view.findViewById(R.id.cam_explore);
        statetext = (TextView)view.findViewById(R.id.cam_statetext);
        cont = (RelativeLayout)view.findViewById(R.id.camup_container);
        bottom_helper = (RelativeLayout)view.findViewById(R.id.cam_bottomhelper);
        // Initial value from hasnavbar; the listener below then follows the actual show and hide
        // events.
        if(hasnavbar()){bottom_helper.setVisibility(View.VISIBLE);}
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (
                        new View.OnSystemUiVisibilityChangeListener()
                        {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility)
                            {
                                // A zero HIDE_NAVIGATION bit means the bar is showing, so the
                                // spacer is made visible to keep content clear of it.
                                if((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0)
                                {
                                    // The navigation bar is visible
                                    bottom_helper.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    // The navigation bar is hidden
                                    bottom_helper.setVisibility(View.GONE);
                                }
                            }
                        }
                );
        btn_settings =(ImageView)view.findViewById(R.id.cam_settingsbtn);
        mAnim = (QRScanAnimationView)view.findViewById(R.id.cam_scananim);
        // Waves start on every view creation; other classes halt them through stopWaving.
        mAnim.startWaveAnimation();
        final MainActivity act = (MainActivity)getActivity();
        // One Animation instance is shared by the about and explore buttons.
        anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.scale_bounce);
        anim.setInterpolator(new MyCustomBounceInterpolator());
        btn_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_about.startAnimation(anim);
                hideButtons();
                addAboutDialog();
            }
        });
        btn_explore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_explore.startAnimation(anim);
                // Switches the activity's pager to its second page.
                MainActivity.mPager.setCurrentItem(1);
            }
        });
        btn_settings.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch(ev.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        Animation anim_collapse= AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.main_button_bounce);
                        anim_collapse.setInterpolator(new MyCustomBounceInterpolator());
                        btn_settings.startAnimation(anim_collapse);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Settings is added over the overlay rather than replacing it, and it goes
                        // on the back stack so that a pop removes it again.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.camup_container,new Fragment_Settings()).addToBackStack(null).commit();
                        break;
                }
                return true;
            }
        });
        focushelper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch(ev.getAction()){
                    case MotionEvent.ACTION_UP:
                        Log.e("focusing is","force touch");
                        // act.mReader is read at each tap, not when the listener is set.
                        act.mReader.forceAutoFocus();
                        //get activity and invoke forcing AutoFocus
                        break;
                }

                return true;
            }
        });
        // Returning true means touches that no child handles stop at cont and are not passed on to
        // its parent.
        cont.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // consume all touches on the container
                return true;
            }
        });
        // One-time flag: when the stored value is not "1", it is set to "1" 550 ms later, so this
        // branch runs only until that write happens.
        if(!Utils.getStringFromPref(getActivity(),"AAaFtoJb").equals("1")){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.storeInPref(getActivity(),"AAaFtoJb","1");
                }
            },550);
        }
        return view;
    }
    /**
     * Blocks the pager while the hint is up. isCurrentView and vertical scrolling are turned off
     * before the fade-in, and only hideHint turns them back on.
     */
    private void showHint(){
        mHintContainer.setVisibility(View.VISIBLE);
        MainActivity.isCurrentView=false;
        VerticalViewPager.can_scroll_vertical = false;
        Animation alp = new AlphaAnimation(0.0f,1.0f);
        alp.setDuration(350);
        mHintContainer.startAnimation(alp);
        mHintClosebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideHint();
            }
        });
    }
    /**
     * Treats a device with neither a permanent menu key nor a hardware back key as having an
     * on-screen navigation bar.
     */
    private boolean hasnavbar(){
        boolean hasnavbar;
        boolean hasMenuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            hasnavbar = true;
        } else {
            hasnavbar = false;
        }
        return hasnavbar;
    }
    /**
     * The flags are restored in onAnimationEnd, so vertical scrolling stays off until the 350 ms
     * fade-out has finished.
     */
    private void hideHint(){
        Animation alp = new AlphaAnimation(1.0f,0.0f);
        alp.setDuration(350);
        alp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHintContainer.setVisibility(View.GONE);
                MainActivity.isCurrentView=true;
                VerticalViewPager.can_scroll_vertical = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mHintContainer.startAnimation(alp);
    }
    /**
     * Paired with showButtons; both change the same three views.
     */
    private void hideButtons(){

        btn_about.setVisibility(View.GONE);
        btn_exploretxt.setVisibility(View.GONE);
        btn_explore.setVisibility(View.GONE);
    }
    private void showButtons(){
        btn_about.setVisibility(View.VISIBLE);
        btn_exploretxt.setVisibility(View.VISIBLE);
        btn_explore.setVisibility(View.VISIBLE);
    }
    private void addAboutDialog(){
        cont.addView(view_about);
        // setDuration overrides the length given by the slide_left resource, so the slide runs in
        // step with the 350 ms blur fade.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
        anim.setDuration(350);
        view_about.startAnimation(anim);
        Animation alp = new AlphaAnimation(0.0f, 1.0f);
        alp.setDuration(350);
        MainActivity.blur_holder.startAnimation(alp);
        // Looked up on every open. Setting the listener again replaces the previous one, so a tap
        // is not handled twice.
        final TextView closebtn = (TextView)view_about.findViewById(R.id.aboutdialog_closebtn);
        closebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        Animation animer = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        animer.setInterpolator(new MyCustomBounceInterpolator());
                        closebtn.startAnimation(animer);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The buttons come back only when the collapse animation ends and
                        // view_about has left cont, so about can't add it again before then.
                        removeAboutDialog();
                        break;
                }
                return true;
            }
        });
    }
    private void removeAboutDialog(){
        // The collapse and the blur fade-out both run 350 ms and start together, mirroring
        // addAboutDialog.
        Animation anim_collaspe = AnimationUtils.loadAnimation(getActivity(), R.anim.collapseleft);
        anim_collaspe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cont.removeView(view_about);
                showButtons();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim_collaspe.setDuration(350);
        view_about.startAnimation(anim_collaspe);
        Animation alp = new AlphaAnimation(1.0f, 0.0f);
        alp.setDuration(350);
        MainActivity.blur_holder.startAnimation(alp);
    }
    /**
     * Writes to the label of the most recently created view; a later onCreateView redirects it.
     */
    public static void setState(String state){
        statetext.setText(state);
    }
    public static void stopWaving(){
        mAnim.stopWaveAnimation();
    }
    /**
     * Returns whatever view the last onCreateView stored, or null if none has run yet.
     */
    public static QRScanAnimationView getScanAnimation(){
        return mAnim;
    }
}
