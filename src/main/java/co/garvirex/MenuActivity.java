/*
 * Runs a menu screen that loads menu pages and option lists over Volley, builds an order in the
 * shared order_array, keeps totals with VAT and fees, and sends the order by one of three routes.
 * Items reach order_array through getDatafromHome, CustomizableDefault or sendCustomizedOrder, and
 * each of these merges duplicates, recomputes the totals and refreshes the sliding receipt panel.
 * A standard order is posted by uploadOrder. A pre-order or a delivery first passes a one-minute
 * confirmation dialog. When paid by card it also needs a Stripe token and a charge request before
 * uploadPreOrder or uploadDeliveryOrder runs. On success a Handler runnable prepared beforehand
 * opens the next screen, empties the order and finishes the activity, while cansendorder blocks
 * repeated taps and UI_STATE tracks which layer the back key closes.
 */
package co.garvirex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import co.garvirex.adapters.Adapter_CustomizableList;
import co.garvirex.adapters.Adapter_CustomizableOptions;
import co.garvirex.adapters.Adapter_CustomizableOptions_MultiSelection;
import co.garvirex.adapters.Adapter_OrderDialog;
import co.garvirex.adapters.MenuFragAdapter;
import co.garvirex.customviews.CircularTimer;
import co.garvirex.customviews.GarviRex_Progress;
import co.garvirex.customviews.MySwitch;
import co.garvirex.fragments.Fragment_AddCard;
import co.garvirex.fragments.Fragment_MainMenu_Down;
import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.MyScanView;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.cloud.translate.Detection;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The is the core part of the app. It contains all the "beef".
 * An activity linked to the menu. From here, the customers order their meals and can see the category's content.
 *
 * Menu screen with a pager of category pages and a sliding order panel; it loads the menu pages
 * and builds the current order.
 *
 * Most fields here are static, so every instance of this activity shares them and they keep their
 * values after the activity is recreated, for as long as the process lives; per-screen state has
 * to be reset by hand. The order, selection, customization and fee state is thus shared with the
 * static dialog helpers, the listeners below and other classes, and a change made through one is
 * seen by all the others. order_array must be non-null before an item is added or an order is
 * uploaded.
 */
@SuppressWarnings("deprecation")
public class MenuActivity extends FragmentActivity {
    //Image Blurring utility
    private static final float BLUR_RADIUS = 12.2f;
    /**
     * blur() blurs each scaled copy with BLUR_RADIUS 12.2, which ScriptIntrinsicBlur accepts
     * because its radius must be above 0 and at most 25. BITMAP_SCALE shrinks the bitmap once more
     * inside blur(). A 360 by 640 input becomes Math.round(115.2) by Math.round(204.8), that is
     * 115 by 205 pixels, so the same radius covers more of the picture.
     */
    private static final float BITMAP_SCALE = 0.32f;

    /**
     * The only write in this class is in onCreate, which replaces it with a new empty list.
     */
    public static ArrayList<JSONObject> mData;
    /**
     * Holds one JSONObject per menu page, in pager order. onCreate hands this same list to
     * MenuFragAdapter, so getCategoryItems refills it in place and only has to notify the adapter
     * rather than build a new one.
     */
    public static ArrayList<JSONObject> mPagedata;


    static Bitmap bitmap_scaledown;
    /**
     * ONLY FOR BOTTOM DIALOG
     **/
    static Bitmap initial_blur;


    //Layout containing sliding up information panel
    View sl_panel;
    /**
     * Static so that static helpers such as showToolbar and removeToolbar can move the panel
     * without an activity reference. It points at the panel of the newest onCreate.
     */
    public static SlidingUpPanelLayout mLayout;


    // Declaring Your View and Variables
    ViewPager mPager;
    TabLayout mPagerTabs;
    /**
     * getCategoryListItems clears this list and refills it, so it must already hold a list when
     * that reply arrives. No code in this class assigns it.
     */
    public static ArrayList<JSONObject> mCurrentItems;
    //Class Variables
    MenuFragAdapter mAdapter;

    RelativeLayout navhelper;
    /**
     * Root view for the screenshots taken by getScreenshot, and the host of view_customizable
     * while the customization screen is open.
     */
    static RelativeLayout mContainer;
    static ImageView bghelper;

    /**
     * Shows the blurred copy of mContainer behind dialogs. doBluring fades it in, and
     * removeBluring fades it out and then drops its bitmap.
     */
    static ImageView blur_holder;
    ImageView mImg_blurholder;
    ImageView mDimmer;


    //SLIDE UP PANEL
    static View draggable;
    static ImageView draggable_shadow;
    TextView slide_orderbtn;
    View slide_actionbar;
    static View receiptdrag;

    /////TOOLBAR
    static TextView mToolbar_ordetxt, mToolbar_ordetxt_tl, mToolbar_totalprice;
    static TextView mToolbar_proceedbtn;
    /**
     * removeToolbar sets this false at once, but showToolbar sets it true only 1500 ms later. A
     * caller that checks it inside that window will therefore call showToolbar again.
     */
    static boolean toolbar_isOpen = false;
    static TextView actionbar_title;

    ImageView view_bottombghelper;
    View view_bottomloading;
    static MyScanView slideorder_orderloading;

    static TextView slideorder_totalprice,slideorder_orderbtn,slideorderbtn_fees;
    private static TextView expandialog_totalprice;
    static TextView slideorder_viewo;

    /**
     * Loaded once in onCreate with the bounce interpolator. The static dialog helpers start this
     * one instance on their buttons instead of loading an animation each time.
     */
    static Animation bounce_scale;
    /**
     * The runnable that ends a successful order. The order button or the timer dialog builds it
     * before the upload, and the upload's reply posts it or removes it, so both must be set before
     * any reply is handled.
     */
    static Handler handl;
    static Runnable handlR;

    ImageView btn_back;
    ImageView btn_back_slide;
    ImageView viewdialog_image;
    MySwitch mswitch;


    // customizable variables
    private static String ordered_item_category="";
    private static String ordered_item_name="";
    private static String ordered_item_desc="";
    private static String ordered_item_is_customizable="";

    static JSONObject f = new JSONObject();
    private static String ordered_item_id="";
    private static String ordered_item_id_id="";
    /**
     * Holds the cst_name of the customizable group tapped last. It is used as the prefix of the
     * choice text, for example "Size" in "Size: Large, ".
     */
    private static String ordered_item_selected_option="";
    /**
     * Price of the last single option chosen that had a price. Options without a price leave it
     * unchanged.
     */
    private static Double ordered_item_singleoptionprice = 0.0;
    /**
     * Running surcharge of all options chosen for the item being customized. The option listeners
     * add to it and subtract from it, and sendCustomizedOrder adds it to the base price and then
     * sets it back to zero.
     */
    private static Double ordererd_item_optionsprice=0.0;

    /**
     * Copy of totalpr taken in calculateTotal. For pre-orders and deliveries it is taken after the
     * fees were added and before a cash choice takes them off again, and it is the amount passed
     * to ExecutePayment.
     */
    private static Double mtotal = 0.0;
    /**
     * Options of the group shown in the choice dialog. openCustomizableDialog gives it a new list
     * each time, and getItemOptions fills it.
     */
    static ArrayList<JSONObject> mCustomizableOptions;
    /**
     * Names chosen in a multi-select dialog, each followed by ", ", for example "Olives, Onion, ".
     * It is reset to "" when a dialog opens, and restored from ordered_obj_personalizablelist when
     * that group was chosen before.
     */
    private static String temp_selection;
    static TextView mCustomizable_totalpr;
    static GarviRex_Progress mCustomizable_Prg;
    //Ordering variables
    static boolean order_hasbeensent = false;

    /**
     * Inflated once in onCreate and reused for every customization. A view can have only one
     * parent, so it must be removed from mContainer before openCustomizableView adds it again. The
     * order button, the leave dialog, the default dialog and onBackPressed each remove it.
     */
    static View view_customizable;
    /**
     * Row index in mCustomizableData of the group whose choice dialog is open, read from that
     * row's current_position. The dialog's done button writes the choice back into this row.
     */
    static int clicked_customizable;
    /**
     * The tapped group's multi_select value. "0" makes getItemOptions refresh the single-choice
     * adapter, and "1" makes it refresh the multi-select adapter.
     */
    static String clicked_multiornot;
    private static String translated_desc;


    // ------ this is for order management --------
    private static String ordered_item_price = "";
    /**
     * Cleared on every back path. In this class it is read only by the empty-item check of the
     * customization screen's order button.
     */
    public static String ordered_item_choices = "";
    private static String ordered_last_customized_option;

    /**
     * Chosen options keyed by cst_id, read when the order is placed.
     * Maps each cst_id to its display text, e.g. "Size: Large, " for a single choice or "Toppings:
     * Olives, Onion, " for several.
     */
    static JSONObject ordered_obj_choices = new JSONObject();
    /**
     * Last price text per single-choice cst_id. Picking another option in the same group swaps the
     * old surcharge for the new one instead of adding both. sendCustomizedOrder replaces the
     * object with an empty one after each item.
     */
    static JSONObject ordered_obj_singleoption_prices = new JSONObject();

    /**
     * Saved multi-select text per group id. The choice dialog's done button writes it, and
     * getItemOptions uses it to pre-mark options when the same group opens again.
     * openCustomizableView starts it empty for each item.
     */
    static JSONObject ordered_obj_personalizablelist = new JSONObject();
    /**
     * Choice text of the group changed last in a dialog. The done button copies it into that row's
     * cst_selected and then clears it.
     */
    private static String ordered_item_lastchoice;

    static TextView transaction_hint;

    // ------ end this is for order management --------

    static RecyclerView mCustomizableList;
    RecyclerView orderv;
    static ArrayList<JSONObject> mCustomizableData;
    static ArrayList<JSONObject> mOrderDialogData;
    /**
     * The entry being added. Each add path builds a new object and then hands it to sendOrder.
     */
    static JSONObject order_obj;
    /**
     * The current order: one JSONObject per distinct item with it_id, it_menu, it_name,
     * it_description, it_price, vat_percentage and it_quantity, mostly stored as text. remove()
     * and removeKitkat replace it with a new object. Anything that kept a reference, such as the
     * receipt adapter, then still holds the old array.
     */
    static JSONArray order_array;

    /**
     * Read once when the class loads, so a language change later in the same process does not
     * update it.
     */
    public static String device_language = Locale.getDefault().getLanguage();

    GarviRex_Progress mPrg;

    static Adapter_CustomizableList mCustomizable_Adapter;
    static Adapter_CustomizableOptions mCustomizable_Options;

    static Adapter_CustomizableOptions_MultiSelection mCustomizable_Options_Multi;

    private static LayoutInflater mInflater;


    static boolean isToolbar_visible;


    //ORDERING POSSIBILITIES
    public static String delivery = "";
    /**
     * ordernow equal to "ordernow" marks a pre-order, and delivery equal to "delivery" marks a
     * delivery. With both empty the order is a standard one. These values choose the menu URL, the
     * fee rules and the send path.
     */
    public static String ordernow = "";
    /**
     * Pre-order defaults are type 1, one person and a cash amount of "0", which is stored as text.
     * Defaults apply until the "preordertype" and "persons" extras carry non-empty values.
     */
    public static int preordertype = 1;
    static int preorderpeople = 1;
    /**
     * The payment choice also switches this value: "1" after pcash is tapped and "0" after pcard.
     * With "1" the fees are left out of the shown total and the timer dialog sends the order at
     * once. With "0" a card payment runs first.
     */
    static String preordercash = "0";
    /**
     * Set only for deliveries. calculateTotal disables the order button while the total with fees
     * stays below it.
     */
    static Double min_delivery = 0.0;
    static Double delivery_amount = 0.0;
    /**
     * Delivery coordinates from the lat and lng extras, 0 when those are absent. The order button
     * opens the delivery dialog only when at least one of them is non-zero.
     */
    static double d_lat;
    static double d_long;

    static boolean toolbar_hasbeen = false;
    static boolean toolbar_istriangle = false;
    /**
     * True while view_customizable is attached. onBackPressed then removes that view instead of
     * leaving the screen.
     */
    static boolean customizableview_active = false;

    TextView bsimple_btn, bsimple_btn_cancel;
    MyScanView bsimple_loading;
    View menulist;

    TextView mLoadingMessage;
    TextView mLoadingTitle;

    ImageView blur_bottom_holder;
    RelativeLayout bottom_helper;
    private static String ordered_item_choices_multiple;

    static TextView transaction_fee;
    Dialog builder;
    TextView button_cancel;
    TextView button_done;
    static TextView tva;
    /**
     * et, app, add and pn are delivery texts from the intent extras of the same names, URL-encoded
     * into the delivery URL. translated is the single result slot shared by every doTranslation
     * task.
     */
    static String et = "", pn = "", app = "", add = "", translated = "";
    /**
     * Pre-order timer value from the "timer" extra. It decides whether the pre-order dialog opens
     * and is the second argument of the pre-order URL.
     */
    private static String timer = "";

    static ImageView customizable_backbtn;
    static TextView customizable_orderbtn;
    /**
     * Fees computed by calculateTotal or calculateTotalPrev and rounded to cents, so 1.375 becomes
     * 1.38. The payment choice, the fee dialog and chargePayment read whichever value was set
     * last.
     */
    static double fees = 0;
    /**
     * Names the layer that onBackPressed closes first. This class itself assigns "",
     * "mMenuBottomopen" and "mMenuPaymentmethodfrag". The field is public.
     */
    public static String UI_STATE = "";
    public static boolean visitor = false;

    /**
     * CALLBACKS.
     **/
    static OnListCustomizableListener mCustomizableListener;

    /**
     * Receives a tapped row of the customization list. EnableListItemListener supplies the
     * implementation used here.
     */
    public static interface OnListCustomizableListener {
        void onListCustomizableListener(JSONObject data);
    }

    static OnListOptionsListener mCustomizableOptionsListener;


    /**
     * Receives the option tapped in a single-choice dialog. The implementation replaces that
     * group's choice text and surcharge.
     */
    public static interface OnListOptionsListener {
        void onListOptionsListener(JSONObject data);
    }

    static OnListOptionsMultiListener mCustomizableOptionsMultiListener;


    /**
     * Receives a multi-select option with its row position. The handler replaces the row at that
     * position with the toggled copy.
     */
    public static interface OnListOptionsMultiListener {
        void onListOptionsMultiListener(JSONObject data,int position);
    }


    /**
     * Shared total. calculateTotal rebuilds it from order_array, adds fees for pre-orders and
     * deliveries, and takes them off again for cash. totaltva is the VAT sum rounded to cents.
     */
    static Double totalpr = 0.0;
    static Double totaltva = 0.0;
    /**
     * Fee inputs from the fee, pfee, pperc and ccash extras. pgateway_perc is a percentage of the
     * item total, so 2.9 on 20.00 adds 0.58.
     */
    static Double garvirex_fee = 0.0;
    static Double cashfees = 0.0;
    static Double pgateway_fee = 0.0;
    static Double pgateway_perc = 0.0;



    //LAYOUTS
    RelativeLayout pcash;
    RelativeLayout pcard;
    RelativeLayout slide_container;
    RelativeLayout slide_smallpreview;
    RelativeLayout hint_top;
    RelativeLayout hint_bottom;
    /**
     * UI COMPONENTS FOR BOTTOM DIALOG
     **/
    RelativeLayout helper_bottomdialog;
    RelativeLayout helper_bsimplecontainer;
    RelativeLayout bsimple_container;
    RelativeLayout hint_container;
    RelativeLayout pcontainer;

    private RelativeLayout uis_container;

    ImageView pcashsrc;
    TextView pcashtxt;
    ImageView pcardsrc;
    TextView pcardtxt;
    TextView pcardtrn;
    /**
     * Records which payment view is active, so a repeated tap on the same view does not apply the
     * fee change twice.
     */
    private boolean cashselected = true;
    private boolean cardselected = false;

