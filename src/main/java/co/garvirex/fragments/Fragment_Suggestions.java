/*
 * Runs an explore screen with two tabs, rcmd and nrb, over a two-page ViewPager whose pages come
 * from SuggestionsFragmentAdapter as child fragments. Tapping a tab and swiping a page both end in
 * stripesLeft or stripesRight. These recolour the indicator images under the tabs, set the title
 * and, when the side really changes, resize or animate the top container. isLeft is the state both
 * methods read and write, so the container change runs once per switch even when a tap and the
 * page change it causes both call them. Status bar handling differs for API 19 and below, 20 to
 * 22, and 23 and up.
 */
package co.garvirex.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.adapters.SuggestionsFragmentAdapter;
import co.garvirex.customviews.HeaderView;
import co.garvirex.items.AnimateCollapse;
import co.garvirex.items.MyCustomBounceInterpolator;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Fragment_Suggestions extends Fragment
{

    View view;

    /**
     * True while the rcmd side is active. It is read before being updated, so AnimateCollapse only
     * starts when the side changes.
     */
    boolean isLeft;
    ImageView left_tab;
    ImageView right_tab;
    ViewPager mPager;
    RelativeLayout mNavBar;
    TextView nav_nrb;
    TextView nav_rcmd;
    ImageView bl_nrb; //below_nearby
    ImageView bl_rcmd; //below_recommended
    TextView btn_exploretxt;
    TextView act_title;
    LayoutInflater mInflater;
    /**
     * Last page reported by onPageSelected: 0 for rcmd, 1 for nrb.
     */
    int current_position;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 199;


    /**
     * Static, so every instance shares one reference, and each onCreateView overwrites it with the
     * container from its own view.
     */
    public static RelativeLayout mTopContainer;
    public static RelativeLayout mPagerContainer;
    public static ImageView mStatusBar;

    Animation anim;
    ImageView btn_back;

    SuggestionsFragmentAdapter mAdap;
    public static interface OnListFragmentInteractionListener
    {
        void onListFragmentInteraction(JSONObject item, ImageView preview);
    }

    public static interface OnListDialogOpenListener
    {
        void onListDialogOpenInteraction(JSONObject item);
    }

    OnListFragmentInteractionListener mListener;
    OnListDialogOpenListener mListDialogListener;
    RecyclerView mList;
    ArrayList<JSONObject> mData;
    HeaderView mListHeader;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_explore, null);

        mInflater = inflater;

        isLeft = true;

        mTopContainer = (RelativeLayout) view.findViewById(R.id.sg_topactionbar);
        mPagerContainer = (RelativeLayout) view.findViewById(R.id.sg_pgcontainer);
        mPager = (ViewPager) view.findViewById(R.id.suggestions_mainpager);

        mStatusBar = (ImageView) view.findViewById(R.id.sgact_statusbar);
        // API 20 to 22 shows the status bar image in its own colour. API 19 and below only makes
        // it visible, and stripesLeft hides it again there. API 23 and up uses a light colour plus
        // dark icons.
        if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT > 19)
        {
            mStatusBar.setVisibility(view.VISIBLE);
            mStatusBar.setBackgroundResource(R.color.prem_statusbar);
        }
        else if (Build.VERSION.SDK_INT <= 19)
        {
            mStatusBar.setVisibility(view.VISIBLE);
        }
        else if (Build.VERSION.SDK_INT >= 23)
        {
            mStatusBar.setBackgroundResource(R.color.light_fa);
            setLightStatusBar(getActivity().getWindow().getDecorView(), getActivity());
        }

        mNavBar = (RelativeLayout) view.findViewById(R.id.sgact_navbar);

        nav_rcmd = (TextView) view.findViewById(R.id.nav_btn_rcmd);
        nav_nrb = (TextView) view.findViewById(R.id.nav_btn_nrb);

        bl_rcmd = (ImageView) view.findViewById(R.id.nav_below_rcmd);
        bl_nrb = (ImageView) view.findViewById(R.id.nav_below_nrb);

        act_title = (TextView) view.findViewById(R.id.sg_title);

        final float density = getResources().getDisplayMetrics().density;
        final int pageMargin = (int) (8 * density);
        final int pagerPadding = (int) (16 * density);

        final float pageWidth;
        final int screenWidth;
        final int offset;

        final Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // Set pager width with padding considered
        offset = (pageMargin + 20);
        screenWidth = size.x - (offset * 2);
        pageWidth = (float) offset / (float) screenWidth;

        // Adapter for fragment view pager; its pages are this fragment's children
        mAdap = new SuggestionsFragmentAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdap);

        // Starts on page 1. The page change listener is not set yet, so this call raises no
        // onPageSelected, and stripesRight is called directly. Because isLeft is true, it
        // collapses the top container once on open, or sets the 40 pixel height on API 19 and
        // below.
        mPager.setCurrentItem(1);
        isLeft = true;
        stripesRight();

        // Returning true consumes the gesture: DOWN only bounces the tab and UP switches. If the
        // page changes, onPageSelected(0) calls stripesLeft a second time, which does no more
        // animation because isLeft is already true.
        nav_rcmd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(nav_rcmd);
                        break;
                    case MotionEvent.ACTION_UP:
                    {
                        stripesLeft();
                        mPager.setCurrentItem(0);
                    }
                        break;
                }
                return true;
            }
        });

        nav_nrb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(nav_nrb);
                        break;
                    case MotionEvent.ACTION_UP:
                    {
                        stripesRight();
                        mPager.setCurrentItem(1);
                    }
                    break;
                }
                return true;
            }
        });

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position)
            {
                current_position = position;
                // Swipes and tab taps both land here. Fragment_Nearby.statusCheck runs on each
                // move to page 1, but not for the first page, which was set before this listener
                // existed.
                if (current_position == 0)
                {
                    stripesLeft();
                }
                else if (current_position == 1)
                {
                    Fragment_Nearby.statusCheck(getActivity());
                    stripesRight();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });


        return view;
    }

    /**
     * Adds the light status bar flag so icons draw dark, and sets the status bar colour to
     * transparent; it does nothing below API 23.
     */
    private void setLightStatusBar(View view, Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Switches the chrome to the rcmd side. API 19 and below gets no animation: the status bar
     * image is hidden, the top container is set straight to 40 pixels (LayoutParams heights are in
     * pixels) and the title is emptied. Newer versions animate the top container only when coming
     * from the right, then show main_explore as the title.
     */
    private void stripesLeft()
    {
        if (Build.VERSION.SDK_INT <= 19)
        {
            mStatusBar.setVisibility(view.GONE);
            mTopContainer.setVisibility(view.VISIBLE);
            ViewGroup.LayoutParams mParams = mTopContainer.getLayoutParams();
            mParams.height = 40;
            mTopContainer.setLayoutParams(mParams);

            mNavBar.setBackgroundResource(R.color.transparent);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPagerContainer.getLayoutParams();
            // Anchors the pager container below the nav bar; adding the same rule on later calls
            // replaces the earlier value.
            params.addRule(RelativeLayout.BELOW, R.id.sgact_navbar);
            mPagerContainer.setLayoutParams(params);

            // light_black marks the active tab's indicator and light_gray_darker the other tab's;
            // stripesRight swaps the two.
            bl_rcmd.setImageResource(R.color.light_black);
            bl_nrb.setImageResource(R.color.light_gray_darker);

            isLeft = true;
            act_title.setVisibility(view.VISIBLE);
            act_title.setText("");
        }
        else
        {
            if (!isLeft)
            {
                ViewGroup.LayoutParams mParams = mTopContainer.getLayoutParams();
                // Passes 200 with the current height, while stripesRight passes -200, so the two
                // directions run the animation with opposite signs.
                AnimateCollapse a = new AnimateCollapse(mTopContainer, 200, mParams.height);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                a.setDuration(350);
                mTopContainer.startAnimation(a);
            }

            mNavBar.setBackgroundResource(R.color.transparent);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPagerContainer.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.sgact_navbar);
            mPagerContainer.setLayoutParams(params);

            bl_rcmd.setImageResource(R.color.light_black);
            bl_nrb.setImageResource(R.color.light_gray_darker);

            isLeft = true;
            act_title.setVisibility(view.VISIBLE);
            act_title.setText(getString(R.string.main_explore));
        }
    }

    /**
     * Switches the chrome to the nrb side. The height change or animation only runs if isLeft was
     * true, so repeated calls while already on the right only reset the indicator colours. This
     * direction adds a decelerating interpolator that the left-side animation does not set.
     */
    private void stripesRight()
    {
        if (Build.VERSION.SDK_INT <= 19)
        {
            if (isLeft)
            {
                ViewGroup.LayoutParams mParams = mTopContainer.getLayoutParams();
                mParams.height = 40;
                mTopContainer.setLayoutParams(mParams);
            }

            bl_rcmd.setImageResource(R.color.light_gray_darker);
            bl_nrb.setImageResource(R.color.light_black);
            isLeft = false;
        }
        else
        {
            if (isLeft)
            {
                ViewGroup.LayoutParams mParams = mTopContainer.getLayoutParams();
                AnimateCollapse a = new AnimateCollapse(mTopContainer, -200, mParams.height);
                a.setInterpolator(new DecelerateInterpolator());
                a.setDuration(350);
                mTopContainer.startAnimation(a);
            }

            bl_rcmd.setImageResource(R.color.light_gray_darker);
            bl_nrb.setImageResource(R.color.light_black);
            isLeft = false;
        }
    }

    /**
     * Converts dp to pixels with the density read through GarviRex.getContext(), so it needs no
     * fragment instance. It rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp
     * gives 4.5, which rounds to 5.
     */
    public static int dpToPx(int dp)
    {
        float density = GarviRex.getContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }


    private void hideButtons() {
    }

    private void addAboutDialog()
    {

    }

    /**
     * Loads a fresh animation per call, so two tabs bouncing at once do not share one Animation
     * object, and replaces the interpolator from the XML with the custom bounce one.
     */
    private void BounceAnimate(View btn)
    {
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.button_bounce);
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        anim.setInterpolator(interpolator);
        btn.startAnimation(anim);
    }


    /**
     * Creates the two listener objects on attach, before onCreateView runs.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        EnableListItemListener();
    }

    void EnableListItemListener()
    {

        mListener = new OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(JSONObject item, ImageView preview)
            {

            }
        };


        mListDialogListener = new OnListDialogOpenListener() {
            @Override
            public void onListDialogOpenInteraction(JSONObject item) {

            }
        };
    }
}
