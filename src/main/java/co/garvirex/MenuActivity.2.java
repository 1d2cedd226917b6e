package co.garvirex;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import co.garvirex.adapters.MenuFragAdapter;
import co.garvirex.customviews.MySwitch;
import co.garvirex.customviews.SlidingUpPanelLayout;
import co.garvirex.fragments.Fragment_MainMenu_Down;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.MyScanView;
import co.garvirex.items.Utils;
import java.text.DecimalFormat;
import java.util.ArrayList;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu screen with a pager of category pages and a sliding order panel. Order and fee state live
 * in static fields, so they are shared with other classes and outlast this activity until reset.
 */
public class MenuActivity extends FragmentActivity {
    static TextView actionbar_title;
    RelativeLayout slide_container;
    TextView slide_orderbtn;
    static View view_customizable;
    static RelativeLayout mContainer;
    public static ArrayList<JSONObject> mPagedata;
    public static ArrayList<JSONObject> mData;
    public static String ordered_item_choices;
    /**
     * Defaults apply until the "preordertype" and "persons" extras carry non-empty values.
     */
    public static int preordertype = 1;
    static String preordercash = "0";
    static double d_lat = 0;
    static double d_long = 0;
    static Double totalpr = 0.0;
    static Double garvirex_fee = 0.0;
    static Double cashfees = 0.0;
    static Double pgateway_fee = 0.0;
    static Double pgateway_perc = 0.0;
    static String et = "";
    static String pn = "";
    static String app = "";
    static String add = "";
    static double fees = 0;
    static Double min_delivery = 0.0;
    static Double delivery_amount = 0.0;
    static boolean ordercanclick = true;
    public static SlidingUpPanelLayout mLayout;
    public static boolean visitor = false;
    static JSONArray order_array;
    static TextView slideorder_orderbtn;
    static TextView slideorderbtn_fees;
    static MyScanView slideorder_orderloading;
    static TextView mToolbar_proceedbtn;
    static TextView mToolbar_ordetxt;
    static TextView mToolbar_ordetxt_tl;
    static TextView mToolbar_totalprice;
    static TextView slideorder_viewo;
    static TextView slideorder_totalprice;
    static TextView transaction_fee;
    static TextView transaction_hint;
    static View receiptdrag;
    private static LayoutInflater mInflater;
    MyScanView bsimple_loading;
    RelativeLayout pcontainer;
    RelativeLayout pcard;
    RelativeLayout pcash;
    ImageView pcashsrc;
    ImageView pcardsrc;
    TextView pcardtxt;
    TextView pcardtrn;
    TextView pcashtxt;
    ImageView mDimmer;
    static Handler handl;
    static Runnable handlR;
    private static TextView expandialog_totalprice;
    private static Double ordered_item_singleoptionprice = 0.0;
    private static Double ordererd_item_optionsprice = 0.0;
    static TextView tva;
    ImageView btn_back;
    ImageView btn_back_slide;
    private static String ordered_item_name = "";
    private static String ordered_item_desc = "";
    private static String timer = "";
    private static String ordered_item_selected_option = "";
    private static String ordereditem_vat;
    private static String ordered_item_lastchoice;
    private static String ordered_item_choices_multiple;
    private static String ordered_item_price;
    private static boolean cansendorder = true;
    public static String delivery = "";
    public static String ordernow = "";
    RelativeLayout slide_smallpreview;
    View slide_actionbar;
    private RelativeLayout uis_container;
    private TextView uis_message;
    MenuFragAdapter mAdapter;
    ViewPager mPager;
    TabLayout mPagerTabs;
    Intent intent;
    MySwitch mswitch;
    private boolean cashselected = true;
    private boolean cardselected = false;
    TextView mLoadingMessage;
    TextView mLoadingTitle;
    ImageView viewdialog_image;
    RelativeLayout helper_bsimplecontainer;
    RelativeLayout helper_bottomdialog;
    RelativeLayout bottom_helper;
    static ImageView draggable_shadow;
    static ImageView bghelper;
    ImageView view_bottombghelper;
    View view_bottomloading;
    ImageView blur_bottom_holder;
    RelativeLayout bsimple_container;
    RelativeLayout hint_container;
    RelativeLayout hint_top;
    RelativeLayout hint_bottom;
    JSONArray mCardsArray;
    TextView bsimple_btn_cancel;
    static View draggable;
    static int preorderpeople = 1;
    TextView bsimple_btn;
    View menulist;
    static ImageView blur_holder;
    static Animation bounce_scale;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        /*
         * Initializing views
         */
        mLayout = findViewById(R.id.menu_slideview);
        // Inflated without a parent, so the root's layout parameters from XML apply only once the
        // view is attached somewhere.
        view_customizable = getLayoutInflater().inflate(R.layout.view_customizable, null, false);
        menulist = getLayoutInflater().inflate(R.layout.view_menulist, null);
        hint_container = findViewById(R.id.menu_hintcontainer);
        hint_top = findViewById(R.id.menu_hinttop);
        hint_bottom = findViewById(R.id.menu_hintbottom);
        tva = findViewById(R.id.slideorder_tvafee);
        transaction_fee = findViewById(R.id.slideorder_trnfee);
        transaction_hint = findViewById(R.id.slideorder_trnhint);
        mInflater = getLayoutInflater();
        /*
         * Initialize the back button; its listener is registered below.
         */
        btn_back = findViewById(R.id.menu_backbtn);
        intent = getIntent();
        // Each static is overwritten only when its extra is present. Otherwise the value left by
        // an earlier instance stays in effect, which is why the exit paths reset timer, delivery
        // and ordernow.
        if (getIntent().getStringExtra("timer") != null)
            timer = getIntent().getStringExtra("timer");
        if (getIntent().getStringExtra("ordernow") != null)
            ordernow = getIntent().getStringExtra("ordernow");
        if (getIntent().getStringExtra("delivery") != null)
            delivery = getIntent().getStringExtra("delivery");
        d_lat = getIntent().getDoubleExtra("lat", 0);
        d_long = getIntent().getDoubleExtra("lng", 0);
        if (getIntent().getStringExtra("et") != null)
            et = getIntent().getStringExtra("et");
        if (getIntent().getStringExtra("app") != null)
            app = getIntent().getStringExtra("app");
        if (getIntent().getStringExtra("add") != null)
            add = getIntent().getStringExtra("add");
        if (getIntent().getStringExtra("pn") != null)
            pn = getIntent().getStringExtra("pn");
        visitor = getIntent().getBooleanExtra("visitor", false);
        // parseDouble and parseInt throw NumberFormatException for text that is not a number.
        // "ccash", "preordertype" and "persons" are also skipped when empty.
        if (getIntent().getStringExtra("fee") != null) garvirex_fee = Double.parseDouble(getIntent().getStringExtra("fee"));
        if (garvirex_fee == null) garvirex_fee = 0.0;
        if (getIntent().getStringExtra("pfee") != null)
            pgateway_fee = Double.parseDouble(getIntent().getStringExtra("pfee"));
        if (pgateway_fee == null) pgateway_fee = 0.0;
        if (getIntent().getStringExtra("pperc") != null)
            pgateway_perc = Double.parseDouble(getIntent().getStringExtra("pperc"));
        if (getIntent().getStringExtra("ccash") != null && !getIntent().getStringExtra("ccash").equals(""))
            cashfees = Double.parseDouble(getIntent().getStringExtra("ccash"));
        if (getIntent().getStringExtra("preordertype") != null && !getIntent().getStringExtra("preordertype").equals(""))
            preordertype = Integer.parseInt(getIntent().getStringExtra("preordertype"));
        if (getIntent().getStringExtra("persons") != null && !getIntent().getStringExtra("persons").equals(""))
            preorderpeople = Integer.parseInt(getIntent().getStringExtra("persons"));
        if (pgateway_perc == null) pgateway_perc = 0.0;
        // The minimum order amount is read only in delivery mode. Otherwise min_delivery keeps its
        // current static value.
        if (delivery.equals("delivery") && getIntent().getStringExtra("minAmount") != null && !getIntent().getStringExtra("minAmount").equals(""))
            min_delivery = Double.parseDouble(getIntent().getStringExtra("minAmount"));
        if (delivery.equals("delivery") && getIntent().getStringExtra("deliveryFees") != null && !getIntent().getStringExtra("deliveryAmount").equals(""))
            delivery_amount = Double.parseDouble(getIntent().getStringExtra("deliveryAmount"));
        // If the stored card list is not valid JSON, the exception is logged and mCardsArray stays
        // null.
        try {
            mCardsArray = new JSONArray(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_CRD_CARDPARCEL));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (delivery.equals("delivery")) {
            transaction_hint.setText(R.string.txt_delfee);
        } else {
            transaction_hint.setText(R.string.txt_transactfee);
        }
        slide_smallpreview = findViewById(R.id.slideorder_smallpreview);
        slide_actionbar = findViewById(R.id.slide_actionbar);
        slide_orderbtn = findViewById(R.id.slideorder_orderbtn);
        view_bottomloading = findViewById(R.id.slide_bdialog);
        blur_bottom_holder = findViewById(R.id.slide_blurholder);
        mDimmer = findViewById(R.id.slide_darkholder);
        bsimple_container = findViewById(R.id.bsimple_container);
        helper_bsimplecontainer = findViewById(R.id.bsimple_bottomcontainerbtn);
        bsimple_btn_cancel = findViewById(R.id.bsimple_bottomcancel);
        bsimple_btn = findViewById(R.id.bsimple_bottombtn);
        bsimple_loading = findViewById(R.id.bsimple_loading);
        viewdialog_image = findViewById(R.id.bsimple_img);
        mLoadingMessage = findViewById(R.id.bsimple_message);
        mLoadingTitle = findViewById(R.id.bsimple_title);
        helper_bottomdialog = findViewById(R.id.bsimple_bottomhelper);
        bottom_helper = findViewById(R.id.slideorder_bottomhelper);
        view_bottombghelper = findViewById(R.id.bsimple_bloadingbill);
        /*
         * Initiate the items under slide order view.
         */
        slideorder_totalprice = findViewById(R.id.slide_txt_totalprice);
        receiptdrag = findViewById(R.id.receipt_draggable);
        slide_container = findViewById(R.id.slideorder_paybill);
        slideorder_orderbtn = findViewById(R.id.slideorder_orderbtn);
        slideorderbtn_fees = findViewById(R.id.slideorder_tbtn);
        slideorder_orderloading = findViewById(R.id.slideorder_orderloading);
        expandialog_totalprice = findViewById(R.id.slideorder_price);
        pcontainer = findViewById(R.id.slideorder_pcontainer);
        pcard = findViewById(R.id.slideorder_pcard);
        pcash = findViewById(R.id.slideorder_pcash);
        pcashsrc = findViewById(R.id.slideorder_pcash_src);
        pcardsrc = findViewById(R.id.slideorder_pcard_src);
        pcardtxt = findViewById(R.id.slideorder_pcard_txt);
        pcashtxt = findViewById(R.id.slideorder_pcash_txt);
        pcardtrn = findViewById(R.id.slideorder_trnred);
        slideorder_orderbtn.setEnabled(true);
        cansendorder = true;
        slide_smallpreview.setAlpha(1);
        // Only the ordernow and delivery modes offer a payment choice and the fees button. In
        // every other mode the payment container and the fee lines are hidden.
        if (ordernow.equals("ordernow") || delivery.equals("delivery")) {
            slideorder_orderbtn.setText(R.string.txt_payandorde);
            ordercanclick = true;
        }

