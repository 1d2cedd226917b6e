/*
 * Shows the user's saved payment cards in a swipeable pager and lets them mark one card as
 * selected, remove a card, add funds and see an account balance fetched from a server. The card
 * list is kept as a JSON array string in preferences under Utils.VAR_CRD_CARDPARCEL. checkforCard
 * parses it, gives each card a background gradient, builds the pager and wires the card buttons.
 * Selecting or removing a card rewrites that preference and rebuilds the pager adapter. Balance
 * reads and deposits are Volley POST requests whose callbacks update the views. The "type"
 * argument becomes launch_type, which picks the host's static UI_STATE to update and the container
 * that child fragments are added into.
 */
package co.garvirex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.MenuActivity;
import co.garvirex.R;
import co.garvirex.adapters.Adapter_PaymentMethod;
import co.garvirex.items.GarviRexCard;
import co.garvirex.items.GarviRexCreditCardFormater;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.MyScanView;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most views are fields because listeners registered in checkforCard and the Volley callbacks
 * reach them after onCreateView has returned.
 */
public class Fragment_PaymentMethod extends Fragment
{
    /**
     * Created in onAttach by EnableListener; when called it opens Fragment_AddCard for the given
     * card.
     */
    OnListFragmentInteractionListener mListener;

    LayoutInflater mInflater;

    View view;

    /**
     * Static, so every instance of this fragment shares it; its text and its meaning follow
     * btn_action.
     */
    static TextView btn_addcard;

    TextView nocardbalance_balance;

    static String cnt = "";
    static String zip = "";
    static String crd = "";
    static String cvv = "";
    static String month = "";
    static String countrycode = "";
    static String year = "";
    /**
     * Either "add" or "remove": checkforCard sets it on both of its branches and RemoveCard sets
     * it to "add". The top button's ACTION_UP reads it, and does nothing while it is still empty.
     */
    static String btn_action = "";
    /**
     * Radius given to ScriptIntrinsicBlur, which accepts values above 0 and up to 25.
     */
    private static final float BLUR_RADIUS = 15.2f;
    /**
     * Downscale factor applied in blur before filtering. doBluring has already halved the
     * snapshot, so a 1080x1920 container ends up as 540x960 and then 173x307, since
     * Math.round(172.8) is 173 and Math.round(307.2) is 307.
     */
    private static final float BITMAP_SCALE = 0.32f;

    ScrollView mScrollView;

    ImageView mLogo;

    ImageView mDimmer;

    RelativeLayout mShowContainer;

    RelativeLayout mContainer;

    /**
     * Taken from the "type" argument. "explore", "payment" and "menu" each have a branch; any
     * other value, including empty, takes the main-menu branches.
     */
    String launch_type = "";

    ImageView bghelper;

    ImageView btn_back;

    static TextView title;

    static RecyclerView mList;

    static Adapter_PaymentMethod mAdap;

    static RelativeLayout mHint;

    /**
     * Working copy of the stored cards. checkforCard adds a "bg" drawable id to each object, and
     * the selection handler saves that key back to preferences.
     */
    JSONArray mCardsArray;

    static GarviRexCard mCard;

    RelativeLayout nocardbalance_container;

    TextView nocardbalance_withdraw;

    ImageView viewdialog_image;

    TextView mLoadingTitle, mLoadingMessage;

    MyScanView view_bottomloading_loading;
    ImageView blur_holder;
    RelativeLayout helper_bottomdialog, navhelper;

    View view_bottomdialog;

    RelativeLayout showcard_addfundsbtn_container, showcard_addfundsfield_container;

    EditText showcard_addfundsfield_amount;
    TextView showcard_addfundsfield_currency, shocard_btn_addfundsfield_cancel, showcard_btn_addfundsfield_add;

    ImageView showcard_addfunds_bg;

    ImageView showcard_addcardbtn, showcard_transactionsbtn, showcard_countrimg;

    ViewPager showcard_mpager;

    View showcard_view;

    RelativeLayout showcard_selectcontainer;

    TextView showcard_selected;

    RelativeLayout showcard_btn_addfunds;

    TextView showcard_btn_removecard,
            showcard_name,
            showcard_email,
            showcard_country,
            showcard_balance;

    /**
     * Recreated whenever the card array object is replaced, because the adapter keeps the
     * reference it was built with.
     */
    CardPagerAdap mPagerAdap;

    /**
     * True while the card-removed sheet is showing. The system UI listener checks it to resize
     * helper_bottomdialog along with navhelper.
     */
    boolean isbottomdialog = false;

    static int cntflag = 0;

    static int crdimg = 0;

    Bitmap initial_blur;

    ImageView statusbar;

    /**
     * The four card gradients, in the order they are cycled over the cards.
     */
    ArrayList<Integer> imgs;

    RelativeLayout hint_container, hint_btns, hint_top;

    TextView hint_bottom;

    /**
     * Index of the page last reported by onPageSelected; both remove buttons use it as the card to
     * delete.
     */
    int pager_pos = 0;

    /**
     * Index into imgs while stamping backgrounds; it wraps to 0 once it passes 3.
     */
    int repeater = 0;

    /**
     * Whether a tap on the select row may make the current page the selected card; it is false
     * when that page is already selected.
     */
    boolean canclick = false;

