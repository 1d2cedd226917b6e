/*
 * Runs the main screen for a place whose stored type is restaurant or hotel. onCreate binds the
 * views and fetches the place header and countdown. onResume checks the session and the order
 * state on the server and registers one local broadcast receiver for order events, which onPause
 * unregisters. Taps open overlays (payment options sheet, card prompt, order summary, chatbox,
 * about and fees dialogs) that sit on a blurred screenshot made by doBluring and cleared by
 * removeBluring. The string UI_STATE names the open overlay, and onBackPressed closes that one.
 * Many views, the blur bitmap and the timer are static fields overwritten in each onCreate, so the
 * static helpers act on the most recently created instance.
 */
package co.garvirex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.MenuActivity;
import co.garvirex.R;
import co.garvirex.RateActivity;
import co.garvirex.adapters.Adapter_Payment;
import co.garvirex.adapters.VerticalViewPager;
import co.garvirex.customviews.MySwitch;
import co.garvirex.items.BlurTransformation;
import co.garvirex.items.CircularTransformation;
import co.garvirex.items.KeyboardUtil;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.MyScanView;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FragmentActivity, not a fragment: it hosts Fragment_Settings and Fragment_AddCard in
 * mainup_container through the support fragment manager, and it starts the payment, menu, rating
 * and main activities.
 */
public class Fragment_MainMenu_Down extends FragmentActivity {

    private TextView btn_about;
    TextView btn_done,btn_cancel,btn_transactions,btn_settings,mPaybillTxt,place_name,place_desc,nocard_title,nocard_message,
            mLoadingTitle,mLoadingMessage,txt_transacitonfeehint,
            bsimple_btn,bsimple_btn_cancel;
    RelativeLayout mOrdebtn,mPaybillbtn,mRequestbtn,helper_bsimplecontainer,
    helper_bottomdialog,bottom_helper,bsimple_container,myorder_bottomhelper;
    /**
     * Static so showCustomLoadingDialog, getScreenshot and closeChatbox can reach them without an
     * instance; each onCreate overwrites them with the new instance's views.
     */
    static RelativeLayout mLoadingContainer,mPayContainer,mContainer,chatbox_relative;
    private RelativeLayout nocard_navhelper;
    ImageView nocard_img,bg_imgholder, circular_holder,view_bottom_nocardui_helper,
            viewdialog_image,twoimg_left,twoimg_right,
            black_holder,chatbox_background,mDimmer;
    /**
     * blur_holder shows the blurred capture and dark_holder is the dim layer over the screen;
     * doBluring, removeBluring and the sheets show and hide them together.
     */
    static ImageView blur_holder,dark_holder,chatbox_deletebtn,grp_bghelper;
    View view,view_bottomloading;
    /**
     * view_bottomdialog is the payment options sheet and view_bottom_nocardui the no-payment
     * prompt; they are static so removePaymentAsker can swap one for the other.
     */
    static View view_bottom_nocardui,view_bottomdialog;
    /**
     * The bill loading sheet; it is static so showCustomLoadingDialog can show it from the
     * receiver and from checkState.
     */
    public static View view_bottomloadingbill;
    MySwitch two_switch;
    MyScanView bsimple_loading;
    TextView two_left,two_right;
    static TextView chatbox_sendbtn,
            chatbox_backbtn,grp_acceptbtn,grp_denybtn;
    /**
     * Payment choices for a bill request, set by the three switches in showCustomDialog: crd 1
     * means card and 0 cash, grp 1 group payment, inv 1 an invoice. They start as card, single
     * payer and no invoice.
     */
    String crd = "1",grp = "0",inv = "0";
    Animation anim;
    // Chatbox
    static View view_chatbox;
    /**
     * True from the first tick of the current countdown until its onFinish; doTimer reads it to
     * cancel a running countdown before it starts a new one.
     */
    public static boolean isRunning = false;
    static EditText chatbox_textholder;
    private TextView transaction_fee,
    // My Order
    myorder_total,myorder_closebtn,
            vat_fee;
    private RelativeLayout container_myorder,chatbox_bottomhelper;
    private RelativeLayout container_myorder_bill;
    // Bluring
    private static final float BITMAP_SCALE = 0.32f;
    /**
     * Blur radius handed to ScriptIntrinsicBlur, which accepts values above 0 and up to 25.
     */
    private static final float BLUR_RADIUS = 15.2f;
    /**
     * Last blurred capture; doBluring takes its delayed first-capture path when this is null or
     * has a zero width or height.
     */
    static Bitmap initial_blur;
    static Bitmap bitmap_scaledown;
    String img_url;
    public static MyScanView mloading;
    public static ImageView helper_bottomloadingbill;
    static public TextView mainmenu_timer;
    public static RelativeLayout helper_bottompayment,helper_bottomloading;
    /**
     * Minutes text from the timer extra of the confirmation broadcast.
     */
    String timer;
    /**
     * The current countdown; each doTimer call replaces it and onPause cancels it.
     */
    public static CountDownTimer mTimer;

    /**
     * Names the layer on top, and onBackPressed switches on it. This class sets mmenu, MYORDER,
     * mPaymenter, LOADINGOPEN, maddingcard, cbxopen and the empty string; only mmenu lets back
     * leave the activity.
     */
    public static String UI_STATE;
    /**
     * Translation of the send button, recorded by onKeyToggled before it moves the chatbox
     * controls.
     */
    static float last_y;

    LayoutInflater mInflater;
    /**
     * Saved cards parsed from VAR_CRD_CARDPARCEL when the user pays by card. The array is kept
     * between presses, so a later parse failure leaves the earlier array in place.
     */
    JSONArray cardArray;

    /**
     * Written by the receiver from VAR_INTERNET_STATE broadcasts: false for the not-active value,
     * true for any other.
     */
    public static boolean internet_available;

    /**
     * Gates the restaurant bill button: without it a press only shows the waiting toast. Set from
     * preferences in onCreate, by the confirmation broadcast, by checkState state 2 and by
     * checkSession session 2.
     */
    public static boolean orderConfirmed;
    private Adapter_Payment mOrderAdap;
    /**
     * Order lines shared by mOrderAdap, getData and getTva. Both fetchers clear and refill this
     * same list, so the list shows the reply that arrives last.
     */
    private ArrayList<JSONObject> mData;
    private RecyclerView myorder_mainlist;
    private ImageView myorder_bghelper;

    /**
     * Set when the restaurant bill button opens the payment options sheet.
     */
    public static boolean hasRequesteBill;
    BroadcastReceiver mActivityReceiver;
    /**
     * 1 when the bill button opened the order sheet for checkout, 0 when the request button opened
     * it; it selects the fee field in getData and the sheet's buttons and labels.
     */
    int checkoutfrom = 0;
    /**
     * Set only by checkState, for states 5 and 6. It stops the order sheet from closing on a
     * background tap and lets its continue button end the session.
     */
    private boolean cancheckout = false;
    /**
     * Fee parts filled by getData: fees is garvirex_fee plus paymentgateway_fee plus
     * paymentgateway_per percent of the item total, rounded to cents; openFeesDialog shows it.
     */
    Double garvirex_fee = 0.0, paymentgateway_fee = 0.0, paymentgateway_per = 0.0,fees = 0.0;
    /**
     * Item total and VAT kept by getTva; openFeesDialog reads totaltva. getData sums into locals
     * of the same names and leaves these untouched.
     */
    double totaltva = 0.0, totalpr = 0.0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The root is kept in the field view because the sheet code later looks up its children
        // through it.
        view = getLayoutInflater().inflate(R.layout.fragment_mainmenudown, null);
        setContentView(view);

        setStatusBar();




        // Lets the layout draw under the system bars; the bottom spacer views are resized further
        // down so that buttons clear an on-screen navigation bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // mmenu is the state in which back leaves the activity.
        UI_STATE = "mmenu";

        // Both branches inflate the same layout. view_chatbox is attached to mContainer only while
        // the chatbox is open.
        if (Build.VERSION.SDK_INT <= 19) {
            view_chatbox = getLayoutInflater().inflate(R.layout.mainmenu_chatbox, null);
        }else if(Build.VERSION.SDK_INT > 19){
            view_chatbox = getLayoutInflater().inflate(R.layout.mainmenu_chatbox, null);
        }



        // The flag is static and can hold a value from an earlier instance, so it is reset and
        // then set only when AAabNboJb holds AAabcboJB.
        orderConfirmed = false;
        mDimmer = (ImageView)findViewById(R.id.mainupm_darkholder);
        if (Utils.getStringFromPref(GarviRex.getContext(), "AAabNboJb").equals("AAabcboJB")) {
            orderConfirmed = true;
        }

        view_bottomdialog = view.findViewById(R.id.bottom_paymentcst);
        view_bottomloadingbill = view.findViewById(R.id.bottom_loading);
        view_bottom_nocardui = view.findViewById(R.id.mainup_nocardui);
        view_bottomloading = findViewById(R.id.mainup_carddialog);
        new KeyboardUtil(this,view);
        mInflater = getLayoutInflater();
        myorder_bottomhelper = (RelativeLayout)view.findViewById(R.id.myorder_bottomhelper);
        
        // No card
        btn_cancel = (TextView) view.findViewById(R.id.isimple_cancel);
        btn_done = (TextView) view.findViewById(R.id.isimple_donebtn);
        nocard_title = (TextView) view.findViewById(R.id.isimple_title);
        nocard_message = (TextView) view.findViewById(R.id.isimple_message);
        nocard_navhelper = (RelativeLayout) view.findViewById(R.id.isimple_navhelper);
        nocard_img = (ImageView) view.findViewById(R.id.isimple_mainimg);
        view_bottom_nocardui_helper = (ImageView) view.findViewById(R.id.isimple_bghelper);
        txt_transacitonfeehint = (TextView)view.findViewById(R.id.myorderdialog_trnhint);