    private static String ordereditem_vat;
    /**
     * Stored cards as last read by readStoredCards. ExecutePayment first takes the card marked
     * selected "1" and moves on from there after failures.
     */
    JSONArray mCardsArray;
    /**
     * Cleared while an upload or payment runs, and set again when it ends.
     */
    static boolean ordercanclick = true;

    private BroadcastReceiver mReceiver;
    Intent intent;
    /**
     * False until the first card failure. Until then ExecutePayment looks up the selected card;
     * afterwards it uses totrycard.
     */
    boolean hastried = false;
    /**
     * Index of the card to try next. doTryCard advances it and wraps it back to 0 after the last
     * card.
     */
    private  int totrycard = 0;
    /**
     * Passed to Fragment_AddCard as its "type" argument: doPreOrder sets "menu_pre" and
     * doDeliveryOrder sets "menu_del".
     */
    String launch_type_forcard = "";
    /**
     * Gate for the order button. It is cleared on the tap that starts a send, and set again when
     * the dialog closes or when a reply or error arrives.
     */
    private static boolean cansendorder = true;

    private TextView uis_message;




    /**
     * Shows order_array in the receipt list and reports row taps to mOrderDialogListener as
     * positions.
     */
    static Adapter_OrderDialog mOrderDialog_Adapter;
    static OrderDialogListener mOrderDialogListener;


    /**
     * data is the position of the clicked entry in order_array.
     */
    public static interface OrderDialogListener {
        void onListOrderDialogListener(int data);
    }

    /**
     * The one-minute countdown of the open confirmation dialog. It is cancelled on cancel, on done
     * and on dismiss.
     */
    CountDownTimer mCtimer;

    /**
     * Reads the launch extras into the static order settings, binds the views, and wires the
     * payment choice, the order button and the panel listeners. It then creates a fresh
     * order_array, starts loading the menu and, on first use, plays the hint overlay. Extras
     * override the statics only when present, so a value missing from the intent keeps whatever an
     * earlier launch left.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        /*
         * Initializing views
         */
        mLayout = findViewById(R.id.menu_slideview);
        // Inflated without a parent and kept for openCustomizableView, which adds it to mContainer
        // when an item is customized.
        view_customizable = getLayoutInflater().inflate(R.layout.view_customizable, null, false);
        menulist = getLayoutInflater().inflate(R.layout.view_menulist, null);
        hint_container = findViewById(R.id.menu_hintcontainer);
        hint_top = findViewById(R.id.menu_hinttop);
        hint_bottom = findViewById(R.id.menu_hintbottom);
        tva = findViewById(R.id.slideorder_tvafee);
        transaction_fee = findViewById(R.id.slideorder_trnfee);
        transaction_hint = findViewById(R.id.slideorder_trnhint);
        // Kept in a static field so the static dialog helpers can inflate layouts without an
        // activity reference.
        mInflater = getLayoutInflater();
        /*
         * Initialize the back button; its listener is registered below.
         */
        btn_back = findViewById(R.id.menu_backbtn);
        intent = getIntent();
        // Each string extra is copied only when present. timer, delivery and ordernow are static,
        // so they must be reset when the screen is left, as the back paths do, or the next launch
        // inherits them.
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
        // fee, pfee and pperc are parsed as decimals. pperc is a percentage, so "2.9" means 2.9
        // percent of the item total.
        if (getIntent().getStringExtra("fee") != null) garvirex_fee = Double.parseDouble(getIntent().getStringExtra("fee"));
        if (garvirex_fee == null) garvirex_fee = 0.0;
        if (getIntent().getStringExtra("pfee") != null)
            pgateway_fee = Double.parseDouble(getIntent().getStringExtra("pfee"));
        if (pgateway_fee == null) pgateway_fee = 0.0;
        if (getIntent().getStringExtra("pperc") != null)
            pgateway_perc = Double.parseDouble(getIntent().getStringExtra("pperc"));
        // ccash, preordertype and persons are read only when non-empty. preordertype and persons
        // must then parse as whole numbers.
        if (getIntent().getStringExtra("ccash") != null && !getIntent().getStringExtra("ccash").equals(""))
            cashfees = Double.parseDouble(getIntent().getStringExtra("ccash"));
        if (getIntent().getStringExtra("preordertype") != null && !getIntent().getStringExtra("preordertype").equals(""))
            preordertype = Integer.parseInt(getIntent().getStringExtra("preordertype"));
        if (getIntent().getStringExtra("persons") != null && !getIntent().getStringExtra("persons").equals(""))
            preorderpeople = Integer.parseInt(getIntent().getStringExtra("persons"));
        if (pgateway_perc == null) pgateway_perc = 0.0;
        // The minimum order and the delivery charge are read only for deliveries. For other orders
        // they keep their earlier values.
        if (delivery.equals("delivery") && getIntent().getStringExtra("minAmount") != null && !getIntent().getStringExtra("minAmount").equals(""))
            min_delivery = Double.parseDouble(getIntent().getStringExtra("minAmount"));
        if (delivery.equals("delivery") && getIntent().getStringExtra("deliveryAmount") != null && !getIntent().getStringExtra("deliveryAmount").equals(""))
            delivery_amount = Double.parseDouble(getIntent().getStringExtra("deliveryAmount"));
        // The cards are read here before the views are set up. The pre-order and delivery tasks
        // read them again just before paying.
        readStoredCards();
        // The fee label names a delivery fee for deliveries and a transaction fee otherwise. The
        // payment choice may replace it later.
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
        // The order button and its gate start open on every creation, because cansendorder is
        // static and an earlier screen may have left it false.
        slideorder_orderbtn.setEnabled(true);
        cansendorder = true;
        slide_smallpreview.setAlpha(1);
        // Pre-orders and deliveries start with the payment text on the order button. The block
        // below replaces it with the place-order text.
        if (ordernow.equals("ordernow") || delivery.equals("delivery")) {
            slideorder_orderbtn.setText(R.string.txt_payandorde);
            ordercanclick = true;
        }