    /**
     * Binds the layout, resolves the launch type, loads the cards, wires the touch handlers and
     * starts the balance request, in that order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mInflater = inflater;
        // No parent is passed, so the inflated view is not attached here; the framework attaches
        // the returned view.
        view = inflater.inflate(R.layout.fragment_paymentmethod, null);

        hint_container = (RelativeLayout) view.findViewById(R.id.paymentme_hintcontainer);
        hint_btns = (RelativeLayout) view.findViewById(R.id.paymentme_hintbtns);
        hint_top = (RelativeLayout) view.findViewById(R.id.paymentme_hinttop);
        showcard_view = view.findViewById(R.id.paymentme_showview);
        mShowContainer = (RelativeLayout) view.findViewById(R.id.showcard_container);
        showcard_selectcontainer = (RelativeLayout) view.findViewById(R.id.showcard_selectcontainer);

        showcard_selected = (TextView) view.findViewById(R.id.showcard_selecttxt);

        Bundle bnd = getArguments();
        // Each path leaves launch_type non-null: a missing bundle keeps the empty field
        // initializer, and a missing or empty "type" sets it to empty. Java binds each else to the
        // nearest if, so the first else handles the empty string and the second handles a missing
        // key.
        if(bnd != null)
            if(bnd.getString("type") != null)
                if(!bnd.getString("type").equals(""))
                    launch_type = bnd.getString("type");
                else
                    launch_type = "";
            else
                launch_type = "";

        // Writes a marker for this screen into the static UI_STATE of the host that matches the
        // launch type; the back handler writes the matching return value.
        if(launch_type.equals("explore"))
        {
            MainActivity.UI_STATE = "mExpsetfrag";
        }
        else if(launch_type.equals("payment"))
            Fragment_Payment.UI_STATE = "mPayPaymentme";
        else if(launch_type.equals("menu"))
        {
            MenuActivity.UI_STATE = "mMenuPaymentme";

            // From the menu host, the add-card screen is pushed at once on top of this one. It
            // only needs launch_type and the fragment manager, so it can run before the views
            // below are bound.
            OpenAddCard();

            // On Android M and above, the window is allowed to draw under the system bars while
            // shown from the menu; the back handler clears this flag again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }
        else
            Fragment_MainMenu_Down.UI_STATE = "mpaymentme";

        statusbar = (ImageView) view.findViewById(R.id.paymentme_statusbar);

        // Below M the status-bar strip gets a solid colour. On M and above it is white, and
        // setLightStatusBar switches the system icons to dark so they stay visible; the second
        // condition is always true when reached.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            statusbar.setBackgroundResource(R.color.prem_statusbar);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            statusbar.setBackgroundResource(R.color.purewhite);

            setLightStatusBar(getActivity().getWindow().getDecorView(), getActivity());
        }

        // Cards are painted in this order and then repeat. Card 0 gets the default gradient, then
        // blue, green, yellow, and card 4 starts again with the default.
        imgs = new ArrayList<>();
        imgs.add(R.drawable.bg_gradient_creditcard);
        imgs.add(R.drawable.bg_gradient_creditcard_blue);
        imgs.add(R.drawable.bg_gradient_creditcard_green);
        imgs.add(R.drawable.bg_gradient_creditcard_yellow);

        //CARD BALANCE AMOUNT

        nocardbalance_container = (RelativeLayout) view.findViewById(R.id.paymentme_nocardsbalance);
        // Balance box shown when getDeposit is called with uithread true; it is hidden again when
        // the balance is not positive.
        nocardbalance_withdraw = (TextView) view.findViewById(R.id.nocardsbalance_wbtn);
        nocardbalance_balance = (TextView) view.findViewById(R.id.nocardsbalance_balance);

        //BOTTOM DIALOG AND OTHERS

        mContainer = (RelativeLayout) view.findViewById(R.id.paymentme_container);
        blur_holder = (ImageView) view.findViewById(R.id.paymentme_blurholder);
        mDimmer = (ImageView) view.findViewById(R.id.paymentme_dimmer);

        // Bottom sheet used by showBottomDialog to confirm that a card was removed.
        view_bottomdialog = view.findViewById(R.id.paymentme_dialog);
        helper_bottomdialog = (RelativeLayout) view.findViewById(R.id.bsimple_bottomhelper);

        viewdialog_image = (ImageView) view.findViewById(R.id.bsimple_img);
        mLoadingMessage = (TextView) view.findViewById(R.id.bsimple_message);
        mLoadingTitle = (TextView) view.findViewById(R.id.bsimple_title);
        view_bottomloading_loading = (MyScanView) view.findViewById(R.id.bsimple_loading);

        mScrollView = (ScrollView) view.findViewById(R.id.showcard_scrollview);

        navhelper = (RelativeLayout) view.findViewById(R.id.paymentme_navhelper);

        statusbar = (ImageView) view.findViewById(R.id.paymentme_statusbar);
        mHint = (RelativeLayout) view.findViewById(R.id.paymentme_hint);
        btn_back = (ImageView) view.findViewById(R.id.paymetme_backbtn);
        bghelper = (ImageView) view.findViewById(R.id.paymentme_helper);

        title = (TextView) view.findViewById(R.id.paymentme_title);
        mLogo = (ImageView) view.findViewById(R.id.paymentme_mainlogo);
        btn_addcard = (TextView) view.findViewById(R.id.paymentme_cardbtn);

        // Starts empty so that checkforCard can call length() even when no card preference exists.
        mCardsArray = new JSONArray();

        /************************************************ SHOW CARDS ********************************************************/

        mPagerAdap = new CardPagerAdap(getActivity(), mCardsArray);

        showcard_mpager = (ViewPager) view.findViewById(R.id.showcard_cardpager);

        showcard_addcardbtn = (ImageView) view.findViewById(R.id.showcard_addcard);
        // This and showcard_btn_addfunds are looked up by the same id, so they are the same view:
        // animating or hiding one affects the other.
        showcard_addfundsbtn_container = (RelativeLayout) view.findViewById(R.id.showcard_addfunds);
        showcard_addfundsfield_container= (RelativeLayout) view.findViewById(R.id.showcard_addfundsfield);
        showcard_addfunds_bg = (ImageView) view.findViewById(R.id.showcard_addfundsbg);

        shocard_btn_addfundsfield_cancel = (TextView) view.findViewById(R.id.showcard_addfield_cancelbtn);
        showcard_btn_addfundsfield_add = (TextView) view.findViewById(R.id.showcard_addfield_addbtn);
        showcard_addfundsfield_currency = (TextView) view.findViewById(R.id.showcard_addfield_currency);

        showcard_addfundsfield_amount = (EditText) view.findViewById(R.id.showcard_addfield_amount);

        showcard_transactionsbtn = (ImageView) view.findViewById(R.id.showcard_transactions);
        showcard_balance = (TextView) view.findViewById(R.id.showcard_balance);
        showcard_name = (TextView) view.findViewById(R.id.showcard_fullname);
        showcard_email = (TextView) view.findViewById(R.id.showcard_email);
        showcard_country = (TextView) view.findViewById(R.id.showcard_countryf);
        showcard_btn_addfunds = (RelativeLayout) view.findViewById(R.id.showcard_addfunds);
        showcard_countrimg = (ImageView) view.findViewById(R.id.showcard_countryflag);
        showcard_btn_removecard = (TextView) view.findViewById(R.id.showcard_proceedbtn);

        // Must come after every lookup above, because it writes to those views and registers
        // listeners on them.
        checkforCard(getActivity());