        // Singlebtn dialog
        bsimple_container = (RelativeLayout) view.findViewById(R.id.bsimple_container);
        helper_bottomdialog = (RelativeLayout) view.findViewById(R.id.bsimple_bottomhelper);
        viewdialog_image = (ImageView) view.findViewById(R.id.bsimple_img);
        mLoadingMessage = (TextView) view.findViewById(R.id.bsimple_message);
        mLoadingTitle = (TextView) view.findViewById(R.id.bsimple_title);
        helper_bsimplecontainer = (RelativeLayout) findViewById(R.id.bsimple_bottomcontainerbtn);
        bsimple_btn_cancel = (TextView) findViewById(R.id.bsimple_bottomcancel);
        bsimple_btn = (TextView) findViewById(R.id.bsimple_bottombtn);
        bsimple_loading = (MyScanView) findViewById(R.id.bsimple_loading);
        mLoadingContainer = (RelativeLayout) view.findViewById(R.id.bottomloading_container);
        mPayContainer = (RelativeLayout) view.findViewById(R.id.paydialog_container);
        mContainer = (RelativeLayout) view.findViewById(R.id.mainup_container);


        mOrdebtn = (RelativeLayout) view.findViewById(R.id.main_orderbtn);
        mPaybillbtn = (RelativeLayout) view.findViewById(R.id.main_paybillbtn);
        mRequestbtn = (RelativeLayout) view.findViewById(R.id.main_requestbtn);
        bottom_helper = (RelativeLayout) view.findViewById(R.id.mainup_bottomhelper);
        bg_imgholder = (ImageView) view.findViewById(R.id.main_imgholderbg);
        container_myorder = (RelativeLayout) view.findViewById(R.id.main_myordercontainer);
        container_myorder_bill = (RelativeLayout) view.findViewById(R.id.dialogmainorder_paybill);
        myorder_closebtn = (TextView) view.findViewById(R.id.main_orderclosebtn);
        myorder_total = (TextView) view.findViewById(R.id.myorderdialog_price);
        myorder_mainlist = (RecyclerView) view.findViewById(R.id.main_list);
        myorder_bghelper = (ImageView) view.findViewById(R.id.myorder_bghelper);
        btn_transactions = (TextView) view.findViewById(R.id.myorderdialog_tbtn);
        transaction_fee = (TextView) view.findViewById(R.id.myorderdialog_trnfee);
        vat_fee = (TextView) view.findViewById(R.id.myorderdialog_tvafee);
        // The adapter wraps mData itself, so the fetchers refill that list and call
        // notifyDataSetChanged rather than building a new adapter.
        mData = new ArrayList<>();
        mOrderAdap = new Adapter_Payment(mData);

