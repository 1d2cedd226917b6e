package co.garvirex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.adapters.Adapter_CustomizableList;
import co.garvirex.adapters.Adapter_CustomizableOptions;
import co.garvirex.adapters.Adapter_CustomizableOptions_MultiSelection;
import co.garvirex.adapters.Adapter_OrderDialog;
import co.garvirex.adapters.MenuFragAdapter;
import co.garvirex.customviews.GarviRex_Progress;
import co.garvirex.customviews.MySwitch;
import co.garvirex.customviews.SlidingUpPanelLayout;
import co.garvirex.items.MyScanView;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields here are static, so every instance of this activity shares them and they keep their
 * values after the activity is recreated, for as long as the process lives; per-screen state has
 * to be reset by hand.
 */
public class MenuActivity extends FragmentActivity {
    //Image Blurring utility
    private static final float BLUR_RADIUS = 12.2f;
    /**
     * Scale factor for the bitmap to be blurred; for example, a 1000×500 source times 0.32 gives
     * 320×160.
     */
    private static final float BITMAP_SCALE = 0.32f;

    /**
     * These public static lists start out null and stay null until something assigns them.
     */
    public static ArrayList<JSONObject> mData;
    public static ArrayList<JSONObject> mPagedata;


    static Bitmap bitmap_scaledown;
    static Bitmap initial_blur;


    //Layout containing sliding up information panel
    View sl_panel;
    public static SlidingUpPanelLayout mLayout;


    // Declaring Your View and Variables
    ViewPager mPager;
    TabLayout mPagerTabs;
    public static ArrayList<JSONObject> mCurrentItems;
    MenuFragAdapter mAdapter;

    RelativeLayout navhelper;
    static RelativeLayout mContainer;
    static ImageView bghelper;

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
     * This flag is static, so the toolbar's open state carries over into the next instance of the
     * activity.
     */
    static boolean toolbar_isOpen = false;
    static TextView actionbar_title;

    ImageView view_bottombghelper;
    View view_bottomloading;
    static MyScanView slideorder_orderloading;

    static TextView slideorder_totalprice,slideorder_orderbtn,slideorderbtn_fees;
    private static TextView expandialog_totalprice;
    static TextView slideorder_viewo;

    static Animation bounce_scale;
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

    /**
     * This starts as an empty JSONObject rather than null, so it can be read before anything has
     * been stored in it.
     */
    static JSONObject f = new JSONObject();
    private static String ordered_item_id="";
    private static String ordered_item_id_id="";
    private static String ordered_item_selected_option="";
    /**
     * The boxed Doubles start at 0.0 so that arithmetic on them can unbox without a null;
     * assigning null to any of them makes the next unboxing throw.
     */
    private static Double ordered_item_singleoptionprice = 0.0;
    private static Double ordererd_item_optionsprice=0.0;

    private static Double mtotal = 0.0;
    static ArrayList<JSONObject> mCustomizableOptions;
    /**
     * This has no initializer, so it is null until assigned, and string concatenation would turn
     * it into the text "null".
     */
    private static String temp_selection;
    static TextView mCustomizable_totalpr;
    static GarviRex_Progress mCustomizable_Prg;
    /**
     * This stays set across activity instances unless it is cleared explicitly.
     */
    static boolean order_hasbeensent = false;

    static View view_customizable;
    static int clicked_customizable;
    static String clicked_multiornot;
    private static String translated_desc;


    // ------ this is for order management --------
    private static String ordered_item_price;
    public static String ordered_item_choices;
    private static String ordered_last_customized_option;

    static JSONObject ordered_obj_choices = new JSONObject();
    static JSONObject ordered_obj_singleoption_prices = new JSONObject();

    static JSONObject ordered_obj_personalizablelist = new JSONObject();
    private static String ordered_item_lastchoice;

    static TextView transaction_hint;

    // ------ end this is for order management --------

    static RecyclerView mCustomizableList;
    RecyclerView orderv;
    static ArrayList<JSONObject> mCustomizableData;
    static ArrayList<JSONObject> mOrderDialogData;
    static JSONObject order_obj;
    static JSONArray order_array;

    /**
     * This is read once, when the class is initialized, so a later change of the device locale is
     * not picked up while the process lives.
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
    public static String ordernow = "";
    /**
     * Pre-order defaults are type 1, one person and a cash amount of "0", which is stored as text.
     */
    public static int preordertype = 1;
    static int preorderpeople = 1;
    static String preordercash = "0";
    static Double min_delivery = 0.0;
    static Double delivery_amount = 0.0;
    /**
     * Primitive doubles, so they read as 0.0 until set and can never be null.
     */
    static double d_lat;
    static double d_long;

    static boolean toolbar_hasbeen = false;
    static boolean toolbar_istriangle = false;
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
    static String et = "", pn = "", app = "", add = "", translated = "";
    private static String timer = "";

    static ImageView customizable_backbtn;
    static TextView customizable_orderbtn;
    static double fees = 0;
    public static String UI_STATE = "";
    public static boolean visitor = false;

    /**
     * Each listener field holds one listener at a time, and assigning a new one replaces the
     * previous one for every instance.
     */
    static OnListCustomizableListener mCustomizableListener;

    public static interface OnListCustomizableListener {
        void onListCustomizableListener(JSONObject data);
    }

    static OnListOptionsListener mCustomizableOptionsListener;


    public static interface OnListOptionsListener {
        void onListOptionsListener(JSONObject data);
    }

    static OnListOptionsMultiListener mCustomizableOptionsMultiListener;


    public static interface OnListOptionsMultiListener {
        /**
         * The position is passed alongside the data for the multi-selection list.
         */
        void onListOptionsMultiListener(JSONObject data,int position);
    }


    static Double totalpr = 0.0;
    static Double totaltva = 0.0;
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
     * Cash is the preselected payment method, and card starts deselected.
     */
    private boolean cashselected = true;
    private boolean cardselected = false;

    private static String ordereditem_vat;
    JSONArray mCardsArray;
    /**
     * Both ordering gates start open, and because they are static a closed gate stays closed in
     * later instances until it is reset.
     */
    static boolean ordercanclick = true;

    private BroadcastReceiver mReceiver;
    Intent intent;
    boolean hastried = false;
    private  int totrycard = 0;
    String launch_type_forcard = "";
    private static boolean cansendorder = true;

    private TextView uis_message;




    static Adapter_OrderDialog mOrderDialog_Adapter;
    static OrderDialogListener mOrderDialogListener;


    public static interface OrderDialogListener {
        void onListOrderDialogListener(int data);
    }

    CountDownTimer mCtimer;

}