        // Consumes every event so that touches on this helper never reach views beneath it; it
        // only plays the bounce.
        bghelper.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        animateView(bghelper);
                    }
                    break;
                }

                return true;
            }
        });

        // The bounce plays on press; navigation happens on release.
        btn_back.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        animateView(btn_back);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        // Each launch type restores its host's UI_STATE and pops this fragment.
                        // Explore and payment add FLAG_LAYOUT_NO_LIMITS, while menu clears the
                        // flag it set in onCreateView.
                        if(launch_type.equals("explore"))
                        {
                            MainActivity.UI_STATE = "mExpsettings";

                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                            getFragmentManager().popBackStack();
                        }
                        else if(launch_type.equals("payment"))
                        {
                            Fragment_Payment.UI_STATE = "mPayPaymentme";

                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                            getFragmentManager().popBackStack();
                        }
                        else if(launch_type.equals("menu"))
                        {
                            MenuActivity.UI_STATE = "";

                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                            getFragmentManager().popBackStack();
                        }
                        else
                        {
                            Fragment_MainMenu_Down.UI_STATE = "mmenu";

                            getFragmentManager().popBackStack();
                        }
                    }
                    break;
                }

                return true;
            }
        });

        mLogo.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        animateView(mLogo);
                    }
                }

                return true;
            }
        });

        // Pressing bounces the button; releasing adds or removes a card depending on btn_action.
        // Removal targets the current pager page.
        btn_addcard.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_addcard.startAnimation(anim);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        if(btn_action.equals("add"))
                        {
                            OpenAddCard();
                        }
                        else if(btn_action.equals("remove"))
                        {
                            openRemoveDialog(getActivity(), pager_pos);
                        }
                    }
                    break;
                }

                return true;
            }
        });

        // On devices judged to have an on-screen navigation bar, Lollipop and later, navhelper is
        // grown so the content clears the bar.
        if(hasNavBar()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showPaymentNavHelper(getActivity());
            }
        }

        // Installed on the activity's decor view and replaces any earlier listener there. It can
        // fire after this fragment is detached, hence the getActivity check.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                if(getActivity() != null)
                {
                    // The HIDE_NAVIGATION bit is clear while the bar is shown. Then navhelper is
                    // set to 40sdp, and the removal sheet's helper too while that sheet is up;
                    // when the bar hides, both shrink to 1sdp.
                    if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                    {
                        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) navhelper.getLayoutParams();
                        mParams.height = (int) getActivity().getResources().getDimension(R.dimen._40sdp);

                        navhelper.setLayoutParams(mParams);

                        if(isbottomdialog)
                        {
                            showBottomNavHelper(getActivity());
                        }
                    }
                    else
                    {
                        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) navhelper.getLayoutParams();
                        mParams.height = (int) getActivity().getResources().getDimension(R.dimen._1sdp);

                        navhelper.setLayoutParams(mParams);

                        if(isbottomdialog)
                        {
                            RelativeLayout.LayoutParams mParamser = (RelativeLayout.LayoutParams) helper_bottomdialog.getLayoutParams();
                            mParamser.height = (int) getActivity().getResources().getDimension(R.dimen._1sdp);

                            helper_bottomdialog.setLayoutParams(mParamser);
                        }
                    }
                }
            }
        });

        // The device id from preferences identifies the account. With uithread true the callback
        // also reveals the no-card balance box and its withdraw button.
        String myimeid = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_IMEI_ID);
        getDeposit(myimeid, nocardbalance_balance, true);

        return view;
    }

    /**
     * Plays a one-time hint overlay when the hint preference is still empty. The container fades
     * in over 450 ms. The button hint reveals at 450 ms and hides at 3450 ms, while the top hint
     * reveals at 3450 ms and hides at 6950 ms. The container then fades out, and only after that
     * fade ends is the flag stored, so leaving earlier shows the hint again next time.
     */
    private void doTutorial()
    {
        if(Utils.getStringFromPref(getActivity(), "AAaFtpaoJb").equals(""))//paymentme hint id
        {
            if(getActivity() != null)
            {
                hint_container.setVisibility(View.VISIBLE);

                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(450);

                hint_container.startAnimation(anim);

                // Both delayed chains start together from this point. Their timings overlap, so
                // the button hint's hiding and the top hint's reveal begin at the same moment.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hint_btns.setVisibility(View.VISIBLE);

                        Animation an = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_in);
                        an.setDuration(450);

                        hint_btns.startAnimation(an);

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Animation an = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_out);
                                an.setDuration(450);

                                an.setAnimationListener(new Animation.AnimationListener()
                                {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                        hint_btns.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                hint_btns.startAnimation(an);
                            }
                        }, 3000);
                    }
                }, 450);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hint_top.setVisibility(View.VISIBLE);

                        Animation an = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_in);
                        an.setDuration(450);

                        hint_top.startAnimation(an);

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Animation an = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_out);
                                an.setDuration(450);

                                an.setAnimationListener(new Animation.AnimationListener()
                                {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                        hint_top.setVisibility(View.GONE);

                                        // Fades the whole overlay only after the top hint is gone;
                                        // the completion flag is written when this fade finishes.
                                        Animation alphaer = new AlphaAnimation(1.0f, 0.0f);
                                        alphaer.setDuration(450);

                                        alphaer.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation)
                                            {
                                                hint_container.setVisibility(View.GONE);
                                                Utils.storeInPref(GarviRex.getContext(),"AAaFtpaoJb", "1");
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });

                                        hint_container.startAnimation(alphaer);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                hint_top.startAnimation(an);
                            }
                        }, 3500);
                    }
                }, 3450);
            }
        }
    }

    /**
     * Shows a tutorial dialog without a title bar. Dismissing it by any route, including the done
     * button, marks the same hint as seen through the dismiss listener.
     */
    private void openSimpleDialog()
    {
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_alertdialog_simple_tutorial, null);

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView tuto_title = (TextView) dialog.findViewById(R.id.simpletutodialog_title);
        TextView tuto_message = (TextView) dialog.findViewById(R.id.simpletutodialog_message);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.simpletutodialog_donebtn);

        btn_done.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_done.startAnimation(anim);
                    }
                    break;

                    case MotionEvent.ACTION_UP: {
                        builder.dismiss();
                    }
                    break;
                }

                return true;
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                Utils.storeInPref(getActivity(),"AAaFtpaoJb", "1");
            }
        });

        // Dims the screen behind the dialog to 40 percent and makes the window background
        // transparent, so only the inflated layout is drawn.
        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.getWindow().setDimAmount(0.4f);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;

        builder.show();
    }

    /**
     * ORs the light-status-bar flag into the existing system UI flags, so other flags are kept and
     * the status-bar icons turn dark. The bar colour becomes transparent; this has no effect below
     * M.
     */
    public static void setLightStatusBar(View view, Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Opposite of setLightStatusBar: masks out only the light-status-bar bit so the icons turn
     * light again, keeping the bar transparent.
     */
    public static void clearLightStatusBar(Activity activity, View view)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int flags = view.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Reverses openAddFunds. The button row is made visible first so that its slide back in can be
     * seen. The field row slides away and its children are hidden when that slide ends.
     */
    private void closeAddFunds()
    {
        showcard_addfundsbtn_container.setVisibility(View.VISIBLE);

        Animation outro = AnimationUtils.loadAnimation(getActivity(), R.anim.addfunds_fromright_intro);
        Animation intro = AnimationUtils.loadAnimation(getActivity(), R.anim.addfunds_toright_intro);

        outro.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                showcard_addfundsfield_amount.setVisibility(View.GONE);
                showcard_addfundsfield_container.setVisibility(View.GONE);
                showcard_btn_addfundsfield_add.setVisibility(View.GONE);
                shocard_btn_addfundsfield_cancel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // An AlphaAnimation does not change the view's real alpha, so the background is set to 0
        // when the fade ends; otherwise it would pop back to the opaque value openAddFunds set.
        Animation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(550);

        alpha.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                showcard_addfunds_bg.setAlpha(0.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        showcard_addfunds_bg.startAnimation(alpha);

        showcard_addfundsbtn_container.startAnimation(intro);
        showcard_addfundsfield_container.startAnimation(outro);
    }

    /**
     * Shows the amount field row. The currency label comes from the company currency preference,
     * and its text is what gets sent with the deposit.
     */
    private void openAddFunds()
    {
        showcard_addfundsfield_currency.setText(Utils.getStringFromPref(getActivity(), Utils.VAR_MY_COMPANY_CURRENCY));
        // The field views are made visible before their slide starts; the button row is hidden
        // only when its own slide-out ends.
        showcard_addfundsfield_amount.setVisibility(View.VISIBLE);
        showcard_addfundsfield_container.setVisibility(View.VISIBLE);
        showcard_btn_addfundsfield_add.setVisibility(View.VISIBLE);
        shocard_btn_addfundsfield_cancel.setVisibility(View.VISIBLE);

        Animation intro = AnimationUtils.loadAnimation(getActivity(), R.anim.addfunds_fromright_intro);
        Animation outro = AnimationUtils.loadAnimation(getActivity(), R.anim.addfunds_toright_intro);

        outro.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                showcard_addfundsbtn_container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(550);

        // The real alpha becomes 1 so the background stays visible once the 0-to-1 fade is over.
        showcard_addfunds_bg.setAlpha(1.0f);
        showcard_addfunds_bg.startAnimation(alpha);

        showcard_addfundsbtn_container.startAnimation(outro);
        showcard_addfundsfield_container.startAnimation(intro);
    }

    /**
     * Loads the stored cards and builds the card screen, or switches the top button to add mode
     * when there are none. It runs once from onCreateView and again from showBottomDialog after
     * each removal. Every touch listener set here replaces the previous one on the same view.
     */
    void checkforCard(Context context)
    {
        // If the preference is missing, or its text fails to parse, mCardsArray keeps whatever it
        // held before; on the first call that is the empty array from onCreateView.
        if(Utils.getStringFromPref(context, Utils.VAR_CRD_CARDPARCEL) != null)
        {
            String data = Utils.getStringFromPref(context, Utils.VAR_CRD_CARDPARCEL);

            try
            {
                mCardsArray = new JSONArray(data);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (mCardsArray.length() > 0)
        {
            showcard_view.setVisibility(View.VISIBLE);

            /** Cycle the four background images over the cards by position */

            repeater = 0;

            // Stamps a background on each card, cycling through imgs. With six cards, repeater
            // gives indices 0,1,2,3,0,1. The drawable id is stored as an Integer, and optString
            // later returns it as a decimal string, which CardPagerAdap parses back.
            for(int i = 0; i < mCardsArray.length() ; i++)
            {
                if(repeater > 3)
                    repeater = 0;

                JSONObject obj = mCardsArray.optJSONObject(i);

                try
                {
                    obj.put("bg", imgs.get(repeater));
                    Log.e("cards afterobj", obj.optString("bg"));
                    mCardsArray.put(i, obj);

                    repeater++;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // A provisional value taken from card 0's "selected" flag. The explicit onPageSelected
            // call at the end of this branch recomputes it for the current page.
            if(mCardsArray.optJSONObject(0).optString("selected").equals("1"))
                canclick = true;
            else
                canclick = false;

            // A lone card starts labelled as selected with selection disabled. The later
            // onPageSelected call still applies that card's own "selected" flag, which can
            // override both.
            if(mCardsArray.length() == 1)
            {
                canclick = false;
                showcard_selected.setText(getString(R.string.txt_selected));
            }

            btn_action = "remove";

            // A fresh adapter is needed because mCardsArray may now be a different array object
            // from the one the old adapter holds.
            mPagerAdap = new CardPagerAdap(getActivity(), mCardsArray);

            showcard_mpager.setAdapter(mPagerAdap);
            // Keeps two pages on each side alive. Turning off clipping and using a negative 40 dp
            // margin lets neighbouring cards overlap and peek in; at density 2.0 the margin is -80
            // px.
            showcard_mpager.setOffscreenPageLimit(2);
            showcard_mpager.setClipChildren(false);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                    .getDisplayMetrics());
            showcard_mpager.setPageMargin(-margin);
            // Adds a rubber-band bounce when the pager is dragged past its first or last card.
            OverScrollDecoratorHelper.setUpOverScroll(showcard_mpager);
            mPagerAdap.notifyDataSetChanged();

            String myimeid = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_IMEI_ID);
            getDeposit(myimeid, showcard_balance, false);

            // Initial details come from card 0. "countryimg" must hold an integer resource id as a
            // string, or Integer.parseInt throws.
            showcard_country.setText(mCardsArray.optJSONObject(0).optString("country"));
            showcard_countrimg.setImageResource(Integer.parseInt(mCardsArray.optJSONObject(0).optString("countryimg")));
            showcard_name.setText(mCardsArray.optJSONObject(0).optString("cardholdername"));
            showcard_email.setText(Utils.getStringFromPref(getActivity(), Utils.VAR_MY_EMAIL));

            // The hint runs only when at least one card exists.
            doTutorial();

            showcard_transactionsbtn.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent ev)
                {
                    switch(ev.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            showcard_transactionsbtn.startAnimation(anim);
                        }
                        break;

                        case MotionEvent.ACTION_UP:
                        {
                            OpenTransactions();
                        }
                    }

                    return true;
                }
            });

            showcard_addcardbtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            animateView(showcard_addcardbtn);
                        }
                        break;

                        case MotionEvent.ACTION_UP: {
                            OpenAddCard();
                        }
                        break;
                    }

                    return true;
                }
            });

            showcard_btn_removecard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            animateView(showcard_btn_removecard);
                        }
                        break;

                        case MotionEvent.ACTION_UP: {
                            // context is the argument given to checkforCard; pager_pos is read
                            // when the finger lifts, so the card on screen at that moment is the
                            // one offered for removal.
                            openRemoveDialog(context, pager_pos);
                        }
                        break;
                    }

                    return true;
                }
            });

            showcard_btn_addfunds.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            animateView(showcard_btn_addfunds);
                        }
                        break;

                        case MotionEvent.ACTION_UP: {
                            openAddFunds();
                        }
                        break;
                    }

                    return true;
                }
            });

            showcard_btn_addfundsfield_add.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            animateView(showcard_btn_addfundsfield_add);
                        }
                        break;

                        case MotionEvent.ACTION_UP: {
                            // Reads the user id, the device id, the raw text of the amount field
                            // and the currency label when the finger lifts, and asks for
                            // confirmation before anything is sent.
                            openAddFundsDialog(context, Utils.getStringFromPref(context, Utils.VAR_MY_USER_ID), Utils.getStringFromPref(context, Utils.VAR_MY_IMEI_ID),
                                    showcard_addfundsfield_amount.getText().toString(), showcard_addfundsfield_currency.getText().toString());
                        }
                        break;
                    }

                    return true;
                }
            });

            shocard_btn_addfundsfield_cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            animateView(shocard_btn_addfundsfield_cancel);
                        }
                        break;

                        case MotionEvent.ACTION_UP: {
                            closeAddFunds();
                        }
                        break;
                    }

                    return true;
                }
            });

            // Refreshes the per-card details and the select row for each page shown.
            ViewPager.OnPageChangeListener cardPages = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Remembered for the remove buttons, which read it later.
                    pager_pos = position;

                    // Installed again on every page change so that the handler captures this
                    // page's position; each call replaces the previous handler.
                    showcard_selectcontainer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public boolean onTouch(View view, MotionEvent ev)
                        {
                            switch(ev.getAction())
                            {
                                case MotionEvent.ACTION_DOWN:
                                {
                                    if(canclick)
                                        showcard_selectcontainer.setBackgroundColor(Color.parseColor("#f2f2f2"));
                                }
                                break;

                                case MotionEvent.ACTION_UP:
                                {
                                    if(canclick)
                                    {
                                        // Nothing is rewritten when the label already reads
                                        // selected, so tapping the current default card is a
                                        // no-op.
                                        if (!showcard_selected.getText().toString().equals(getString(R.string.txt_selected)))
                                        {
                                            // Starts from the stored copy rather than the
                                            // in-memory array. It then marks only this position as
                                            // "1": with three cards and position 2, the flags
                                            // become 0, 0, 1.
                                            String data = Utils.getStringFromPref(context, Utils.VAR_CRD_CARDPARCEL);

                                            try {
                                                mCardsArray = new JSONArray(data);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            for(int i = 0; i < mCardsArray.length(); i++)
                                            {
                                                JSONObject obj = mCardsArray.optJSONObject(i);

                                                try
                                                {
                                                    if (i == position)
                                                    {
                                                        obj.put("selected", "1");
                                                        mCardsArray.put(i, obj);
                                                    }
                                                    else
                                                    {
                                                        obj.put("selected", "0");
                                                        mCardsArray.put(i, obj);
                                                    }
                                                }
                                                catch(JSONException ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            /** Cycle the four background images over the cards by position */

                                            repeater = 0;

                                            // Backgrounds are stamped again because the stored
                                            // copy may not have them yet; the same cycle keeps
                                            // each card's colour stable.
                                            for(int i = 0; i < mCardsArray.length() ; i++)
                                            {
                                                if(repeater > 3)
                                                    repeater = 0;

                                                JSONObject obj = mCardsArray.optJSONObject(i);

                                                try
                                                {
                                                    obj.put("bg", imgs.get(repeater));
                                                    mCardsArray.put(i, obj);

                                                    repeater++;
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }

                                            showcard_selected.setText(getString(R.string.txt_selected));

                                            int last_pos = position;

                                            // Saves the new selection, including the bg ids, so
                                            // the next checkforCard sees it.
                                            Utils.storeInPref(getActivity(), Utils.VAR_CRD_CARDPARCEL, mCardsArray.toString());

                                            // Setting a new adapter moves the pager back to its
                                            // first page, so the position is saved beforehand and
                                            // restored right after.
                                            mPagerAdap = new CardPagerAdap(getActivity(), mCardsArray);
                                            showcard_mpager.setAdapter(mPagerAdap);
                                            showcard_mpager.setCurrentItem(last_pos);
                                        }

                                        // Restores the row colour after the pressed tint; this
                                        // runs even when the tap changed nothing.
                                        showcard_selectcontainer.setBackgroundColor(Color.parseColor("#fafafa"));
                                    }
                                }
                                break;
                            }

                            return true;
                        }
                    });

                    // Drives both the label and canclick from the card's flag. A value that is
                    // neither "1" nor "0", such as a missing key, leaves them as the previous page
                    // left them.
                    if(mCardsArray.optJSONObject(position).optString("selected").equals("1"))
                    {
                        canclick = false;
                        showcard_selected.setText(getString(R.string.txt_selected));
                        Log.e("card position", " pos 1 ");
                    }
                    else if(mCardsArray.optJSONObject(position).optString("selected").equals("0"))
                    {
                        canclick = true;
                        showcard_selected.setText("select card");
                        Log.e("card position", " pos 1 ");
                    }

                    // As with card 0 in checkforCard, "countryimg" must parse as an integer
                    // resource id.
                    showcard_country.setText(mCardsArray.optJSONObject(position).optString("country"));
                    showcard_countrimg.setImageResource(Integer.parseInt(mCardsArray
                            .optJSONObject(position).optString("countryimg")));

                    showcard_name.setText(mCardsArray.optJSONObject(position).optString("cardholdername"));
                    showcard_email.setText(Utils.getStringFromPref(getActivity(), Utils.VAR_MY_EMAIL));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            // This setter keeps only one listener, so each checkforCard run replaces the previous
            // one.
            showcard_mpager.setOnPageChangeListener(cardPages);
            // The pager does not report the page it starts on, so the listener is run once by hand
            // to fill in the details and the select row.
            cardPages.onPageSelected(showcard_mpager.getCurrentItem());
        }
        else
        {
            // With no cards, the top button switches to adding a card and no pager or card
            // listeners are set up.
            btn_action = "add";

            btn_addcard.setText(context.getString(R.string.txt_addcard));
        }
    }

    /**
     * Deletes the card at position from the stored list and then shows the card-removed sheet,
     * which reloads the screen through checkforCard. When at most one card is left, this screen is
     * popped, the host state is reset and the stored list is replaced by an empty string.
     */
    private void RemoveCard(int position)
    {
        String data = Utils.getStringFromPref(getActivity(), Utils.VAR_CRD_CARDPARCEL);

        try
        {
            JSONArray mCards = new JSONArray(data);

            if(mCards.length() > 1)
            {
                // JSONArray.remove shifts later cards down by one. Removing index 1 of cards
                // [a,b,c] leaves [a,c].
                mCards.remove(position);

                Utils.storeInPref(getActivity(), Utils.VAR_CRD_CARDPARCEL, mCards.toString());
            }
            else if(mCards.length() <= 1)
            {
                getActivity().getSupportFragmentManager().popBackStack();

                if(launch_type.equals("explore"))
                {
                    MainActivity.UI_STATE = "mExpsetfrag";
                }
                else
                    Fragment_MainMenu_Down.UI_STATE = "mpaymentme";

                Utils.storeInPref(getActivity(), Utils.VAR_CRD_CARDPARCEL, "");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Set to add mode at once; checkforCard, called from showBottomDialog, switches back to
        // remove mode if cards remain.
        btn_action = "add";

        btn_addcard.setText(getString(R.string.txt_addcard));

        // Builds over the in-memory mCardsArray. The checkforCard call in showBottomDialog then
        // reloads from preferences and installs another adapter.
        mPagerAdap = new CardPagerAdap(getActivity(), mCardsArray);

        showcard_mpager.setAdapter(mPagerAdap);
        showcard_mpager.setOffscreenPageLimit(2);
        showcard_mpager.setClipChildren(false);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                .getDisplayMetrics());
        showcard_mpager.setPageMargin(-margin);
        OverScrollDecoratorHelper.setUpOverScroll(showcard_mpager);
        mPagerAdap.notifyDataSetChanged();

        // Parses the string read at the start, i.e. the list as it was before the removal, so the
        // card view is hidden here only if that list was already empty.
        try
        {
            JSONArray mCards = new JSONArray(data);

            if(mCards.length() <= 0)
            {
                showcard_view.setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        showBottomDialog();
    }

    /**
     * Treats a device with neither a permanent menu key nor a hardware back key as one with an
     * on-screen navigation bar.
     */
    private boolean hasNavBar()
    {
        boolean hasnavbar = false;
        boolean hasMenuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();

        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            hasnavbar = true;

        }

        return hasnavbar;
    }

    /**
     * Sets navhelper to a fixed 50 dp, used once at startup. The visibility listener uses 40sdp or
     * 1sdp instead.
     */
    private void showPaymentNavHelper(Context context)
    {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) navhelper.getLayoutParams();
        mParams.height = (int) context.getResources().getDimension(R.dimen.dimen_50dp);

        navhelper.setLayoutParams(mParams);
    }

    /**
     * Opens the add-card screen on top of this one, passing launch_type on as "type". launch_type
     * is never null here, so the first branch of the null check always applies. The container id
     * depends on the host; the default case uses this fragment's own manager and the main
     * container. add, not replace, keeps this screen underneath, and the back stack entry lets
     * back return to it.
     */
    private void OpenAddCard()
    {
        Fragment_AddCard frag = new Fragment_AddCard();
        Bundle bnd = new Bundle();

        if(launch_type != null)
            bnd.putString("type", launch_type);
        else
            bnd.putString("type", "");

        frag.setArguments(bnd);

        if(launch_type.equals("explore"))
        {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.nearby_fragcontainer, frag)
                    .addToBackStack(null)
                    .commit();
        }
        else if(launch_type.equals("payment"))
        {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.payment_fragcontainer, frag)
                    .addToBackStack(null)
                    .commit();
        }
        else if(launch_type.equals("menu"))
        {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.slide_fragcontainer, frag)
                    .addToBackStack(null)
                    .commit();
        }
        else
        {
            getFragmentManager().beginTransaction()
                    .add(R.id.mainup_container, frag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Same routing as OpenAddCard except that there is no "menu" case, so a menu launch falls
     * through to the main container.
     */
    private void OpenTransactions()
    {
        Fragment_Transactions frag = new Fragment_Transactions();
        Bundle bnd = new Bundle();

        if(launch_type != null)
            bnd.putString("type", launch_type);
        else
            bnd.putString("type", "");

        frag.setArguments(bnd);

        if(launch_type.equals("explore"))
        {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.nearby_fragcontainer, frag)
                    .addToBackStack(null)
                    .commit();
        }
        else if(launch_type.equals("payment"))
        {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.payment_fragcontainer, frag)
                    .addToBackStack(null)
                    .commit();
        }
        else
        {
            getFragmentManager().beginTransaction()
                    .add(R.id.mainup_container, frag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Shared press feedback: a scale bounce shaped by the custom bounce interpolator.
     */
    private void animateView(View view)
    {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_bounce);
        anim.setInterpolator(new MyCustomBounceInterpolator());
        view.startAnimation(anim);
    }

    /**
     * Creates the listener as soon as the fragment attaches, before onCreateView runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EnableListener();
    }

    /**
     * The listener opens the add-card screen with the card as the parcelable "garviRexCard". It
     * always uses the main container, whatever the launch type. Arguments are set after commit,
     * which works because commit only schedules the transaction.
     */
    private void EnableListener()
    {
        mListener = new OnListFragmentInteractionListener()
        {
            @Override
            public void onListInteraction(GarviRexCard card)
            {
                Fragment_AddCard mFrag = new Fragment_AddCard();

                Bundle bundle = new Bundle();
                bundle.putParcelable("garviRexCard", card);

                getFragmentManager().beginTransaction()
                        .add(R.id.mainup_container, mFrag)
                        .addToBackStack(null)
                        .commit();

                mFrag.setArguments(bundle);
            }
        };
    }

    /**
     * Asks the user to confirm a deposit. On confirm, uploadDeposit sends it and the dialog closes
     * at once without waiting for the reply.
     */
    private void openAddFundsDialog(final Context context, final String uid, final String imei, String amount, String currency)
    {
        final Dialog builder = new Dialog(context);
        View dialog = mInflater.inflate(R.layout.util_alertdialog_simple, null);

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        // One animation instance is shared by both buttons, so pressing one restarts the same
        // bounce object.
        Animation bounce_scale = AnimationUtils.loadAnimation(context, R.anim.scale_bounce);
        bounce_scale.setInterpolator(new MyCustomBounceInterpolator());

        TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
        TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);

        final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);

        title.setText(R.string.txt_addfundstitle);
        // The message is built from the two string resources around the currency and the amount.
        // For example, "EUR" and "25" give the first text, then "EUR 25", then the second text.
        messageview.setText(getString(R.string.txt_doyouwantoadd) + " " + currency +" " + amount + " " + getString(R.string.txt_intoyouraccount));

        btn_cancel.setText(getString(R.string.txt_cancel));
        btn_done.setText("add");

        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
            }
        });

        btn_cancel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        btn_cancel.startAnimation(bounce_scale);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        builder.dismiss();
                    }
                    break;
                }

                return true;
            }
        });

        btn_done.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        btn_done.startAnimation(bounce_scale);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        uploadDeposit(uid, imei, amount, currency);

                        builder.dismiss();
                    }
                    break;
                }

                return true;
            }
        });

        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.getWindow().setDimAmount(0.34f);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;

        builder.show();
    }

    /**
     * Confirms removal of the card at pos. pos is fixed when the dialog opens, and the dialog
     * covers the pager until it is dismissed. Choosing remove calls RemoveCard before dismissing.
     */
    private void openRemoveDialog(final Context context, final int pos)
    {
        final Dialog builder = new Dialog(context);
        View dialog = mInflater.inflate(R.layout.util_alertdialog_simple, null);

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        Animation bounce_scale = AnimationUtils.loadAnimation(context, R.anim.scale_bounce);
        bounce_scale.setInterpolator(new MyCustomBounceInterpolator());

        TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
        TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);

        final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);

        title.setText(R.string.txt_removecard);
        messageview.setText(R.string.txt_removecardhint);

        btn_cancel.setText(getString(R.string.txt_cancel));
        btn_done.setText(getString(R.string.txt_remove));

        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
            }
        });

        btn_cancel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        btn_cancel.startAnimation(bounce_scale);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        builder.dismiss();
                    }
                    break;
                }

                return true;
            }
        });

        btn_done.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        btn_done.startAnimation(bounce_scale);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        RemoveCard(pos);
                        builder.dismiss();
                    }
                    break;
                }

                return true;
            }
        });

        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.getWindow().setDimAmount(0.34f);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;

        builder.show();
    }

    /**
     * Shows the card-removed sheet over a blurred snapshot for 1500 ms, then slides it away. The
     * snapshot is taken before checkforCard rebuilds the pager, so the blur shows the screen as it
     * was before the reload.
     */
    private void showBottomDialog()
    {
        isbottomdialog = true;

        view_bottomdialog.setVisibility(View.VISIBLE);
        // The scanning loader in the shared sheet layout is hidden, since this sheet only confirms
        // a result.
        view_bottomloading_loading.setVisibility(View.GONE);

        // Raises the sheet above an on-screen navigation bar, under the same conditions as
        // navhelper in onCreateView.
        if (hasNavBar()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showBottomNavHelper(getActivity());
            }
        }

        viewdialog_image.setImageResource(R.drawable.ic_removedcredit);
        viewdialog_image.setAlpha(0.15f);

        mLoadingMessage.setText(R.string.txt_cardremoved);
        mLoadingTitle.setText(R.string.txt_cardremoved_title);

        doBluring();

        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_upwards);
        view_bottomdialog.startAnimation(anim);

        checkforCard(getActivity());

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                removeBluring();

                Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Clearing the flag here stops the system UI listener from resizing the
                        // sheet's helper once the sheet is gone.
                        isbottomdialog = false;

                        view_bottomdialog.setVisibility(View.GONE);
                        mDimmer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                Animation alp = new AlphaAnimation(1.0f, 0.0f);
                // fillAfter keeps the dimmer transparent after the fade, until the slide-down end
                // handler hides it.
                alp.setFillAfter(true);
                alp.setDuration(350);

                view_bottomdialog.startAnimation(anim);
                mDimmer.startAnimation(alp);
            }
        }, 1500);
    }

    /**
     * Sends a deposit as the form field "depositdata", holding
     * {"data":{"userid","uniqueid","currency","amount"}} with every value a string as given. A
     * reply whose "response" is "1" closes the amount row, clears it, reloads the card balance and
     * bounces that label; any other reply shows a toast, and network errors are only logged.
     */
    private void uploadDeposit(final String uid, final String imei, final String amount, final String currency)
    {
        final JSONObject final_order = new JSONObject();
        JSONObject obj;

        try
        {
            obj = new JSONObject();

            obj.put("userid", uid);
            obj.put("uniqueid", imei);
            obj.put("currency", currency);
            obj.put("amount", amount);

            final_order.put("data", obj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String param = "93929395";
        // Utils.URL_ADD_FUNDS is a format string, and param fills its placeholder.
        String url = String.format(Utils.URL_ADD_FUNDS, param);

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.e("addfunds", response);

                try
                {
                    JSONObject obj = new JSONObject(response);

                    if(obj.optString("response").equals("1"))
                    {
                        closeAddFunds();
                        showcard_addfundsfield_amount.setText("");

                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());

                        String myimeid = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_IMEI_ID);
                        getDeposit(myimeid, showcard_balance, false);

                        showcard_balance.startAnimation(anim);
                    }
                    else
                        Utils.showToast("There was a problem, please try again");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                // Volley sends these parameters form-encoded in the POST body, so the server
                // receives the JSON as text under one key.
                params.put("depositdata", final_order.toString());

                return params;
            }
        };

        // Timeout of 10 seconds with 0 retries and backoff 1.0, so each deposit is attempted
        // exactly once.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);
    }

    /**
     * Fetches the balance for the device id by sending {"data":{"uniqueid"}} as the form field
     * "balanceData", and writes it into viewer with the company currency. With uithread true it
     * also reveals the no-card balance box and sets up its withdraw button, which only shows a
     * toast.
     */
    private void getDeposit(String imei, final TextView viewer, final boolean uithread)
    {
        final JSONObject final_order = new JSONObject();
        JSONObject obj;

        try
        {
            obj = new JSONObject();

            obj.put("uniqueid", imei);

            final_order.put("data", obj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String param = "93929395";
        String url = String.format(Utils.URL_GET_BALANCE, param);

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject resp = new JSONObject(response);

                    if(resp.optString("response").equals("1"))
                    {
                        if(uithread)
                        {
                            nocardbalance_container.setVisibility(View.VISIBLE);

                            nocardbalance_withdraw.setVisibility(View.VISIBLE);

                            nocardbalance_withdraw.setOnTouchListener(new View.OnTouchListener()
                            {
                                @Override
                                public boolean onTouch(View view, MotionEvent ev)
                                {
                                    switch(ev.getAction())
                                    {
                                        case MotionEvent.ACTION_DOWN:
                                        {
                                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                                            anim.setInterpolator(new MyCustomBounceInterpolator());
                                            nocardbalance_withdraw.startAnimation(anim);
                                        }
                                        break;

                                        case MotionEvent.ACTION_UP:
                                        {
                                            Utils.showToast("withdraw is being prepared");
                                        }
                                        break;
                                    }

                                    return true;
                                }
                            });
                        }

                        // "balance" must be a numeric string. Only JSONException is caught, so
                        // Double.parseDouble would throw out of the callback otherwise.
                        String balance = resp.optString("balance");

                        // This pattern groups thousands and always prints two decimals, with an
                        // optional integer part: 1234.5 gives "1,234.50" and 0.5 gives ".50".
                        DecimalFormat formater = new DecimalFormat("###,###.00");

                        if(!balance.equals("") && viewer != null) {

                            // Volley delivers replies on the main thread, possibly after the
                            // fragment has left its activity; this check skips the view updates in
                            // that case.
                            if(getActivity() != null) {

                                // A zero or negative balance hides the no-card box and its button,
                                // whichever viewer was passed in, and shows a fixed zero amount.
                                if (!(Double.parseDouble(balance) > 0)) {

                                    nocardbalance_container.setVisibility(View.GONE);
                                    nocardbalance_withdraw.setVisibility(View.GONE);

                                    viewer.setText("00.00 "+Utils.getStringFromPref(getActivity(), Utils.VAR_MY_COMPANY_CURRENCY));
                                } else {

                                    viewer.setText(formater.format(Double.parseDouble(balance)) + " "+Utils.getStringFromPref(getActivity(), Utils.VAR_MY_COMPANY_CURRENCY));
                                }
                            }
                        }
                    }
                    else
                        Utils.showToast(GarviRex.getContext().getString(R.string.txt_prbtext));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put("balanceData", final_order.toString());

                return params;
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);
    }

    /**
     * Lifts the removal sheet's content by 40sdp, the same height navhelper uses while the
     * navigation bar is shown.
     */
    private void showBottomNavHelper(Context context)
    {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) helper_bottomdialog.getLayoutParams();
        mParams.height = (int) context.getResources().getDimension(R.dimen._40sdp);

        helper_bottomdialog.setLayoutParams(mParams);
    }

    /**
     * Blurs a snapshot of the main container into blur_holder and fades it in together with the
     * dimmer over 350 ms. Halving the snapshot first makes the blur input smaller; blur then
     * shrinks it again.
     */
    private void doBluring()
    {
        initial_blur = getScreenshot();

        initial_blur = Bitmap.createScaledBitmap(initial_blur, initial_blur.getWidth()/2, initial_blur.getHeight()/2, false);
        initial_blur = blur(GarviRex.getContext(), initial_blur);

        blur_holder.setVisibility(View.VISIBLE);
        mDimmer.setVisibility(View.VISIBLE);

        blur_holder.setImageBitmap(initial_blur);

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(350);

        mDimmer.startAnimation(anim);
        blur_holder.startAnimation(anim);
    }

    /**
     * Fades the blur and dimmer out over 350 ms, then drops the bitmap and hides both views.
     */
    private void removeBluring()
    {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(350);

        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                blur_holder.setImageBitmap(null);

                mDimmer.setVisibility(View.GONE);
                blur_holder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mDimmer.startAnimation(anim);
        blur_holder.startAnimation(anim);
    }

    /**
     * Runs RenderScript's Gaussian blur on a scaled copy of the image. The output bitmap is
     * created from the input so that it has the same size and configuration, and the result is
     * copied back into it. Element.U8_4 matches four 8-bit channels per pixel.
     */
    private Bitmap blur(Context ctx, Bitmap image)
    {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(ctx);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);

        tmpOut.copyTo(outputBitmap);

        return outputBitmap;
    }

    /**
     * Returns the container's drawing cache, which the view owns. doBluring scales it into a new
     * bitmap before any further use.
     */
    private Bitmap getScreenshot() {

        mContainer.setDrawingCacheEnabled(true);
        mContainer.buildDrawingCache();

        return mContainer.getDrawingCache();
    }

    /**
     * Pager adapter with one inflated card view per entry of the array it was given. The array is
     * read at instantiate time, so changes to that same array show up on pages created later.
     */
    private class CardPagerAdap extends PagerAdapter
    {
        Context context;
        JSONArray cards;

        public CardPagerAdap(Context mContext, JSONArray mCards){
            cards = mCards;
            context = mContext;
        }

        @Override
        public int getCount() {
            return cards.length();
        }

        /**
         * instantiateItem returns the page view itself as its key, so an identity check matches a
         * view to its page.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated against the pager so that its layout params apply, then added by hand, as
            // PagerAdapter requires.
            View layout = inflater.inflate(R.layout.item_paymentme_pagercard, collection, false);
            collection.addView(layout);

            RelativeLayout topcard = (RelativeLayout) layout.findViewById(R.id.showcarditemd_topcardcontainer);
            ImageView cardbg = (ImageView) layout.findViewById(R.id.showcarditemd_maincard);
            ImageView cardtype = (ImageView) layout.findViewById(R.id.showcarditemd_crdtype);
            TextView cardholdername = (TextView) layout.findViewById(R.id.showcarditemd_cardholdername);
            TextView cardnr = (TextView) layout.findViewById(R.id.showcarditemd_cardnr);
            TextView cardexp = (TextView) layout.findViewById(R.id.showcarditemd_expiration);

            // The card-number font is loaded from assets for every page that is created.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/insuitcredit.ttf");
            cardnr.setTypeface(tf);

            // "cardtypewhite" must hold an integer drawable id as a string.
            cardtype.setImageResource(Integer.parseInt(cards.optJSONObject(position).optString("cardtypewhite")));
            // The formatter is attached before the number is set, so the stored number is
            // formatted as it is shown.
            cardnr.addTextChangedListener(new GarviRexCreditCardFormater(getActivity(), 20.0f));
            cardholdername.setText(cards.optJSONObject(position).optString("cardholdername"));
            cardnr.setText(cards.optJSONObject(position).optString("cardnr"));
            // The expiry is shown as month/year exactly as stored: "07" and "25" give "07/25".
            cardexp.setText(cards.optJSONObject(position).optString("month")+"/"+cards.optJSONObject(position).optString("year"));

            // The background is applied only when a "bg" id was stamped by checkforCard or the
            // selection handler.
            if(!cards.optJSONObject(position).optString("bg").equals(""))
                cardbg.setBackgroundResource(Integer.parseInt(cards.optJSONObject(position).optString("bg")));

            return layout;
        }

    }

    /**
     * Callback used to open the add-card screen for a chosen card; EnableListener creates it.
     */
    public interface OnListFragmentInteractionListener
    {
        void onListInteraction(GarviRexCard card);
    }
}