        // On API 21 and above, with no hardware menu or back key, the bottom spacer grows to 40sdp
        // so the buttons are not drawn under the navigation bar.
        if (hasnavbar() && Build.VERSION.SDK_INT >= 21) {
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
            mParams.height = (int) getResources().getDimension(R.dimen._40sdp);
            bottom_helper.setLayoutParams(mParams);
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Navigation bar is visible
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
                    mParams.height = (int) getResources().getDimension(R.dimen._40sdp);
                    bottom_helper.setLayoutParams(mParams);
                } else {
                    RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
                    mParams.height = (int) getResources().getDimension(R.dimen._1sdp);
                    bottom_helper.setLayoutParams(mParams);
                }
            }
        });

        helper_bottomloadingbill = (ImageView) view_bottomloadingbill.findViewById(R.id.hp_bloadingbill);

        // Toolbar
        btn_about = (TextView) view.findViewById(R.id.main_backbtn);
        btn_settings = (TextView) view.findViewById(R.id.main_settingsbtn);
        mPaybillTxt = (TextView) view.findViewById(R.id.main_paybilltxt);

        place_name = (TextView) view.findViewById(R.id.main_placename);
        place_desc = (TextView) view.findViewById(R.id.main_placedesc);
        mainmenu_timer = (TextView) view.findViewById(R.id.main_timer);
        helper_bottomloading = (RelativeLayout) view.findViewById(R.id.bottomloading_bottomhelper);
        helper_bottompayment = (RelativeLayout) view.findViewById(R.id.paydialog_bottomhelper);
        
        // Chatbox stuff
        chatbox_background = (ImageView) view_chatbox.findViewById(R.id.chatbox_background);

        if (Build.VERSION.SDK_INT <= 19) {
            chatbox_backbtn = (TextView) view_chatbox.findViewById(R.id.chatbox_backbtn);
            chatbox_sendbtn = (TextView) view_chatbox.findViewById(R.id.chatbox_sendbtn);
            chatbox_deletebtn = (ImageView) view_chatbox.findViewById(R.id.chatbox_delete);
            chatbox_textholder = (EditText) view_chatbox.findViewById(R.id.chatbox_textholder);
            chatbox_bottomhelper = (RelativeLayout) view_chatbox.findViewById(R.id.chatbox_bottomhelper);
        }else if(Build.VERSION.SDK_INT > 19) {
            chatbox_backbtn = (TextView) view_chatbox.findViewById(R.id.chatbox_backbtn);
            chatbox_sendbtn = (TextView) view_chatbox.findViewById(R.id.chatbox_sendbtn);
            chatbox_deletebtn = (ImageView) view_chatbox.findViewById(R.id.chatbox_delete);
            chatbox_textholder = (EditText) view_chatbox.findViewById(R.id.chatbox_textholder);
            chatbox_bottomhelper = (RelativeLayout) view_chatbox.findViewById(R.id.chatbox_bottomhelper);
        }


        circular_holder = (ImageView) view.findViewById(R.id.main_placeimg);

        blur_holder = (ImageView) view.findViewById(R.id.mainup_blurholder);
        dark_holder = (ImageView) view.findViewById(R.id.mainup_darkholder);

        // The header and countdown are fetched once per onCreate, with the stored company id and
        // order id; the order state is refreshed in onResume instead.
        String cpid = Utils.getStringFromPref(this, Utils.VAR_MY_COMPANY_ID);
        String ordernr = Utils.getStringFromPref(this, Utils.VAR_MY_ORDER_UNIQUEID);

        getMainMenu(cpid,ordernr);


        // nocardbtn
        view_bottom_nocardui_helper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Settings
        btn_settings.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Returning true for ACTION_DOWN keeps the whole gesture, so ACTION_UP arrives
                // even if the finger slid off the button. The bounce runs on press and the action
                // on release; the other buttons follow the same pattern.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.main_button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_settings.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:

                        // Adds Fragment_Settings over mainup_container with a back-stack entry;
                        // onBackPressed pops it when UI_STATE is msettings.
                        Fragment_Settings frag = new Fragment_Settings();
                        Bundle bnd = new Bundle();
                        bnd.putString("type", "mainmenu");
                        frag.setArguments(bnd);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.mainup_container, frag)
                                .addToBackStack(null)
                                .commit();
                        break;
                }
                return true;
            }

        });

        

        // About
        btn_about.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.main_button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_about.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The about dialog starts its own blur and removes it when dismissed.
                        openAboutDialog(Fragment_MainMenu_Down.this);
                        break;
                }
                return true;
            }

        });

        
        // Order now
        mOrdebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.main_button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        mOrdebtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Opens MenuActivity with empty timer, delivery and ordernow extras and
                        // from set to mainmenu; this activity is not finished and stays
                        // underneath.
                        Intent i = new Intent(Fragment_MainMenu_Down.this,MenuActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        i.putExtra("timer","");
                        i.putExtra("delivery", "");
                        i.putExtra("ordernow", "");
                        i.putExtra("from", "mainmenu");
                        startActivity(i);
                        break;
                }
                return true;
            }
        });


        // Checkout
        if(Utils.getStringFromPref(this,Utils.VAR_MY_PLACE_TYPE).equals(Utils.VAL_MY_PLACE_RES)) {
            mPaybillbtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.main_button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            mPaybillbtn.startAnimation(anim);
                            break;
                        case MotionEvent.ACTION_UP:
                            // The order of checks matters. Once checkState has allowed checkout, a
                            // press opens the order sheet in checkout mode even if orderConfirmed
                            // is also set. Confirmation alone opens the payment options; otherwise
                            // only a toast appears.
                            if (cancheckout) {
                                checkoutfrom = 1;
                                showMyOrder();
                            }else if (orderConfirmed) {
                                hasRequesteBill = true;
                                showCustomDialog();
                                doBluring();
                            } else {
                                Utils.showToast(getString(R.string.txt_waitingforcnf));
                            }
                            break;
                    }
                    return true;
                }
            });
        }
        if (Utils.getStringFromPref(this,Utils.VAR_MY_PLACE_TYPE).equals(Utils.VAL_MY_PLACE_HOTEL)) {
            // Hotels relabel the button, and a press sends a checkout request for the stored user
            // id; checkOut's reply decides whether the activity leaves.
            mPaybillTxt.setText(R.string.txt_checkout);
            mPaybillbtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.main_button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            mPaybillbtn.startAnimation(anim);
                            break;
                        case MotionEvent.ACTION_UP:
                            String userid = Utils.getStringFromPref(Fragment_MainMenu_Down.this, Utils.VAR_MY_USER_ID);
                            checkOut(userid);
                            break;
                            }
                    return true;
                }
            });
        }

        // Request
        mRequestbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.main_button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        mRequestbtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Request mode: the order sheet opens without the fee line and with a
                        // plain close button.
                        checkoutfrom = 0;
                        showMyOrder();
                        break;
                }
                return true;
            }
        });


        // Chatbox listener
        chatbox_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBluring();
                Fragment_MainMenu_Down.closeChatbox(Fragment_MainMenu_Down.this);
            }
        });

        chatbox_backbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(Fragment_MainMenu_Down.this, R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        chatbox_backbtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The back button bounces on both press and release, then closes the
                        // chatbox.
                        Animation animer = AnimationUtils.loadAnimation(Fragment_MainMenu_Down.this, R.anim.button_bounce);
                        animer.setInterpolator(new MyCustomBounceInterpolator());
                        chatbox_backbtn.startAnimation(animer);
                        closeChatbox(Fragment_MainMenu_Down.this);
                        break;
                }
                return true;
            }

        });

        chatbox_sendbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(Fragment_MainMenu_Down.this, R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        chatbox_sendbtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        Animation animer = AnimationUtils.loadAnimation(Fragment_MainMenu_Down.this, R.anim.button_bounce);
                        animer.setInterpolator(new MyCustomBounceInterpolator());
                        chatbox_sendbtn.startAnimation(animer);
                        // Sends the typed text with type 1 and the stored table id, then closes.
                        // The text box is not cleared, so the text is still there when the chatbox
                        // opens again.
                        sendCustomRequest("1", Utils.getStringFromPref(Fragment_MainMenu_Down.this, Utils.VAR_MY_TABLE_ID), chatbox_textholder.getText().toString());
                        removeBluring();
                        Fragment_MainMenu_Down.closeChatbox(Fragment_MainMenu_Down.this);
                        break;
                }
                return true;
            }

        });

        chatbox_deletebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(Fragment_MainMenu_Down.this, R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        chatbox_deletebtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clears only the typed text; the chatbox stays open.
                        chatbox_textholder.setText("");
                        break;
                }
                return true;
            }

        });

        // Consume touches on the loading sheet
        helper_bottomloadingbill.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                return true;
            }

        });

        // Main receiver
        mActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Confirmation broadcast: it stores rqsbill under AAabNboJb, sets orderConfirmed
                // and restarts the countdown when a timer extra is present. The extra is in
                // minutes, e.g. 5 gives 300 s and doTimer("0","300") counts down 300000 ms. A
                // non-numeric extra makes parseInt throw NumberFormatException.
                if (intent.getAction().equals("AAaCcNonJb")) {
                    Utils.storeInPref(GarviRex.getContext(),"AAabNboJb","rqsbill");
                    orderConfirmed = true;
                    clearNotifications(GarviRex.getContext());
                    if (intent.getStringExtra("timer") != null && !intent.getStringExtra("timer").equals("")) {
                        timer = intent.getStringExtra("timer");
                        int minstosec = Integer.parseInt(timer) * 60;
                        String s = String.valueOf(minstosec);
                        Log.e("main timer", timer);
                        doTimer("0", s);
                    }


                }else if (intent.getAction().equals("AAaCrNboJb")) {
                    clearNotifications(GarviRex.getContext());
                    // Shows the bill loading sheet over the screen without adding a blur.
                    showCustomLoadingDialog(getApplicationContext(),false);
                }else if (intent.getAction().equals("AAaVrNboJb")) {
                    clearNotifications(GarviRex.getContext());
                    // Empties the three stored order values. Restaurants then open
                    // Fragment_Payment in a new cleared task with grp and crd 0, and other place
                    // types go to MainActivity; this activity finishes in both cases.
                    Utils.storeInPref(GarviRex.getContext(),"AAabNboJb","");
                    Utils.storeInPref(GarviRex.getContext(),"AAaLncJb","");
                    Utils.storeInPref(GarviRex.getContext(),"AAaNecJb","");

                    if (Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_PLACE_TYPE).equals(Utils.VAL_MY_PLACE_RES)) {
                        Intent i = new Intent(Fragment_MainMenu_Down.this,Fragment_Payment.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("grp", "0");
                        i.putExtra("crd","0");
                        startActivity(i);
                        finish();
                    }else {
                        Intent i = new Intent(Fragment_MainMenu_Down.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }else if (intent.getAction().equals("AAaVrGgNboJb")) {
                    clearNotifications(GarviRex.getContext());
                    // The same three values are emptied, but here restaurants go to RateActivity;
                    // other place types again go to MainActivity.
                    Utils.storeInPref(GarviRex.getContext(),"AAabNboJb","");
                    Utils.storeInPref(GarviRex.getContext(),"AAaLncJb","");
                    Utils.storeInPref(GarviRex.getContext(),"AAaNecJb","");

                    if (Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_PLACE_TYPE).equals(Utils.VAL_MY_PLACE_RES)) {
                        Intent i = new Intent(Fragment_MainMenu_Down.this,RateActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }else {
                        Intent i = new Intent(Fragment_MainMenu_Down.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }else if (intent.getAction().equals(Utils.VAR_INTERNET_STATE)) {
                    // Any action value other than the not-active constant counts as online.
                    String state = intent.getStringExtra("action");
                    if (state.equals(Utils.VAL_INTERNET_STATE_NOTACTIVE)) {
                        internet_available = false;
                        Fragment_MainMenu_Down.internet_available = false;
                    }else {
                        internet_available = true;
                        Fragment_MainMenu_Down.internet_available = true;
                    }
                }
            }
        };
        // Reads the stored confirmation once more; checkOrderConfirmation lists which stored
        // values change the flag.
        checkOrderConfirmation();
    }

    /**
     * Cancels all notifications this app has shown. Each broadcast branch that handles an order
     * event calls it first.
     */
    public static void clearNotifications (Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Only two stored values change the flag: empty sets it false and AAabcboJB sets it true. Any
     * other value, such as the rqsbill written by the receiver and by checkSession, leaves
     * orderConfirmed as it was.
     */
    private void checkOrderConfirmation() {
        String orderConf = Utils.getStringFromPref(getApplicationContext(),"AAabNboJb");
        if (orderConf.equals("")) {
            orderConfirmed = false;
        }else if (orderConf.equals("AAabcboJB")) {
            orderConfirmed = true;
        }

    }

    /**
     * Infers an on-screen navigation bar when the device has neither a permanent menu key nor a
     * hardware back key; it does not ask the system whether a bar is shown. hasNavBar below runs
     * the same test for static callers.
     */
    private boolean hasnavbar() {
        boolean hasnavbar = false;
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            hasnavbar = true;
        }else {
            hasnavbar = false;
        }
        return hasnavbar;
    }

    /**
     * Asks the server for this user's order state with a GET and drives the screen from the first
     * data entry; non-JSON or failed replies change nothing.
     */
    private void checkState(String id) {
        String url = String.format(Utils.URL_CHECKSTATE ,"1",id);
        Log.d("url",url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("checkstate", response);
                        boolean equals = response.equals("");
                        try {
                        if (!equals || response != null) {
                            JSONObject result = new JSONObject(response);
                            if (result.optString("response").equals("1")) {
                                JSONObject state = result.optJSONArray("data").optJSONObject(0);
                                String st = state.optString("state");
                                // A usable orderNr replaces the stored order id. Empty values and
                                // the literal text null are skipped, so a missing value keeps the
                                // previous id.
                                if (state.optString("orderNr") != null && !state.optString("orderNr").equals("") && !state.optString("orderNr").equals("null")) {
                                    Utils.storeInPref(getApplicationContext(),Utils.VAR_MY_ORDER_UNIQUEID,state.optString("orderNr"));
                                }

                                // getTva is refreshed on every successful reply, using the order
                                // id that may just have been updated above, before the state
                                // branches run.
                                String uid = Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_USER_ID);
                                getTva(uid,Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_ORDER_UNIQUEID));
                                // State 1 only clears cancheckout. State 2 also sets
                                // orderConfirmed. State 3 shows the blurred loading sheet. State 4
                                // opens Fragment_Payment and finishes. State 5 allows checkout and
                                // relabels the button. State 6 does the same, shows the loading
                                // sheet and opens RateActivity after 3000 ms. Other values change
                                // nothing.
                                if (st.equals("1")) {
                                    cancheckout = false;
                                }else if (st.equals("2")) {
                                    cancheckout = false;
                                    orderConfirmed = true;
                                }else if (st.equals("3")) {
                                    cancheckout = false;
                                    showCustomLoadingDialog(Fragment_MainMenu_Down.this,true);
                                }else if (st.equals("4")) {
                                    cancheckout = false;
                                    // The group flag read here is the one the third switch of the
                                    // payment sheet stores.
                                    String grp = Utils.getStringFromPref(Fragment_MainMenu_Down.this,Utils.VAR_MY_PAY_GRP);
                                    Intent i = new Intent(Fragment_MainMenu_Down.this,Fragment_Payment.class);
                                    if (grp.equals("1")) {
                                        i.putExtra("grp","1");
                                    }else {
                                        i.putExtra("grp",0);
                                    }
                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(i);
                                    finish();
                                }else if (st.equals("5")) {
                                    cancheckout = true;
                                    mPaybillTxt.setText(R.string.txt_checkout);
                                }else if (st.equals("6")) {
                                    cancheckout = true;
                                    mPaybillTxt.setText(R.string.txt_checkout);
                                    showCustomLoadingDialog(Fragment_MainMenu_Down.this,true);
                                    // Posted on a Handler created on the main thread, where Volley
                                    // delivers its replies, so the rating screen opens 3000 ms
                                    // after the loading sheet appears.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent i = new Intent(Fragment_MainMenu_Down.this,RateActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);
                                            finish();
                                        }
                                    },3000);
                                }
                            }
                        }
                        }catch (JSONException e) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Opens the order sheet over a blur and fetches its lines and totals. Each opening sets fresh
     * listeners, which replace the ones from the previous opening.
     */
    private void showMyOrder() {
        doBluring();
        UI_STATE = "MYORDER";
        container_myorder.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this,R.anim.button_bounce);
        anim.setInterpolator(new MyCustomBounceInterpolator());
        container_myorder_bill.startAnimation(anim);

        // Set rv
        myorder_mainlist.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        myorder_mainlist.setAdapter(mOrderAdap);

        String uid = Utils.getStringFromPref(this,Utils.VAR_MY_USER_ID);
        String ordernr = Utils.getStringFromPref(this,Utils.VAR_MY_ORDER_UNIQUEID);
        String paygrp = Utils.getStringFromPref(this,Utils.VAR_MY_PAY_GRP);

        if (hasnavbar() && Build.VERSION.SDK_INT >= 21) {
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) myorder_bottomhelper.getLayoutParams();
            mParams.height = (int) getResources().getDimension(R.dimen._40sdp);
            myorder_bottomhelper.setLayoutParams(mParams);
        }
        // The fetch starts before the mode-specific labels below are set; its reply fills mData,
        // the totals and the fee line whenever it arrives.
        getData(uid,ordernr,checkoutfrom);
        // Set listener

        myorder_bghelper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch(ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // A background tap closes the sheet only while checkout is not enabled;
                        // with cancheckout set, the user must use the continue button.
                        if (!cancheckout) {
                            removeMyOrder();
                        }
                        break;
                }
                return true;
            }
        });

        // Checkout mode shows the fee button, the fee line and its hint, and turns the close
        // button into a continue button.
        if (checkoutfrom == 1) {
            // Checkout
            btn_transactions.setEnabled(true);
            btn_transactions.setVisibility(View.VISIBLE);
            myorder_closebtn.setText(R.string.txt_continuebtntxt);
            transaction_fee.setVisibility(View.VISIBLE);
            txt_transacitonfeehint.setVisibility(View.VISIBLE);
        }else {
            // Request
            btn_transactions.setEnabled(false);
            btn_transactions.setVisibility(View.INVISIBLE);
            myorder_closebtn.setText(R.string.txt_closebtn);
            transaction_fee.setVisibility(View.INVISIBLE);
            txt_transacitonfeehint.setVisibility(View.INVISIBLE);
            // Shrinks the hidden hint to 1 px so that it takes no space in request mode.
            txt_transacitonfeehint.getLayoutParams().height = 1;
        }

        btn_transactions.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(Fragment_MainMenu_Down.this, R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_transactions.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        openFeesDialog(Fragment_MainMenu_Down.this);
                        break;
                }
                return true;
            }
        });

        myorder_closebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(Fragment_MainMenu_Down.this, R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        myorder_closebtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // In checkout mode with cancheckout, the button ends the session on the
                        // server, closes the sheet, opens RateActivity and finishes without
                        // waiting for the reply. Without cancheckout it does nothing. In request
                        // mode it just closes the sheet.
                        if (checkoutfrom == 1) {
                            if (cancheckout) {
                                //terminatesession and rate
                                String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                                String uid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_USER_ID);
                                String tbid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_TABLE_ID);
                                String cpid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_ID);
                                terminateSession(ordernr,tbid,uid,cpid);

                                removeMyOrder();
                                Intent i = new Intent(Fragment_MainMenu_Down.this, RateActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(i);
                                finish();
                            }
                        }else {
                            removeMyOrder();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Shows a small dialog whose text joins the VAT total from getTva and the fee total from
     * getData, each followed by the stored currency. The numbers are joined as plain doubles, e.g.
     * 3.75 and 3.3, not in the two-decimal format of the order sheet.
     */
    private void openFeesDialog(Context context) {
        final Dialog builder = new Dialog(context);
        View dialog = getLayoutInflater().inflate(R.layout.util_alertdialog_fees,null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView title = (TextView)dialog.findViewById(R.id.feesdialog_title);
        TextView message = (TextView)dialog.findViewById(R.id.feesdialog_message);
        TextView btn_done = (TextView)dialog.findViewById(R.id.feesdialog_accept);

        String currency = Utils.getStringFromPref(context ,Utils.VAR_MY_COMPANY_CURRENCY);

        message.setText(getString(R.string.txt_feesdialog) +" "+ getString(R.string.txt_vatperc) +" " +totaltva+
                " "+currency+" "+ getString(R.string.txt_bakingfees)+ " "+ fees + " "+currency);
        title.setText(R.string.txt_paymentdetailstitle);
        btn_done.setText(R.string.txt_closebtn);

        btn_done.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                        builder.dismiss();
                        break;
                }
                return true;
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // A light dim of 0.22 and a transparent window background, so only the layout's own shape
        // shows.
        builder.getWindow().setDimAmount(0.22f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * Starts removing the blur and fades the order sheet out over 350 ms. The sheet is set GONE
     * only when the fade ends, while UI_STATE is already mmenu during the fade.
     */
    private void removeMyOrder() {
        removeBluring();
        UI_STATE = "mmenu";
        Animation anim = new AlphaAnimation(1,0);
        anim.setDuration(350);
        anim.setAnimationListener((new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container_myorder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        container_myorder.startAnimation(anim);
    }

    /**
     * Ends the table session on the server with the user, order, table and company ids as GET
     * parameters.
     */
    private void terminateSession(String ordernr, String tbid, String uid, String cpid) {
        String url = String.format(Utils.URL_CHECKOUT_SESSION,"1",uid,ordernr,tbid,cpid);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("termiante data", response);

                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.optString("response").equals("1")) {
                                // The order id is cleared only on response 1; other replies or
                                // errors leave it stored.
                                Utils.storeInPref(GarviRex.getContext(),Utils.VAR_MY_ORDER_UNIQUEID,"");
                                // Not again when the continue button has already opened the
                                // rating screen and finished this one.
                                if (!isFinishing()) {
                                    Intent i = new Intent(Fragment_MainMenu_Down.this, RateActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(i);
                                    finish();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Fetches the order lines, refills mData and the list, and recomputes the fields totalpr and
     * totaltva that openFeesDialog reads.
     */
    private void getTva(String id, String ordernr) {
        String url = String.format(Utils.URL_GET_MYORDER,"1",ordernr,id);
        Log.d("url",url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("myorder data", response);
                        // Both totals restart from zero on every reply, so repeated calls do not
                        // add up.
                        totalpr = 0.0;
                        totaltva = 0.0;
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray arr = obj.optJSONArray("data");
                            mData.clear();
                            // A reply without a data array leaves the list empty and both totals
                            // at zero.
                            if (arr != null) {

                                for (int i=0; i < arr.length(); i++) {
                                    mData.add(arr.optJSONObject(i));
                                    Log.e("myorder add","should add");
                                }

                                for (int i = 0; i < mData.size(); i++) {
                                    // A line without a price adds nothing. A quantity of empty, 1
                                    // or 0 counts the price once; otherwise the integer quantity
                                    // multiplies it. E.g. price 12.5, quantity 3 and VAT 10 add
                                    // 37.5 to the total and 12.5 x 0.1 x 3 = 3.75 to the VAT.
                                    if (!mData.get(i).optString("it_price").equals("")) {
                                        if (!mData.get(i).optString("it_quantity").equals("") && !mData.get(i).optString("it_quantity").equals("1") && !mData.get(i).optString("it_quantity").equals("0")) {
                                            totalpr = totalpr + (Double.parseDouble(mData.get(i).optString("it_price")) * Integer.parseInt(mData.get(i).optString("it_quantity")));
                                        }else {
                                            totalpr = totalpr + (Double.parseDouble(mData.get(i).optString("it_price")));
                                        }
                                        if (!mData.get(i).optString("vat_percentage").equals("") && !mData.get(i).optString("it_price").equals("")) {
                                            if (!mData.get(i).optString("it_quantity").equals("") && !mData.get(i).optString("it_quantity").equals("1") && !mData.get(i).optString("it_quantity").equals("0")) {
                                                totaltva = totaltva + (Double.parseDouble(mData.get(i).optString("it_price").trim()) * (0.01 * Double.parseDouble(mData.get(i).optString("vat_percentage").trim())) * Integer.parseInt(mData.get(i).optString("it_quantity")) );
                                            }else {
                                                totaltva = totaltva + (Double.parseDouble(mData.get(i).optString("it_price").trim()) * (0.01 * Double.parseDouble(mData.get(i).optString("vat_percentage").trim())));
                                            }
                                        }
                                    }
                                }
                            }
                            mOrderAdap.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Same line sums as getTva, but into locals, so the fields totalpr and totaltva stay as getTva
     * left them. It then derives fees and writes the sheet's total, VAT and fee labels from this
     * reply.
     */
    private void getData(String id, String ordernr, final int checkoutfrom) {
        String url = String.format(Utils.URL_GET_MYORDER, "1", ordernr, id);
        Log.d("url", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("myorder data", response);
                        try {
                            double totalpr = 0.0;
                            double totaltva = 0.0;
                            JSONObject obj = new JSONObject(response);
                            JSONArray arr = obj.optJSONArray("data");
                            mData.clear();
                            for (int i=0; i < arr.length(); i++) {
                                mData.add(arr.optJSONObject(i));
                                Log.e("myorder add","should add");
                            }
                            // The list redraws before the totals are computed; totals and labels
                            // follow from the same mData.
                            mOrderAdap.notifyDataSetChanged();

                            for (int i = 0; i < mData.size(); i++) {
                                if (!mData.get(i).optString("it_price").equals("")) {
                                    if (!mData.get(i).optString("it_quantity").equals("") && !mData.get(i).optString("it_quantity").equals("1") && !mData.get(i).optString("it_quantity").equals("0")) {
                                        totalpr = totalpr + (Double.parseDouble(mData.get(i).optString("it_price")) * Integer.parseInt(mData.get(i).optString("it_quantity")));
                                    }else {
                                        totalpr = totalpr + (Double.parseDouble(mData.get(i).optString("it_price")));
                                    }
                                    if (!mData.get(i).optString("vat_percentage").equals("") && !mData.get(i).optString("it_price").equals("")) {
                                        if (!mData.get(i).optString("it_quantity").equals("") && !mData.get(i).optString("it_quantity").equals("1") && !mData.get(i).optString("it_quantity").equals("0")) {
                                            totaltva = totaltva + (Double.parseDouble(mData.get(i).optString("it_price").trim()) * (0.01 * Double.parseDouble(mData.get(i).optString("vat_percentage").trim())) * Integer.parseInt(mData.get(i).optString("it_quantity")) );
                                        }else {
                                            totaltva = totaltva + (Double.parseDouble(mData.get(i).optString("it_price").trim()) * (0.01 * Double.parseDouble(mData.get(i).optString("vat_percentage").trim())));
                                        }
                                    }
                                }
                            }

                            // Checkout mode takes the preorder fee and request mode the QR fee;
                            // either is multiplied by people when present, e.g. 0.5 per person for
                            // 4 people gives 2.0. When the fee field is empty, garvirex_fee keeps
                            // its value from an earlier reply.
                            if (checkoutfrom == 1) {
                                if (!obj.optString("garvirexPreorderFees").equals("")) {
                                    garvirex_fee = Double.parseDouble(obj.optString("garvirexPreorderFees"));
                                    if (!obj.optString("people").equals("")) {
                                        garvirex_fee = garvirex_fee * Integer.parseInt(obj.optString("people"));
                                    }
                                    // VAT is rounded to cents here only in checkout mode with a
                                    // preorder fee; otherwise the two-decimal formatter rounds it
                                    // when it is shown.
                                    totaltva = Math.round (totaltva * 100.0) / 100.0;
                                }
                            }else {
                                if (!obj.optString("garvirexQRFees").equals("")) {
                                    garvirex_fee = Double.parseDouble(obj.optString("garvirexQRFees"));
                                    if (!obj.optString("people").equals("")) {
                                        garvirex_fee = garvirex_fee * Integer.parseInt(obj.optString("people"));
                                    }
                                }
                            }

                            // Empty gateway fields keep the previous values, which start at 0.0
                            // before the first reply.
                            if (!obj.optString("payment_gateway_fees").equals("")) {
                                paymentgateway_fee = Double.parseDouble(obj.optString("payment_gateway_fees"));
                            }
                            if (!obj.optString("payment_gateway_percentage").equals("")) {
                                paymentgateway_per = Double.parseDouble(obj.optString("payment_gateway_percentage"));
                            }
                            // Two decimals with grouping, e.g. 1234.5 shows as 1,234.50.
                            DecimalFormat formater = new DecimalFormat("###,##0.00");

                            // Example: garvirex_fee 2.0, gateway fee 0.3, gateway percentage 2.5
                            // and item total 40 give 2.0 + 0.3 + 0.025 x 40 = 3.3, which rounds to
                            // 3.3 and shows as 3.30 with the stored currency.
                            fees = garvirex_fee + paymentgateway_fee + (0.01 * paymentgateway_per) * totalpr;
                            fees = Math.round (fees * 100.0) / 100.0;
                            transaction_fee.setText(formater.format(fees) +" "+ Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_COMPANY_CURRENCY));

                            if (Utils.VAR_MY_COMPANY_CURRENCY.equals("USD")) {
                                myorder_total.setText("$"+formater.format(totalpr) +" "+ Utils.VAR_MY_COMPANY_CURRENCY);
                                vat_fee.setText("$"+formater.format(totaltva) +" "+ Utils.VAR_MY_COMPANY_CURRENCY);
                                if (checkoutfrom==1) {
                                    myorder_total.setText("$" + formater.format(fees + totalpr) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                }
                            }else {
                                // Item total and VAT with the stored currency. In checkout mode
                                // the next lines replace the total with items plus fees, e.g. 40 +
                                // 3.3 shows 43.30.
                                vat_fee.setText(formater.format(totaltva)+" "+ Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_COMPANY_CURRENCY));
                                myorder_total.setText(formater.format(totalpr) +" "+ Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                if (checkoutfrom==1) {
                                    myorder_total.setText(formater.format(fees + totalpr) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                }
                            }

                        } catch (JSONException e) {
                            // Only JSONException is caught; a NumberFormatException from a
                            // non-numeric price, quantity, fee or people value leaves onResponse
                            // uncaught.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Each return to the screen re-checks the session and the order state and registers the
     * receiver. onPause unregisters it, so broadcasts sent while the screen is paused are not
     * handled here.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkSession(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_IMEI_ID));
        // Five registrations of the same receiver, one filter each; the single unregisterReceiver
        // call in onPause removes all of them at once.
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver,
                new IntentFilter("AAaCcNonJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver,
                new IntentFilter("AAaCrNboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver,
                new IntentFilter("AAaVrNboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver,
                new IntentFilter("AAaVrGgNboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver,
                new IntentFilter(Utils.VAR_INTERNET_STATE));
        checkState(Utils.getStringFromPref(this,Utils.VAR_MY_USER_ID));
    }

    // Continuous Session check
    private void checkSession(String imei) {
        Log.e("imei", imei);
        final String url = String.format(Utils.URL_CHECK_SESSION, "1", imei);
        Log.d("imeidebug", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);
                        boolean equals = response.equals("");
                        try {
                            if (!equals || response != null) {
                                JSONObject result = new JSONObject(response);
                                // Session 0 marks the status inactive, lets VerticalViewPager
                                // scroll vertically again and restarts at MainActivity in a
                                // cleared task. Session 1 only marks it active. Session 2 marks it
                                // active, stores rqsbill under AAabNboJb and sets orderConfirmed.
                                if (result.optString("session").equals("0")) {
                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_NOT_ACTIVE);
                                    Intent i = new Intent(Fragment_MainMenu_Down.this, MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    VerticalViewPager.can_scroll_vertical = true;
                                    startActivity(i);
                                    finish();
                                } else if (result.optString("session").equals("1")) {
                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_ACTIVE);
                                } else if (result.optString("session").equals("2")) {
                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_ACTIVE);
                                    Utils.storeInPref(GarviRex.getContext(),"AAabNboJb","rqsbill");
                                    orderConfirmed = true;
                                }
                            }
                        }catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Hotel checkout by user id. Response 1 marks the status inactive and returns to MainActivity
     * in a new cleared task; response 0 or anything else leaves the screen as it is.
     */
    private void checkOut(String id) {
        String url = String.format(Utils.URL_CHECKOUT,"1",id);
        Log.d("url",url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        boolean equals = response.equals("");
                        try {
                            if (!equals || response != null) {
                                JSONObject result = new JSONObject(response);

                                if (result.optString("response").equals("1")) {
                                    Utils.storeInPref(Fragment_MainMenu_Down.this,Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_NOT_ACTIVE);
                                    Intent i = new Intent(Fragment_MainMenu_Down.this, MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                    finish();
                                }else if (result.optString("response").equals("0")) {

                                }

                            }
                        }catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Something went wrong!");
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Slides the payment options sheet down and hides it and the dark layer when the slide ends.
     * With shouldblur the blur is removed and the dark layer fades over 350 ms; without it the
     * blur stays, as after a cash bill request.
     */
    private void closeCustomDialog(boolean shouldblur) {
        if (shouldblur) {
            removeBluring();
        }

        Animation anim = AnimationUtils.loadAnimation(this,R.anim.slide_downwards);
        Animation alp = new AlphaAnimation(1,0);
        alp.setDuration(350);
        anim.setAnimationListener((new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dark_holder.setVisibility(View.GONE);
                view_bottomdialog.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        view_bottomdialog.startAnimation(anim);
        if (shouldblur) {
            dark_holder.startAnimation(alp);
        }
    }

    /**
     * Moves the chatbox controls up by fixed pixel offsets while the keyboard is up: the text box
     * and delete button by 250 px, back and send by 650 px. These offsets do not scale with screen
     * density.
     */
    public static void onKeyToggled(float diff) {
        last_y = chatbox_sendbtn.getTranslationY();
        chatbox_deletebtn.setTranslationY(-250);
        chatbox_textholder.setTranslationY(-250);
        chatbox_backbtn.setTranslationY(-650);
        chatbox_sendbtn.setTranslationY(-650);
    }

    /**
     * Puts the four chatbox controls back at their layout positions.
     */
    public static void onKeyNotToggled() {
        chatbox_deletebtn.setTranslationY(0);
        chatbox_textholder.setTranslationY(0);
        chatbox_backbtn.setTranslationY(0);
        chatbox_sendbtn.setTranslationY(0);
    }

    private static boolean hasNavBar(Context ctx) {
        boolean hasnavbar = false;
        boolean hasMenuKey = ViewConfiguration.get(ctx).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            hasnavbar = true;
        }else {
            hasnavbar = false;
        }
        return hasnavbar;
    }

    // Req card dialog
    private void showBottomDialog(String title, String message, int imgresource, boolean canproceed, int res) {
        UI_STATE = "LOADINGOPEN";
        // With a navigation bar on API 21 and above, the prompt's bottom spacer becomes 50dp.
        if (hasNavBar(this) && Build.VERSION.SDK_INT >= 21) {
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) helper_bottomdialog.getLayoutParams();
            mParams.height = (int) getResources().getDimension(R.dimen.dimen_50dp);
            helper_bottomdialog.setLayoutParams(mParams);
        }

        // Animation
        Animation anime = AnimationUtils.loadAnimation(this,R.anim.slide_downwards);
        anime.setAnimationListener((new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_bottomdialog.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        view_bottomdialog.startAnimation(anime);

        // Show correct view
        view_bottomloading.setVisibility(View.VISIBLE);

        if (hasnavbar()) {
            if (Build.VERSION.SDK_INT >= 21) {
                showBottomNavHelper(this);
            }
        }

        viewdialog_image.setImageResource(imgresource);
        viewdialog_image.setAlpha(1f);
        bsimple_loading.setVisibility(View.GONE);
        mLoadingMessage.setText(message);
        mLoadingTitle.setText(title);

        // The prompt's container gets a fixed height of 190sdp for this two-button layout.
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bsimple_container.getLayoutParams();
            mParams.height = (int) getApplicationContext().getResources().getDimension(R.dimen._190sdp);
            bsimple_container.setLayoutParams(mParams);

        bsimple_btn.setVisibility(View.VISIBLE);
        helper_bsimplecontainer.setVisibility(View.VISIBLE);
        bsimple_btn_cancel.setVisibility(View.VISIBLE);
        bsimple_btn_cancel.setText(getString(R.string.txt_cancelbtn));
        bsimple_btn.setText(getString(R.string.txt_addcardonlybtn));

        bsimple_btn_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        bsimple_btn_cancel.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        UI_STATE = "";
                        hideBottomDialog();

                        break;
                }
                return true;
            }
        });

        bsimple_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        bsimple_btn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:

                        // Adds Fragment_AddCard with type MAINMENU over mainup_container with a
                        // back-stack entry, then hides the prompt so the payment sheet slides back
                        // behind the fragment.
                        Fragment_AddCard frag = new Fragment_AddCard();
                        Bundle bnd = new Bundle();
                        String launch_type = "MAINMENU";
                        if (launch_type != null) {
                            bnd.putString("type", launch_type);
                        } else {
                            bnd.putString("type", "");
                        }
                        frag.setArguments(bnd);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.mainup_container, frag)
                                .addToBackStack(null)
                                .commit();
                        hideBottomDialog();
                        break;
                }
                return true;
            }

        });
    }

    /**
     * Reverse of showBottomDialog: the prompt slides down and is hidden along with its buttons
     * when the slide ends. At the same time the payment options sheet slides back up and keeps its
     * end position through setFillAfter.
     */
    private void hideBottomDialog() {
        Animation animer = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
        animer.setAnimationListener((new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_bottomloading.setVisibility(View.GONE);
                if (bsimple_btn != null) {
                    bsimple_btn.setVisibility(View.GONE);
                    helper_bsimplecontainer.setVisibility(View.GONE);
                    bsimple_btn_cancel.setVisibility(View.GONE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        Animation alp = new AlphaAnimation(1,0);
        alp.setFillAfter(true);
        alp.setDuration(350);
        view_bottomloading.startAnimation(animer);

        Animation anim = AnimationUtils.loadAnimation(this,R.anim.slide_upwards);
        anim.setFillAfter(true);
        view_bottomdialog.startAnimation(anim);
    }

    /**
     * Swaps the payment options sheet for the no-payment prompt. Its cancel button uses
     * two_switch, two_left, two_right and the two images, fields assigned only in
     * showCustomDialog, so that sheet must have been built first.
     */
    private void showPaymentAsker(Context context) {
        Animation animwe = AnimationUtils.loadAnimation(this,R.anim.slide_downwards);
        animwe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_bottomdialog.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view_bottomdialog.startAnimation(animwe);

        UI_STATE = "maddingcard";
        view_bottom_nocardui.setVisibility(View.VISIBLE);

        if (hasNavBar(this)) {
            if (Build.VERSION.SDK_INT >= 21) {
                showBottomNavHelper(this);
            }
        }
        nocard_img.setImageResource(R.drawable.ic_select);
        nocard_img.setAlpha(0.15f);
        nocard_title.setText(R.string.txt_nopaymentitle);
        nocard_message.setText(R.string.txt_nopaymenthint);

        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(),R.anim.slide_upwards);
        Animation alp = new AlphaAnimation(0,1);
        alp.setFillAfter(true);
        alp.setDuration(350);
        view_bottom_nocardui.startAnimation(anim);
        btn_cancel.setText(getString(R.string.txt_cancel));

        btn_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(Fragment_MainMenu_Down.this, R.anim.scale_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        anim.setDuration(350);
                        btn_cancel.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:

                        // Resets the cash/card choice to card: the switch is unchecked, crd
                        // becomes 1, and the payment sheet slides back.
                        two_switch.setChecked(false);
                        two_left.setTextColor(getResources().getColor(R.color.light_red));
                        two_right.setTextColor(getResources().getColor(R.color.pmnt_lightgray));

                        twoimg_left.setImageResource(R.drawable.ic_cash_active);
                        twoimg_right.setImageResource(R.drawable.ic_card);
                        crd = "1";
                        removePaymentAsker();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Chains two 250 ms slides: the prompt goes down first, and only when that ends is the payment
     * sheet made visible and slid up, so the two never move at the same time.
     */
    public static void removePaymentAsker() {
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(),R.anim.slide_downwards);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_bottom_nocardui.setVisibility(View.GONE);
                view_bottomdialog.setVisibility(View.VISIBLE);
                // animation
                Animation animwe = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_upwards);
                animwe.setDuration(250);
                animwe.setAnimationListener(new Animation.AnimationListener() {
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
                view_bottomdialog.startAnimation(animwe);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view_bottom_nocardui.startAnimation(anim);

    }

    public void openAboutDialog(Context context) {
            // The blur starts 100 ms later from a posted runnable while the dialog is shown; any
            // way of dismissing the dialog removes it through the dismiss listener below.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Fragment_MainMenu_Down.doBluring();
                }
            }, 100);




            final Dialog builder = new Dialog(context);
        View dialog = getLayoutInflater().inflate(R.layout.util_alertdialog_about,null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView message = (TextView)dialog.findViewById(R.id.aboutsimpledial_message);
        TextView btn_done = (TextView)dialog.findViewById(R.id.aboutsimpledial_donebtn);
            btn_done.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_UP:
                            builder.dismiss();
                            break;
                    }
                    return true;
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Fragment_MainMenu_Down.removeBluring();
            }
        });

        // No window dim, since the blur and dark layer already cover the screen.
        builder.getWindow().setDimAmount(0.0f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * Gives the no-card prompt's bottom spacer a height of 50dp to clear an on-screen navigation
     * bar; the two helpers below do the same for the payment and loading sheets.
     */
    private void showBottomNavHelper(Context context) {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) nocard_navhelper.getLayoutParams();
            mParams.height = (int) context.getResources().getDimension(R.dimen.dimen_50dp);
            nocard_navhelper.setLayoutParams(mParams);
    }

    private static void showPaymentNavHelper(Context context) {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) helper_bottompayment.getLayoutParams();
            mParams.height = (int) context.getResources().getDimension(R.dimen.dimen_50dp);
            helper_bottompayment.setLayoutParams(mParams);
    }

    private static void showLoadingNavHelper(Context context) {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) helper_bottomloading.getLayoutParams();
            mParams.height = (int) context.getResources().getDimension(R.dimen.dimen_50dp);
            helper_bottomloading.setLayoutParams(mParams);
    }

    /**
     * Payment options sheet: it is shown over the blur, its three switches set inv, crd and grp,
     * and its done button either starts card payment or sends a cash bill request.
     */
    private void showCustomDialog() {
        view_bottomdialog.setVisibility(View.VISIBLE);
        dark_holder.setVisibility(View.VISIBLE);
        UI_STATE = "mPaymenter";

        doBluring();

        if (hasNavBar(this) && Build.VERSION.SDK_INT >= 21) {
            showPaymentNavHelper(this);
            helper_bottompayment.setVisibility(View.VISIBLE);
            mPayContainer.setVisibility(View.VISIBLE);
            // With a navigation bar, the container is anchored above the 50dp spacer instead of
            // the parent's bottom; the changed params stay on the view for later openings.
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) mPayContainer.getLayoutParams();
            mParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mParams.addRule(RelativeLayout.ABOVE,R.id.paydialog_bottomhelper);
            mPayContainer.setLayoutParams(mParams);
        }


        ImageView mBg = (ImageView)view.findViewById(R.id.paydialog_bghelper);

        TextView btn_cancel = (TextView) view.findViewById(R.id.paydialog_cancel);
        TextView btn_done = (TextView) view.findViewById(R.id.paydialog_donebtn);

        final ImageView oneimg_left = (ImageView) view.findViewById(R.id.paydialog_imgone_left);
        final ImageView oneimg_right = (ImageView) view.findViewById(R.id.paydialog_imgone_right);
        final TextView one_left = (TextView) view.findViewById(R.id.paydialog_optone_left);
        final MySwitch one_switch = (MySwitch) view.findViewById(R.id.paydialog_switchone);
        final TextView one_right = (TextView) view.findViewById(R.id.paydialog_optone_right);

        twoimg_left = (ImageView) view.findViewById(R.id.paydialog_imgtwo_left);
        twoimg_right = (ImageView) view.findViewById(R.id.paydialog_imgtwo_right);
        two_left = (TextView) view.findViewById(R.id.paydialog_opttwo_left);
        two_switch = (MySwitch) view.findViewById(R.id.paydialog_switchtwo);
        two_right = (TextView) view.findViewById(R.id.paydialog_opttwo_right);

        final ImageView treimg_left = (ImageView) view.findViewById(R.id.paydialog_imgtre_left);
        final ImageView treimg_right = (ImageView) view.findViewById(R.id.paydialog_imgtre_right);
        final TextView tre_left = (TextView) view.findViewById(R.id.paydialog_optre_left);
        final MySwitch tre_switch = (MySwitch) view.findViewById(R.id.paydialog_switchtre);
        final TextView tre_right = (TextView) view.findViewById(R.id.paydialog_optre_right);

        // The sheet's background consumes touches so that taps outside the options do nothing.
        mBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        one_switch.setOnCheckedChangeListener(new MySwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MySwitch view, boolean isChecked) {
                // Checked means an invoice is wanted: inv becomes 1; unchecked sets it back to 0.
                if (isChecked) {
                    one_left.setTextColor(getResources().getColor(R.color.pmnt_lightgray));
                    one_right.setTextColor(getResources().getColor(R.color.light_red));
                    oneimg_left.setImageResource(R.drawable.ic_noinvoice);
                    oneimg_right.setImageResource(R.drawable.ic_invoice_active);
                    inv = "1";
                } else {
                    one_left.setTextColor(getResources().getColor(R.color.light_red));
                    one_right.setTextColor(getResources().getColor(R.color.pmnt_lightgray));
                    oneimg_left.setImageResource(R.drawable.ic_noinvoice_act);
                    oneimg_right.setImageResource(R.drawable.ic_invoice);
                    inv = "0";
                }
            }
        });
        two_switch.setOnCheckedChangeListener(new MySwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MySwitch view, boolean isChecked) {
                // Checked means cash, so crd becomes 0; unchecked means card, so crd becomes 1.
                if (isChecked) {
                    two_left.setTextColor(getResources().getColor(R.color.pmnt_lightgray));
                    two_right.setTextColor(getResources().getColor(R.color.light_red));
                    twoimg_left.setImageResource(R.drawable.ic_card);
                    twoimg_right.setImageResource(R.drawable.ic_cash_active);
                    crd = "0";
                } else {
                    two_left.setTextColor(getResources().getColor(R.color.light_red));
                    two_right.setTextColor(getResources().getColor(R.color.pmnt_lightgray));
                    twoimg_left.setImageResource(R.drawable.ic_card_active);
                    twoimg_right.setImageResource(R.drawable.ic_cash);
                    crd = "1";
                }
            }
        });
        tre_switch.setOnCheckedChangeListener(new MySwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MySwitch view, boolean isChecked) {
                // Checked means group payment: grp becomes 1. The value is also stored under
                // VAR_MY_PAY_GRP, which checkState reads for state 4.
                if (isChecked) {
                    tre_left.setTextColor(getResources().getColor(R.color.pmnt_lightgray));
                    tre_right.setTextColor(getResources().getColor(R.color.light_red));
                    treimg_left.setImageResource(R.drawable.ic_ind);
                    treimg_right.setImageResource(R.drawable.ic_grp_act);
                    grp = "1";
                    Utils.storeInPref(Fragment_MainMenu_Down.this, Utils.VAR_MY_PAY_GRP,grp);
                } else {
                    tre_left.setTextColor(getResources().getColor(R.color.light_red));
                    tre_right.setTextColor(getResources().getColor(R.color.pmnt_lightgray));
                    treimg_left.setImageResource(R.drawable.ic_ind_active);
                    treimg_right.setImageResource(R.drawable.ic_grp);
                    grp = "0";
                    Utils.storeInPref(Fragment_MainMenu_Down.this, Utils.VAR_MY_PAY_GRP,grp);
                }
            }
        });

        // The sheet slides up while the dark layer fades in over 550 ms.
        Animation anim = AnimationUtils.loadAnimation(this,R.anim.slide_upwards);
        Animation alp = new AlphaAnimation(0,1);
        alp.setDuration(550);
        view_bottomdialog.startAnimation(anim);
        dark_holder.startAnimation(alp);

        btn_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                        closeCustomDialog(true);
                        break;
                }
                return true;
            }
        });
        btn_done.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                        String tb_id = Utils.getStringFromPref(Fragment_MainMenu_Down.this, Utils.VAR_MY_TABLE_ID);
                        String user_id = Utils.getStringFromPref(Fragment_MainMenu_Down.this, Utils.VAR_MY_USER_ID);
                        String cpid = Utils.getStringFromPref(Fragment_MainMenu_Down.this, Utils.VAR_MY_COMPANY_ID);
                        String order_uniqueid = Utils.getStringFromPref(Fragment_MainMenu_Down.this, Utils.VAR_MY_ORDER_UNIQUEID);

                        // Both flags must be non-empty; otherwise a connection-problem toast is
                        // shown.
                        if (!inv.equals("") && !crd.equals("")) {
                            if (crd.equals("1")) {
                                Intent i = new Intent(Fragment_MainMenu_Down.this,Fragment_Payment.class);
                                i.putExtra("grp",grp);
                                i.putExtra("crd",crd);

                                // A parse failure leaves cardArray as it was; if it was never set,
                                // the card prompt is shown below.
                                try {
                                    cardArray = new JSONArray(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_CRD_CARDPARCEL));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // No card list, or card payment with an empty list, shows the
                                // add-card prompt instead of paying.
                                if (cardArray == null) {
                                    showBottomDialog(Fragment_MainMenu_Down.this.getString(R.string.txt_nocardtitle), Fragment_MainMenu_Down.this.getString(R.string.txt_nocardtxt), R.drawable.ic_transaction_nf, false, 2);
                                }else if (!two_switch.isChecked() && cardArray.length() == 0) {
                                    showBottomDialog(Fragment_MainMenu_Down.this.getString(R.string.txt_nocardtitle), Fragment_MainMenu_Down.this.getString(R.string.txt_nocardtxt), R.drawable.ic_transaction_nf, false, 2);
                                }else {
                                    // crd is already 1 here, so the payment activity opens on top
                                    // and this activity keeps running underneath.
                                    if (crd.equals("1")) {
                                        i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                        closeCustomDialog(true);
                                        startActivity(i);
                                    }else {
                                        closeCustomDialog(true);
                                        startActivity(i);
                                        finish();
                                    }
                                }

                                if (two_switch.isChecked()) {
                                    if (crd.equals("1")) {
                                        i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                        closeCustomDialog(true);
                                        startActivity(i);
                                    }else {
                                        closeCustomDialog(true);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                            } else {
                                // Cash: the bill request goes straight to the server, and the
                                // sheet closes without removing the blur.
                                mSendReuqestforBilling("1", tb_id, user_id, cpid, order_uniqueid, inv, crd, grp);
                                closeCustomDialog(false);
                            }
                        }else {
                            Utils.showToast(getString(R.string.alert_connectionprb));
                        }
                        break;

                }
                return true;
            }
        });
    }

    /**
     * Slides the bill loading sheet down and hides it and the dark layer when the slide ends;
     * UI_STATE returns to mmenu at once.
     */
    private void closeOrderLoading() {
        UI_STATE = "mmenu";
        Animation anim = AnimationUtils.loadAnimation(this,R.anim.slide_downwards);
        Animation alp = new AlphaAnimation(0,1);
        alp.setDuration(550);
        anim.setAnimationListener((new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_bottomloadingbill.setVisibility(View.GONE);
                dark_holder.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        view_bottomloadingbill.startAnimation(anim);
        dark_holder.startAnimation(alp);
    }

    /**
     * Static so the receiver and checkState can show the bill loading sheet. ctx is used only for
     * the navigation-bar test and the spacer dimension; the text and animations use the
     * application context from GarviRex.
     */
    public static void showCustomLoadingDialog(Context ctx,boolean shouldblur) {
        view_bottomloadingbill.setVisibility(View.VISIBLE);
        dark_holder.setVisibility(View.VISIBLE);
        if (shouldblur) {
            doBluring();
        }
        // With a navigation bar on API 21 and above, the loading container is anchored above its
        // 50dp spacer rather than the parent's bottom.
        if (hasNavBar(ctx) && Build.VERSION.SDK_INT >= 21) {
            showLoadingNavHelper(ctx);
            mLoadingContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) mLoadingContainer.getLayoutParams();
            mParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mParams.addRule(RelativeLayout.ABOVE,R.id.bottomloading_bottomhelper);
            mLoadingContainer.setLayoutParams(mParams);
        }

        TextView msg = (TextView) view_bottomloadingbill.findViewById(R.id.bottomloading_message);
        MyScanView mscv = (MyScanView)view_bottomloadingbill.findViewById(R.id.bottomloading_loading);
        // Starts the scanning animation and sets the bill-requested text each time the sheet
        // opens.
        mscv.show();
        msg.setText(GarviRex.getContext().getString(R.string.txt_billrequested));
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(),R.anim.slide_upwards);
        anim.setAnimationListener(new Animation.AnimationListener() {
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
        Animation alp = new AlphaAnimation(0,1);
        alp.setFillAfter(true);
        alp.setDuration(350);
        view_bottomloadingbill.startAnimation(anim);
        dark_holder.startAnimation(alp);
    }

    /**
     * Stops the countdown and unregisters the receiver. Nothing in onResume restarts the
     * countdown; a new one comes only from getMainMenu in onCreate or from the confirmation
     * broadcast.
     */
    @Override
    public void onPause() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityReceiver);
        super.onPause();
    }

    /**
     * Attaches the chatbox view to mContainer, focuses its text box and asks for the soft
     * keyboard. The window stops drawing under the system bars while the chatbox is open, and
     * closeChatbox restores FLAG_LAYOUT_NO_LIMITS.
     */
    public void openChatbox() {
        KeyboardUtil.showkeyb(this);
        // Pan mode shifts the window so the focused text box stays visible above the keyboard.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.chatboxstatus));
        }

        UI_STATE = "cbxopen";
        if(view_chatbox.getParent()==mContainer)
        {
            mContainer.removeView(view_chatbox);
        }
        // addView throws if view_chatbox still has a parent. closeChatbox detaches it only at the
        // end of its collapse animation, so a reopening before then detaches it above.
        mContainer.addView(view_chatbox);
        chatbox_textholder.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);


        if (Build.VERSION.SDK_INT <= 19) {
            Animation reveal_box = AnimationUtils.loadAnimation(this, R.anim.reveal_textholder);
            Animation reveal_send = AnimationUtils.loadAnimation(this, R.anim.reveal_send);
            reveal_send.setInterpolator(new MyCustomBounceInterpolator());
            reveal_box.setInterpolator(new MyCustomBounceInterpolator());
            float density = getResources().getDisplayMetrics().density;

            // Leave room for the soft keyboard depending on screen density
            if (density >= 2.0f) {
                ViewGroup.LayoutParams paramse = chatbox_bottomhelper.getLayoutParams();
                    paramse.height = 620;
                    chatbox_bottomhelper.setLayoutParams(paramse);
            }else if(density <= 1.5f) {
                ViewGroup.LayoutParams paramse = chatbox_bottomhelper.getLayoutParams();
                    paramse.height = 320;
                    chatbox_bottomhelper.setLayoutParams(paramse);
            }
        }else if(Build.VERSION.SDK_INT > 19) {
            Animation reveal_box = AnimationUtils.loadAnimation(this, R.anim.reveal_textholder);
            Animation reveal_send = AnimationUtils.loadAnimation(this, R.anim.reveal_send);
            reveal_send.setInterpolator(new MyCustomBounceInterpolator());
            reveal_box.setInterpolator(new MyCustomBounceInterpolator());
            // The send and back buttons share one reveal animation and the text box and delete
            // button another, so each pair moves in step.
            chatbox_sendbtn.startAnimation(reveal_send);
            chatbox_backbtn.startAnimation(reveal_send);
            chatbox_deletebtn.startAnimation(reveal_box);
            chatbox_textholder.startAnimation(reveal_box);
        }

        chatbox_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment_MainMenu_Down.closeChatbox(Fragment_MainMenu_Down.this);
            }
        });
    }

    /**
     * Treats the keyboard as shown when the root view's bottom is more than 100 dp below the
     * visible frame; e.g. at density 2.0 the gap must exceed 200 px.
     */
    private boolean keyboardShown(View rootView) {

        final int softKeyboardHeight = 100;

        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        final DisplayMetrics dm = rootView.getResources().getDisplayMetrics();

        final int heightDiff = rootView.getBottom() - r.bottom;

        return heightDiff > softKeyboardHeight * dm.density;

    }

    /**
     * Builds milliseconds by appending 000 to the numbers as text: min 2 and sec 30 give 120000 +
     * 30000 = 150000 ms. Empty or non-numeric input throws NumberFormatException before the timer
     * view changes, and so does a value that passes the int range once 000 is appended, such as
     * sec 3000000.
     */
    public static void doTimer(String min, String sec) {
        // A running countdown is cancelled first so that two never write the text at once. cancel
        // does not call onFinish, so isRunning stays true until some countdown finishes.
        if (isRunning) {
            mTimer.cancel();
        }
        int fmin = Integer.parseInt(min) * 60;
        int fsec = Integer.parseInt(sec+"000");
        int filtered_time = Integer.parseInt(String.valueOf(fmin) +"000");
        int result_time = filtered_time + fsec;

        mainmenu_timer.setVisibility(View.VISIBLE);
        // Ticks once a second on the thread that created it, and each tick rewrites the static
        // timer view.
        mTimer = new CountDownTimer(result_time, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                isRunning = true;
                // Shows whole minutes and the seconds left in that minute, e.g. 150000 ms shows as
                // 02 : 30.
                mainmenu_timer.setText("" + String.format("%02d : %02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            @Override
            public void onFinish() {
                isRunning = false;
                mainmenu_timer.setText("00:00");
            }
        };
        mTimer.start();
    }


    /**
     * Static so the chatbox listeners and onBackPressed can call it with the activity. It hides
     * the keyboard, restores FLAG_LAYOUT_NO_LIMITS, removes the blur and starts the collapse. The
     * view leaves mContainer only when the text-box collapse ends, and openChatbox checks for a
     * view still attached.
     */
    public static void closeChatbox(Activity act) {
        chatbox_textholder.clearFocus();
        KeyboardUtil.hideKeyboard(act);
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        removeBluring();
        UI_STATE = "mmenu";

        Animation collapse_box = AnimationUtils.loadAnimation(act, R.anim.collapse_textholder);
        Animation collapse_send = AnimationUtils.loadAnimation(act, R.anim.collapse_send);

        collapse_box.setAnimationListener((new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mContainer.removeView(view_chatbox);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        chatbox_backbtn.startAnimation(collapse_send);
        chatbox_sendbtn.startAnimation(collapse_send);

        chatbox_deletebtn.startAnimation(collapse_box);
        chatbox_textholder.startAnimation(collapse_box);
    }

    /**
     * On API 21 and above: black status bar, the fullscreen flag cleared, and layout allowed under
     * the bars.
     */
    private void setStatusBar() {

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.pureblack));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Sends the bill request with the payment choices; ordernr fills two placeholders of the URL
     * template. Any reply, whatever its content, stores rqsbill under AAaLncJb and empties
     * AAaNecJb, keys the receiver empties on actions AAaVrNboJb and AAaVrGgNboJb.
     */
    public void mSendReuqestforBilling(String rq, String tb, String us, String cpid, String ordernr, String inv, String csh, String grp) {
        String url = String.format(Utils.URL_SEND_GETBILLREQUEST, rq, tb, us, cpid,ordernr,inv,csh,grp,ordernr);
        Log.e("billreq url",url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("billreq resp", response);
                        Utils.storeInPref(GarviRex.getContext(),"AAaLncJb","rqsbill");
                        Utils.storeInPref(GarviRex.getContext(),"AAaNecJb","");


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Fills the header from the first data entry: the name, the address with the city, and the
     * logo loaded twice, blurred into the background and cropped round for the badge. It then
     * starts the countdown from m and s.
     */
    public void getMainMenu(String cpid, String ordernr) {
        String url = String.format(Utils.URL_GET_MAIN_MENU ,cpid, ordernr);
        Log.d("url",url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("MainMenu data", response);
                        try {
                            JSONObject result = new JSONObject(response);

                            // fetch data
                            JSONArray dataArr = result.optJSONArray("data");

                            place_name.setText(dataArr.getJSONObject(0).optString("cp_name"));
                            place_desc.setText(dataArr.getJSONObject(0).optString("cp_address") +", "+ dataArr.getJSONObject(0).optString("cp_city"));
                            img_url = dataArr.getJSONObject(0).optString("cp_logo_url");
                            Picasso.with(Fragment_MainMenu_Down.this).load(Utils.URL_MAIN_IMG+img_url).transform(new BlurTransformation(Fragment_MainMenu_Down.this,15)).into(bg_imgholder);
                            Picasso.with(Fragment_MainMenu_Down.this).load(Utils.URL_MAIN_IMG+img_url).transform(new CircularTransformation()).into(circular_holder);

                            // Timer
                            String m = result.optString("m");
                            String s = result.optString("s");
                            doTimer(m,s);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Sends a free-text request for the table. The reply is only parsed as JSON; nothing on screen
     * changes.
     */
    public void sendCustomRequest(String txt, String tb_id, String message) {

        // Free text goes into the query string, so it is URL-encoded
        String encodedMessage = message;
        // A null message is passed to format unchanged; if encoding throws, the raw text is used.
        if (message != null) {
            try {
                encodedMessage = URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String url = String.format(Utils.URL_SEND_TXTREQ,txt,tb_id,encodedMessage);
        Log.d("url",url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        try {
                            JSONObject result = new JSONObject(response);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Shows a blurred capture of mContainer under the dark layer. The first call, or one after a
     * zero-size capture, waits 250 ms so the layout has a size and blurs the full capture, e.g.
     * 1080 px wide becomes 346. Later calls run at once and halve first, so 1080 becomes 540 and
     * then 173.
     */
    public static void doBluring() {
        if (initial_blur == null || initial_blur.getWidth() == 0 || initial_blur.getHeight() == 0) {
            // No previous capture yet, wait for the layout before taking a screenshot
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    initial_blur = getScreenshot();
                    initial_blur = Bitmap.createScaledBitmap(initial_blur, initial_blur.getWidth() / 1, initial_blur.getHeight() / 1, true);
                    initial_blur = blur(GarviRex.getContext(), initial_blur);
                    blur_holder.setVisibility(View.VISIBLE);
                    dark_holder.setVisibility(View.VISIBLE);
                    blur_holder.setImageBitmap(initial_blur);
                    Animation anim = new AlphaAnimation(0,1);
                    anim.setDuration(350);
                    dark_holder.startAnimation(anim);
                    blur_holder.startAnimation(anim);
                }
            }, 250);
        }else {
            initial_blur = getScreenshot();
            if(initial_blur != null) {
                initial_blur = Bitmap.createScaledBitmap(initial_blur, initial_blur.getWidth() / 2, initial_blur.getHeight() / 2, true);
            }
            initial_blur = blur(GarviRex.getContext(), initial_blur);
            blur_holder.setVisibility(View.VISIBLE);
            dark_holder.setVisibility(View.VISIBLE);
            blur_holder.setImageBitmap(initial_blur);
            Animation anim = new AlphaAnimation(0,1);
            anim.setDuration(350);
            dark_holder.startAnimation(anim);
            blur_holder.startAnimation(anim);
        }
    }

    /**
     * Fades the dark layer and the blur out together over 350 ms, then clears the image and hides
     * both. initial_blur is kept, so later doBluring calls take the immediate path.
     */
    public static void removeBluring() {
        Animation anim = new AlphaAnimation(1,0);
        anim.setDuration(350);
        anim.setAnimationListener((new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blur_holder.setImageBitmap(null);
                dark_holder.setVisibility(View.GONE);
                blur_holder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        dark_holder.startAnimation(anim);
        blur_holder.startAnimation(anim);
    }

    /**
     * Shrinks the input by BITMAP_SCALE without filtering, blurs it with RenderScript's intrinsic
     * Gaussian blur into a second bitmap of the same small size, and returns that. A new
     * RenderScript context is created on each call.
     */
    public static Bitmap blur(Context ctx, Bitmap image) {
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
     * Returns mContainer's drawing cache, which the view owns and rebuilds on each
     * buildDrawingCache; doBluring passes it through createScaledBitmap and blur, and blur writes
     * into a bitmap of its own.
     */
    public static Bitmap getScreenshot() {
        // Capture the main container of the UI
        mContainer.setDrawingCacheEnabled(true);
        mContainer.buildDrawingCache();
        return mContainer.getDrawingCache();
    }

    /**
     * Clears the light-status-bar flag so that status icons draw light; back calls it when leaving
     * the settings fragment.
     */
    private void setStatusbar() {
        if (Build.VERSION.SDK_INT >= 21) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Each handled state closes one layer and names the one below it. The settings pages pop the
     * fragment back stack one at a time, from maddcard to mpaymentme, mabout, msettings and mmenu.
     * Sheets close with their animations. Unlisted states, such as LOADINGOPEN, maddingcard or an
     * empty string, make back do nothing; only mmenu leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (UI_STATE.equals("cbxopen")) {
            closeChatbox(this);
            KeyboardUtil.hideKeyboard(this);
            UI_STATE = "mmenu";
        }else if (UI_STATE.equals("msettings")) {
            getSupportFragmentManager().popBackStack();
            setStatusbar();
            UI_STATE = "mmenu";
        }else if (UI_STATE.equals("mabout")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "msettings";
        }else if (UI_STATE.equals("mpaymentme")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "mabout";
        }else if (UI_STATE.equals("maddcard")) {
            getSupportFragmentManager().popBackStack();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            UI_STATE = "mpaymentme";
        }else if (UI_STATE.equals("maddcardbottomloading")) {
            UI_STATE = "maddcard";
            Fragment_AddCard.hideBottomDialog();
        }else if (UI_STATE.equals("MYORDER")) {
            removeMyOrder();
        }else if (UI_STATE.equals("mMenuPaymentmethodfragbottom")) {
            UI_STATE = "mMenuPaymentmethodfrag";
            Fragment_AddCard.hideBottomDialog();
        }else if (UI_STATE.equals("mPaymenter")) {
            closeCustomDialog(true);
            UI_STATE = "mmenu";
        }else if (UI_STATE.equals("mmenu")){
            super.onBackPressed();
        }
    }
}