        TextView cash = findViewById(R.id.stimer_cashtxt);
        TextView card = findViewById(R.id.stimer_cardtxt);
        mswitch = findViewById(R.id.stimer_switchone);
        String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
        // The format always shows two decimals with grouping: 1234.5 becomes "1,234.50" and 0
        // becomes "0.00". Separators follow the default locale.
        DecimalFormat formater = new DecimalFormat("###,##0.00");
        if (ordernow.equals("ordernow") || delivery.equals("delivery")) {
            cash.setVisibility(View.GONE);
            card.setVisibility(View.GONE);
            mswitch.setVisibility(View.GONE);
            pcontainer.setVisibility(View.VISIBLE);
            // preordercash "1" marks cash and "0" marks card. Cash is the preselected method,
            // matching cashselected starting true.
            preordercash = "1";
            if (!delivery.equals("delivery")) {
                pcardtrn.setText("");
            } else {
                pcardtrn.setText(getString(R.string.txt_delfee) + " - " + delivery_amount + " " + currency);
            }
            // This replaces the pay-and-order text set above, so in these modes the button starts
            // with the place-order label.
            slideorder_orderbtn.setText(R.string.btn_placeorder);


            pcash.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            pcash.startAnimation(anim);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            preordercash = "1";
                            String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
                            transaction_hint.setText(R.string.txt_servicefee);
                            // The two flags make the fee switch idempotent. fees is subtracted
                            // only when leaving card for cash, so repeated taps on cash change
                            // nothing. With totalpr 20 and fees 1.5, the taps cash→card→card→cash
                            // give 21.5, 21.5, then 20.
                            if (!cashselected) {
                                totalpr -= fees;
                            }
                            slideorder_orderbtn.setText(R.string.btn_placeorder);
                            pcashsrc.setImageResource(R.drawable.ic_pcash_active);
                            pcashtxt.setTextColor(getApplicationContext().getResources().getColor(R.color.light_red));
                            pcardsrc.setImageResource(R.drawable.ic_pcard_deactive);
                            if (!delivery.equals("delivery")) {
                                pcardtrn.setText("");
                            } else {
                                pcardtrn.setText(getString(R.string.txt_delfee) + " - " + delivery_amount + " " + currency);
                            }
                            pcardtxt.setTextColor(getApplicationContext().getResources().getColor(R.color.light_black_60));
                            calculateTotalPrev(currency);
                            calculateTotal(currency);
                            // USD amounts carry both a "$" prefix and the code, for example
                            // "$1,234.50 USD". Other currencies get only the code.
                            if (currency.equals("USD")) {
                                expandialog_totalprice.setText("$" + formater.format(totalpr) + " " + currency);
                            } else {
                                expandialog_totalprice.setText(formater.format(totalpr) + " " + currency);
                            }
                            cashselected = true;
                            cardselected = false;
                            break;
                    }
                    // Returning true consumes ACTION_DOWN. Without it the view would get no
                    // ACTION_UP, and the tap would never select a method.
                    return true;
                }
            });
            pcard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            pcard.startAnimation(anim);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            preordercash = "0";
                            String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
                            // This mirrors the cash handler. fees is added only on the first tap
                            // after cash was active, so totalpr carries the card fee at most once.
                            if (!cardselected) {
                                totalpr += fees;
                            }
                            transaction_fee.setText(fees + " " + currency);
                            transaction_hint.setText(R.string.txt_transactionfee);
                            slideorder_orderbtn.setText(R.string.txt_payandorde);
                            if (!delivery.equals("delivery")) {
                                pcardtrn.setText(getString(R.string.txt_pcredhint) + " " + new DecimalFormat("###,##0.00").format(fees) + " " + currency);
                            } else {
                                pcardtrn.setText(getString(R.string.txt_delfee) + " - " + delivery_amount + " " + currency + "\n" + getString(R.string.txt_pcredhint) + " " + new DecimalFormat("###,##0.00").format(fees) + " " + currency);
                            }
                            pcardsrc.setImageResource(R.drawable.ic_pcard_active);
                            pcardtxt.setTextColor(getApplicationContext().getResources().getColor(R.color.light_red));
                            pcashsrc.setImageResource(R.drawable.ic_pcash_deactive);
                            pcashtxt.setTextColor(getApplicationContext().getResources().getColor(R.color.light_black_60));
                            calculateTotalPrev(currency);
                            calculateTotal(currency);
                            if (currency.equals("USD")) {
                                expandialog_totalprice.setText("$" + formater.format(totalpr) + " " + currency);
                            } else {
                                expandialog_totalprice.setText(formater.format(totalpr) + " " + currency);
                            }
                            cardselected = true;
                            cashselected = false;
                            break;
                    }
                    return true;
                }
            });
        } else {
            cash.setVisibility(View.GONE);
            card.setVisibility(View.GONE);
            mswitch.setVisibility(View.GONE);
            pcontainer.setVisibility(View.GONE);
        }
        if (ordernow.equals("ordernow") || delivery.equals("delivery")) {
            slideorderbtn_fees.setEnabled(true);
            slideorderbtn_fees.setVisibility(View.VISIBLE);
            slideorderbtn_fees.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            slideorderbtn_fees.startAnimation(anim);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            openFeesDialog(MenuActivity.this);
                            break;
                    }
                    return true;
                }
            });
        } else {
            slideorderbtn_fees.setEnabled(false);
            slideorderbtn_fees.setVisibility(View.INVISIBLE);
        }

        slideorder_orderbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        slideorder_orderbtn.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // cansendorder is cleared and the button disabled before any upload or
                        // dialog starts, so a second tap cannot send the order twice. Within this
                        // class only onCreate sets it back to true.
                        if (cansendorder) {
                            slideorder_orderbtn.setEnabled(false);
                            cansendorder = false;
                            if (timer.equals("") && delivery.equals("") && ordernow.equals("")) {
                                new doUploadingOrder().execute();
                                // The runnable is only built here and stored in the static handl
                                // and handlR. This handler does not post it, so it runs only when
                                // something posts handlR to handl.
                                handl = new Handler();
                                handlR = new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_ACTIVE);
                                        Intent in = new Intent(MenuActivity.this, Fragment_MainMenu_Down.class);
                                        // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
                                        // FLAG_ACTIVITY_NEW_TASK. The pair empties the current
                                        // task, so Back cannot return to this menu.
                                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(in);
                                        if (order_array != null) {
                                            for (int i = 0; i < order_array.length(); i++) {
                                                // JSONArray.remove exists only from API 19, so older
                                                // devices go through the class's own remove helper.
                                                // Both branches reset the same order fields.
                                                if (Build.VERSION.SDK_INT < 19) {
                                                    remove(order_array, i);
                                                    ordered_item_choices = "";
                                                    ordered_item_price = "";
                                                    ordered_item_desc = "";
                                                    ordereditem_vat = "";
                                                    ordered_item_lastchoice = "";
                                                    ordered_item_name = "";
                                                    ordered_item_choices_multiple = "";
                                                    ordered_item_selected_option = "";
                                                    ordererd_item_optionsprice = 0.0;
                                                    ordered_item_singleoptionprice = 0.0;
                                                    timer = "";
                                                    delivery = "";
                                                    ordernow = "";
                                                } else if (Build.VERSION.SDK_INT >= 19) {
                                                    order_array.remove(i);
                                                    ordered_item_choices = "";
                                                    ordered_item_price = "";
                                                    ordered_item_desc = "";
                                                    ordereditem_vat = "";
                                                    ordered_item_lastchoice = "";
                                                    ordered_item_name = "";
                                                    ordererd_item_optionsprice = 0.0;
                                                    ordered_item_singleoptionprice = 0.0;
                                                    ordered_item_choices_multiple = "";
                                                    ordered_item_selected_option = "";
                                                    timer = "";
                                                    delivery = "";
                                                    ordernow = "";
                                                }
                                            }
                                            order_array = null;
                                        }
                                        finish();
                                    }
                                };
                            } else {
                                if (ordernow.equals("ordernow")) {
                                    // Only these exact timer strings open the confirmation. Any
                                    // other value opens nothing, and cansendorder is already false
                                    // at this point.
                                    if (timer.equals("0")
                                            || timer.equals("15")
                                            || timer.equals("20")
                                            || timer.equals("25")
                                            || timer.equals("30")
                                            || timer.equals("35")
                                            || timer.equals("40")
                                            || timer.equals("45")
                                            || timer.equals("50"))
                                        openTimerDialog(MenuActivity.this, ordernow, getString(R.string.txt_cnfpaymenttitle), getString(R.string.txt_cnfpaymenttxt), getString(R.string.txt_cancelorder), getString(R.string.txt_payplaceorder));
                                } else if (delivery.equals("delivery") && d_lat > 0 && d_long > 0) {
                                    openTimerDialog(MenuActivity.this, delivery, getString(R.string.txt_cnfpaymenttitle), getString(R.string.txt_cnfpaymenttxt), getString(R.string.txt_cancelorder), getString(R.string.txt_payplaceorder));
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });
        draggable_shadow = findViewById(R.id.draggable_shadow);
        draggable = findViewById(R.id.draggable_maincont);
        final View slidering = findViewById(R.id.draggable_maincont);
        uis_container = findViewById(R.id.uis_container);
        uis_message = findViewById(R.id.uis_message);
        // These starting values equal what the slide listener sets for a closed panel, so nothing
        // jumps when sliding begins.
        slidering.setScaleX(0.95f);
        slidering.setScaleY(0.95f);
        setSlideViewAlpha(0.0f);
        actionbar_title = findViewById(R.id.actionbar_title);
        actionbar_title.setText(R.string.txt_myorder);

        btn_back_slide = findViewById(R.id.actionbar_backbtn);
        btn_back_slide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_back.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        break;
                }
                return true;
            }
        });
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                float prev_slideoffset = Math.abs(Math.abs(slideOffset) - 0.05f);
                // Offsets up to 0.002 count as closed. Above that, the small preview fades five
                // times faster than the slide: offset 0.1 gives alpha 0.5 and offset 0.2 gives 0.
                // The card scales from 0.95 to 0.95 + 1/18, about 1.006, at full open; offset 0.36
                // gives 0.97.
                if (slideOffset > 0.002f) {
                    slide_smallpreview.setAlpha(1 - (slideOffset * 5));
                    setSlideViewAlpha(slideOffset);
                    slidering.setScaleX(0.95f + (slideOffset / 18));
                    slidering.setScaleY(0.95f + (slideOffset / 18));
                } else if (slideOffset == 0.99f) {
                    setSlideViewAlpha(0.0f);
                    slide_smallpreview.setAlpha(1);
                } else {
                    slide_smallpreview.setAlpha(1);
                    setSlideViewAlpha(0.0f);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {

                }
            }
        });

        // A panel height of 0 hides the collapsed panel entirely. It is opened by tapping
        // slide_smallpreview, which expands it.
        mLayout.setPanelHeight(0);
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToolbar(MenuActivity.this);
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mLayout.setParallaxOffset(150);

        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_back.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        if (order_array.length() > 0) {
                            openBackDialog(MenuActivity.this);
                        } else {
                            // Statics outlive the activity, so the order state is reset here
                            // before leaving. Without this, a later MenuActivity would start with
                            // this order's timer, delivery and ordernow.
                            ordered_item_choices = "";
                            ordered_item_price = "";
                            ordereditem_vat = "";
                            ordered_item_desc = "";
                            ordered_item_lastchoice = "";
                            ordered_item_name = "";
                            ordererd_item_optionsprice = 0.0;
                            ordered_item_singleoptionprice = 0.0;
                            ordered_item_choices_multiple = "";
                            ordered_item_selected_option = "";
                            timer = "";
                            delivery = "";
                            ordernow = "";
                            // Calls the FragmentActivity implementation directly, skipping any
                            // onBackPressed override in this class.
                            MenuActivity.super.onBackPressed();
                        }
                        break;
                }
                return true;
            }
        });

        /*
         * Initializing pagers and adapters
         */
        mPager = findViewById(R.id.menu_mainpager);
        mPagerTabs = findViewById(R.id.menu_pagertabs);
        blur_holder = findViewById(R.id.blur_holder);
        bghelper = findViewById(R.id.slideorder_bghelper);
        mContainer = findViewById(R.id.menu_container);
        mToolbar_proceedbtn = findViewById(R.id.toolbar_btn_proceed);
        mToolbar_ordetxt = findViewById(R.id.slide_orderview);
        mToolbar_ordetxt_tl = findViewById(R.id.slide_orderview_tl);
        mToolbar_totalprice = findViewById(R.id.toolbar_txt_totalprice);
        slideorder_viewo = findViewById(R.id.slide_btn_proceed);
        // The lists and the order array are created before the adapter, which is handed the
        // mPagedata list itself.
        mPagedata = new ArrayList<>();
        mData = new ArrayList<>();
        order_array = new JSONArray();
        bounce_scale = AnimationUtils.loadAnimation(this, R.anim.scale_bounce);
        bounce_scale.setInterpolator(new MyCustomBounceInterpolator());
        mAdapter = new MenuFragAdapter(getSupportFragmentManager(), getApplicationContext(), mPagedata);
        MainActivity.setLightStatusBar(getWindow().getDecorView(), this);
        mPager.setAdapter(mAdapter);
        // Keeps up to 10 pages on each side of the current one alive instead of recreating them on
        // swipe.
        mPager.setOffscreenPageLimit(10);
        OverScrollDecoratorHelper.setUpOverScroll(mPager);
        slide_smallpreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        slideorder_viewo.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        break;
                }
                return true;
            }
        });
        // execute returns at once, so the tab loop below runs without waiting for getCategoryItems
        // to fill mPagedata.
        new getItemsAsync().execute();
        mPagerTabs.setupWithViewPager(mPager);
        for (int i = 0; i < mPagedata.size(); i++) {
            mPagerTabs.addTab(mPagerTabs.newTab().setText(""), i);
        }
        mToolbar_proceedbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        EnableListItemListener();
        removeToolbar();
        expandedSlide();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "action" extra is compared against the two internet states. Any other value
                // leaves the alert as it is.
                String state = intent.getStringExtra("action");
                if (state.equals(Utils.VAL_INTERNET_STATE_NOTACTIVE)) {
                    showInternetAlert(false);
                } else if (state.equals(Utils.VAL_INTERNET_STATE_ACTIVE)) {
                    showInternetAlert(true);
                }
            }
        };
        // Consuming every touch keeps taps on this background from reaching the views beneath it.
        bghelper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                return true;
            }
        });
        // The first-run hint is shown while this pref key is empty, and the panel stays
        // untouchable until the whole sequence ends. The key is stored as "1" only at that end, so
        // leaving earlier shows the hint again next time.
        if (Utils.getStringFromPref(getApplicationContext(), "AAaFtMoJb").equals("")) {
            mLayout.setTouchEnabled(false);
            hint_container.setVisibility(View.VISIBLE);
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(450);
            hint_container.startAnimation(anim);
            // The container fades in over 0–450 ms. The top hint reveals at 450 ms and starts
            // hiding at 4450 ms (450 + 4000).
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hint_top.setVisibility(View.VISIBLE);
                    Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.reveal_in);
                    an.setDuration(450);
                    hint_top.startAnimation(an);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.reveal_out);
                            an.setDuration(450);
                            an.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    hint_top.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            hint_top.startAnimation(an);
                        }
                    }, 4000);
                }
            }, 450);
            // The bottom hint starts at 4450 ms, when the top one begins hiding. It starts hiding
            // at 7950 ms (4450 + 3500), together with the container fade, which ends at 8400 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hint_bottom.setVisibility(View.VISIBLE);
                    Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.reveal_in);
                    an.setDuration(450);
                    hint_bottom.startAnimation(an);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.reveal_out);
                            an.setDuration(450);
                            an.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    hint_bottom.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            hint_bottom.startAnimation(an);
                            Animation alphaer = new AlphaAnimation(1.0f, 0.0f);
                            alphaer.setDuration(450);
                            alphaer.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    hint_container.setVisibility(View.GONE);
                                    mLayout.setTouchEnabled(true);
                                    Utils.storeInPref(getApplicationContext(), "AAaFtMoJb", "1");
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            hint_container.startAnimation(alphaer);
                        }
                    }, 3500);
                }
            }, 4450);
        }
        // The fee line sums the fixed fee, the gateway fee and the gateway percentage of totalpr,
        // plus delivery_amount for deliveries. With fee 1, pfee 0.5, pperc 2.5, totalpr 40 and a
        // delivery amount of 3, the sum is 1 + 0.5 + 40 × 0.025 + 3 = 5.50.
        if (delivery.equals("delivery") || ordernow.equals("ordernow")) {
            transaction_hint.setVisibility(View.VISIBLE);
            transaction_fee.setVisibility(View.VISIBLE);
            if (delivery.equals("delivery")) {
                if (currency.equals("USD")) {
                    transaction_fee.setText("$" + formater.format(garvirex_fee + pgateway_fee + totalpr * (0.01 * pgateway_perc) + delivery_amount) + " " + currency);
                } else {
                    transaction_fee.setText(formater.format(garvirex_fee + pgateway_fee + totalpr * (0.01 * pgateway_perc) + delivery_amount) + " " + currency);
                }
            } else {
                if (currency.equals("USD")) {
                    transaction_fee.setText("$" + formater.format(garvirex_fee + pgateway_fee + totalpr * (0.01 * pgateway_perc)) + " " + currency);
                } else {
                    transaction_fee.setText(formater.format(garvirex_fee + pgateway_fee + totalpr * (0.01 * pgateway_perc)) + " " + currency);
                }
            }
        } else {
            transaction_hint.setVisibility(View.GONE);
            transaction_fee.setVisibility(View.GONE);
        }
        if (hasNavBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen._50sdp);
            bottom_helper.setLayoutParams(params);
        }
    }

    /**
     * onPreExecute runs on the UI thread and switches the order button to its loading state, while
     * uploadOrder runs on a worker thread. onPostExecute adds nothing, so the loading state stays
     * until other code changes it.
     */
    class doUploadingOrder extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ordercanclick = false;
            slideorder_orderbtn.setText(R.string.txt_loading);
            slideorder_orderloading.setVisibility(View.VISIBLE);
            slideorder_orderbtn.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            uploadOrder();
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
        }
    }

    /**
     * Loads the category items in the background.
     */
    private class getItemsAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            getCategoryItems();
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
        }

    }
}