        TextView cash = findViewById(R.id.stimer_cashtxt);
        TextView card = findViewById(R.id.stimer_cardtxt);
        mswitch = findViewById(R.id.stimer_switchone);
        String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
        DecimalFormat formater = new DecimalFormat("###,##0.00");
        // Only pre-orders and deliveries get the payment choice. It starts on pcash with
        // preordercash "1", which leaves the card fee out of the total. The timer switch and its
        // labels stay hidden in both modes.
        if (ordernow.equals("ordernow") || delivery.equals("delivery")) {
            cash.setVisibility(View.GONE);
            card.setVisibility(View.GONE);
            mswitch.setVisibility(View.GONE);
            pcontainer.setVisibility(View.VISIBLE);
            preordercash = "1";
            if (!delivery.equals("delivery")) {
                pcardtrn.setText("");
            } else {
                pcardtrn.setText(getString(R.string.txt_delfee) + " - " + delivery_amount + " " + currency);
            }
            slideorder_orderbtn.setText(R.string.btn_placeorder);


            // On release this switches to pcash: preordercash becomes "1", the label shows the
            // service fee and the button shows the place-order text, then both totals are
            // recomputed for the stored currency.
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
                            // USD amounts get a leading $ as well as the code, for example "$21.38
                            // USD". Any other currency shows only the code, for example "21.38
                            // EUR".
                            if (currency.equals("USD")) {
                                expandialog_totalprice.setText("$" + formater.format(totalpr) + " " + currency);
                            } else {
                                expandialog_totalprice.setText(formater.format(totalpr) + " " + currency);
                            }
                            cashselected = true;
                            cardselected = false;
                            break;
                    }
                    return true;
                }
            });
            // On release this switches to pcard: preordercash becomes "0", so calculateTotal adds
            // the fees and the timer dialog pays by card. The hint under the card view shows the
            // fee, and for deliveries also the delivery charge.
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
        // The fee-details button exists only for pre-orders and deliveries. Otherwise it is
        // disabled and hidden.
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

        // Bounces on press and acts on release. Returning true consumes the whole gesture, so no
        // click listener on this button would fire.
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
                        // dialog starts, so a second tap cannot send the order twice. Outside
                        // pre-orders, a tap that opens no dialog gives both back at once below.
                        if (cansendorder) {
                            slideorder_orderbtn.setEnabled(false);
                            cansendorder = false;
                            // A standard order has no timer, delivery or pre-order flag. It is
                            // uploaded at once, and handlR, which uploadOrder posts on success, is
                            // prepared next.
                            if (timer.equals("") && delivery.equals("") && ordernow.equals("")) {
                                new doUploadingOrder().execute();
                                // handlR marks the stored status active and opens
                                // Fragment_MainMenu_Down as a new task. It then empties the order
                                // and the item fields and finishes this screen.
                                handl = new Handler();
                                handlR = new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_ACTIVE);
                                        Intent in = new Intent(MenuActivity.this, Fragment_MainMenu_Down.class);
                                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(in);
                                        if (order_array != null) {
                                            for (int i = 0; i < order_array.length(); i++) {
                                                // JSONArray.remove exists only from API 19, so older
                                                // devices go through the static remove(), which
                                                // rebuilds order_array instead.
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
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
                                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
                                // A pre-order opens the confirmation dialog only for these timer
                                // values. Any other timer opens nothing.
                                if (ordernow.equals("ordernow")) {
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
                                } else if (delivery.equals("delivery") && (d_lat != 0 || d_long != 0)) {
                                    // A delivery needs a location. With both coordinates 0, as
                                    // when the lat and lng extras are missing, the else branch
                                    // below reopens the button instead.
                                    openTimerDialog(MenuActivity.this, delivery, getString(R.string.txt_cnfpaymenttitle), getString(R.string.txt_cnfpaymenttxt), getString(R.string.txt_cancelorder), getString(R.string.txt_payplaceorder));
                                } else {
                                    // no dialog opens, so the button and sending are given back
                                    slideorder_orderbtn.setEnabled(true);
                                    cansendorder = true;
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
        // The panel content starts at 95 percent size and fully transparent. onPanelSlide grows it
        // and reveals it as the panel opens.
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
                // Above a tiny offset, the preview fades five times faster than the panel opens
                // and the content grows by offset/18. At offset 0.1 the preview alpha is 0.5 and
                // the scale 0.9556. At 0.2 the preview is gone, and at 0.9 the scale reaches 1.0.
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
            }
        });

        // A height of 0 hides the collapsed bar until showToolbar gives it 75dp after an item is
        // ordered.
        mLayout.setPanelHeight(0);
        // Tapping the panel layout itself shows the toolbar and collapses the panel.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToolbar(MenuActivity.this);
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mLayout.setParallaxOffset(150);

        // With items in the order the user is asked first. Otherwise the item fields and mode
        // flags are cleared and FragmentActivity.onBackPressed runs directly, skipping this
        // class's override and its UI_STATE handling.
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
        // mPagedata, mData and order_array are created here, before EnableListItemListener and
        // expandedSlide, because expandedSlide builds the receipt adapter over this very
        // order_array.
        mPagedata = new ArrayList<>();
        mData = new ArrayList<>();
        order_array = new JSONArray();
        bounce_scale = AnimationUtils.loadAnimation(this, R.anim.scale_bounce);
        bounce_scale.setInterpolator(new MyCustomBounceInterpolator());
        // The adapter keeps mPagedata itself, so later refills need only notifyDataSetChanged.
        mAdapter = new MenuFragAdapter(getSupportFragmentManager(), getApplicationContext(), mPagedata);
        MainActivity.setLightStatusBar(getWindow().getDecorView(), this);
        mPager.setAdapter(mAdapter);
        // Up to 10 pages on each side of the current one stay alive, so swiping between categories
        // does not rebuild their fragments.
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
        // getItemsAsync only queues a Volley request, and its reply arrives later on the main
        // thread. mPagedata is therefore still empty for the loop below, and the tabs come from
        // setupWithViewPager once the adapter is notified.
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
        // Must run before expandedSlide, which hands mOrderDialogListener to the receipt adapter,
        // and before any customization dialog opens.
        EnableListItemListener();
        // The toolbar starts hidden. showToolbar brings it up after the first item.
        removeToolbar();
        expandedSlide();
        // Registered in onResume and unregistered in onPause, so alerts appear only while the
        // screen is in front. Each broadcast is expected to carry an "action" extra.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("action");
                if (state.equals(Utils.VAL_INTERNET_STATE_NOTACTIVE)) {
                    showInternetAlert(false);
                } else if (state.equals(Utils.VAL_INTERNET_STATE_ACTIVE)) {
                    showInternetAlert(true);
                }
            }
        };
        // Consumes every touch on the background helper, so taps do not reach the views beneath
        // it.
        bghelper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The hint overlay plays while the preference under this key is empty. The container fades
        // in over 450 ms. The top hint shows at 450 ms and hides 4000 ms later. The bottom hint
        // shows at 4450 ms and hides at 7950 ms while the container fades out. Panel touch stays
        // off until then, and storing "1" at the end stops the overlay from playing again.
        if (Utils.getStringFromPref(getApplicationContext(), "AAaFtMoJb").equals("")) {
            mLayout.setTouchEnabled(false);
            hint_container.setVisibility(View.VISIBLE);
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(450);
            hint_container.startAnimation(anim);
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
        // The first fee text uses the card formula without the people factor. For example, fee
        // 0.50, pfee 0.30 and pperc 2.9 on a total of 20.00 give 1.38. Deliveries add their
        // charge. totalpr here is whatever the last calculation left.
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
        // On devices without hardware back and menu keys, from API 21 on, the helper under the
        // receipt gets a height of _50sdp.
        if (hasNavBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen._50sdp);
            bottom_helper.setLayoutParams(params);
        }
    }

    /**
     * onPreExecute runs on the UI thread and switches the order button to its loading state, so it
     * cannot be pressed twice, while uploadOrder runs on a worker thread. onPostExecute adds
     * nothing, so the loading state stays until other code changes it.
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
            // uploadOrder only builds and queues the request, so this returns at once. The reply
            // handlers run later on the main thread.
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


	/* DYNAMIC NAVIGATION BAR HEIGHT COMPENSATION | START */

	private static boolean hasNavBar() {
		// Reports an on-screen navigation bar by the absence of both a permanent menu key and a
		// hardware back key. A device with either key counts as having no bar.
		boolean hasnavbar = false;

		// Devices with a menu button:
		boolean hasMenuKey = ViewConfiguration.get(GarviRex.getContext()).hasPermanentMenuKey();

		// Devices with a back button:
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		if (!hasMenuKey && !hasBackKey) {
			// Devices without physical Back and Menu buttons
			hasnavbar = true;
		}

		return hasnavbar;
	}

	/**
	 * Slides a banner in, green with the connected text when isInternet is true and red with the
	 * offline text otherwise. It holds the banner for 3000 ms after the slide ends, then slides it
	 * out and hides it. A second call during that time restarts the animation on the same
	 * container.
	 */
	private void showInternetAlert(boolean isInternet) {
		uis_container.setVisibility(View.VISIBLE);
		if (isInternet) {
			uis_container.setBackgroundResource(R.color.light_green);
			uis_message.setText(GarviRex.getContext().getString(R.string.txt_internet));
		} else {
			uis_container.setBackgroundResource(R.color.light_red);
			uis_message.setText(GarviRex.getContext().getString(R.string.txt_nointernet));
		}

		final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_actionbar_upwards_inverse);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Animation inverse = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_actionbar_upwards);
						inverse.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								uis_container.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});

						uis_container.startAnimation(inverse);

					}
				}, 3000);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		uis_container.startAnimation(anim);
	}

	/**
	 * Unregisters the connectivity receiver that onResume registered, so no broadcast is handled
	 * while the screen is paused.
	 */
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onPause();
	}

	/**
	 * Registers the receiver for Utils.VAR_INTERNET_STATE broadcasts sent through
	 * LocalBroadcastManager, each time the screen comes to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(Utils.VAR_INTERNET_STATE));
	}

	/* DYNAMIC NAVIGATION BAR HEIGHT COMPENSATION | END */
	public void expandedSlide(){
		// Builds the receipt list over the current order_array object and the order-row listener,
		// so it must run after both exist. It then recalculates the totals for the stored
		// currency.
		orderv = (RecyclerView) findViewById(R.id.slideorder_list);
		LinearLayoutManager mLmanager = new LinearLayoutManager(GarviRex.getContext());
		mOrderDialogData = new ArrayList<JSONObject>();
		mOrderDialog_Adapter = new Adapter_OrderDialog(order_array,mOrderDialogListener);
		orderv.setAdapter(mOrderDialog_Adapter);
		orderv.setLayoutManager(mLmanager);
		mOrderDialog_Adapter.notifyDataSetChanged();
		calculateTotal(Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_COMPANY_CURRENCY));
	}

	/**
	 * Sets one alpha on the receipt's action bar, bill container and order button, which fade
	 * together as the panel slides.
	 */
	public void setSlideViewAlpha(float alphancy){
		slide_actionbar.setAlpha(alphancy);
		slide_container.setAlpha(alphancy);
		slide_orderbtn.setAlpha(alphancy);
	}


	/**
	 * Fetches the items of one menu by id, replaces the contents of mCurrentItems with the data
	 * array in order, and notifies the page adapter. mCurrentItems must already be a list. Parse
	 * failures only print the stack trace.
	 */
	public void getCategoryListItems(String menuId) {
		String url = String.format(Utils.URL_GET_ITEMS, menuId);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println(response);
						try {
							JSONObject main = new JSONObject(response);
							JSONArray dataArr = main.optJSONArray("data");
							mCurrentItems.clear();
							for (int i = 0; i < dataArr.length(); i++) {
								mCurrentItems.add(dataArr.optJSONObject(i));
							}

							mAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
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
	 * Fetches the options of one customizable group into mCustomizableOptions. The progress view
	 * stops before parsing, so it hides even when the reply is unusable, and an empty or missing
	 * data array leaves the list untouched. Volley delivers the reply on the main thread after
	 * openCustomizableDialog returns, so temp_selection has already been restored when it is
	 * checked below.
	 */
	public void getItemOptions(final String itemId) {
		String url = String.format(Utils.URL_GET_CUSTOM_OPTIONS, itemId);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println(response);
						try {
							mPrg.stop();
							mPrg.setVisibility(View.GONE);

							JSONObject main = new JSONObject(response);
							JSONArray dataArr = main.optJSONArray("data");
							if(dataArr==null)return;
							if(dataArr.length()==0) return;
							mCustomizableOptions.clear();
							for (int i = 0; i < dataArr.length(); i++) {

								Log.e("tempselect","abc - " +temp_selection );
								// Options already chosen for this item are marked as selected
								if(temp_selection!=null){
									// The match is a substring test on the saved text, so saved
									// "Olives, Onion, " marks both Olives and Onion. The marked
									// option object is changed in place before it is added.
									if(ordered_obj_personalizablelist.optString(itemId).contains(dataArr.optJSONObject(i).optString("co_name"))){
										JSONObject ob = dataArr.optJSONObject(i);
										ob.put("co_selected", "1");
										mCustomizableOptions.add(ob);
									}else{
										mCustomizableOptions.add(dataArr.optJSONObject(i));
									}
								}else{
									mCustomizableOptions.add(dataArr.optJSONObject(i));
								}
							}
							// clicked_multiornot decides which dialog adapter to refresh. It
							// matches the adapter that openCustomizableDialog created for the same
							// value.
							if (clicked_multiornot.equals("0")) {
								mCustomizable_Options.notifyDataSetChanged();
							} else if (clicked_multiornot.equals("1")) {
								mCustomizable_Options_Multi.notifyDataSetChanged();
							}

						} catch (Exception e) {
							e.printStackTrace();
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


	//Blurring the background
	public static void doBluring(){

		// Captures mContainer and cuts it to a third on each side. For example, 1080 by 1920
		// becomes 360 by 640, then 115 by 205 inside blur(). The result fades in over 350 ms. Must
		// run on the main thread after onCreate has set mContainer and blur_holder.
		initial_blur = getScreenshot();
		initial_blur = Bitmap.createScaledBitmap(initial_blur, initial_blur.getWidth()/3, initial_blur.getHeight()/3, false);
		initial_blur = blur(GarviRex.getContext(), initial_blur);
		blur_holder.setVisibility(View.VISIBLE);
		blur_holder.setImageBitmap(initial_blur);

		Animation anim = new AlphaAnimation(0,1); 
		anim.setDuration(350);
		blur_holder.startAnimation(anim);
	}

	/**
	 * Fades the blur overlay out over 350 ms, and only when the fade ends clears its bitmap and
	 * hides it, so the picture stays visible during the fade.
	 */
	public static void removeBluring(){

		Animation anim = new AlphaAnimation(1,0); 
		anim.setDuration(350);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				blur_holder.setImageBitmap(null);
				blur_holder.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		blur_holder.startAnimation(anim);

	}

	/**
	 * Returns a new bitmap. The input is scaled by BITMAP_SCALE and copied to an output of the
	 * same size, and the RenderScript blur intrinsic, set up for 8-bit RGBA, writes the blurred
	 * copy into that output. The bitmap passed in is not changed.
	 */
	public static Bitmap blur(Context ctx,Bitmap image) {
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
	 * Returns the drawing cache of mContainer, enabling the cache on the first call and building
	 * it from the current content.
	 */
	public static Bitmap getScreenshot() {
		mContainer.setDrawingCacheEnabled(true);
		mContainer.buildDrawingCache();
		return mContainer.getDrawingCache();
	}

	/**
	 * Opens the customization screen for one item. It resets the group list and the saved
	 * multi-select texts, blurs the background, attaches view_customizable, starts the spinner,
	 * requests the groups, and then binds the list and the buttons. Back opens the leave dialog.
	 * Order checks the chosen text and either adds the customized item or asks about the default.
	 */
	public static void openCustomizableView(String itemid,final Activity context){

		mCustomizableData = new ArrayList<JSONObject>();
		ordered_obj_personalizablelist = new JSONObject();
		MenuActivity.doBluring();
		customizableview_active = true;
		mContainer.addView(view_customizable);

		mCustomizable_Prg = (GarviRex_Progress) view_customizable.findViewById(R.id.customizable_prg);
		mCustomizable_Prg.setVisibility(View.VISIBLE);
		mCustomizable_Prg.start();

		getCustomizableData(itemid);

		mCustomizableList = (RecyclerView) view_customizable.findViewById(R.id.customizable_mainlist);
		customizable_backbtn = (ImageView) view_customizable.findViewById(R.id.customizable_categorybar_backbtn);
		customizable_orderbtn = (TextView)view_customizable.findViewById(R.id.customizable_orderbtn);
		mCustomizable_totalpr = (TextView)view_customizable.findViewById(R.id.customizable_categorybar_totalpr);


		mCustomizable_Adapter = new Adapter_CustomizableList(mCustomizableData, mCustomizableListener);
		mCustomizableList.setAdapter(mCustomizable_Adapter);
		mCustomizableList.setLayoutManager(new LinearLayoutManager(GarviRex.getContext()));
		OverScrollDecoratorHelper.setUpOverScroll(mCustomizableList, 0);
		//Set default price
		mCustomizable_totalpr.setText("");

		customizable_backbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MenuActivity.openBackCstDialog(context);
			}
		});

		customizable_orderbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All of these fields empty means no item was set before this screen opened, so a
				// connection-problem toast appears instead of an order.
				if(ordered_item_category.equals("") && ordered_item_name.equals("") && ordered_item_id.equals("") && ordered_item_choices.equals("") && ordered_item_price.equals("")){
					Toast.makeText(GarviRex.getContext(), GarviRex.getContext().getString(R.string.alert_connectionprb), Toast.LENGTH_SHORT).show();
				}else{
					String ordered_item_customized_choices = "";
					// Joins the choice texts of all groups in list order. For example, "Size:
					// Large, " and "Toppings: Olives, " give "Size: Large, Toppings: Olives, ". A
					// group with no choice adds nothing.
					for(int i =0;i<mCustomizableData.size() ;i++ ){
						ordered_item_customized_choices += ordered_obj_choices.optString(mCustomizableData.get(i).optString("cst_id"));
					}
					// Text with none of the lowercase letters a, e, i, o, u or y counts as no
					// customization, as the empty string does. In that case the default dialog
					// opens instead of an order being added.
					if(!ordered_item_customized_choices.contains("a") &&
							!ordered_item_customized_choices.contains("e") &&
							!ordered_item_customized_choices.contains("i") &&
							!ordered_item_customized_choices.contains("o") &&
							!ordered_item_customized_choices.contains("u") &&
							!ordered_item_customized_choices.contains("y")){
						MenuActivity.openNonCustomedDialog(context);
					}else{
						// The item id is passed both as id and as item_id. After the item is
						// added, the screen and its blur are removed and the toolbar is shown.
						MenuActivity.sendCustomizedOrder(context, ordered_item_id, ordered_item_category, ordered_item_name, ordered_item_id, ordered_item_customized_choices, ordered_item_price, ordereditem_vat);
						mContainer.removeView(view_customizable);
						removeBluring();
						showToolbar(context);
					}
				}
			}
		});


	}


	/**
	 * Fetches the customizable groups of an item into mCustomizableData, then stops the spinner
	 * and refreshes the list. openCustomizableView creates the list, spinner and adapter before
	 * the reply can arrive, because Volley replies on the main thread after that method returns.
	 */
	public static void getCustomizableData(String itemId) {
		String url = String.format(Utils.URL_GET_CUSTOMIZABLE, itemId);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println(response);
						try {

							JSONObject main = new JSONObject(response);
							JSONArray dataArr = main.optJSONArray("data");
							if(dataArr==null)return;
							if(dataArr.length()==0) return;
							mCustomizableData.clear();
							for (int i = 0; i < dataArr.length(); i++) {
								mCustomizableData.add(dataArr.optJSONObject(i));
							}
							mCustomizable_Prg.stop();
							mCustomizable_Prg.setVisibility(View.GONE);
							mCustomizable_Adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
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
	 * Asks before leaving the customization screen. Back only closes the dialog. Continue also
	 * clears customizableview_active and removes view_customizable. Closing either way removes the
	 * blur that this dialog added.
	 */
	public static void openBackCstDialog(final Context context){
		doBluring();
		final Dialog builder = new Dialog(context);
		View dialog = mInflater.inflate(R.layout.util_alertdialog_simple, null);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.setContentView(dialog);

		TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
		TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);
		final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
		final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);

		btn_cancel.setText(R.string.btn_back);
		btn_done.setText(R.string.txt_continuebtn);
		title.setText(R.string.txt_gb_personalisationtitle);
		messageview.setText(R.string.txt_gbpersonalisationmsg);


		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				removeBluring();
			}
		});
		btn_cancel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btn_cancel.startAnimation(bounce_scale);
					break;
				case MotionEvent.ACTION_UP:
					builder.dismiss();
					break;
				}
				return true;
			}
		});
		btn_done.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btn_done.startAnimation(bounce_scale);
					break;
				case MotionEvent.ACTION_UP:
					customizableview_active = false;
					mContainer.removeView(view_customizable);
					builder.dismiss();
					break;
				}
				return true;
			}
		});
		builder.getWindow().setDimAmount(.2f);
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
		builder.show();
	}
	
	/**
	 * Asks before leaving a non-empty order. Continue clears the item fields and mode flags and
	 * calls FragmentActivity.onBackPressed directly, skipping this class's override. Dismissing
	 * removes the blur.
	 */
	private void openBackDialog(Context context){
	    doBluring();
		final Dialog builder = new Dialog(context);
		View dialog = mInflater.inflate( R.layout.util_alertdialog_simple, null);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.setContentView(dialog);	
		
		TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
		TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);
		final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
		final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);
		
		btn_cancel.setText(R.string.btn_cancel);
		btn_done.setText(R.string.txt_continuebtn);
		title.setText(R.string.txt_gb_menutitle);
		messageview.setText(R.string.txt_menubackmsg);
		
		
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				//remove Blur effect for background when dialog dismiss
				removeBluring();
			}
		});
		

		btn_cancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	btn_cancel.startAnimation(bounce_scale);	
			    	break;
			    case MotionEvent.ACTION_UP:						
			        	builder.dismiss();
			    break;
				}
				return true;
			}
		});
		
		btn_done.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	btn_done.startAnimation(bounce_scale);	
			    	break;
			    case MotionEvent.ACTION_UP:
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
						timer = ""; delivery = ""; ordernow = "";
						MenuActivity.super.onBackPressed();  
						builder.dismiss();
			    break;
				}
				return true;
			}
		});
	
			
		builder.getWindow().setDimAmount(0.2f);
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
		lp.windowAnimations = R.style.TapDialogTheme;
		builder.show();


	}
	
	/**
	 * Offers the default version when nothing was customized, closing the toolbar first if it is
	 * open. Back keeps the user on the customization screen. The other button adds the item with
	 * its plain description through CustomizableDefault, shows the toolbar and removes
	 * view_customizable.
	 */
	public static void openNonCustomedDialog(final Activity context){
	    doBluring();
	    if (toolbar_isOpen) {
	    	removeToolbar();
	    }

		final Dialog builder = new Dialog(context);
		View dialog = mInflater.inflate( R.layout.util_alertdialog_simple, null);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.setContentView(dialog);	
		
		TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
		TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);
		final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
		final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);
		
		btn_cancel.setText(R.string.btn_back);
		btn_done.setText(R.string.txt_orderdefault);
		title.setText(R.string.txt_nocst);
		messageview.setText(R.string.txt_nocst_alert);
		
			
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					//remove Blur effect for background when dialog dismiss
					removeBluring();
				}
			});
		

		btn_cancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	btn_cancel.startAnimation(bounce_scale);	
			    	break;
			    case MotionEvent.ACTION_UP:						
			        	builder.dismiss();
			    break;
				}
				return true;
			}
		});
		
		btn_done.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	btn_done.startAnimation(bounce_scale);	
			    	break;
			    case MotionEvent.ACTION_UP:
			    		//Add the default order to order list
			    		  CustomizableDefault(context,ordered_item_id,ordered_item_category,ordered_item_name,ordered_item_desc,ordered_item_price,ordereditem_vat);
						    
						    if (!toolbar_isOpen)showToolbar(context);
						   
						
						builder.dismiss();
						//remove Customizable view
						mContainer.removeView(view_customizable);
			    break;
				}
				return true;
			}
		});
	
	
			
		builder.getWindow().setDimAmount(0.2f);
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
		lp.windowAnimations = R.style.TapDialogTheme;
		builder.show();

	}
	
	/**
	 * Shows one menu item in a dialog with image, name, description and price, and copies its id,
	 * name, description, price and VAT into the ordered_item fields. ordered_item_category is not
	 * changed here. A customizable item ("1") gets buttons to order the default or to customize.
	 * Other items get one order button that adds them through getDatafromHome.
	 */
	public static void openZoomItem(final Activity context, final JSONObject obj){
		
		 // The blur starts 100 ms after the call, on a new Handler of the calling thread.
		 new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	doBluring();	

	            }
	        }, 100);
		   
		    ordered_item_name = obj.optString("it_name");
			ordered_item_desc = obj.optString("it_desc");
			ordered_item_id = obj.optString("it_id");
			ordered_item_price = obj.optString("it_price");
			ordereditem_vat = obj.optString("vat_percentage");
			final Dialog builder = new Dialog(context);
			View dialog = mInflater.inflate( R.layout.util_item_zoomed, null);
			builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
			builder.setContentView(dialog);	
			
			ImageView mImg = (ImageView) dialog.findViewById(R.id.itemdialog_itemimg);
			TextView title = (TextView) dialog.findViewById(R.id.itemdialog_itemname);
			TextView messageview = (TextView) dialog.findViewById(R.id.itemdialog_itemdesc);
			TextView title_tl = (TextView) dialog.findViewById(R.id.itemdialog_itemname_tl);
			TextView messageview_tl = (TextView) dialog.findViewById(R.id.itemdialog_itemdesc_tl);
			messageview_tl.setMovementMethod(new ScrollingMovementMethod());
			TextView price = (TextView) dialog.findViewById(R.id.itemdialog_itemprice);
			final TextView btn_customize = (TextView) dialog.findViewById(R.id.itemdialog_cstcustomize);
			final TextView btn_cstorder = (TextView) dialog.findViewById(R.id.itemdialog_cstorderbtn);
			final TextView btn_order = (TextView) dialog.findViewById(R.id.itemdialog_orderbtn);
			
			// Picasso loads the image asynchronously into the dialog's image view.
			Picasso.with(GarviRex.getContext())
			 .load(obj.optString("img_url"))
			 .into(mImg);
			
			builder.getWindow().setDimAmount(0.2f);
			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			builder.show();
			
			
		    
		   String translate = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE);
		   
			// With translation on, the original views become transparent and the _tl copies show
			// the original text until doTranslate replaces the description. remaining is "", so
			// the whole description text is swapped.
			if (translate.equals(Utils.VAL_SET_TRANSLATE_ON)) {
				title.setAlpha(0.0f);
				messageview.setAlpha(0.0f);
				title_tl.setAlpha(1.0f);
				messageview_tl.setAlpha(0.4f);
				

					title.setText(obj.optString("it_name"));
					messageview.setText(obj.optString("it_desc"));
					
					title_tl.setText(obj.optString("it_name"));
					messageview_tl.setText(obj.optString("it_desc"));
					doTranslate(context , obj.optString("it_desc"), messageview_tl , "");
					
				
				
			 } else {

				title.setAlpha(1.0f);
				messageview.setAlpha(0.4f);
				title_tl.setAlpha(0.0f);
				messageview_tl.setAlpha(0.0f);
				
					title.setText(obj.optString("it_name"));
				    messageview.setText(obj.optString("it_desc"));
			 }
	
			

			String currency = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_COMPANY_CURRENCY);
			
			if(currency.equals("USD")){  
				price.setText("$"+obj.optString("it_price") + " "  +currency);
			}
			else{
				price.setText(obj.optString("it_price") + " "  +currency);
			}
				
			
			
		
			if(obj.optString("it_customizable").equals("1")){

				btn_customize.setVisibility(View.VISIBLE);
				btn_cstorder.setVisibility(View.VISIBLE);
				btn_order.setVisibility(View.GONE);
				
				btn_cstorder.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
					    case MotionEvent.ACTION_DOWN:
					    	btn_cstorder.startAnimation(bounce_scale);	
					    	break;
					    case MotionEvent.ACTION_UP:
					    		    if (!toolbar_isOpen)showToolbar(context);
					    		    CustomizableDefault(context,ordered_item_id,ordered_item_category  ,ordered_item_name,ordered_item_desc,ordered_item_price,ordereditem_vat);
						
								    builder.dismiss();
					    break;
						}
						return true;
					}
				});
				
				
				
				btn_customize.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch 	(event.getAction()) {
					    case MotionEvent.ACTION_DOWN:
					    	btn_customize.startAnimation(bounce_scale);	
					    	break;
					    case MotionEvent.ACTION_UP: 
					    			
									builder.dismiss();
									openCustomizableView(ordered_item_id,context);
					    break;
						}
						return true;
					}
				});
				
				
				
			}else{
				btn_customize.setVisibility(View.GONE);
				btn_cstorder.setVisibility(View.GONE);
				btn_order.setVisibility(View.VISIBLE);
				
				
				btn_order.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
					    case MotionEvent.ACTION_DOWN:
					    	btn_order.startAnimation(bounce_scale);	
					    	break;
					    case MotionEvent.ACTION_UP:
					    	//Add the default order to order list
					    	    if (!toolbar_isOpen)showToolbar(context);
					    		getDatafromHome(context,obj.optString("it_id"),"",obj.optString("it_name"),obj.optString("it_id"),obj.optString("it_desc"),obj.optString("it_price"),obj.optString("it_customizable"),obj.optString("vat_percentage"));
						
								    builder.dismiss();
					    break;
						}
						return true;
					}
				});
				
	
				
			}
	
				
			
		
			// Every close removes the blur, and the toolbar comes back when the order has items.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					//remove Blur effect for background when dialog dismiss
					removeBluring();
					
					if (order_array.length() != 0) {
				    	showToolbar(context);
					}
				
				}
			});
		
		
	
	}

	//TIMER DIALOG
	private void openTimerDialog(Context context,final String type, String txt_title, String txt_message, String txt_cancelbtn, String txt_donebtn){
	    

			// Confirmation dialog for pre-orders and deliveries, with a 60 s countdown that closes
			// it. type is compared with ordernow and delivery to choose the send path. With
			// preordercash "1" the order is sent at once, while "0" starts the card payment task
			// first. Every close reopens the order button and cancels the countdown.
			final Dialog builder = new Dialog(context);
			View dialog = mInflater.inflate( R.layout.util_alertdialog_timersimple, null);
			builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
			builder.setContentView(dialog);	
			
			TextView title = (TextView) dialog.findViewById(R.id.stimer_title);
			
			//Timer
			final CircularTimer mPrg = (CircularTimer)dialog.findViewById(R.id.stimer_cprg);
			mPrg.setProgressWidth(10);
			mPrg.setProgressColor(getResources().getColor(R.color.light_red));
			final TextView ftimer = (TextView)dialog.findViewById(R.id.stimer_timeleft);	
			 // Ticks once a second. The progress is the seconds left times 1.666, so 59 s gives 98
			 // and 30 s gives 49. The label shows minutes and seconds, so 45000 ms reads "00 :
			 // 45".
			 mCtimer = new CountDownTimer(60000, 1000) {

			     public void onTick(long millisUntilFinished) {
			    	 mPrg.setProgress((int) ((millisUntilFinished/1000) * 1.666f));
			         ftimer.setText(""+String.format("%02d : %02d",
			                 TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
			                 TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 
			                 TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
			     }

			     public void onFinish() {
			         ftimer.setText("00:00");
			         builder.dismiss();
			     }
			}.start();
			
			
			
			TextView messageview = (TextView) dialog.findViewById(R.id.stimer_message);
			final TextView btn_cancel = (TextView) dialog.findViewById(R.id.stimer_cancel);
			final TextView btn_done = (TextView) dialog.findViewById(R.id.stimer_donebtn);
			
			btn_cancel.setText(txt_cancelbtn);
			// With preordercash "1" the dialog uses the place-order texts instead of the payment
			// texts passed in.
			if(preordercash.equals("1")){
				title.setText(getString(R.string.txt_confirmorder));
				messageview.setText(R.string.txt_placeorderconfirm);
				btn_done.setText(getString(R.string.btn_placeorder));
			}
			else{
				title.setText(txt_title);
				messageview.setText(txt_message);
				btn_done.setText(txt_donebtn);
			}
	
		
	
			btn_cancel.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				    	btn_cancel.startAnimation(bounce_scale);	
				    	break;
				    case MotionEvent.ACTION_UP:						
				        	if(mCtimer != null)mCtimer.cancel();
				        	builder.dismiss();
				    break;
					}
					return true;
				}
			});
			
			
			btn_done.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				    	btn_done.startAnimation(bounce_scale);
				    	break;
				    case MotionEvent.ACTION_UP: 
				    		
				    		// type holds the value of ordernow or delivery that was passed in, so
				    		// this compares it with the current flags. After the send starts,
				    		// handlR is prepared to open MainActivity with "fromorder" set to "1",
				    		// empty the order and finish.
				    		if(type.equals(ordernow)){
				    			btn_done.setEnabled(false);
								
								if(preordercash.equals("1")){
									// Cash sends right away. Card runs doPreOrder, and a
									// successful charge later leads to uploadPreOrder through
									// updateBottomDialog.
									uploadPreOrder();
								}else{
									new doPreOrder().execute();
								}
								mCtimer.cancel();
								
								// handlR is assigned after the send starts but still before the
								// reply. The request is only queued, and its reply runs later on
								// the main thread.
								handl = new Handler();
								handlR = new Runnable() {
								    @Override
									public void run() {
								        Intent in = new Intent(MenuActivity.this, MainActivity.class);
										in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									    in.putExtra("fromorder", "1");
								        startActivity(in);
								        
								        
								        if(order_array != null){
											 for(int i =0; i < order_array.length(); i++) {
											
											 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
												 remove (order_array,i); 
											 }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
												 order_array.remove(i);
											 }
											
											 }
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
												timer = ""; delivery = ""; ordernow = "";
												
												btn_done.setEnabled(true);
											 order_array = null;
											 
											 }
								        
								        MenuActivity.this.finish();
								    }
								};
								
								
								
								builder.dismiss();
								
								
				    		}else if(type.equals(delivery)){
				    			
				    			// The same split for deliveries: cash posts uploadDeliveryOrder at
				    			// once, while card runs doDeliveryOrder and uploads after a
				    			// successful charge.
				    			if(preordercash.equals("1")){
									uploadDeliveryOrder();
								}else{
									new doDeliveryOrder().execute();
								}
								
								mCtimer.cancel();
								handl = new Handler();
								handlR = new Runnable() {
								    @Override
									public void run() {
								        Intent in = new Intent(MenuActivity.this, MainActivity.class);
										in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									    in.putExtra("fromorder", "1");
								        startActivity(in);
								        if(order_array != null){
											 for(int i =0; i < order_array.length(); i++) {
											
											 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
												 remove (order_array,i); 
											 }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
												 order_array.remove(i);
											 }
											
											 }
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
												timer = ""; delivery = ""; ordernow = "";
												
												btn_done.setEnabled(true);
											 order_array = null;
											 
											 }
								        
								        
								        MenuActivity.this.finish();
								    }
								};
								
								
								builder.dismiss();
				    		}


				    
				    break;
					}
					return true;
				}
			});

				
			// Whatever closes the dialog, the order button and its gate are given back and the
			// countdown stops.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					slideorder_orderbtn.setEnabled(true);
					// activate view to send order
					cansendorder = true;
					if(mCtimer != null)mCtimer.cancel();
				
				}
			});
		
		
			
			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
			lp.windowAnimations = R.style.TapDialogTheme;
			builder.show();

	
	}

    /**
     * Shows the VAT total and a fee line. For preordercash "1" that line shows the cash fee from
     * ccash; otherwise it shows the last computed fees. Both are formatted to two decimals, and
     * the dialog has only a close button.
     */
    private void openFeesDialog(Context context) {
        final Dialog builder = new Dialog(context);
        View dialog = mInflater.inflate(R.layout.util_alertdialog_fees, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView title = (TextView) dialog.findViewById(R.id.feesdialog_title);
        TextView message = (TextView) dialog.findViewById(R.id.feesdialog_message);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.feesdialog_accept);

        String currency = Utils.getStringFromPref(context, Utils.VAR_MY_COMPANY_CURRENCY);

        if (preordercash.equals("1")) {
            message.setText(getString(R.string.txt_feesdialog) + " " + getString(R.string.txt_vatperc) + " " + totaltva + " " + currency + getString(R.string.txt_servicefeeof) + " " + new DecimalFormat("###,##0.00").format(cashfees) + " " + currency);
        } else {

            message.setText(getString(R.string.txt_feesdialog) + " " + getString(R.string.txt_vatperc) + " " + totaltva + " " + currency + getString(R.string.txt_bakingfees) + " " + new DecimalFormat("###,##0.00").format(fees) + " " + currency);
        }

        title.setText(R.string.txt_paymentdetailstitle);
        btn_done.setText(R.string.txt_closebtn);

        btn_done.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        btn_done.startAnimation(bounce_scale);
                        break;
                    case MotionEvent.ACTION_UP:
                        builder.dismiss();
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        builder.getWindow().setDimAmount(0.22f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * Two-button item dialog. It stores the item in the ordered_item fields and blurs after 100
     * ms. Cancel opens the customization screen, and done adds the default item through
     * CustomizableDefault. Closing removes the blur and shows the toolbar when the order has
     * items.
     */
    public static void openSimpleDialog(final Activity context, final String id, final String order_category, final String order_itemid, final String order_desc, final String order_price,
                                        final String txt_title, String txt_message, String txt_cancelbtn, String txt_donebtn, String vat) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doBluring();
            }
        }, 100);

        final Dialog builder = new Dialog(context);
        View dialog = mInflater.inflate(R.layout.util_alertdialog_simple, null);

        // txt_title doubles as the item name stored for the order.
        ordered_item_category = order_category;
        ordered_item_name = txt_title;
        ordered_item_desc = order_desc;
        ordered_item_id = id;
        ordereditem_vat = vat;
        ordered_item_price = order_price;

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        final TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
        final TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);

        final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);

        title.setText(txt_title);
        messageview.setText(txt_message);
        btn_cancel.setText(txt_cancelbtn);
        btn_done.setText(txt_donebtn);

        // The cancel button opens the customization view for the item instead
        btn_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        btn_cancel.startAnimation(bounce_scale);
                        break;
                    case MotionEvent.ACTION_UP:
                        openCustomizableView(ordered_item_id, context);
                        builder.dismiss();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        btn_done.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        btn_done.startAnimation(bounce_scale);
                        break;
                    case MotionEvent.ACTION_UP:

                        if (!toolbar_isOpen) {

                            showToolbar(context);

                        }
                        CustomizableDefault(context, ordered_item_id, ordered_item_category, ordered_item_name, ordered_item_desc, ordered_item_price, ordereditem_vat);
                        builder.dismiss();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                removeBluring();
                if (order_array.length() != 0) {
                    showToolbar(context);
                }
            }
        });

        builder.getWindow().setDimAmount(0.20f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * Adds an item with its default description to order_array. An entry with the same name and
     * description and a quantity is replaced by the new object, with the quantity raised by one
     * and moved to the end. Otherwise the new object goes in with quantity "1". The receipt list,
     * the totals and the toolbar text are then refreshed.
     */
    private static void CustomizableDefault(final Context ctx, String id, String category, String itemname, String item_desc, String item_price, String vat) {
        try {

            order_obj = new JSONObject();

            order_obj.put("it_id", id);
            order_obj.put("it_menu", category);
            order_obj.put("it_name", itemname);
            order_obj.put("it_description", item_desc);
            order_obj.put("it_price", item_price);
            order_obj.put("vat_percentage", vat);

            // An identical item already in the order gets its quantity raised instead of a new entry
            boolean has_added = false;
            // Example: [Pizza "1", Cola "1"] plus Pizza gives [Cola "1", Pizza "2"]. The moved
            // entry takes the new object's price and VAT.
            if (order_array.length() >= 1) {
                for (int i = 0; i < order_array.length(); i++) {

                    if (order_array.optJSONObject(i).optString("it_name").equals(order_obj.optString("it_name"))) {


                        if (order_array.optJSONObject(i).optString("it_description").equals(order_obj.optString("it_description"))) {
                            if (!order_array.optJSONObject(i).optString("it_quantity").equals("")) {

                                // has_added stops a second merge. After the remove and append, the
                                // loop runs on over shifted indices and also reaches the entry
                                // that was just appended.
                                if (!has_added) {
                                    int existing = Integer.parseInt(order_array.optJSONObject(i).optString("it_quantity"));
                                    existing += 1;
                                    order_obj.put("it_quantity", String.valueOf(existing));
                                    // On API 19 and below the copy from removeKitkat is used
                                    // instead of JSONArray.remove, which gives order_array a new
                                    // object.
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                                        order_array.remove(i);
                                    } else {
                                        order_array = removeKitkat(order_array, i);
                                    }
                                    order_array.put(order_obj);
                                    has_added = true;
                                }
                            }
                        }
                    }
                }
            }

            // If nothing was merged, a non-empty order gets the item appended and an empty order
            // gets it as its first entry. A merged item needs no further step.
            if (order_array.length() >= 1 && !has_added) {
                order_obj.put("it_quantity", "1");
                order_array.put(order_obj);
            } else {
                if (order_array.length() == 0) {
                    order_obj.put("it_quantity", "1");
                    order_array.put(order_obj);
                }
            }

            mOrderDialog_Adapter.notifyItemChanged(order_array.length() - 2);
            mOrderDialog_Adapter.notifyDataSetChanged();

            calculateTotal(Utils.getStringFromPref(ctx, Utils.VAR_MY_COMPANY_CURRENCY));

            sendOrder(ctx, order_obj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the toolbar closed at once and slides the bar down. When the slide ends it hides the
     * bar and its shadow and sets the panel height to 0, so the collapsed panel takes no space.
     */
    public static void removeToolbar() {


        toolbar_isOpen = false;
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                draggable.setVisibility(View.INVISIBLE);
                draggable_shadow.setVisibility(View.INVISIBLE);
                mLayout.setPanelHeight(0);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        draggable.startAnimation(anim);


    }

    /**
     * Makes the receipt bar the drag handle, collapses the panel at 75dp, shows the bar and its
     * shadow, and enables dragging. The open flags are set only after 1500 ms.
     */
    public static void showToolbar(Activity act) {

        mLayout.setDragView(receiptdrag);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mLayout.setPanelHeight((int) GarviRex.getContext().getResources().getDimension(R.dimen.dimen_75dp));

        act.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }
        });


        receiptdrag.setVisibility(View.VISIBLE);
        draggable.setVisibility(View.VISIBLE);
        draggable_shadow.setVisibility(View.VISIBLE);
        mLayout.setTouchEnabled(true);
        mLayout.setPanelHeight((int) GarviRex.getContext().getResources().getDimension(R.dimen.dimen_75dp));


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar_hasbeen = true;
                toolbar_isOpen = true;
                isToolbar_visible = true;
            }
        }, 1500);
    }

    /**
     * Opens the choice dialog for one customizable group: a fresh option list, a spinner, the
     * option request, and an adapter for single ("0") or multiple ("1") choice. Taps change the
     * prices and choice texts directly through the option listeners, so cancel closes without
     * undoing them. Done writes the choice into the group row, saves the multi-select text and
     * shows the options surcharge.
     */
    public void openCustomizableDialog(final String customizeItemId, String choice_multi) {

        temp_selection = "";

        mCustomizableOptions = new ArrayList<>();

        final Dialog builder = new Dialog(MenuActivity.this);
        View dialog = getLayoutInflater().inflate(R.layout.util_alertdialog_choice, null);

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        mPrg = (GarviRex_Progress) dialog.findViewById(R.id.dialogcst_prg);
        mPrg.start();

        getItemOptions(customizeItemId);

        // If the group was chosen before, its text is restored into temp_selection. getItemOptions
        // can then mark those options, and later taps toggle against the same text.
        if (!ordered_obj_personalizablelist.optString(customizeItemId).equals("")) {
            temp_selection = ordered_obj_personalizablelist.optString(customizeItemId);
            Log.e("pers jsonlist", ordered_obj_personalizablelist.toString());
            Log.e("init tempselect", "i: " + temp_selection);
        }

        RecyclerView mRecyclerList = (RecyclerView) dialog.findViewById(R.id.dialog_customizable_mainlist);
        mRecyclerList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        OverScrollDecoratorHelper.setUpOverScroll(mRecyclerList, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        if (choice_multi.equals("0")) {
            mCustomizable_Options = new Adapter_CustomizableOptions(mCustomizableOptions, mCustomizableOptionsListener);
            mRecyclerList.setAdapter(mCustomizable_Options);
        } else if (choice_multi.equals("1")) {
            mCustomizable_Options_Multi = new Adapter_CustomizableOptions_MultiSelection(mCustomizableOptions, mCustomizableOptionsMultiListener);
            mRecyclerList.setAdapter(mCustomizable_Options_Multi);
        }


        TextView text_title = (TextView) dialog.findViewById(R.id.dialog_customizable_title);
        button_cancel = (TextView) dialog.findViewById(R.id.dialog_customizable_cancel);
        button_done = (TextView) dialog.findViewById(R.id.dialog_customizable_done);

        text_title.setText(R.string.txt_customize);

        button_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        button_cancel.startAnimation(MenuActivity.bounce_scale);
                        break;
                    case MotionEvent.ACTION_UP:
                        builder.dismiss();
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        button_done.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        button_done.startAnimation(MenuActivity.bounce_scale);
                        break;
                    case MotionEvent.ACTION_UP:

                        try {
                            // clicked_customizable is the row index that the list listener set
                            // before this dialog opened.
                            mCustomizableData.get(clicked_customizable).put("cst_selected", ordered_item_lastchoice);
                            ordered_obj_personalizablelist.put(customizeItemId, temp_selection);
                            String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
                            DecimalFormat formater = new DecimalFormat("###,##0.00");
                            // Shows the surcharge of all groups so far, so 3.5 in EUR reads "+ EUR
                            // 3.50".
                            mCustomizable_totalpr.setText("+ " + currency + " " + formater.format(ordererd_item_optionsprice));

                            mCustomizable_Adapter.notifyDataSetChanged();
                            ordered_item_lastchoice = "";

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        builder.dismiss();
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        builder.getWindow().setDimAmount(0.2f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();

    }

    /**
     * Asks the server about the session for this device id, with a fixed first argument "1".
     * Response "1" opens Fragment_MainMenu_Down. Response "0" opens MainActivity as a new task.
     * Both finish this screen, and replies that do not parse are ignored.
     */
    private void checkSession(String imei) {

        String url = String.format(Utils.URL_CHECK_SESSION, "1", imei);

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("session qushka", response);
                        try {
                            if (!response.equals("") || response != null) {

                                JSONObject result = new JSONObject(response);
                                if (result.optString("response").equals("1")) {
                                    Intent i = new Intent(MenuActivity.this, Fragment_MainMenu_Down.class);
                                    i.setAction("AAaNrNboJb");
                                    startActivity(i);
                                    MenuActivity.this.finish();
                                    //open menu
                                } else if (result.optString("response").equals("0")) {
                                    Intent i = new Intent(MenuActivity.this, MainActivity.class);
                                    i.setAction("AAaNrNboJb");
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                    MenuActivity.this.finish();
                                }
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("Something went wrong!");
                        error.printStackTrace();
                    }
                }
        );
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Posts the whole order_array as user_order_array to the delivery URL. The URL is built from
     * company, user and delivery id, the coordinates, the four typed texts and the cash flag.
     * handl and handlR must be set before the reply arrives.
     */
    private void uploadDeliveryOrder() {

        Log.e("executed delivery", "executed successful");
        final JSONObject final_order = new JSONObject();
        try {
            final_order.put("data", order_array);

        } catch (JSONException e) {
            e.printStackTrace();
        }



        String company_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_COMPANY_ID);

        String user_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_USER_ID);

        String order_unique_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_DELIVERY_UNIQUEID);

        String url = "";

        try {
            // The argument order must match the placeholders in URL_SEND_DELIVERY. The typed texts
            // are URL-encoded. Java always supports "utf-8", so the catch leaves url empty only in
            // theory.
            url = String.format(Utils.URL_SEND_DELIVERY,
                    company_id,
                    user_id,
                    order_unique_id, d_lat + "", d_long + "", URLEncoder.encode(et, "utf-8"), URLEncoder.encode(app, "utf-8"), URLEncoder.encode(add, "utf-8"), URLEncoder.encode(pn.trim(), "utf-8"), preordercash.trim());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.e("delivery url", url);


        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("del response", response);

                cansendorder = true;
                try {
                    JSONObject resp = new JSONObject(response);
                    Log.e("delivery fb", response);
                    // The delivery endpoint answers "true" on success, unlike the standard order's
                    // "1". Any other answer shows a connection message and removes handlR.
                    if (resp.optString("response").equals("true")) {

                        handl.postDelayed(handlR, 500);
                        order_hasbeensent = true;
                        slideorder_orderbtn.setText(R.string.btn_done);
                        slideorder_orderbtn.setEnabled(true);

                        ordercanclick = true;
                        slideorder_orderloading.setVisibility(View.GONE);


                        handl.postDelayed(handlR, 200);


                    } else {
                        slideorder_orderbtn.setText(R.string.alert_connectionprb);
                        ordercanclick = true;
                        slideorder_orderbtn.setEnabled(true);

                        slideorder_orderloading.setVisibility(View.GONE);

                        handl.removeCallbacks(handlR);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    cansendorder = true;
                    slideorder_orderbtn.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                order_hasbeensent = false;
                cansendorder = true;
                slideorder_orderbtn.setEnabled(true);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_order_array", final_order.toString());
                return params;
            }
        };
        VolleyRequestQue.getInstance(GarviRex
                .getContext()).addToRequestQueue(jsonRequest);


    }

    /**
     * Posts a standard order to the URL built from company, table, room, user and order id. A
     * reply "1" marks the order sent and posts handlR after 200 ms. Other replies and errors
     * reopen the button. Expects order_array to hold at least one entry.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static void uploadOrder() {

        final JSONObject final_order = new JSONObject();
        try {
            int pos = order_array.length() - 1;
            JSONObject obj = order_array.optJSONObject(pos);
            // The last entry is tagged "separator" "1", removed and appended again, so it stays
            // last. On API 19 and below the copy from removeKitkat replaces order_array.
            obj.put("separator", "1");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                order_array.remove(pos);
            } else {


                order_array = removeKitkat(order_array, pos);
            }
            order_array.put(obj);
            final_order.put("data", order_array);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("uploaded order", final_order.toString());


        String company_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_COMPANY_ID);

        String table_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_TABLE_ID);

        String room_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_ROOM_ID);

        String user_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_USER_ID);

        String order_unique_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_ORDER_UNIQUEID);


        String url = String.format(Utils.URL_SEND_ORDER,
                company_id,
                table_id,
                room_id,
                user_id,
                order_unique_id);

        Log.e("QR Url", url);


        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("upload nmenu", response);
                // Empties the preference under this key on every reply, before the reply is
                // parsed.
                Utils.storeInPref(GarviRex.getContext(), "AAabNboJb", "");
                try {
                    JSONObject resp = new JSONObject(response);
                    if (resp.optString("response").equals("1")) {
                        Log.e("should continue", "1");

                        order_hasbeensent = true;
                        slideorder_orderbtn.setText(R.string.btn_done);
                        slideorder_orderbtn.setEnabled(true);

                        ordercanclick = true;
                        slideorder_orderloading.setVisibility(View.GONE);


                        handl.postDelayed(handlR, 200);
                    } else {
                        Log.e("should continue", "0");
                        slideorder_orderbtn.setText(R.string.alert_connectionprb);
                        ordercanclick = true;
                        slideorder_orderloading.setVisibility(View.GONE);

                        handl.removeCallbacks(handlR);
                        cansendorder = true;
                        slideorder_orderbtn.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    cansendorder = true;
                    slideorder_orderbtn.setEnabled(true);

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                order_hasbeensent = false;
                cansendorder = true;
                slideorder_orderbtn.setEnabled(true);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_order_array", final_order.toString());
                return params;
            }
        };
        // A 10 s timeout with 0 retries, so Volley sends this POST once and a timeout goes to the
        // error listener.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleyRequestQue.getInstance(GarviRex
                .getContext()).addToRequestQueue(jsonRequest);


    }

    /**
     * Requests the menu pages for the company with one mode parameter. It stores the company
     * currency, which every later price text reads, and refills mPagedata with the page named
     * "mnd" put first. Errors show a connection toast.
     */
    public void getCategoryItems() {


        String company_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_COMPANY_ID);

        String url = String.format(Utils.URL_GET_MENU, company_id);
        // The mode parameter is delivery=1 for deliveries, preorder=1 for pre-orders and
        // standard=1 otherwise. A set delivery flag wins over ordernow.
        if (MenuActivity.delivery.equals("delivery")) {
            url = String.format(Utils.URL_GET_MENU + "&delivery=%s", company_id, "1");
        } else if (MenuActivity.ordernow.equals("ordernow")) {
            url = String.format(Utils.URL_GET_MENU + "&preorder=%s", company_id, "1");
        } else if (!MenuActivity.ordernow.equals("ordernow") && !MenuActivity.delivery.equals("delivery")) {
            url = String.format(Utils.URL_GET_MENU + "&standard=%s", company_id, "1");
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        
                        /**
                         * Parsing the fetched Json String to JSON Object
                         */
                        try {
                            JSONObject result = new JSONObject(response);

                            //Storing categories into array
                            JSONArray dataArr = result.optJSONArray("data");

                            //storing company's currency in shared preference
                            Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY, result.optString("cp_currency"));

                            // Each page named "mnd" is inserted at index 0, so if several have
                            // that name, the last one ends up first.
                            mPagedata.clear();
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject data = dataArr.optJSONObject(i);
                                //adding to JSONObject Category List
                                if (data.optString("menu_name").equals("mnd")) {
                                    //Goes as page 1
                                    mPagedata.add(0, data);
                                } else {
                                    mPagedata.add(data);
                                }

                            }

                            mAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },

                //If a volley Error is occured
                new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //displaying just the toast
                        Utils.showToast(getString(R.string.alert_connectionprb));
                        error.printStackTrace();
                    }
                });

        //adding the request to Volley Queue
        VolleyRequestQue.getInstance(GarviRex
                .getContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Adds a customized item. Its description is the joined choice text, and its price is the base
     * price plus the options surcharge, so "12.50" plus 3.0 is stored as "15.5". The surcharge and
     * the per-group prices then go back to zero for the next item, and duplicates merge as in
     * CustomizableDefault. JSON errors are dropped silently.
     */
    public static void sendCustomizedOrder(final Context context, final String id, final String item_category, final String item_name, final String item_id, final String item_choices, final String item_price, final String vat) {

        order_obj = new JSONObject();

        try {
            order_obj.put("it_id", id);
            order_obj.put("it_menu", item_category);
            order_obj.put("it_name", item_name);
            //adding choices
            order_obj.put("it_description", item_choices);

            order_obj.put("vat_percentage", vat);


            //final price including the chosen options
            Double fprice = Double.parseDouble(item_price) + ordererd_item_optionsprice;

            order_obj.put("it_price", String.valueOf(fprice));

            boolean has_added = false;

            //make sure the options prices return back to zero
            ordererd_item_optionsprice = 0.00;
            ordered_obj_singleoption_prices = new JSONObject();


            //add the item, or raise its quantity if it is already in the order
            if (order_array.length() >= 1) {
                for (int i = 0; i < order_array.length(); i++) {
                    if (order_array.optJSONObject(i).optString("it_name").equals(order_obj.optString("it_name"))
                            && order_array.optJSONObject(i).optString("it_description").equals(order_obj.optString("it_description"))
                            && !order_array.optJSONObject(i).optString("it_quantity").equals("")
                            && !has_added) {
                        int existing = Integer.parseInt(order_array.optJSONObject(i).optString("it_quantity"));
                        existing += 1;

                        order_obj.put("it_quantity", String.valueOf(existing));

                        //Remove and add back again

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            order_array.remove(i);
                        } else {

                            order_array = removeKitkat(order_array, i);
                        }
                        order_array.put(order_obj);


                        has_added = true;
                    }
                }
            }

            if (order_array.length() >= 1 && !has_added) {
                order_obj.put("it_quantity", "1");

                order_array.put(order_obj);

            } else if (order_array.length() == 0) {
                //First array
                order_obj.put("it_quantity", "1");

                order_array.put(order_obj);


            }
            //Calculate the total so far
            calculateTotal(Utils.getStringFromPref(GarviRex
                    .getContext(), Utils.VAR_MY_COMPANY_CURRENCY));

            //send order
            sendOrder(context, order_obj);

        } catch (JSONException e) {
        }

    }

    /**
     * Entry point from a menu item. It shows the toolbar and stores the item in the ordered_item
     * fields. A customizable item ("1") opens the customization screen. Any other item is added
     * with its description as given, merging duplicates as CustomizableDefault does.
     */
    public static void getDatafromHome(final Activity context, final String id, final String item_category, final String item_name, String item_id, final String item_desc, final String item_price, final String is_customizable, final String vat) {
        if (!toolbar_isOpen) {
            showToolbar(context);
        }

        ordered_item_category = item_category;
        ordered_item_name = item_name;
        ordered_item_desc = item_desc;
        ordered_item_is_customizable = is_customizable;
        ordered_item_id = id;
        ordered_item_price = item_price;
        ordereditem_vat = vat;

        if (ordered_item_is_customizable.equals("1")) {
            //Open the dialog for options
            openCustomizableView(ordered_item_id, context);

        } else {

            try {
                //add items with no choices
                order_obj = new JSONObject();
                order_obj.put("it_id", id);
                order_obj.put("it_menu", ordered_item_category);
                order_obj.put("it_name", ordered_item_name);
                order_obj.put("it_description", ordered_item_desc);

                order_obj.put("it_price", ordered_item_price);
                order_obj.put("vat_percentage", vat);


                boolean has_added = false;

                //add the item, or raise its quantity if it is already in the order
                if (order_array.length() >= 1) {
                    for (int i = 0; i < order_array.length(); i++) {
                        if (order_array.optJSONObject(i).optString("it_name").equals(order_obj.optString("it_name"))
                                && order_array.optJSONObject(i).optString("it_description").equals(order_obj.optString("it_description"))
                                && !order_array.optJSONObject(i).optString("it_quantity").equals("")
                                && !has_added) {
                            int existing = Integer.parseInt(order_array.optJSONObject(i).optString("it_quantity"));
                            existing += 1;

                            order_obj.put("it_quantity", String.valueOf(existing));
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                order_array.remove(i);
                            } else {

                                order_array = removeKitkat(order_array, i);
                            }

                            order_array.put(order_obj);


                            has_added = true;
                        }
                    }
                }

                if (order_array.length() >= 1 && !has_added) {
                    order_obj.put("it_quantity", "1");

                    order_array.put(order_obj);

                } else if (order_array.length() == 0) {
                    //First array
                    order_obj.put("it_quantity", "1");

                    order_array.put(order_obj);


                }

                mOrderDialog_Adapter.notifyItemChanged(order_array.length() - 2);
                mOrderDialog_Adapter.notifyDataSetChanged();


                //Calculate the total so far
                calculateTotal(Utils.getStringFromPref(context, Utils.VAR_MY_COMPANY_CURRENCY));


                sendOrder(context, order_obj);


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns a new array with every element except index, so [a, b, c] without 1 gives [a, c],
     * and the source is left as it was. An index outside 0 to length-1 throws
     * IndexOutOfBoundsException.
     */
    public static JSONArray removeKitkat(JSONArray source, int index) throws JSONException {
        if (index < 0 || index > source.length() - 1) {
            throw new IndexOutOfBoundsException();
        }


        JSONArray copy = new JSONArray();
        int count = source.length();
        for (int i = 0; i < count; ++i) {
            if (i != index) {
                copy.put(source.get(i));
            }
        }

        return copy;
    }

    /**
     * Makes no request. It bounces the toolbar text, rebuilds it from order_array and updates the
     * small total on the collapsed bar.
     */
    public static void sendOrder(Context ctx, JSONObject obj) {

        Animation animation = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.bounce_left_right);
        mToolbar_ordetxt.startAnimation(animation);
        updateToolbarText(ctx);

        calculateTotalPrev(Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_COMPANY_CURRENCY));


    }

    /**
     * Rebuilds the toolbar text from order_array, newest entry first, with one "» name:
     * description" line per entry. " x" and the quantity are added when the quantity is not "",
     * "1" or "0", as in "» Pizza: Size: Large,  x2". With translation on, the same text goes into
     * the _tl view and each line goes to doTranslate separately. The first line uses the prefix "»
     * " and later lines use "\n» ".
     */
    private static void updateToolbarText(Context ctx) {
        String translate = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE);
        if (translate.equals(Utils.VAL_SET_TRANSLATE_ON)) { // means translateable
            mToolbar_ordetxt.setAlpha(0.0f);
            mToolbar_ordetxt_tl.setAlpha(1.0f);
            mToolbar_ordetxt.setText("");
            mToolbar_ordetxt_tl.setText("");
            for (int i = order_array.length() - 1; i >= 0; i--) {
                JSONObject obj = order_array.optJSONObject(i);
                if (mToolbar_ordetxt.getText().toString().equals("") && mToolbar_ordetxt_tl.getText().toString().equals("")) {
                    if (!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")) {
                        mToolbar_ordetxt.setText("» " + obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"));
                        mToolbar_ordetxt_tl.setText("» " + obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"));

                        doTranslate(ctx, obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"), mToolbar_ordetxt_tl, "» ");
                    } else {
                        mToolbar_ordetxt.setText("» " + obj.optString("it_name") + ": " + obj.optString("it_description"));
                        mToolbar_ordetxt_tl.setText("» " + obj.optString("it_name") + ": " + obj.optString("it_description"));

                        doTranslate(ctx, obj.optString("it_name") + ": " + obj.optString("it_description"), mToolbar_ordetxt_tl, "» ");
                    }
                } else {

                    if (!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")) {
                        mToolbar_ordetxt.setText(mToolbar_ordetxt.getText() + "\n» " + obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"));
                        mToolbar_ordetxt_tl.setText(mToolbar_ordetxt_tl.getText() + "\n» " + obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"));

                        // The result replaces only this line, found by its "\n» " prefix and its
                        // untranslated text, so the other lines and their results stay.
                        doTranslate(ctx, obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"), mToolbar_ordetxt_tl, "\n» ");
                    } else {
                        mToolbar_ordetxt.setText(mToolbar_ordetxt.getText() + "\n» " + obj.optString("it_name") + ": " + obj.optString("it_description"));
                        mToolbar_ordetxt_tl.setText(mToolbar_ordetxt_tl.getText() + "\n» " + obj.optString("it_name") + ": " + obj.optString("it_description"));

                        doTranslate(ctx, obj.optString("it_name") + ": " + obj.optString("it_description"), mToolbar_ordetxt_tl, "\n» ");
                    }
                }
            }
        } else {  // means translate off, Show original
            mToolbar_ordetxt.setAlpha(1.0f);
            mToolbar_ordetxt.setText("");
            mToolbar_ordetxt_tl.setAlpha(0.0f);
            mToolbar_ordetxt_tl.setText("");
            for (int i = order_array.length() - 1; i >= 0; i--) {
                try {
                    JSONObject obj = order_array.getJSONObject(i);
                    if (mToolbar_ordetxt.getText().toString().equals("")) {
                        if (!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")) {
                            mToolbar_ordetxt.setText("» " + obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"));
                        } else {
                            mToolbar_ordetxt.setText("» " + obj.optString("it_name") + ": " + obj.optString("it_description"));
                        }
                    } else {
                        if (!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")) {
                            mToolbar_ordetxt.setText(mToolbar_ordetxt.getText() + "\n» " + obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"));
                        } else {
                            mToolbar_ordetxt.setText(mToolbar_ordetxt.getText() + "\n» " + obj.optString("it_name") + ": " + obj.optString("it_description"));
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Starts one doTranslation task per call. Its result later replaces remaining plus input in
     * the view's text.
     */
    public static void doTranslate(Context ctx, String input, TextView view, String remaining) {
        new doTranslation(ctx, view, remaining).execute(input);

    }

    /**
     * Drops one trailing lowercase x, so "Pizza x" becomes "Pizza ". null, empty and other strings
     * come back unchanged.
     */
    public static String cutter(String str) {

        if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == 'x') {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    void EnableListItemListener() {
        // Creates the four listeners that the adapters call. A group row stores its name, position
        // and multi flag and opens its choice dialog. A single option replaces the group's choice
        // and surcharge, a multi option toggles, and an order row loses one unit or is removed.
        mCustomizableListener = new OnListCustomizableListener() {

            @Override
            public void onListCustomizableListener(JSONObject item) {
                ordered_item_selected_option = item.optString("cst_name");
                clicked_customizable = item.optInt("current_position");
                clicked_multiornot = item.optString("multi_select");
                openCustomizableDialog(item.optString("cst_id"), item.optString("multi_select"));
                calculateTotal(Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_COMPANY_CURRENCY));
            }
        };
        mCustomizableOptionsListener = new OnListOptionsListener() {
            @Override
            public void onListOptionsListener(JSONObject item) {
                try {

                    // The group's text becomes this one choice, for example "Size: Large, ". The
                    // surcharge swaps the group's last price for the new one. Large at 2.00 from
                    // nothing gives 2.0. XL at 3.00 then gives 2.0 - 2.0 + 3.0 = 3.0. An option
                    // without a price then takes the 3.0 off.
                    ordered_obj_choices.put(item.optString("cst_id"), ordered_item_selected_option + ": " + item.optString("co_name") + ", ");
                    if (!item.optString("cst_price").equals("")) {
                        if (ordered_obj_singleoption_prices.optString(item.optString("cst_id")) != null) {
                            if (!ordered_obj_singleoption_prices.optString(item.optString("cst_id")).equals("")) {
                                Log.e("singleopt first", "not null inside");
                                ordererd_item_optionsprice = ordererd_item_optionsprice - Double.parseDouble(ordered_obj_singleoption_prices.optString(item.optString("cst_id"))) + Double.parseDouble(item.optString("cst_price"));
                            } else if (ordered_obj_singleoption_prices.optString(item.optString("cst_id")).equals("")) {
                                Log.e("singleopt first", "non null outside");
                                ordererd_item_optionsprice = ordererd_item_optionsprice + Double.parseDouble(item.optString("cst_price"));
                            }
                        } else {
                            Log.e("singleopt first", "null is");
                        }
                    } else if (!ordered_obj_singleoption_prices.optString(item.optString("cst_id")).equals("")) {
                        // a choice without a price takes the earlier choice's surcharge off
                        ordererd_item_optionsprice = ordererd_item_optionsprice - Double.parseDouble(ordered_obj_singleoption_prices.optString(item.optString("cst_id")));
                    }
                    // The new price text, possibly "", is kept as the group's last price for the
                    // next swap.
                    ordered_obj_singleoption_prices.put(item.optString("cst_id"), item.optString("cst_price"));


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // options without a price leave the last single option price unchanged
                if (!item.optString("cst_price").equals("")) {
                    ordered_item_singleoptionprice = Double.parseDouble(item.optString("cst_price"));
                }


                ordered_item_lastchoice = ordered_obj_choices.optString(item.optString("cst_id"));
            }
        };
        mCustomizableOptionsMultiListener = new OnListOptionsMultiListener() {
            @Override
            public void onListOptionsMultiListener(JSONObject item, int position) {
                try {
                    // if the option is already choosed and clicked again to remove:
                    if (temp_selection.contains(item.optString("co_name"))) {
                        temp_selection = temp_selection.replace(item.optString("co_name") + ", ", "");
                        item.put("co_selected", "0");
                        mCustomizableOptions.remove(position);
                        mCustomizableOptions.add(position, item);
                        mCustomizable_Options_Multi.notifyDataSetChanged();
                        if (!item.optString("cst_price").equals("")) {
                            ordererd_item_optionsprice = ordererd_item_optionsprice - Double.parseDouble(item.optString("cst_price"));
                        }

                    } else { // if the option is not already choosed
                        temp_selection = temp_selection + item.optString("co_name") + ", ";
                        item.put("co_selected", "1");
                        mCustomizableOptions.remove(position);
                        mCustomizableOptions.add(position, item);
                        mCustomizable_Options_Multi.notifyDataSetChanged();
                        if (!item.optString("cst_price").equals("")) { // only options with a price are added to the total
                            ordererd_item_optionsprice = ordererd_item_optionsprice + Double.parseDouble(item.optString("cst_price"));
                        }

                    }
                    ordered_item_choices_multiple = temp_selection;

                    // The group's text is the group name plus all chosen names, for example
                    // "Toppings: Olives, Onion, ". With every option removed it is "Toppings: ".
                    ordered_obj_choices.put(item.optString("cst_id"), ordered_item_selected_option + ": " + ordered_item_choices_multiple);
                    ordered_last_customized_option = item.optString("cst_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("multi lastchoice", "a, " + ordered_item_lastchoice);
                ordered_item_lastchoice = ordered_obj_choices.optString(item.optString("cst_id"));
            }
        };

        // A tap on receipt row pos takes one unit off a quantity above 1, so "3" becomes 2.
        // Otherwise it removes the row.
        mOrderDialogListener = new OrderDialogListener() {
            @Override
            public void onListOrderDialogListener(int pos) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // JSONArray.remove is not available here
                    if (order_array.length() > 0) {
                        if (!order_array.optJSONObject(pos).optString("it_quantity").equals("") && !order_array.optJSONObject(pos).optString("it_quantity").equals("0") && !order_array.optJSONObject(pos).optString("it_quantity").equals("1")) {
                            try {
                                JSONObject obj = order_array.optJSONObject(pos);
                                int doubler = Integer.parseInt(obj.optString("it_quantity"));
                                doubler--;

                                // The lowered quantity is stored as an int. optString still
                                // returns it as text such as "2", so the string checks elsewhere
                                // keep working.
                                obj.put("it_quantity", doubler);
                                order_array.put(pos, obj);

                                mOrderDialog_Adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            remove(order_array, pos);
                            mOrderDialog_Adapter.notifyItemRemoved(pos);
                            mOrderDialog_Adapter.notifyItemRangeChanged(pos, mOrderDialog_Adapter.getItemCount());
                        }
                    }
                    mOrderDialog_Adapter.notifyDataSetChanged();
                    // remove() swapped order_array for a new object, so a new adapter is built
                    // over it; the old adapter still held the replaced array.
                    mOrderDialog_Adapter = new Adapter_OrderDialog(order_array, mOrderDialogListener);
                    orderv.setAdapter(mOrderDialog_Adapter);
                    mOrderDialog_Adapter.notifyDataSetChanged();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // order_array.remove changes the array in place, so the adapter keeps the
                    // right object here. optJSONObject returns null for a position past the end,
                    // which skips the change.
                    if (order_array.length() >= 0 && order_array.optJSONObject(pos) != null) {
                        if (!order_array.optJSONObject(pos).optString("it_quantity").equals("") && !order_array.optJSONObject(pos).optString("it_quantity").equals("0") && !order_array.optJSONObject(pos).optString("it_quantity").equals("1")) {
                            try {
                                JSONObject obj = order_array.optJSONObject(pos);
                                int doubler = Integer.parseInt(obj.optString("it_quantity"));
                                doubler--;

                                obj.put("it_quantity", doubler);
                                order_array.put(pos, obj);

                                mOrderDialog_Adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            order_array.remove(pos);
                            mOrderDialog_Adapter.notifyItemRemoved(pos);
                            mOrderDialog_Adapter.notifyItemRangeChanged(pos, mOrderDialog_Adapter.getItemCount());
                        }
                    }
                }

                // On both branches the toolbar text and both totals are recomputed after every
                // change.
                updateToolbarText(getApplicationContext());
                calculateTotalPrev(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                calculateTotal(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));

                // An emptied order hides the panel and resets the toolbar flags, so the next item
                // shows the toolbar again.
                if (order_array.length() == 0) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    toolbar_hasbeen = false;
                    toolbar_isOpen = false;
                    isToolbar_visible = false;
                    removeToolbar();
                }

            }
        };
    }

    /**
     * Always writes order_array, whatever source is: it becomes a new array holding source without
     * index, so [a, b, c] with index 0 gives [b, c]. An index out of range copies every element.
     */
    public static void remove(JSONArray source, int index) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            if (i == index) continue;
            filtered.put(source.opt(i));
        }

        order_array = new JSONArray();
        for (int e = 0; e < filtered.length(); e++) {
            order_array.put(filtered.opt(e));
        }

    }

    /**
     * Copies the JSONObject elements into a list in order. Elements that are not objects are
     * skipped, so the list can be shorter than the array.
     */
    public static List<JSONObject> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Returns a new array without pos whose elements are the JSON texts of the old ones, held as
     * strings rather than objects. pos must be a valid index, or ArrayList.remove throws.
     */
    public JSONArray remover(int pos, JSONArray jarray) {

        ArrayList<String> list = new ArrayList<String>();
        int len = jarray.length();
        if (jarray != null) {
            for (int i = 0; i < len; i++) {
                try {
                    list.add(jarray.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        list.remove(pos);

        JSONArray jsArray = new JSONArray(list);
        Log.e("updated_order", jsArray.toString());

        return jsArray;
    }

    /**
     * Rebuilds totalpr and totaltva from order_array and works out the fees for the order mode. It
     * updates the fee, VAT and total texts and, for deliveries, the minimum check on the order
     * button. Needs a non-null order_array.
     */
    public static void calculateTotal(String currency){
        totalpr=0.0;
        totaltva=0.0;

        if(order_array!=null && order_array.optJSONObject(0)!=null)
        Log.e("price", order_array.optJSONObject(0).toString());
        for(int i=0;i<order_array.length();i++){
            try {
                // A quantity of "", "0" or "1" counts the price once. Any other quantity
                // multiplies it, so "12.00" at "2" adds 24.0.
                if(!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")){
                    totalpr+=(Double.parseDouble(order_array.getJSONObject(i).optString("it_price"))*Integer.parseInt(order_array.getJSONObject(i).optString("it_quantity")));
                }
                else{
                    totalpr+=Double.parseDouble(order_array.getJSONObject(i).optString("it_price"));
                }



                // VAT is price times percent times quantity, so 12.00 at 7.7 percent twice gives
                // 1.848, rounded below to 1.85. An entry without a VAT value or a price adds none.
                if(!order_array.optJSONObject(i).optString("vat_percentage").equals("") && !order_array.optJSONObject(i).optString("it_price").equals("")){
                    if(!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")){
                        //vat percentage
                        totaltva+=((Double.parseDouble(order_array.getJSONObject(i).optString("it_price").trim())*(Double.parseDouble(order_array.getJSONObject(i).optString("vat_percentage").trim())*0.01))*Integer.parseInt(order_array.getJSONObject(i).optString("it_quantity")));
                    }
                    else{
                        totaltva+=((Double.parseDouble(order_array.getJSONObject(i).optString("it_price").trim())*(Double.parseDouble(order_array.getJSONObject(i).optString("vat_percentage").trim())*0.01)));
                    }
                }
            } catch (JSONException e) {
            }
        }

        Log.e("pre totl",totalpr+" ");

        // Card fees are the service fee, plus the gateway fee, plus the gateway percentage of the
        // items. For pre-orders the service fee is multiplied by the people count, and deliveries
        // add their charge. For example, 20.00 in items, fee 0.50, gateway 0.30 at 2.9 percent and
        // 3 people give 1.50 + 0.30 + 0.58 = 2.38. With preordercash "1" a delivery costs only its
        // charge, and other orders keep the fees from before.
        if(!preordercash.equals("1")){
            if(ordernow.equals("ordernow")){
                fees=(garvirex_fee*preorderpeople)+pgateway_fee+(totalpr*(pgateway_perc*0.01));
            }
            else{
                fees=garvirex_fee+pgateway_fee+(totalpr*(pgateway_perc*0.01));
            }

            if(delivery.equals("delivery")){
                //get delivery fee
                fees+=delivery_amount;
            }

        }
        else{
            if(delivery.equals("delivery")) {
                fees=delivery_amount;
        }

        }

        // Rounded to cents by Math.round(x * 100) / 100, so 2.384 becomes 2.38.
        totaltva=Math.round(totaltva*100)/100d;
        fees=Math.round(fees*100)/100d;
        mtotal=totalpr;
        DecimalFormat formater=new DecimalFormat("###,##0.00");

        // Pre-orders and deliveries show the fee and count it in totalpr, which mtotal copies for
        // the payment.
        if(delivery.equals("delivery") || ordernow.equals("ordernow")){
            totalpr += fees;
            mtotal=totalpr;
            if(currency.equals("USD")){
                transaction_fee.setText("$"+formater.format(fees)+" "+currency);
            }
            else {
                transaction_fee.setText(formater.format(fees)+" "+currency);
            }
        }

        // A delivery whose total, fees included, is below min_delivery disables the button and
        // shows the minimum, as with 18.00 against 20.00.
        if(delivery.equals("delivery")){
            //check if it's ok to proceed with order

            if(totalpr<min_delivery){
                slideorder_orderbtn.setText(GarviRex.getContext().getString(R.string.txt_minfee)+" "+formater.format(min_delivery)+" "+currency);
                slideorder_orderbtn.setEnabled(false);
                slideorder_orderbtn.setBackgroundResource(R.drawable.btn_proceed_disabled);
            }
            else{
                slideorder_orderbtn.setText(GarviRex.getContext().getString(R.string.btn_placeorder));
                slideorder_orderbtn.setEnabled(true);
                slideorder_orderbtn.setBackgroundResource(R.drawable.btn_proceed_active);
            }
        }


        // the fee comes off only where it was added above
        if(preordercash.equals("1") && (delivery.equals("delivery") || ordernow.equals("ordernow"))){
            totalpr=totalpr-fees;
        }

        if(currency.equals("USD")){
            expandialog_totalprice.setText("$"+ formater.format(totalpr)+" "+currency);
            tva.setText("$"+ formater.format(totaltva)+" "+currency);

        }
        else{
            expandialog_totalprice.setText(formater.format(totalpr)+" "+currency);
            tva.setText(formater.format(totaltva) + " " + currency);

        }

    }

    /**
     * Computes the item sum in a local totalpr, so the shared totalpr is untouched. It adds the
     * card fees when preordercash is not "1" and writes the result to the collapsed bar. Unlike
     * calculateTotal it leaves out the people count, the delivery charge and VAT, but it still
     * overwrites fees.
     */
    public static void calculateTotalPrev(String currency){
        Double totalpr=0.0;
        for(int i=0;i<order_array.length();i++){
            try {
                if(!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")){
                    totalpr+=(Double.parseDouble(order_array.getJSONObject(i).optString("it_price"))*Integer.parseInt(order_array.getJSONObject(i).optString("it_quantity")));
                }
                else{
                    totalpr+=Double.parseDouble(order_array.getJSONObject(i).optString("it_price"));
                }

            } catch (JSONException e) {
            }
        }

        DecimalFormat formater=new DecimalFormat("###,##0.00");

        if(!preordercash.equals("1")){
            fees=garvirex_fee+pgateway_fee+(totalpr*(0.01*pgateway_perc));
            fees=Math.round(fees*100)/100d;

            totalpr += fees;
        }
        if(currency.equals("USD")){
            slideorder_totalprice.setText(GarviRex.getContext().getString(R.string.pm_total)+" $" + formater.format(totalpr) + " " + currency);
        }
        else{
            slideorder_totalprice.setText(GarviRex.getContext().getString(R.string.pm_total)+" " + formater.format(totalpr)+" "+currency);
        }

    }
    
    /**
     * Closes the topmost layer according to UI_STATE. With "" it first collapses an open panel,
     * then removes an open customization screen. Only when both are closed does it ask about a
     * non-empty order or leave. The payment states step back one level per press:
     * "mMenuPaymentmethodfragbottom" to "mMenuPaymentmethodfrag" to "mMenuBottomopen" to "".
     */
    @Override
    public void onBackPressed() {
        if(UI_STATE.equals("")){
            /**
             * Here slide upper layout down
             * If nothing is down
             */

            if(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        }
        else if(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && !customizableview_active){
                // Leaving clears the stored order id unless Fragment_Nearby.hasPreordered is set,
                // so a pre-order keeps its id.
                Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID);
                if(order_array.length()>0){
                    openBackDialog(this);

                }
                else{
                    if(!Fragment_Nearby.hasPreordered){
                        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                    }

                    ordered_item_choices="";
                    ordered_item_price="";
                    ordereditem_vat="";
                    ordered_item_desc="";
                    ordered_item_lastchoice="";
                    ordered_item_name="";
                    ordererd_item_optionsprice=0.0;
                    ordered_item_singleoptionprice=0.0;
                    ordered_item_choices_multiple="";
                    ordered_item_selected_option="";
                    timer="";
                    delivery="";
                    ordernow="";


                    super.onBackPressed();
                }
        }
        else if(customizableview_active){
                customizableview_active=false;
                mContainer.removeView(view_customizable);
        }
        }
        else if(UI_STATE.equals("mMenuPaymentme")){
            // Clears FLAG_LAYOUT_NO_LIMITS, re-enables panel dragging and pops the fragment back
            // stack.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            mLayout.setTouchEnabled(true);
            UI_STATE="";
            getSupportFragmentManager().popBackStack();
        }
        else if(UI_STATE.equals("mMenuPaymentmethodfragbottom")){

            UI_STATE="mMenuPaymentmethodfrag";
            Fragment_AddCard.hideBottomDialog();
        }
        else if(UI_STATE.equals("mMenuPaymentmethodfrag")){
            UI_STATE="mMenuBottomopen";
            mLayout.setTouchEnabled(true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getSupportFragmentManager().popBackStack();
        }

        else if(UI_STATE.equals("mMenuBottomopen")){
            // Closes the bottom sheet. The blur fades out while the sheet slides down and the
            // dimmer fades. When the slide ends, both are hidden along with the sheet's buttons.
            removeBottomBluring();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            UI_STATE="";

            Animation animer= AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
            animer.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view_bottomloading.setVisibility(View.GONE);
                    mDimmer.setVisibility(View.GONE);
                    mLayout.setTouchEnabled(true);
                    if(bsimple_btn!=null){
                        helper_bsimplecontainer.setVisibility(View.GONE);
                        bsimple_btn.setVisibility(View.GONE);
                        bsimple_btn_cancel.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation alp=new AlphaAnimation(1.0F,0.0F);
            alp.setFillAfter(true);
            alp.setDuration(350);
            view_bottomloading.startAnimation(animer);
            mDimmer.startAnimation(alp);
        }
    }

    /**
     * Runs the pre-order payment with canprocedd already true, so payment is attempted even when
     * onPreExecute finds no card list. ExecutePayment then finds no card and sends nothing.
     */
    public void callPreorder(){
        doPreOrder act=new doPreOrder();
        act.canprocedd=true;
        act.execute(new String[0]);
    }

    /**
     * The delivery counterpart of callPreorder, with canprocedd preset the same way.
     */
    public void callDelivery(){
        doDeliveryOrder act=new doDeliveryOrder();
        act.canprocedd=true;
        act.execute(new String[0]);
    }

    //sends the preorder items to the server
    private void uploadPreOrder(){
        // URL arguments in order: company, timer, user, order id, pre-order type, people and cash
        // flag. They must match the placeholders of URL_SEND_PREORDER. A reply "true" posts handlR
        // after 500 ms, and any reply or error reopens the order button.
        String company_id=Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_COMPANY_ID);
        String user_id=Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_USER_ID);
        String order_unique_id=Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_ORDER_UNIQUEID);
        String url=String.format(Utils.URL_SEND_PREORDER, company_id, timer, user_id, order_unique_id, String.valueOf(preordertype).trim(), String.valueOf(preorderpeople).trim(), preordercash.trim());
        Log.e("url",url);

        final JSONObject final_order = new JSONObject();
        try {
            final_order.put("data", order_array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest jsonRequest = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                cansendorder=true;
                Log.e("preordersent fb",response);

                try {
                    if(new JSONObject(response).optString("response").equals("true")){
                        slideorder_orderbtn.setEnabled(true);
                        handl.postDelayed(handlR,500);
                    }
                    else{
                        slideorder_orderbtn.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    slideorder_orderbtn.setEnabled(true);
                    cansendorder=true;
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                slideorder_orderbtn.setEnabled(true);
                cansendorder=true;
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_order_array", final_order.toString());
                return params;
            }

        };

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);
    }

    /**
     * Reads the stored card list into mCardsArray. If it is not valid JSON, the exception is logged
     * and mCardsArray keeps its value (null until a list has been read).
     */
    private void readStoredCards() {
        try {
            mCardsArray = new JSONArray(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_CRD_CARDPARCEL));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Turns a stored card into a Stripe token and charges it. A token goes to chargePayment with
     * mtotal as text. A token error moves to the next card and tries again until every stored card
     * has failed once, then reports the error and reopens the button. With three cards and card 1
     * selected, cards 1, 2 and 0 are tried, and the third failure stops.
     */
    private void ExecutePayment(final String imei, final String ordernr, final String cpid, final String total, final String currency, final int type){
        JSONObject mypur=null;
        readStoredCards();

        if(!hastried){
            if(mCardsArray!=null){
                for(int i=0;i<mCardsArray.length();i++){
                    if(mCardsArray.optJSONObject(i).optString("selected").equals("1")){
                        mypur=mCardsArray.optJSONObject(i);
                        totrycard=i;
                    }
                }
            }
        }
        else{
            if(mCardsArray!=null){
                mypur=mCardsArray.optJSONObject(totrycard);
            }
        }

        if(mypur!=null){
            // month and year must parse as whole numbers. Number, expiry and cvv are trimmed
            // before the card is built.
            Card card = new Card(
                    mypur.optString("cardnr").trim(),
                    Integer.valueOf(Integer.parseInt(mypur.optString("month").trim())),
                    Integer.valueOf(Integer.parseInt(mypur.optString("year").trim())),
                    mypur.optString("cvv").trim()
            );
            card.setCurrency("chf");
            card.setName(mypur.optString("cardholdername"));

            Stripe stripe = new Stripe(this.getApplicationContext(), this.getString(R.string.txt_stripkey));
            stripe.createToken(
                    card,
                    this.getString(R.string.txt_stripkey),
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            String tok=token.getId();
                            triedcards=0;
                            chargePayment(tok,imei,ordernr,cpid, String.valueOf(mtotal),currency,type);
                        }

                        public void onError(Exception error) {
                            Log.d("Stripe", error.getLocalizedMessage());
                            //retry with the next stored card, until each stored card has failed once
                            doTryCard();
                            if(++triedcards<mCardsArray.length()){
                                ExecutePayment(imei,ordernr,cpid,total,currency,type);
                            }
                            else{
                                triedcards=0;
                                cansendorder=true;
                                slideorder_orderbtn.setEnabled(true);
                                updateBottomDialog(getString(R.string.txt_transactionerrortitle),getString(R.string.txt_transactionerror),R.drawable.ic_transaction_e,false,3,type);
                            }
                        }
                    }
            );
        }
    }


    // stored cards that have failed in a row in the current payment
    private int triedcards = 0;

    /**
     * Marks that a card has failed and moves totrycard to the next card, wrapping to 0 after the
     * last one, so with 3 cards index 2 goes to 0.
     */
    private void doTryCard(){
        hastried=true;
        totrycard++;
        if(totrycard>mCardsArray.length()-1){
            totrycard=0;
        }

    }

    /**
     * Posts the charge for the token as payment_info. Type 1 is sent as PRE_ORDER and 2 as
     * DELIVERY; any other value sends an empty type. Reply "1" finishes the sheet and then
     * uploads. Reply "2" opens the add-card state. Any other reply shows an error and moves to the
     * next card.
     */
    private void chargePayment(String token,String uniqueid,String ordername,String companyid,String total,String currency,final int t){
        JSONObject final_order = new JSONObject();

        try {
            String mytype="";
            if(t==1){
                mytype="PRE_ORDER";
            }
            else if(t==2){
                mytype="DELIVERY";
            }

            DecimalFormat formater=new DecimalFormat("###,##0.00");
            JSONObject obj=new JSONObject();
            // DecimalFormat prints two decimals here, so dropping the separators gives the amount
            // in hundredths, so 21.38 becomes "2138". The gateway fee is rounded to hundredths
            // too: 0.30 plus 2.9 percent of 20.00 gives 88.
            obj.put("amount", formater.format(totalpr).replace(",", "").replace(".", ""));
            obj.put("netAmount", formater.format((totalpr-fees)).replace(",", "").replace(".", ""));
            obj.put("method", "charge");
            obj.put("description","garviRex Payment");
            obj.put("source",token);
            obj.put("currency", currency.toLowerCase());
            obj.put("vat_value", totaltva);
            obj.put("payment_gateway_fees", String.valueOf(Math.round((pgateway_fee+(totalpr*(0.01*pgateway_perc)))*100)));
            obj.put("transaction_type",mytype);
            obj.put("garvirex_fees",String.valueOf(Math.round(garvirex_fee*100)));
            obj.put("uniqueid",uniqueid);
            obj.put("orderNr", ordername);
            obj.put("company_uniqueid",companyid);
            Log.e("transaction amount",formater.format(totalpr).replace(",", "").replace(".", ""));
            final_order.put("data",obj);


        } catch (JSONException e) {
            e.printStackTrace();
        }



        String url=Utils.URL_MAIN_SCRIPTS + "fintech/stripe/pay.php";
        StringRequest jsonRequest = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("transaction resp",response);

                try {
                    JSONObject resp=new JSONObject(response);
                    if(resp.optString("response").equals("1")){
                        //success
                        updateBottomDialog(getString(R.string.txt_paymentsuccesstitle),getString(R.string.txt_psuccessmessage),R.drawable.ic_transaction_s,true,1,t);

                    }
                    else if(resp.optString("response").equals("2")){
                        //insufficientfunds
                        updateBottomDialog(getString(R.string.txt_insufficientfundstitle),getString(R.string.txt_insufficienttxt),R.drawable.ic_transaction_nf,false,2,t);

                    }
                    else{
                        doTryCard();
                        cansendorder=true;
                        slideorder_orderbtn.setEnabled(true);
                        updateBottomDialog(getString(R.string.txt_transactionerrortitle),getString(R.string.txt_transactionerror),R.drawable.ic_transaction_e,false,3,t);

                    }

                    if(resp==null){
                        doTryCard();
                        cansendorder=true;
                        slideorder_orderbtn.setEnabled(true);
                        updateBottomDialog(getString(R.string.txt_transactionerrortitle),getString(R.string.txt_transactionerror),R.drawable.ic_transaction_e,false,3,t);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                    doTryCard();
                    cansendorder=true;
                    slideorder_orderbtn.setEnabled(true);
                    updateBottomDialog(getString(R.string.txt_transactionerrortitle),getString(R.string.txt_transactionerror),R.drawable.ic_transaction_e,false,3,t);

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                cansendorder=true;
                slideorder_orderbtn.setEnabled(true);
                doTryCard();
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("payment_info", final_order.toString());
                return params;
            }

        };
        // One attempt with a 10 s timeout, so Volley never posts the charge a second time by
        // retrying.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);

    }

    /**
     * Card payment for a delivery. onPreExecute shows the loading sheet and reads the cards.
     * doInBackground runs ExecutePayment with type 2 on a worker thread, which only starts the
     * asynchronous token call. The device id, currency, company and delivery id are read from
     * preferences when the task is created.
     */
    private class doDeliveryOrder extends AsyncTask<String, String, String> {
        String imei = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID);
        String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
        String cpid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_ID);
        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID);
        /**
         * Check before hand if it can proceed to order placement!
         **/
        public boolean canprocedd = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ordercanclick = false;
            slideorder_orderbtn.setText(R.string.txt_loading);
            slideorder_orderloading.setVisibility(View.VISIBLE);

            launch_type_forcard = "menu_del";

            showBottomDialog(getString(R.string.txt_loadingtitletitle), getString(R.string.loadingtitle), R.drawable.ic_transaction_e, false, 4, 1);

            // the stored cards are read again, so a card added from this sheet is used
            readStoredCards();
            if (mCardsArray != null) {
                canprocedd = true;
            } else {
                updateBottomDialog(getString(R.string.txt_nocardtitle),
                        getString(R.string.txt_nocardtxt), R.drawable.ic_transaction_nf,
                        false, 2, 1);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            if (canprocedd) {
                ExecutePayment(imei, ordernr, cpid, String.valueOf(mtotal), currency, 2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Sets the bottom sheet's helper space to the _50sdp height.
     */
    private void showBottomNavHelper(Context context) {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) helper_bottomdialog.getLayoutParams();
        mParams.height = (int) context.getResources().getDimension(R.dimen._50sdp);
        helper_bottomdialog.setLayoutParams(mParams);
    }

    /**
     * Turns the open bottom sheet into a result. res 2 makes it taller with cancel and add-card
     * buttons and keeps it open. res 4 keeps it open. Any other res closes it after 1500 ms, and
     * with canproceed then uploads the pre-order for type 1 or the delivery for type 2.
     */
    private void updateBottomDialog(String title, String message, int imgresource, boolean canproceed, int res, final int type) {

        viewdialog_image.setImageResource(imgresource);
        viewdialog_image.setAlpha(1.0f);

        bsimple_loading.setVisibility(View.GONE);

        mLoadingMessage.setText(message);
        mLoadingTitle.setText(title);

        if (res == 2) {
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
                            // ACTION BUTTON DOWN
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());

                            bsimple_btn_cancel.startAnimation(anim);
                            break;
                        case MotionEvent.ACTION_UP:

                            removeBottomBluring();
                            UI_STATE = "";
                            // Resets UI_STATE and the window layout flag so the screen leaves the
                            // open-dialog state, and the order button so the order can be placed again.
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                            ordercanclick = true;
                            cansendorder = true;
                            slideorder_orderbtn.setEnabled(true);
                            slideorder_orderloading.setVisibility(View.GONE);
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
                            // ACTION BUTTON DOWN
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());

                            bsimple_btn.startAnimation(anim);
                            break;
                        case MotionEvent.ACTION_UP:
                            /**
                             * CLEAR THE STURFF
                             **/

                            mLayout.setTouchEnabled(false);

                            // The add-card button shrinks the sheet back to its loading state.
                            // After 500 ms it adds Fragment_AddCard with launch_type_forcard as
                            // its "type", and restores the add-card state of the sheet underneath.
                            final RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bsimple_container.getLayoutParams();
                            mParams.height = (int) getApplicationContext().getResources().getDimension(R.dimen._160sdp);
                            bsimple_container.setLayoutParams(mParams);

                            bsimple_btn.setVisibility(View.GONE);
                            bsimple_btn_cancel.setVisibility(View.GONE);
                            helper_bsimplecontainer.setVisibility(View.GONE);
                            showBottomDialog(getString(R.string.txt_loadingtitletitle), getString(R.string.loadingtitle), R.drawable.ic_transaction_e, false, 4, 1);


                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Fragment_AddCard frag = new Fragment_AddCard();

                                    Bundle bnd = new Bundle();

                                    if (launch_type_forcard != null) {
                                        bnd.putString("type", launch_type_forcard);
                                    } else {
                                        bnd.putString("type", "");
                                    }

                                    frag.setArguments(bnd);

                                    getSupportFragmentManager().beginTransaction().add(R.id.slide_fragcontainer, frag).addToBackStack(null).commit();
                                    updateBottomDialog(getString(R.string.txt_insufficientfundstitle),
                                            getString(R.string.txt_insufficienttxt),
                                            R.drawable.ic_transaction_nf,
                                            false, 2, type);

                                }
                            }, 500);

                            break;
                    }
                    return true;
                }
            });

        } else {
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bsimple_container.getLayoutParams();
            mParams.height = (int) getApplicationContext().getResources().getDimension(R.dimen._160sdp);
            bsimple_container.setLayoutParams(mParams);

            bsimple_btn.setVisibility(View.GONE);
            helper_bsimplecontainer.setVisibility(View.GONE);
            bsimple_btn_cancel.setVisibility(View.GONE);

        }

        if (res != 2) {
            if (res != 4) {
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeBottomBluring();

                        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                view_bottomloading.setVisibility(View.GONE);
                                mDimmer.setVisibility(View.GONE);

                                mLayout.setTouchEnabled(true);
                                if (bsimple_btn != null) {
                                    bsimple_btn.setVisibility(View.GONE);
                                }

                                // canproceed is true only after a successful charge, so the upload
                                // follows both the payment and the sheet's closing animation.
                                if (canproceed) {
                                    if (type == 1) {
                                        uploadPreOrder();
                                    } else if (type == 2) {
                                        uploadDeliveryOrder();
                                    }
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        AlphaAnimation alp = new AlphaAnimation(1.0f, 0.0f);
                        alp.setFillAfter(true);
                        alp.setDuration(350);

                        view_bottomloading.startAnimation(anim);
                        mDimmer.startAnimation(alp);
                    }
                }, 1500);
            }
        }
    }

    /**
     * Slides the sheet down and fades the dimmer. When the slide ends it hides both, returns the
     * sheet to its _160sdp height, hides its buttons and re-enables panel dragging.
     */
    private void hideBottomDialog() {
        Animation animer = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
        animer.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_bottomloading.setVisibility(View.GONE);
                mDimmer.setVisibility(View.GONE);

                RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bsimple_container.getLayoutParams();
                mParams.height = (int) getResources().getDimension(R.dimen._160sdp);
                bsimple_container.setLayoutParams(mParams);

                bsimple_btn.setVisibility(View.GONE);
                helper_bsimplecontainer.setVisibility(View.GONE);
                bsimple_btn_cancel.setVisibility(View.GONE);

                mLayout.setTouchEnabled(true);
                if (bsimple_btn != null) {
                    bsimple_btn.setVisibility(View.GONE);
                    helper_bsimplecontainer.setVisibility(View.GONE);
                    bsimple_btn_cancel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation alp = new AlphaAnimation(1.0f, 0.0f);
        alp.setFillAfter(true);
        alp.setDuration(350);

        view_bottomloading.startAnimation(animer);
        mDimmer.startAnimation(alp);
    }

    /**
     * Opens the bottom sheet. It sets UI_STATE to "mMenuBottomopen" so the back key closes the
     * sheet, stops panel dragging, shows the spinner for res 4 or the image otherwise, and blurs
     * the receipt behind it.
     */
    private void showBottomDialog(String title, String message, int imgresource, boolean canproceed, int res, int type) {
        if (ordernow.equals("ordernow") || delivery.equals("delivery")) {
            slideorder_orderbtn.setText(R.string.txt_payandorde);
        }
        UI_STATE = "mMenuBottomopen";
        view_bottomloading.setVisibility(View.VISIBLE);
        // An empty click listener makes the background clickable, so it takes the clicks and they
        // do not reach the panel beneath.
        view_bottombghelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        mLayout.setTouchEnabled(false);

        if (res != 4) {
            viewdialog_image.setImageResource(imgresource);
            viewdialog_image.setAlpha(1.0f);
            bsimple_loading.setVisibility(View.GONE);

        } else {
            viewdialog_image.setAlpha(0.0f);
            bsimple_loading.setVisibility(View.VISIBLE);
        }

        mLoadingMessage.setText(message);
        mLoadingTitle.setText(title);
        doBottomBluring();
    }

    /**
     * Blurs the receipt panel by halving it on each side and then applying BITMAP_SCALE in blur().
     * For example, 1080 by 600 becomes 540 by 300 and then 173 by 96. Blur and dimmer fade in
     * together over 350 ms. initial_blur is shared with doBluring, so whichever runs later
     * replaces the bitmap held in that field.
     */
    private void doBottomBluring() {
        initial_blur = getBottomScreenshot();
        initial_blur = Bitmap.createScaledBitmap(initial_blur, initial_blur.getWidth() / 2, initial_blur.getHeight() / 2, false);
        initial_blur = blur(GarviRex.getContext(), initial_blur);

        blur_bottom_holder.setVisibility(View.VISIBLE);
        mDimmer.setVisibility(View.VISIBLE);

        blur_bottom_holder.setImageBitmap(initial_blur);

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(350);

        mDimmer.startAnimation(anim);
        blur_bottom_holder.startAnimation(anim);
    }

    /**
     * Fades the dimmer and the blur together over 350 ms using one animation object, and clears
     * the blur bitmap when the fade ends.
     */
    private void removeBottomBluring() {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blur_bottom_holder.setImageBitmap(null);
                mDimmer.setVisibility(View.GONE);
                blur_bottom_holder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mDimmer.startAnimation(anim);
        blur_bottom_holder.startAnimation(anim);
    }

    /**
     * Returns the drawing cache of the receipt's drag view, enabling the cache on first use.
     */
    private Bitmap getBottomScreenshot() {
        receiptdrag.setDrawingCacheEnabled(true);
        receiptdrag.buildDrawingCache();
        return receiptdrag.getDrawingCache();
    }

    /**
     * Rounds to the given number of decimals through a long. For example, 1.2367 at 2 places gives
     * 123.67, then 124, then 1.24.
     */
    public static double round(double value, int places) {
        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);
        return (double) tmp / factor;

    }

    /**
     * Card payment for a pre-order, with the same steps as doDeliveryOrder but with type 1 and the
     * stored order id.
     */
    public class doPreOrder extends AsyncTask<String, String, String> {
        String imei = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID);
        String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
        String cpid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_ID);
        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
        public boolean canprocedd = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ordercanclick = false;

            slideorder_orderbtn.setText(R.string.txt_loading);
            slideorder_orderbtn.setEnabled(false);
            slideorder_orderloading.setVisibility(View.VISIBLE);

            launch_type_forcard = "menu_pre";


            showBottomDialog(getString(R.string.txt_loadingtitletitle), getString(R.string.loadingtitle), R.drawable.ic_transaction_e, false, 4, 1);

            // the stored cards are read again, so a card added from this sheet is used
            readStoredCards();
            if (mCardsArray != null) {
                canprocedd = true;
            } else {
                updateBottomDialog(getString(R.string.txt_nocardtitle),
                        getString(R.string.txt_insufficienttxt), R.drawable.ic_transaction_nf,
                        false, 2, 1);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            if (canprocedd) {
                ExecutePayment(imei, ordernr, cpid, String.valueOf(mtotal), currency, 1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Translates one text into the system language on a worker thread and puts the result into a
     * view by text replacement. The result passes through the static translated field, which all
     * tasks share.
     */
    private static class doTranslation extends AsyncTask<String, String, String> {

        TextView viewer;
        Context mctx;
        String remaining;
        String input;

        protected doTranslation(Context ctx, TextView view, String remaining) {
            viewer = view;
            mctx = ctx;
            this.remaining = remaining;
        }

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         */
        protected String doInBackground(String... strings) {
            // input is kept in a field so that onPostExecute can find the original text in the
            // view.
            input = strings[0];

            try {
                // A new client is built on every call. Failures in detection or translation fall
                // to the catch and return the input unchanged.
                Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_API_KEY")
                        .build().getService();
                Detection detection = translate.detect(input);
                String detectedLanguage = detection.getLanguage();

                Log.e("translate input", input);

                // When no language is detected, the language of the context's locale is used.
                if (detectedLanguage == null || detectedLanguage.equals("")) {
                    Locale current = mctx.getResources().getConfiguration().locale;
                    detectedLanguage = current.getLanguage();

                }

                // Text already in the system language is returned as it is. Blank text is not
                // sent, so translated keeps the value from the previous task.
                if (detectedLanguage.equals(Resources.getSystem().getConfiguration().locale.getLanguage())) {
                    translated = input;
                } else {
                    if (!input.trim().equals("")) {
                        Translate.TranslateOption[] options = new Translate.TranslateOption[2];
                        options[0] = Translate.TranslateOption.sourceLanguage(detectedLanguage);
                        options[1] = Translate.TranslateOption.targetLanguage(Resources.getSystem().getConfiguration().locale.getLanguage());

                        Translation translation = translate.translate(input, options);
                        translated = translation.getTranslatedText();
                    }
                }
            } catch (Exception e) {
                // a failed call keeps the untranslated text
                e.printStackTrace();
                return input;
            }
            return translated;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Any non-empty result replaces remaining plus the untranslated input in the view text.
            if (!s.equals("") || s.equals(" ")) {
                // Example: with remaining "\n» " and input "Pizza: Large", the text "\n» Pizza:
                // Large" becomes "\n» " plus the translation. If the view no longer holds that
                // text, nothing changes.
                viewer.setText(viewer.getText().toString().replace(remaining + input, remaining + s));
            }
        }

    }
}
