/*
 * Runs the nearby-places map screen. onCreateView binds the layout and touch handlers, and
 * onMapReady sets up clustering and calls getPlaces. The getPlaces response fills mInitialData and
 * the marker lists, and once a location is known sortNearest fills mFilteredData, the list behind
 * the swipeable place cards. Tapping a card, a marker or a search result calls expandPager, which
 * fills the detail sheet and asks checkSession which order and delivery sessions are open;
 * doFiltering either narrows the search list or rebuilds the cards and clustered markers from
 * mInitialData. Many views, the map and the session flags are static, so static helpers such as
 * doBluring, removeExpanded and the notification banners act on the views bound by the latest
 * onCreateView.
 */
package co.garvirex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.OrderHereActivity;
import co.garvirex.OrderNowActivity;
import co.garvirex.R;
import co.garvirex.adapters.Adapter_ExpSearch;
import co.garvirex.adapters.Adapter_HorizontalFilters;
import co.garvirex.adapters.VerticalViewPager;
import co.garvirex.customviews.GarviRexFadedLayout;
import co.garvirex.customviews.GarviRexPickerView_Filters;
import co.garvirex.customviews.GarviRex_Progress;
import co.garvirex.customviews.XCheckbox;
import co.garvirex.items.CircularTransformation;
import co.garvirex.items.GarviRexBearing;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.MyScanView;
import co.garvirex.items.NearbyMarkers;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, sensor, Play services connection and fused location callbacks itself, so the
 * same object is passed to getMapAsync, the sensor manager, the location client and
 * requestLocationUpdates.
 */
public class Fragment_Nearby extends Fragment implements OnMapReadyCallback, SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Zoom used whenever the camera centres on the user: getMyLocation, the my-location button,
     * the settings check in displayLocationSettingsRequest and updateCamera.
     */
    private static final float myLocZoomFloat = 15.2f;
    /**
     * Tilt applied only by updateCamera when it snaps the camera to the user.
     */
    private final float myLocTiltFloat = 18.0f;
    private GarviRex_Progress mNearby_anim;
    private TextView mNearby_animhint;
    private RelativeLayout mNearby_Loading;
    LayoutInflater mInflater;
    View view;

    // FILTERS.
    private RelativeLayout mFilterBottomHelper, mFilterContainer;
    private ImageView mFilterBgHelper;
    private GarviRexFadedLayout mFilterFadedLayout;
    /**
     * mFilterPicker and mFilterView are static because closeFilterDialog is static and slides and
     * hides them without an instance.
     */
    private static GarviRexPickerView_Filters mFilterPicker;
    private static View mFilterView;
    View viewMap;
    MapView mMapView;
    private SupportMapFragment mapFragment;

    static ImageView view_bottombghelper;
    /**
     * Shared map handle, null until onMapReady runs; static methods such as doBluring, revealCam
     * and displayLocationSettingsRequest read it directly, so they depend on the map having
     * loaded.
     */
    public static GoogleMap googleMap;
    private static ImageView bg_search;
    private ImageView emptybg, emptylogo, mMyLocbtn, mSettingsbtn, mFilterBtn;
    private RelativeLayout list_search_bg;

    /**
     * container_serach, view_search and bg_search are static because removeSearch is static and
     * animates them.
     */
    private static LinearLayout container_serach;
    private static RelativeLayout mContainer;
    private static View view_search;
    /**
     * Set to true by both buttons of the no-GPS dialog, whichever the user picks.
     */
    static boolean grantedLoc = false;
    private GarviRexFadedLayout mFadedLayout;
    private RecyclerView list_search, list_filter;
    private ImageView search_back;
    /**
     * The banner views are static so doPreorderNotification, doDeliveryNotification and the hide
     * methods can reach the views bound by the latest onCreateView.
     */
    public static TextView notif_preorderfield_timer, notif_preorderfield_title, notif_preorderfield_desc, notif_preorderfield_total;
    private static boolean clickedmnd = false;
    public static RelativeLayout notif_preorder;
    public static TextView notif_deliveryfield_timer,notif_deliveryfield_title,notif_deliveryfield_desc,notif_deliveryfield_total;
    public static RelativeLayout notif_delivery;
    private EditText field_search;
    Adapter_ExpSearch mSearchAdap;
    Adapter_HorizontalFilters mFilterAdap;
    /**
     * Holds the downscaled, blurred map snapshot that doBluring shows in blur_holder;
     * removeBluring clears the holder's image when its fade ends.
     */
    static Bitmap bitmap_scaledown,initial_blur;
    static  ImageView blur_holder;
    ImageView bg_dimmer;

    public static CameraPosition cameraPosition;

    /**
     * vexp_topcontainer and view_expanded are static because removeExpanded animates them without
     * an instance.
     */
    private static RelativeLayout vexp_topcontainer;
    static View view_bottomloading;
    static View view_expanded;

    /**
     * blur() shrinks each side of its input to this fraction before blurring, on top of the
     * one-third reduction doBluring already applied.
     */
    private static final float BITMAP_SCALE = 0.5f;
    /**
     * Radius handed to ScriptIntrinsicBlur, which accepts values above 0 and up to 25.
     */
    private static final float BLUR_RADIUS = 10.2f;

    float mDeclination;
    private GarviRexBearing mGarviRexBearing;
    private SensorManager mSensorManager;
    private float[] mRotationMatrix=new float[16];
    /**
     * mapIsAvailable turns true in onMapReady and gates updateCamera; canAutoRotate is cleared by
     * a card drag or a map tap.
     */
    boolean mapIsAvailable=false, canAutoRotate=true;

    private List<String> mFilteringDataString;
    private ArrayList<String> mFilterList;

    /**
     * Set by checkSession from the server and read by expandPager and both order buttons to choose
     * between resuming a running order and starting a new one.
     */
    public static boolean hasPreordered = false, hasDelivery = false;
    /**
     * Results shown in the search list; mSearchAdap holds this same list, so doFiltering clears
     * and refills it in place rather than replacing it.
     */
    private ArrayList<JSONObject> mFilteredSearch;

    /**
     * Request code for the location permission prompts; requestPermissions is called with the
     * activity, so the answer arrives in the host activity's permission callback.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    RelativeLayout vexp_tables;
    TextView vexp_tablestxt;
    /**
     * Static so hidePlacesCards and showPlacesCards can slide it without an instance.
     */
    static ViewPager mPager;
    PagAdap mPagAdap;

    /**
     * Static so a newly shown banner can cancel the countdown started by an earlier call.
     */
    static CountDownTimer mDeliveryTimer, mPreorderTimer;

    /**
     * Each flag is set true on every tick of its countdown and false when that countdown finishes.
     */
    static boolean isRunningPreorder = false, isRunningDelivery = false;
    /**
     * Places behind the cards, nearest first. doFiltering swaps in a new list object, so anything
     * still holding the old reference, such as the adapter built in onCreateView, stops seeing its
     * changes.
     */
    private ArrayList<JSONObject> mFilteredData;
    /**
     * Markers handed to plotMarkersCollapse; getPlaces puts the same instances here and in mData,
     * while doFiltering adds separate copies to each.
     */
    private ArrayList<NearbyMarkers> mMyMarkersArray = new ArrayList<>();
    /**
     * Every place from getPlaces with both coordinates. Filtering reads from it and never removes
     * entries, so each filter starts again from the full set; sortNearest reorders it nearest
     * first.
     */
    private ArrayList<JSONObject> mInitialData;

    public static Handler animCam;
    public static  Runnable animCamRunnable;
    public static  boolean animCamisRunning;

    private HashMap<Marker, NearbyMarkers> mMarkersHashMap;
    /**
     * Marker list filled alongside mMyMarkersArray; doFiltering clears and refills it for each
     * filter.
     */
    private ArrayList<NearbyMarkers> mData;

    /**
     * Created in onMapReady and null before that; plotMarkersCollapse checks it before adding
     * items.
     */
    private ClusterManager<NearbyMarkers> mClusterManager;
    GarviRexClusterRenderer mClusterRenderer;
    /**
     * True while the detail sheet is open; the system UI listener uses it to show or hide the
     * sheet's bottom spacer with the navigation bar.
     */
    static boolean isexpanded = false;

    /**
     * Latest location from the fused client, null until onConnected or onLocationChanged sets it;
     * sortNearest, the filter rebuild in doFiltering and updateCamera all read it without
     * checking.
     */
    Location mycurrentlocation;
    Marker currentMarker;

    RelativeLayout helper_bottomdialog, bsimple_container, helper_bsimplecontainer, hint_container, hint_settingsbtn,hint_filterbtn, hint_scannerbtn,hint_mndbtn;
    MyScanView bsimple_loading;
    TextView bsimple_btn, bsimple_btn_cancel, mLoadingMessage, mLoadingTitle;
    ImageView viewdialog_image, mPrg;

    String latit = "44.4302641";
    String longit = "26.0997052";
    /**
     * Camera zoom recorded on every camera move and read by shouldRenderAsCluster; it starts at 0
     * until the camera first moves.
     */
    float mycurrentzoom;
    LatLng cam_pos;

    String selected_cpid;
    private String minimum_delivery, deliveryfees,delivery_fee;
    /**
     * Set by the first map tap after the my-location button's delayed reset; while it is set,
     * further map taps skip the camera reset.
     */
    private boolean map_touched = false;
    /**
     * Category applied by the filter dialog's done button; it stays "delivery" until the picker
     * reports a pick.
     */
    String mFilterSelected = "delivery";


    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    OnFilterListener mFilterListener;
    OnSearchListener mSearchListener;
    Handler addhandler;
    Runnable addrunabble;
    private ImageView btn_search;
    /**
     * Tilt of 80 used for the card, cluster and marker camera moves.
     */
    private int mytilt = 80;
    RelativeLayout vexp_backbtn, vexp_bottomhelper, vexp_ordernow, vexp_datacontainer, bottom_helper;
    TextView vexp_placename, vexp_placedesc, vexp_placeinfo, vexp_placepn, vexp_nav_add, vexp_nav_status, vexp_ordernowtxt;
    ImageView vexp_mainimg, vexp_navbtn, btn_drag;
    ViewPager vexp_pager;
    /**
     * A value of 1 makes the preorder or delivery button react to touches; expandPager sets both
     * for each place it opens.
     */
    int vexp_ordernowactive,vexp_deliveryactive;

    Double clong,clat;
    private int tuto_height, tuto_widdth;

    /**
     * Binds the layout, builds the location client and the card pager, wires every touch handler,
     * then loads the filter names and may open the terms dialog; map setup continues in onMapReady
     * once getMapAsync delivers the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's layout parameters are not applied until the
        // fragment attaches the view.
        view = inflater.inflate(R.layout.fragment_nearby, null);
        mInflater = inflater;
        // The fragment object, with its lists and adapters, outlives configuration changes, while
        // onCreateView runs again and rebinds the views and static fields.
        setRetainInstance(true);
        // Asks for fine location when it is missing; the answer comes later, so onMapReady and
        // onConnected still check the permission themselves.
        checkLocationPermission();

        viewMap = view.findViewById(R.id.nearby_mapview);
        // The map lives in a child fragment of this layout; onPause, onResume and onLowMemory
        // forward to it.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mymapper);

        mPrg = (ImageView) view.findViewById(R.id.nearby_loadinglogo);
        emptybg = (ImageView) view.findViewById(R.id.item_sg_imgbg);
        emptylogo = (ImageView) view.findViewById(R.id.item_sg_emtpyicon);
        bg_dimmer = (ImageView) view.findViewById(R.id.nearby_hintdimmer);

        view_bottomloading = view.findViewById(R.id.explore_bdialog);
        view_bottombghelper = (ImageView) view.findViewById(R.id.bsimple_bloadingbill);
        bsimple_container = (RelativeLayout) view.findViewById(R.id.bsimple_container);
        helper_bsimplecontainer = (RelativeLayout) view.findViewById(R.id.bsimple_bottomcontainerbtn);
        bsimple_loading = (MyScanView) view.findViewById(R.id.bsimple_loading);
        viewdialog_image = (ImageView) view.findViewById(R.id.bsimple_img);
        mLoadingMessage = (TextView) view.findViewById(R.id.bsimple_message);
        mLoadingTitle = (TextView) view.findViewById(R.id.bsimple_title);
        helper_bottomdialog = (RelativeLayout) view.findViewById(R.id.bsimple_bottomhelper);

        hint_container = (RelativeLayout) view.findViewById(R.id.explorehint_hintcontainer);
        hint_settingsbtn = (RelativeLayout) view.findViewById(R.id.explorehint_settings);
        hint_filterbtn = (RelativeLayout) view.findViewById(R.id.explorehint_filters);
        hint_scannerbtn = (RelativeLayout) view.findViewById(R.id.explorehint_scanner);
        hint_mndbtn = (RelativeLayout) view.findViewById(R.id.explorehint_mnd);

        bsimple_btn_cancel = (TextView) view.findViewById(R.id.bsimple_bottomcancel);
        bsimple_btn = (TextView) view.findViewById(R.id.bsimple_bottombtn);

        mFadedLayout = (GarviRexFadedLayout) view.findViewById(R.id.nearby_fadedlayout);
        mContainer = (RelativeLayout) view.findViewById(R.id.nrb_container);
        view_expanded = view.findViewById(R.id.sg_viewexpanded);

        mFilterView = view.findViewById(R.id.nearby_filterview);
        mFilterPicker = (GarviRexPickerView_Filters) view.findViewById(R.id.bottomfilter_picker);
        mFilterContainer = (RelativeLayout) view.findViewById(R.id.bottomlfilter_container);
        mFilterBottomHelper = (RelativeLayout) view.findViewById(R.id.bottomfilter_bottomhelper);
        mFilterFadedLayout = (GarviRexFadedLayout) view.findViewById(R.id.bottomfilter_fadedlayout);
        mFilterBgHelper = (ImageView) view.findViewById(R.id.bottomfilter_bghelper);

        // These lists are handed to the adapters and the picker below, so they must exist before
        // those are built.
        mFilterList = new ArrayList<>();
        mFilteringDataString = new ArrayList<>();
        mFilteredSearch = new ArrayList<>();

        vexp_tables = (RelativeLayout) view.findViewById(R.id.vexp_tablesbtn);
        vexp_tablestxt = (TextView) view.findViewById(R.id.vexp_tablestxt);
        vexp_datacontainer = (RelativeLayout) view.findViewById(R.id.vexp_datacontainer);

        notif_delivery = (RelativeLayout) view.findViewById(R.id.endelivery_container);
        notif_preorder = (RelativeLayout) view.findViewById(R.id.enpreorder_container);

        notif_deliveryfield_title = (TextView) view.findViewById(R.id.endelivery_title);
        notif_deliveryfield_desc = (TextView) view.findViewById(R.id.endelivery_desc);
        notif_deliveryfield_timer = (TextView) view.findViewById(R.id.endelivery_timer);
        notif_deliveryfield_total = (TextView) view.findViewById(R.id.endelivery_total);

        notif_preorderfield_title = (TextView) view.findViewById(R.id.enpreorder_title);
        notif_preorderfield_desc = (TextView) view.findViewById(R.id.enpreorder_desc);
        notif_preorderfield_timer = (TextView) view.findViewById(R.id.enpreorder_timer);
        notif_preorderfield_total = (TextView) view.findViewById(R.id.enpreorder_total);


        mSettingsbtn = (ImageView) view.findViewById(R.id.nearby_settingsbtn);
        mFilterBtn = (ImageView) view.findViewById(R.id.nearby_filtersbtn);
        view_search = view.findViewById(R.id.nearby_searchview);
        field_search = (EditText) view.findViewById(R.id.nearby_searchfield);

        list_search = (RecyclerView) view.findViewById(R.id.nearby_searchlist);
        list_filter = (RecyclerView) view.findViewById(R.id.nearby_filterlist);
        bg_search = (ImageView) view.findViewById(R.id.search_bg);
        list_search_bg = (RelativeLayout) view.findViewById(R.id.nearby_searchlistbg);

        search_back = (ImageView) view.findViewById(R.id.search_backbtn);

        // Both listeners are created in onAttach, which runs before onCreateView, so the adapters
        // receive non-null callbacks.
        mSearchAdap = new Adapter_ExpSearch(mFilteredSearch, mSearchListener);
        mFilterAdap = new Adapter_HorizontalFilters(mFilterList, mFilterListener);
        container_serach = (LinearLayout) view.findViewById(R.id.search_container);

        // Built here but connected only in onResume; the connection result arrives in onConnected,
        // which reads the last known location.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        // Low-power updates about once a minute and no more often than every 30 seconds;
        // onConnected requests them only when no last location exists.
        mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER).setInterval(60 * 1000).setFastestInterval(30 * 1000);

        // Two of the four edges fade over 60 units each; the other two stay sharp.
        mFadedLayout.setFadeEdges(true, false, true, false);
        mFadedLayout.setFadeSizes(60, 0, 60, 0);

        btn_drag = (ImageView) view.findViewById(R.id.nearby_dragbtn);
        vexp_backbtn = (RelativeLayout) view.findViewById(R.id.vexp_backbtn);
        vexp_mainimg = (ImageView) view.findViewById(R.id.vexp_circularimg);
        vexp_topcontainer = (RelativeLayout) view.findViewById(R.id.vexp_imgcontainer);
        vexp_pager = (ViewPager) view.findViewById(R.id.vexp_mainpager);
        vexp_placename = (TextView) view.findViewById(R.id.vexp_placename);
        vexp_placedesc = (TextView) view.findViewById(R.id.vexp_placedesc);
        vexp_placeinfo = (TextView) view.findViewById(R.id.vexp_placein);
        bottom_helper = (RelativeLayout) view.findViewById(R.id.nearby_bottomhelper);
        vexp_bottomhelper = (RelativeLayout) view.findViewById(R.id.vexp_bottomhelper);

        // On API 21 and up, with an on-screen navigation bar, the bottom spacer grows to 40sdp so
        // the content clears the bar.
        if(hasnavbar() && Build.VERSION.SDK_INT>=21) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen._40sdp);
            bottom_helper.setLayoutParams(params);
        }

        vexp_placepn = (TextView) view.findViewById(R.id.vexp_placepn);
        vexp_nav_add = (TextView) view.findViewById(R.id.vexp_nav_address);
        vexp_nav_status = (TextView) view.findViewById(R.id.vexp_nav_status);
        vexp_navbtn = (ImageView) view.findViewById(R.id.vexp_nav_navbtn);
        vexp_ordernow = (RelativeLayout) view.findViewById(R.id.vexp_ordernowbtn);
        vexp_ordernowtxt = (TextView) view.findViewById(R.id.vexp_ordernowtxt);

        mPager = (ViewPager) view.findViewById(R.id.nearby_mainpager);
        blur_holder = (ImageView) view.findViewById(R.id.nearby_blurholder);

        mNearby_Loading = (RelativeLayout) view.findViewById(R.id.nearby_loadingcontainer);
        mNearby_animhint = (TextView) view.findViewById(R.id.nearby_prghint);

        // Lifting a finger on the drag handle switches the activity's main pager to its first
        // page; every touch event is consumed.
        btn_drag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:MainActivity.mPager.setCurrentItem(0);
                }

                return true;
            }
        });

        mNearby_anim = (GarviRex_Progress) view.findViewById(R.id.nearby_prg);
        // The loading animation keeps running until sortNearest or doFiltering finds places to
        // show or stops it.
        mNearby_anim.setVisibility(View.VISIBLE);
        mNearby_anim.start();

        mMyLocbtn = (ImageView) view.findViewById(R.id.nearby_mylocbtn);
        ImageView btnmnd = (ImageView) view.findViewById(R.id.nearby_mndbtn);
        btnmnd.setVisibility(View.VISIBLE);
        btnmnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(!clickedmnd)
                {
                    // Stays a single space when there is no map, no known location or no address
                    // for it.
                    String city = " ";
                    Geocoder coder = new Geocoder(getContext(), Locale.getDefault());

                    if (googleMap != null && mycurrentlocation != null)
                    {
                        try
                        {
                            // No address for the fix (null or empty) leaves the space.
                            List<Address> found = coder.getFromLocation(mycurrentlocation.getLatitude(), mycurrentlocation.getLongitude(), 1);
                            if (found != null && found.size() > 0)
                            {
                                city = found.get(0).getLocality();
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (mycurrentlocation != null)
                    {
                        // Stops a second tap from adding the screen twice. The flag is cleared only
                        // when removeBluring's fade ends; a tap without a fix opens nothing and
                        // leaves the button free.
                        clickedmnd = true;
                        Fragment_Explore_Mnd mFrag = new Fragment_Explore_Mnd();
                        Bundle bnd = new Bundle();
                        bnd.putString("city", city);
                        bnd.putString("lat", mycurrentlocation.getLatitude() + "");
                        bnd.putString("lng", mycurrentlocation.getLongitude() + "");
                        mFrag.setArguments(bnd);
                        // The cards slide away and the map is blurred before the new screen is
                        // added over nrb_container.
                        hidePlacesCards(getActivity());
                        doBluring();

                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nrb_container, mFrag).addToBackStack("").commit();
                    }
                }
            }
        });

        mMarkersHashMap = new HashMap<Marker, NearbyMarkers>();
        mData = new ArrayList<>();
        mInitialData  = new ArrayList<>();
        mFilteredData  = new ArrayList<>();

        try {
            // Prepares the maps library's bitmap factories before any marker icon is built; a
            // failure is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapFragment.getMapAsync(this);
        // This first adapter wraps the mFilteredData list that exists now; doFiltering later
        // builds another adapter over its replacement list.
        mPagAdap = new PagAdap(getActivity(), mFilteredData, mMyMarkersArray);
        mPager.setAdapter(mPagAdap);
        // Two pages on each side stay built, and with a negative margin of 52dp and clipping off,
        // neighbouring cards show at the edges.
        mPager.setOffscreenPageLimit(2);
        mPager.setClipChildren(false);
        final int margin = (int) TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
        mPager.setPageMargin(-margin);
        // Adds an elastic over-scroll effect when the user drags past either end of the cards.
        OverScrollDecoratorHelper.setUpOverScroll(mPager);


        // Keeps the camera in step with the card carousel.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Indexes mFilteredData directly, so the pager's adapter must be built over that
                // same list instance or positions drift apart.
                JSONObject placeobj = mFilteredData.get(position);

                LatLng coordinate = new LatLng(Double.parseDouble(placeobj.optString("cp_lat")), Double.parseDouble(placeobj.optString("cp_long")));
                CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 18.8f);
                // Flies to the selected place at zoom 18.8, bearing 0 and the mytilt tilt of 80.
                CameraPosition restoredCamera = new CameraPosition.Builder().target(new LatLng(Double.parseDouble(placeobj.optString("cp_lat")), Double.parseDouble(placeobj.optString("cp_long")))).zoom(18.8f).bearing(0.0f).tilt(mytilt).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(restoredCamera));
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                if (state == ViewPager.SCROLL_STATE_DRAGGING)
                {
                    // A card drag turns off auto-rotation and halts the bearing tracker so the
                    // camera is not turned while the user browses.
                    canAutoRotate = false;

                    if(mGarviRexBearing!=null)
                    {
                        mGarviRexBearing.stop();
                    }

                    // With a single card a drag never selects a new page, so onPageSelected never
                    // moves the camera; this zooms to the only place at 17.4 instead.
                    if(mFilteredData.size()==1)
                    {
                        JSONObject placeobj = mFilteredData.get(0);
                        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(placeobj.optString("cp_lat")), Double.parseDouble(placeobj.optString("cp_long"))), 17.4f);
                        googleMap.animateCamera(yourLocation);
                    }
                }
            }
        });

        mMyLocbtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch (ev.getAction())
                {
                    // Press only plays the bounce; the camera work waits for the release.
                    case MotionEvent.ACTION_DOWN:
                    {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        mMyLocbtn.startAnimation(anim);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {
                        if (googleMap != null)
                        {
                            // Prefers the map's own location layer; without it getMyLocation falls
                            // back to the fused location and does nothing if that is missing too.
                            if (googleMap.getMyLocation() != null)
                            {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude()), myLocZoomFloat);
                                googleMap.animateCamera(cameraUpdate);
                                cam_pos = new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);
                            }
                            else
                            {
                                getMyLocation();
                            }
                        }
                        else
                        {
                            getMyLocation();
                        }

                        // After 1.5 seconds the bearing tracker restarts and map_touched is
                        // cleared, so the next map tap may level the camera again.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // mGarviRexBearing is assigned later in onCreateView, but touches
                                // arrive only after onCreateView returns, so it is set here.
                                mGarviRexBearing.start();
                                map_touched = false;
                            }
                        }, 1500);
                    }
                }

                return true;
            }
        });

        vexp_ordernow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Only an active button animates or acts; expandPager sets the flag from
                        // the place's acc_preorders value and whether it is open.
                        if(vexp_ordernowactive==1)
                        {
                            BounceAnimate(vexp_ordernow);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if(vexp_ordernowactive==1)
                        {
                            // An empty user id asks the activity to obtain one and opens nothing
                            // on this tap.
                            if(MainActivity.user_id.equals(""))
                            {
                                ((MainActivity) getActivity()).getUserIDExterior();
                            }
                            else
                            {
                                // An open preorder session from checkSession goes straight to the
                                // running order; otherwise a new order screen with the place and
                                // user ids is stacked over nrb_container.
                                if(hasPreordered)
                                {
                                    Intent i = new Intent(getActivity(), OrderNowActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                    startActivity(i);
                                }
                                else
                                {
                                    Fragment_Ordernow orderfrag = new Fragment_Ordernow();
                                    Bundle bnd = new Bundle();
                                    bnd.putString("cpid", selected_cpid);
                                    bnd.putString("userid", MainActivity.user_id);
                                    orderfrag.setArguments(bnd);
                                    getFragmentManager().beginTransaction().add(R.id.nrb_container, orderfrag).addToBackStack(null).commit();
                                }
                            }
                        }
                        break;
                }

                return true;
            }
        });

        vexp_tables.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        if(vexp_deliveryactive==1)
                        {
                            BounceAnimate(vexp_tables);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if(vexp_deliveryactive==1)
                        {
                            // Without a user id only a connection-problem toast appears.
                            if(MainActivity.user_id.equals(""))
                            {
                                Utils.showToast(getString(R.string.alert_connectionprb));
                            }
                            else
                            {
                                // An open delivery session resumes it; otherwise UI_STATE becomes
                                // TABLES and the delivery screen starts with the place id and the
                                // minimum amount and fee that expandPager read from the place.
                                if(hasDelivery)
                                {
                                    Intent i = new Intent(getActivity(), OrderHereActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                    startActivity(i);
                                }
                                else
                                {
                                    MainActivity.UI_STATE = "TABLES";
                                    Intent in = new Intent(getActivity(), Fragment_Orderhere.class);
                                    in.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                    in.putExtra("cpid", selected_cpid);
                                    in.putExtra("minAmount", minimum_delivery);
                                    in.putExtra("deliveryAmount",delivery_fee);
                                    in.putExtra("userid", MainActivity.user_id);
                                    startActivity(in);
                                }
                            }
                        }
                        break;
                }

                return true;
            }
        });

        // Settings open over nrb_container with type explore and go on the back stack, so Back
        // returns here.
        mSettingsbtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent ev)
            {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(mSettingsbtn);
                        break;

                    case MotionEvent.ACTION_UP:
                        Fragment_Settings frg = new Fragment_Settings();
                        Bundle bnd = new Bundle();
                        bnd.putString("type", "explore");
                        frg.setArguments(bnd);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nrb_container, frg).addToBackStack("").commit();
                        break;
                }

                return true;
            }
        });
        // This button opens the search panel through doSearch.
        mFilterBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(mFilterBtn);
                        break;

                    case MotionEvent.ACTION_UP:
                        doSearch(getActivity());
                        break;
                }

                return true;
            }
        });


        // Must exist before onResume starts it and before onConnected or onLocationChanged hand it
        // a location.
        mGarviRexBearing=new GarviRexBearing(getActivity());
        // onResume registers and onPause unregisters this fragment as a rotation-vector listener
        // through it.
        mSensorManager=(SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // Fetches the filter names for the picker while the map is still loading.
        getFilterData();
        doTutorial();


        // Keeps the bottom spacer, the map padding and the sheet spacer in step as the system
        // navigation bar is shown or hidden.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // navigation bar is shown
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                {
                    if(hasnavbar() && Build.VERSION.SDK_INT>=21) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
                        params.height = (int) getResources().getDimension(R.dimen._40sdp);
                        bottom_helper.setLayoutParams(params);
                    }

                    // Same padding pair as onMapReady: 190sdp with the navigation bar shown,
                    // 150sdp with it hidden. Before the map is ready onMapReady sets it instead.
                    if(googleMap != null)
                    {
                        googleMap.setPadding(20,0,0, (int) getResources().getDimension(R.dimen._190sdp));
                    }

                    // An open sheet shows its own spacer only while the navigation bar is visible.
                    if(isexpanded)
                    {
                        vexp_bottomhelper.setVisibility(View.VISIBLE);
                    }
                }
                else
                {

                    // Hidden navigation bar: the spacer shrinks to 1sdp.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
                    params.height = (int) getResources().getDimension(R.dimen._1sdp);
                    bottom_helper.setLayoutParams(params);

                    if(googleMap != null)
                    {
                        googleMap.setPadding(20,0,0, (int) getResources().getDimension(R.dimen._150sdp));
                    }

                    if(isexpanded)
                    {
                        vexp_bottomhelper.setVisibility(View.GONE);
                    }

                }
            }
        });


        return view;
    }

    /**
     * Opens the terms dialog only while the preference under key AAaFtNoJb is empty; the hint tour
     * and the bottom-sheet buttons store "1" under that key.
     */
    private void doTutorial() {

        // Skipped when the fragment is no longer attached to an activity.
        if(getActivity() != null) {
            String terms = Utils.getStringFromPref(getActivity(), "AAaFtNoJb");

            if (terms.equals(""))
            {
                openTermsDialog();
            }
        }
    }

    /**
     * Builds the terms dialog with the terms page, a checkbox that enables the accept button, and,
     * when the dialog closes, the timed hint tour.
     */
    private void openTermsDialog()
    {
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_alertdialog_terms, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView title = (TextView) dialog.findViewById(R.id.termsdialog_title);
        WebView webview = (WebView) dialog.findViewById(R.id.termsdialog_webview);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.termsdialog_accept);
        RelativeLayout acceptcontainer = (RelativeLayout) dialog.findViewById(R.id.termsdialog_acceptcontainer);
        final XCheckbox check = (XCheckbox) dialog.findViewById(R.id.termsdialog_xbox);


        title.setText(getString(R.string.txt_termsandcond));
        // Loads the terms page from Utils.URL_TERMS into the embedded web view.
        webview.loadUrl(Utils.URL_TERMS);
        webview.getSettings().setJavaScriptEnabled(true);

        acceptcontainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_UP:

                        // Each release toggles the checkbox and switches the accept button between
                        // enabled, at full alpha in red, and disabled, at half alpha in grey.
                        if(!check.isChecked())
                        {
                            check.setChecked(true, true);
                            btn_done.setAlpha(1.0f);
                            btn_done.setTextColor(getActivity().getResources().getColor(R.color.light_red));
                            // A disabled view does not hand touches to its OnTouchListener, so the
                            // accept handler below runs only while the box is ticked.
                            btn_done.setEnabled(true);
                        }
                        else
                        {
                            check.setChecked(false, true);
                            btn_done.setAlpha(0.5f);
                            btn_done.setTextColor(getActivity().getResources().getColor(R.color.light_black_60));
                            btn_done.setEnabled(false);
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
                        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        btn_done.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Dismissing is the only way out, since the dialog is made non-cancelable
                        // below, and it starts the hint tour.
                        builder.dismiss();
                        break;
                }

                return true;
            }
        });

        // The tour: the hint layer fades in, then the filter, settings, scanner and btnmnd hints
        // each show for 4 seconds in turn, starting 0.45, 4.45, 8.45 and 12.45 seconds after
        // dismissal.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {


                hint_container.setVisibility(View.VISIBLE);
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(450);
                hint_container.startAnimation(anim);


                // Tapping the hint layer ends the tour early and stores "1", so doTutorial skips
                // the dialog next time; the pending timers still run, but their hints sit inside
                // the hidden layer.
                hint_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        hint_container.setVisibility(View.GONE);
                        Utils.storeInPref(getActivity(), "AAaFtNoJb", "1");

                    }
                });

                // Each timed step checks getActivity first, so nothing is shown once the fragment
                // has been detached.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(getActivity() != null) {
                            hint_filterbtn.setVisibility(View.VISIBLE);
                            final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_in);
                            anim.setDuration(450);
                            hint_filterbtn.startAnimation(anim);

                            // Hides this hint after 4 seconds, as the next one appears.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_out);
                                    anim.setDuration(450);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            hint_filterbtn.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    hint_filterbtn.startAnimation(anim);
                                }
                            }, 4000);
                        }
                    }
                },450);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(getActivity() != null) {
                            hint_settingsbtn.setVisibility(View.VISIBLE);
                            final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_in);
                            anim.setDuration(450);
                            hint_settingsbtn.startAnimation(anim);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_out);
                                    anim.setDuration(450);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            hint_settingsbtn.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    hint_settingsbtn.startAnimation(anim);
                                }
                            }, 4000);
                        }
                    }
                },450+4000);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(getActivity() != null) {
                            hint_scannerbtn.setVisibility(View.VISIBLE);
                            final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_in);
                            anim.setDuration(450);
                            hint_scannerbtn.startAnimation(anim);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_out);
                                    anim.setDuration(450);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            hint_scannerbtn.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    hint_scannerbtn.startAnimation(anim);
                                }
                            }, 4000);
                        }
                    }
                },450+8000);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {

                        if(getActivity() != null) {
                            hint_mndbtn.setVisibility(View.VISIBLE);
                            final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_in);
                            anim.setDuration(450);
                            hint_mndbtn.startAnimation(anim);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.reveal_out);
                                    anim.setDuration(450);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            hint_mndbtn.setVisibility(View.GONE);

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    hint_mndbtn.startAnimation(anim);

                                    // After the last hint the whole layer fades out and "1" is
                                    // stored, about 16.45 seconds after the dialog closed.
                                    Animation alphaer = new AlphaAnimation(1.0f, 0.0f);
                                    alphaer.setDuration(450);
                                    alphaer.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            hint_container.setVisibility(View.GONE);
                                            Utils.storeInPref(getActivity(), "AAaFtNoJb", "1");


                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    hint_container.startAnimation(alphaer);

                                }
                            }, 4000);
                        }
                    }
                },450+12000);
            }
        });

        // Back presses and outside taps cannot close it; only the accept button can.
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.getWindow().setDimAmount(0.4f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window setup shared by the dialogs here: 40% dim behind, a transparent window background
        // so the card's own shape shows, and the TapDialogTheme enter and exit animations.
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;

        builder.show();
    }

    /**
     * Shows a tutorial card; when it closes, the cards slide away and the add-payment bottom sheet
     * opens.
     */
    private void openSimpleDialog()
    {
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_alertdialog_explore_tutorial, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        View card = dialog.findViewById(R.id.simplexptutodialog_card);
        TextView title = (TextView) dialog.findViewById(R.id.simplexptutodialog_title);
        TextView message = (TextView) dialog.findViewById(R.id.simplexptutodialog_message);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.simplexptutodialog_donebtn);

        final ImageView img = (ImageView) dialog.findViewById(R.id.item_sg_img);
        ImageView logo = (ImageView) dialog.findViewById(R.id.item_sg_logo);
        TextView placename = (TextView) dialog.findViewById(R.id.item_sg_placename);
        TextView desc = (TextView) dialog.findViewById(R.id.item_sg_desc);

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        anim.setInterpolator(interpolator);
        card.startAnimation(anim);

        // Records the sample image's measured size in tuto_height and tuto_widdth at the first
        // pre-draw, then removes itself so it runs once.
        ViewTreeObserver vto = img.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                tuto_height = img.getMeasuredHeight();
                tuto_widdth = img.getMeasuredWidth();
                img.getViewTreeObserver().removeOnPreDrawListener(this);

                return true;
            }
        });

        // Loads the app's launcher logo into the sample card, cropped to a circle.
        Picasso.with(getActivity()).load(R.drawable.ic_launcher_otl_red).transform(new CircularTransformation()).into(logo);

        btn_done.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        btn_done.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        builder.dismiss();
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
                hidePlacesCards(getActivity());
                showBottomDialog(getString(R.string.txt_addpayment), getString(R.string.txt_addpaytext), R.drawable.ic_transaction_nf, false, 2, 1);
            }
        });

        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.getWindow().setDimAmount(0.4f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;

        builder.show();
    }



    /**
     * Appends the given places to mFilteredData nearest first and updates the loading state and
     * cards; mycurrentlocation must not be null. Each place first gets a "distance" string in
     * whole kilometres, such as "4.0", which the cards display.
     */
    private void sortNearest(ArrayList<JSONObject> jsonList) {

        for (int i = 0; i < jsonList.size(); i++) {

            JSONObject obj = jsonList.get(i);
            // getPlaces keeps only places whose coordinates are non-empty, so parseDouble receives
            // both values here.
            String dist = String.valueOf(calculateDistance(mycurrentlocation.getLatitude(), mycurrentlocation.getLongitude(), Double.parseDouble(obj.optString("cp_lat")), Double.parseDouble(obj.optString("cp_long"))));

            try {
                obj.put("distance", dist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Puts the same object back at the same index, so size and order are unchanged before
            // the sort.
            jsonList.remove(i);
            jsonList.add(i, obj);
        }

        // Sorts ascending by the stored distance; places at equal distance keep their server
        // order, because Collections.sort is stable.
        Collections.sort(jsonList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b)
            {
                Double valA = 0.0;
                Double valB = 0.0;
                valA = Double.parseDouble(a.optString("distance"));
                valB = Double.parseDouble(b.optString("distance"));
                return valA.compareTo(valB);
            }
        });

        // Appends rather than replaces, so a second call on the same list adds every place to the
        // cards again.
        for(int i=0;i<jsonList.size();i++) {
            mFilteredData.add(jsonList.get(i));
        }

        // With places, the whole loading layer disappears; with none, the spinner stops and a hint
        // shows which, when tapped, restarts the spinner without loading anything again.
        if(mFilteredData != null && mFilteredData.size() != 0)
        {
            mNearby_anim.stop();
            mNearby_anim.setVisibility(View.GONE);
            mNearby_Loading.setVisibility(View.GONE);
        }
        else
        {
            mNearby_anim.stop();
            mNearby_anim.setVisibility(View.GONE);

            mNearby_animhint.setVisibility(View.VISIBLE);

            mNearby_animhint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    mNearby_anim.start();
                    mNearby_anim.setVisibility(View.VISIBLE);
                    mNearby_animhint.setVisibility(View.GONE);
                }
            });

        }

        // Refreshes the pager adapter, which only sees the new items if it still wraps this same
        // mFilteredData list.
        mPagAdap.notifyDataSetChanged();
    }

    /**
     * Slides the bottom sheet up over a dimmed, blurred map and fills it with title, message and
     * imgresource, after which updateBottomDialog writes its own texts, icon, size and buttons
     * over them.
     */
    private void showBottomDialog(String title, String message, final int imgresource, final boolean canproceed, final int res, final int type)
    {
        view_bottomloading.setVisibility(View.VISIBLE);
        bg_dimmer.setVisibility(View.VISIBLE);

        Animation animer = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_upwards);
        view_bottomloading.startAnimation(animer);
        AlphaAnimation alp = new AlphaAnimation(0.0f, 1.0f);
        bg_dimmer.startAnimation(alp);

        // An empty click listener makes the sheet's background clickable, so taps on it stop here
        // instead of reaching the map beneath.
        view_bottombghelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        // Same 40sdp spacer rule as in onCreateView, so the sheet clears an on-screen navigation
        // bar.
        if(hasnavbar() && Build.VERSION.SDK_INT>=21) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen._40sdp);
            bottom_helper.setLayoutParams(params);
        }

        viewdialog_image.setImageResource(imgresource);
        viewdialog_image.setAlpha(1.0f);
        bsimple_loading.setVisibility(View.GONE);
        mLoadingMessage.setText(message);
        mLoadingTitle.setText(title);

        // Passes the add-payment strings and icon whatever this method received, so they replace
        // the title, message and image set above.
        updateBottomDialog(getString(R.string.txt_addpayment), getString(R.string.txt_addpaytext), R.drawable.ic_transaction_nf, false, 2, 1);

        doBluring();
    }




    /**
     * Slides the sheet away and brings the cards back as it starts; when the slide ends the sheet
     * is hidden and reset to 160sdp with no buttons, ready for the next showBottomDialog.
     */
    private void hideBottomDialog()
    {
        Animation animer = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
        animer.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                showPlacesCards(getActivity());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_bottomloading.setVisibility(View.GONE);

                RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams)bsimple_container.getLayoutParams();
                mParams.height = (int) getActivity().getResources().getDimension(R.dimen._160sdp);
                bsimple_container.setLayoutParams(mParams);

                bsimple_btn.setVisibility(View.GONE);
                helper_bsimplecontainer.setVisibility(View.GONE);
                bsimple_btn_cancel.setVisibility(View.GONE);
                bg_dimmer.setVisibility(View.GONE);

                if(bsimple_btn != null) {
                    bsimple_btn.setVisibility(View.GONE);
                    helper_bsimplecontainer.setVisibility(View.GONE);
                    bsimple_btn_cancel.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The dimmer fades over 350 ms and keeps its final transparency until it is hidden at the
        // end of the slide.
        AlphaAnimation alp = new AlphaAnimation(1.0f, 0.0f);
        alp.setFillAfter(true);
        alp.setDuration(350);

        view_bottomloading.startAnimation(animer);
        bg_dimmer.startAnimation(alp);

    }
    /**
     * Grows the sheet to 190sdp to fit the cancel and add-card buttons and wires them; both store
     * "1" under the key doTutorial reads before they act.
     */
    private void updateBottomDialog(String title, String message, final int imgresource, final boolean canproceed, final int res, final int type)
    {
            viewdialog_image.setImageResource(imgresource);
            viewdialog_image.setAlpha(1.0f);
            bsimple_loading.setVisibility(View.GONE);
            mLoadingMessage.setText(message);
            mLoadingTitle.setText(title);


        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams)bsimple_container.getLayoutParams();
        mParams.height = (int) getActivity().getResources().getDimension(R.dimen._190sdp);
        bsimple_container.setLayoutParams(mParams);

        bsimple_btn.setVisibility(View.VISIBLE);
        helper_bsimplecontainer.setVisibility(View.VISIBLE);
        bsimple_btn_cancel.setVisibility(View.VISIBLE);
        bsimple_btn_cancel.setText(getString(R.string.txt_cancelbtn));
        bsimple_btn.setText(getString(R.string.txt_addcardonlybtn));

        bsimple_btn_cancel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {

                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        bsimple_btn_cancel.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        // With "1" stored, doTutorial no longer opens the terms dialog on later
                        // starts.
                        Utils.storeInPref(getActivity(), "AAaFtNoJb", "1");
                        removeBluring();
                        hideBottomDialog();
                        break;
                }

                return true;
            }
        });

        bsimple_btn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        bsimple_btn.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        Utils.storeInPref(getActivity(), "AAaFtNoJb", "1");

                        // Shows a loading state in the sheet, then after 500 ms stacks the
                        // add-card screen, typed exploretutorial, over nrb_container.
                        showBottomDialog(getString(R.string.txt_loadingtitletitle), getString(R.string.loadingtitle), R.drawable.ic_transaction_e, false, 4, 1);

                        new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          Fragment_AddCard frag = new Fragment_AddCard();
                                                          Bundle bnd = new Bundle();
                                                          bnd.putString("type", "exploretutorial");
                                                          frag.setArguments(bnd);
                                                          getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nrb_container, frag).addToBackStack(null).commit();
                                                      }
                                                  }
                                , 500);
                        break;
                }

                return true;


            }
        });

    }

    /**
     * Haversine distance returned in whole kilometres: the radius is in miles, so the arc is
     * converted at 1609 metres per mile, cast to int and divided by 1000 in integer arithmetic. An
     * arc of 2.5 miles gives 2.5 × 1609 = 4022.5, truncated to 4022, then 4022 / 1000 = 4,
     * returned as 4.0.
     */
    private double calculateDistance(double lat1, double lng1, double lat2, double lng2)
    {
        double earthRadius = 3958.75;

        double dLat = Math.toRadians(lat1 - lat2);
        double dLng = Math.toRadians(lng1 - lng2);

        // a is the haversine term and c the central angle in radians between the two points.
        double a = Math.sin(dLat / 2) *
                Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat2)) *
                        Math.cos(Math.toRadians(lat1)) *
                        Math.sin(dLng / 2) *
                        Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;

        double meterConversion = 1609;

        return (int) (dist * meterConversion) / 1000;
    }

    /**
     * Requests the places for the current city and, on success, fills mInitialData, mData and
     * mMyMarkersArray, then sorts them into the cards once a location exists.
     */
    private void getPlaces()
    {
        // Starts empty rather than as the single space btnmnd uses.
        String city = "";
        Geocoder coder = new Geocoder(getContext(), Locale.getDefault());

        if (googleMap != null)
        {
            try
            {
                if(mycurrentlocation != null)
                {
                    // No address for the fix (null or empty) leaves city "".
                    List<Address> found = coder.getFromLocation(mycurrentlocation.getLatitude(), mycurrentlocation.getLongitude(), 1);
                    if (found != null && found.size() > 0)
                    {
                        city = found.get(0).getLocality();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();

            }
        }

        // city is "" when there is no map or fix yet; it is encoded for the URL (spaces, accents).
        String url = String.format(Utils.URL_GET_PLACES, "1", Uri.encode(city));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("GetPlaces", response);

                        try {
                            JSONObject obj = new JSONObject(response);

                            // Any response value other than "1" leaves every list untouched and
                            // the loader running.
                            if (obj.optString("response").equals("1")) {

                                JSONArray mArray = obj.optJSONArray("data");

                                int i = 0;

                                for (i = 0; i < mArray.length(); i++) {
                                    // Places with empty coordinates are left out, as the menu
                                    // nearby list leaves them: their distance, card and sheet
                                    // all read the coordinates as numbers.
                                    if (!mArray.optJSONObject(i).optString("cp_lat").equals("") && !mArray.optJSONObject(i).optString("cp_long").equals("")) {
                                        mInitialData.add(mArray.optJSONObject(i));
                                    }
                                }

                                for (i = 0; i < mInitialData.size(); i++) {
                                    JSONObject mrk = mInitialData.get(i);

                                    // Each marker added here is the same instance in mData and
                                    // mMyMarkersArray.
                                    if (!mrk.optString("cp_lat").equals("") && !mrk.optString("cp_long").equals("")) {
                                        mData.add(new NearbyMarkers(mrk.optString("cp_name"), mrk.optString("cp_category"), mrk.optString("cp_address"), Double.parseDouble(mrk.optString("cp_lat")), Double.parseDouble(mrk.optString("cp_long"))));
                                        mMyMarkersArray.add(mData.get(mData.size() - 1));
                                    }
                                }

                                // An empty list stops the spinner but leaves the loading layer;
                                // sortNearest then shows the retry hint if a location exists.
                                if (mArray.length() == 0)
                                {
                                    mNearby_anim.stop();
                                }


                                // Without a location there is one retry after a second; if there
                                // is still none then, this response never fills the cards.
                                if(mycurrentlocation != null)
                                {
                                    sortNearest(mInitialData);
                                }
                                else
                                {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if(mycurrentlocation != null)
                                            {
                                                sortNearest(mInitialData);
                                            }
                                        }
                                    },1000);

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

        // Volley delivers both listeners on the main thread, so they can update views directly.
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Brings the cards back and slides the filter panel down, hiding the panel and picker only
     * when the slide ends.
     */
    public static void closeFilterDialog(final Context ctx)
    {
        showPlacesCards(ctx);
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_downwards);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFilterView.setVisibility(View.GONE);
                mFilterPicker.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mFilterView.startAnimation(anim);
    }

    /**
     * Opens the filter panel over a blurred map with the cards hidden and UI_STATE set to
     * mFilterOpen; done applies mFilterSelected through doFiltering, cancel only closes.
     */
    private void openFilterDialog(final Context ctx)
    {
        hidePlacesCards(ctx);
        mFilterView.setVisibility(View.VISIBLE);
        mFilterPicker.setVisibility(View.VISIBLE);
        mFilterPicker.canScroll = true;

        doBluring();

        MainActivity.UI_STATE = "mFilterOpen";

        if(hasnavbar() && Build.VERSION.SDK_INT>=21) {

            mFilterBottomHelper.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams)mFilterBottomHelper.getLayoutParams();
            mParams.height = (int) getActivity().getResources().getDimension(R.dimen._40sdp);
            mFilterBottomHelper.setLayoutParams(mParams);
        }
        // Returns true for every event, so touches on the panel's background never reach the map
        // below.
        mFilterBgHelper.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch (ev.getAction())
                {
                    default: return true;
                }
            }
        });

        final TextView cancel = (TextView) mFilterView.findViewById(R.id.bottomfilterdialog_cancel);
        final TextView done = (TextView) mFilterView.findViewById(R.id.bottomfilterdialog_donebtn);


        cancel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        cancel.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        removeBluring();
                        closeFilterDialog(ctx);
                        break;
                }

                return true;
            }
        });

        done.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        done.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        removeBluring();
                        closeFilterDialog(ctx);


                        // Runs after closing has started, with name false, so the cards and
                        // markers are rebuilt for the picked category.
                        doFiltering(mFilterSelected, false);

                        break;
                }

                return true;
            }
        });

        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_upwards);
        final AlphaAnimation alp = new AlphaAnimation(0.0f, 1.0f);
        alp.setFillAfter(true);
        alp.setDuration(350);

        mFilterView.startAnimation(anim);
    }

    /**
     * Two modes chosen by name. With name false it rebuilds cards, markers and search list from
     * mInitialData, keeping places whose keywords contain query; with name true it only refills
     * mFilteredSearch with places whose cp_name contains the trimmed query. A query found inside
     * any filter name forces name to false, so typing "piz" while a filter "pizza" exists rebuilds
     * the map instead of only searching.
     */
    private void doFiltering(String query, boolean name)
    {

        // "All" or "all" becomes the empty string, which every keywords value contains, so every
        // place comes back.
        if(query.equals("All") || query.equals("all"))
        {
            query = "";
        }

        // The empty string is contained in every filter name, so with a non-empty filter list an
        // empty query also takes the rebuild path.
        for(int i=0;i<mFilterList.size();i++) {
            if (mFilterList.get(i).toLowerCase().contains(query.toLowerCase())) {
                name = false;
            }
        }

        if(!name)
        {
            // Clears the old list for anything still holding it, then starts a fresh one; the
            // pager gets a new adapter over it further down.
            mFilteredData.clear();
            mFilteredData = new ArrayList<>();
            mMyMarkersArray.clear();
            mData.clear();
            // Wipes every map marker and the clustering items before the filtered set is added
            // back.
            googleMap.clear();
            mClusterManager.clearItems();
            mFilteredSearch.clear();

        }
        else
        {
            mFilteredSearch.clear();
        }


        if(!name) {

            // Recomputes each place's distance from the current location; mycurrentlocation must
            // be set on this path.
            for (int i = 0; i < mInitialData.size(); i++)
            {

                JSONObject obj = mInitialData.get(i);
                String dist = String.valueOf(calculateDistance(mycurrentlocation.getLatitude(), mycurrentlocation.getLongitude(), Double.parseDouble(obj.optString("cp_lat")), Double.parseDouble(obj.optString("cp_long"))));

                try {
                    obj.put("distance", dist);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mInitialData.remove(i);
                mInitialData.add(i, obj);
            }
        }

        for (int i = 0; i < mInitialData.size(); i++)
        {
            if(!name)
            {
                // Matches keep the order of mInitialData, which is nearest first as sortNearest
                // last sorted it.
                if (mInitialData.get(i).optString("keywords").toLowerCase().contains(query.toLowerCase()))
                {
                    mFilteredData.add(mInitialData.get(i));
                    mFilteredSearch.add(mInitialData.get(i));

                    JSONObject mrk = mInitialData.get(i);

                    // Places without coordinates would get a card and a search entry, but no
                    // marker; getPlaces keeps none in mInitialData.
                    if (!mrk.optString("cp_lat").equals("") && !mrk.optString("cp_long").equals(""))
                    {
                        // mData, mMyMarkersArray and the cluster manager each receive their own
                        // NearbyMarkers object for the place.
                        mData.add(new NearbyMarkers(mrk.optString("cp_name"), mrk.optString("cp_category"), mrk.optString("cp_address"), Double.parseDouble(mrk.optString("cp_lat")), Double.parseDouble(mrk.optString("cp_long"))));
                        mMyMarkersArray.add(new NearbyMarkers(mrk.optString("cp_name"), mrk.optString("cp_category"), mrk.optString("cp_address"), Double.parseDouble(mrk.optString("cp_lat")), Double.parseDouble(mrk.optString("cp_long"))));

                        if(mClusterManager != null) {
                            mClusterManager.addItem(new NearbyMarkers(mrk.optString("cp_name"), mrk.optString("cp_category"), mrk.optString("cp_address"), Double.parseDouble(mrk.optString("cp_lat")), Double.parseDouble(mrk.optString("cp_long"))));
                        }
                    }

                }

            }
            else
            {
                // Matches cp_name case-insensitively; the query is trimmed, the place name is not.
                if(mInitialData.get(i).optString("cp_name").toLowerCase().contains(query.toLowerCase().trim()))
                {
                    mFilteredSearch.add(mInitialData.get(i));
                }
            }
        }

        if(!name) {

            // The map was cleared above, so the new items are clustered onto it at once, as
            // plotMarkersCollapse does.
            if(mClusterManager != null) {
                mClusterManager.cluster();
            }

            // Same loading-state rule as sortNearest: hide the loader when places remain,
            // otherwise show the hint.
            if(mFilteredData != null && mFilteredData.size() != 0)
            {
                mNearby_anim.stop();
                mNearby_anim.setVisibility(View.GONE);
                mNearby_Loading.setVisibility(View.GONE);
            }
            else
            {
                mNearby_anim.stop();
                mNearby_anim.setVisibility(View.GONE);

                mNearby_animhint.setVisibility(View.VISIBLE);

                mNearby_animhint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        mNearby_anim.start();
                        mNearby_anim.setVisibility(View.VISIBLE);
                        mNearby_animhint.setVisibility(View.GONE);
                    }
                });

            }
            // A new adapter is needed because mFilteredData is now a different list from the one
            // the old adapter wraps; the pager settings from onCreateView are applied again with
            // it.
            mPagAdap = new PagAdap(getActivity(), mFilteredData, mMyMarkersArray);
            mPager.setAdapter(mPagAdap);
            mPager.setOffscreenPageLimit(2);
            mPager.setClipChildren(false);
            final int margin = (int) TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
            mPager.setPageMargin(-margin);
            OverScrollDecoratorHelper.setUpOverScroll(mPager);

            mPagAdap.notifyDataSetChanged();
            // The search list is refreshed on both paths.
            mSearchAdap.notifyDataSetChanged();
        }
        else
        {
            mSearchAdap.notifyDataSetChanged();
        }

    }

    /**
     * Fetches the filter names, puts "all" first and hands the list to the picker; picking an
     * entry sets mFilterSelected.
     */
    private void getFilterData()
    {
        String url = String.format(Utils.URL_GET_FILTERS, "1");
        Log.d("url", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray arr = obj.optJSONArray("data");

                            // Cleared in place because mFilterAdap holds this same list.
                            mFilterList.clear();
                            mFilterList.add(0, "all");

                            for(int i=0;i<arr.length();i++) {
                                mFilterList.add( arr.optJSONObject(i).optString("filter"));
                            }

                            mFilterPicker.setSelections(mFilterList);
                            mFilterPicker.setOnPickChangeListener(new GarviRexPickerView_Filters.OnPickerListener() {
                                @Override
                                public void onPicking(int index) {

                                }

                                @Override
                                public void onPicked(int index) {
                                    // Indexes mFilterList, so picker positions line up with it,
                                    // with "all" at index 0.
                                    mFilterSelected = mFilterList.get(index);
                                }
                            });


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
     * Returns true only if fine location is already granted; otherwise it asks for it, through an
     * explanation dialog first when the platform suggests one, and returns false before any answer
     * arrives.
     */
    public boolean checkLocationPermission()
    {
        boolean checked = true;
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            checked = false;
            // This is true after an earlier denial; the dialog's button then repeats the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION))
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.txt_location)
                        .setMessage(R.string.txt_locpermhint)
                        .setPositiveButton(R.string.txt_enable, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();

            }
            else
                {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                }
            }
            else
            {
                checked = true;
            }

        return checked;
    }

    /**
     * A device reporting neither a permanent menu key nor a back key is treated as having an
     * on-screen navigation bar; either key means no bar.
     */
    private boolean hasnavbar()
    {
        boolean hasnavbar = false;
        boolean hasMenuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            // no hardware keys, so the device has an on-screen navigation bar
            hasnavbar = true;
        }

        return hasnavbar;
    }

    /**
     * Clears the map, adds every marker to the cluster manager and reclusters; an empty list only
     * clears the map. googleMap must be set, and before onMapReady creates mClusterManager nothing
     * is added.
     */
    private void plotMarkersCollapse(ArrayList<NearbyMarkers> markers)
    {
        googleMap.clear();
        if (markers.size() > 0)
        {
            for (int i = 0; i < markers.size(); i++) {
                NearbyMarkers myMarker = markers.get(i);

                if(mClusterManager != null) {
                    mClusterManager.addItem(myMarker);
                }
            }

            if(mClusterManager != null) {
                mClusterManager.cluster();
            }
        }
    }

    /**
     * Undoes onResume: the sensor listener is removed, the map paused, location updates removed
     * and the client disconnected, and the bearing tracker stopped.
     */
    @Override
    public void onPause()
    {
        mSensorManager.unregisterListener(this);
        mapFragment.onPause();

        // Updates can only be removed through a connected client, so both steps are skipped when
        // it never connected.
        if (mGoogleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
            mGoogleApiClient.disconnect();
        }

        if(mGarviRexBearing!=null)
        {
            mGarviRexBearing.stop();
        }

        super.onPause();
    }

    /**
     * Connects the location client, with results in onConnected, resumes the map, registers for
     * rotation-vector events at game rate and starts the bearing tracker.
     */
    @Override
    public void onResume() {
        super.onResume();
        mGoogleApiClient.connect();

        mapFragment.onResume();

        if(mSensorManager!=null)
        {
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_GAME);
        }

        if(mGarviRexBearing!=null)
        {
            mGarviRexBearing.start();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Forwards low-memory warnings to the child map fragment.
     */
    @Override
    public void onLowMemory()
    {
        mapFragment.onLowMemory();
        super.onLowMemory();
    }

    /**
     * Sets up clustering, styling, padding and every map listener. Everything after the cluster
     * setup runs only when fine or coarse location is granted, and only then do places load and
     * markers get plotted.
     */
    @Override
    public void onMapReady(GoogleMap mMap)
    {
        googleMap = mMap;
        mClusterManager = new ClusterManager<>(getActivity(), googleMap);
        mClusterRenderer = new GarviRexClusterRenderer(getActivity(), googleMap, mClusterManager);

        // The cluster manager reclusters when the camera comes to rest, which is when the zoom
        // rule in shouldRenderAsCluster takes effect.
        googleMap.setOnCameraIdleListener(mClusterManager);
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Records the zoom that shouldRenderAsCluster compares with 17.
                mycurrentzoom = googleMap.getCameraPosition().zoom;
            }
        });

        mClusterManager.setRenderer(mClusterRenderer);

        mapIsAvailable = true;

        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
            // The location dot is turned on further down only if fine location is granted; the
            // default toolbar, compass and location button stay off.
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGarviRexBearing.setGoogleMap(googleMap);

            // Swaps the loading logo for the map a second later.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    viewMap.setVisibility(View.VISIBLE);
                    mPrg.setVisibility(View.GONE);

                }
            }, 1000);

            try {
                // Customise the styling of the base map using a JSON object defined
                // in a raw resource file.
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mystyle));

            } catch (Exception e1) {

            }

            // Bottom padding of 190sdp with a navigation bar on API 21 and up, 150sdp otherwise,
            // moves the camera's centre and the map's own controls above that band; the system UI
            // listener switches between the two later.
            if(Build.VERSION.SDK_INT>=21 && hasnavbar())
            {
                googleMap.setPadding(20,0,0, (int) getResources().getDimension(R.dimen._190sdp));
            }
            else
            {
                googleMap.setPadding(20,0,0, (int) getResources().getDimension(R.dimen._150sdp));
            }

            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                private float currentZoom = -1;

                @Override
                public void onCameraChange(CameraPosition pos)
                {
                    if (pos.zoom != currentZoom)
                    {
                        currentZoom = pos.zoom;
                    }
                }
            });
            // The first tap stops the bearing tracker and levels the camera to zoom 15, bearing 0
            // and tilt 0 over its current target; map_touched then blocks repeats until the
            // my-location button's delayed reset.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(final LatLng latLng) {
                    canAutoRotate = false;
                    if(!map_touched) {

                        if (mGarviRexBearing != null) {
                            mGarviRexBearing.stop();

                            CameraPosition restoredCamera = new CameraPosition.Builder().target(new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude)).zoom(15.0f).bearing(0.0f).tilt(0.0f).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(restoredCamera));
                        }

                        map_touched = true;
                    }
                }
            });


            // Tapping a cluster zooms in to 19.8, past the zoom of 17 at which
            // shouldRenderAsCluster stops grouping; returning false lets the map's default marker
            // handling follow.
            mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<NearbyMarkers>()
            {
                @Override
                public boolean onClusterClick(Cluster<NearbyMarkers> cluster)
                {
                    CameraPosition restoredCamera = new CameraPosition.Builder().target(cluster.getPosition()).zoom(19.8f).bearing(0.0f).tilt(mytilt).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(restoredCamera));
                    return false;
                }
            });

            mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<NearbyMarkers>()
            {
                @Override
                public boolean onClusterItemClick(NearbyMarkers place)
                {

                    CameraPosition restoredCamera = new CameraPosition.Builder().target(place.getPosition()).zoom(19.8f).bearing(0.0f).tilt(mytilt).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(restoredCamera));

                    for(int i=0;i<mFilteredData.size();i++) {
                    // The tapped marker is found by comparing String.valueOf of its coordinates
                    // with the raw server strings, so the texts must match exactly. A server value
                    // of "26.10" parses to 26.1, prints as "26.1" and does not match. pos is an
                    // index into mFilteredData, the cards' list.
                    if(mFilteredData.get(i).optString("cp_lat").equals(String.valueOf(place.getmLatitude())) && mFilteredData.get(i).optString("cp_long").equals(String.valueOf(place.getmLongitude())))
                    {
                        final int pos = i;

                        // The sheet opens a second after the pager jumps to the card; if the page
                        // changes, onPageSelected starts its own camera move to zoom 18.8, taking
                        // over from the one above.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                expandPager(getActivity(), mFilteredData.get(pos));
                            }
                        }, 1000);
                        mPager.setCurrentItem(pos);
                    }
                    }

                    return false;
                }
            });

            // Marker taps go through the cluster manager, which hands them to the cluster or item
            // listener above.
            googleMap.setOnMarkerClickListener(mClusterManager);

            animCam = new Handler();
            animCamRunnable = new Runnable() {
                @Override
                public void run()
                {
                    animCamisRunning = true;
                    LatLng myLoc = new LatLng(44.4302063, 26.1004775);
                    CameraUpdate destinationLocation = CameraUpdateFactory.newLatLngZoom(myLoc, 15.0f);
                }
            };

            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                googleMap.setMyLocationEnabled(true);
                // Stores the bearing of each location-layer update in mDeclination.
                mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        mDeclination=location.getBearing();
                    }
                });

            }

            // After 2.5 seconds, centres on the current location and plots whatever
            // mMyMarkersArray holds by then, which is filled by the getPlaces response.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(googleMap != null)
                    {
                        getMyLocation();
                        plotMarkersCollapse(mMyMarkersArray);
                    }
                }
            },2500);

            // Places load only once the map is ready and location is permitted, so cards and
            // markers never appear without both.
            getPlaces();
        }
    }

    /**
     * Asks the server about open sessions for this device. pre_order_session "1" sets
     * hasPreordered and "2" or "3" leaves it unchanged. Any other value clears it, hides the banner, and
     * clears the stored order id unless session is "1". delivery_session "1" sets hasDelivery. "0"
     * clears it, hides the banner and clears the stored delivery id; other values leave it alone.
     * The response arrives after expandPager has already labelled its buttons.
     */
    private void checkSession(final String imei)
    {
        // The URL carries the fixed value "1" and the device id passed in by expandPager.
        String url = String.format(Utils.URL_CHECK_SESSION, "1", imei);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject resp = null;
                        try {
                            if (!response.equals("") || response != null)
                            {
                                resp = new JSONObject(response);

                                if (resp != null && resp.optString("response").equals("1"))
                                {
                                    // Only the first entry of the data array is read.
                                    JSONObject result = resp.optJSONArray("data").optJSONObject(0);

                                    if(result.optString("session") != null)
                                    {
                                        if(result.optString("session").equals("0") && !result.optString("pre_order_session").equals("1") && !result.optString("pre_order_session").equals("2") && !result.optString("pre_order_session").equals("3"))
                                        {
                                            Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                                        }

                                        if(result.optString("pre_order_session").equals("1"))
                                        {
                                            hasPreordered = true;
                                            String myorderid = Utils.getStringFromPref(getActivity(), Utils.VAR_MY_ORDER_UNIQUEID);
                                        }
                                        else if(!result.optString("pre_order_session").equals("2") && !result.optString("pre_order_session").equals("3"))
                                        {
                                            hasPreordered = false;
                                            doHidePreOrder();

                                            if(!result.optString("session").equals("1"))
                                            {
                                                Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                                            }
                                        }


                                        if(result.optString("delivery_session").equals("1"))
                                        {
                                            hasDelivery = true;
                                            String myorderid = Utils.getStringFromPref(getActivity(), Utils.VAR_MY_DELIVERY_UNIQUEID);
                                        }
                                        else if(result.optString("delivery_session").equals("0"))
                                        {
                                            hasDelivery = false;
                                            doHideDelivery();
                                            Utils.storeInPref(getActivity(), Utils.VAR_MY_DELIVERY_UNIQUEID, "");
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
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
     * Redraws the markers from mMyMarkersArray; plotMarkersCollapse clears the map itself as well.
     */
    private void collapseLabel() {

        googleMap.clear();
        plotMarkersCollapse(mMyMarkersArray);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Asks before leaving the app; confirming opens a view intent for driving directions from
     * (lat, lng) to (destLat, destLng), handled by whichever maps app accepts it.
     */
    private void openConfirmDialog(final Double lat, final Double lng,final Double destLat,final double destLng)
    {
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_confirmdialog, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView message = (TextView) dialog.findViewById(R.id.confirmdialog_message);
        final TextView done_btn = (TextView) dialog.findViewById(R.id.confirmdialog_donebtn);
        final TextView cancel_btn = (TextView) dialog.findViewById(R.id.confirmdialog_cancelbtn);

        message.setText(R.string.txt_opennav);

        cancel_btn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        cancel_btn.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        builder.dismiss();
                        break;
                }

                return true;
            }
        });

        done_btn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        done_btn.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        builder.dismiss();

                        // Each coordinate is written in Java's default double text, so the values
                        // keep their full stored precision.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr="+ String.valueOf(lat) + "," +String.valueOf(lng) + "&daddr=" + String.valueOf(destLat) + "," + destLng + "&mode=driving"));
                        getActivity().startActivity(intent);
                        break;
                }



                return true;
            }
        });

        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.getWindow().setDimAmount(0.4f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;

        builder.show();
    }

    /**
     * Snaps without animation to mycurrentlocation with the given bearing, zoom 15.2 and tilt 18;
     * the zoom 1, tilt 2 and bearing 3 of the base position are all replaced by the builder,
     * leaving only its target. It checks the map's location layer but reads mycurrentlocation, so
     * both must be set.
     */
    private void updateCamera(float bearing)
    {
        if(mapIsAvailable && googleMap.getMyLocation()!=null)
        {
            LatLng myLoc = new LatLng(mycurrentlocation.getLatitude(),mycurrentlocation.getLongitude());
            CameraPosition currentPlace = new CameraPosition(myLoc, 1, 2, 3);
            CameraPosition nextPlace = CameraPosition.builder(currentPlace).bearing(bearing).zoom(myLocZoomFloat).tilt(myLocTiltFloat).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(nextPlace));
        }
    }

    /**
     * With a last known location, the bearing tracker gets it and the camera centres; without one,
     * periodic updates are requested and the first arrives in onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if(getActivity() != null) {
            if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                mycurrentlocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mycurrentlocation == null) {
                    if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9837);
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 9991);
                    }
                    else {
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    }
                } else {
                    mGarviRexBearing.setLocation(mycurrentlocation);
                    mGarviRexBearing.start();
                    getMyLocation();
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    }


    /**
     * Starts the Play services resolution when one exists, with request code 2000 reported to the
     * activity; a failure without a resolution is dropped.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        if (connectionResult.hasResolution())
        {
            try
            {
                connectionResult.startResolutionForResult(getActivity(), 2000);
            }
            catch (IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
        }

    }
    /**
     * Each fused update replaces the stored location, feeds the bearing tracker and centres the
     * camera again, so the camera follows the user at the pace of the update request.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        mycurrentlocation = location;
        mGarviRexBearing.setLocation(mycurrentlocation);
        getMyLocation();
    }

    /**
     * Centres the camera on mycurrentlocation at zoom 15.2; does nothing without a fix or before
     * the map is ready (onMapReady's delayed call centres it then).
     */
    private void getMyLocation()
    {
        if(mycurrentlocation != null && googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mycurrentlocation.getLatitude(), mycurrentlocation.getLongitude()), myLocZoomFloat);
            googleMap.animateCamera(cameraUpdate);
            cam_pos = new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);
        }
    }



    /**
     * Slides the card pager off the bottom over 350 ms; fillAfter keeps it drawn there, though a
     * view animation does not move the pager's touch area.
     */
    public static void hidePlacesCards(Context ctx)
    {
        Animation slide = AnimationUtils.loadAnimation(ctx, R.anim.slide_downwards);
        slide.setDuration(350);
        slide.setFillAfter(true);
        mPager.startAnimation(slide);
    }

    /**
     * Slides the cards back up over 350 ms, replacing any hide animation still held on the pager.
     */
    public static void showPlacesCards(Context ctx)
    {
        Animation slide = AnimationUtils.loadAnimation(ctx, R.anim.slide_upwards);
        slide.setDuration(350);
        slide.setFillAfter(true);
        mPager.startAnimation(slide);
    }

    /**
     * Returns the telephony device id, or "" without phone-state permission; "" is not null, so
     * expandPager generates an id only when telephony itself returns null.
     */
    public String getDeviceId(Context context)
    {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        return ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ? "" : telephonyManager.getDeviceId();
    }

    /**
     * Builds a UUID whose high 64 bits come from the hash of the Android ID and whose low 64 bits
     * come from the hash of the Wi-Fi MAC text, each a 32-bit int widened to long.
     */
    private String generateDeviceId()
    {
        final WifiManager wifiMan = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiMan.getConnectionInfo();

        final String macAddr = wifiInf.getMacAddress();
        // Prefixing "" turns a null Android ID into the text "null" instead of failing at
        // hashCode.
        final String androidId = "" + android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) macAddr.hashCode()));

        return deviceUuid.toString();
    }

    /**
     * Opens the detail sheet for place: locks the main vertical pager, starts checkSession, sets
     * UI_STATE, fills texts, images and button states from the place JSON, and wires the back and
     * navigation buttons. The buttons reflect hasPreordered and hasDelivery as they stand before
     * checkSession answers.
     */
    public void expandPager(final Activity act, final JSONObject place)
    {
        VerticalViewPager.can_scroll_vertical = false;
        String imei = getDeviceId(getActivity());

        if(imei == null)
        {
            imei = generateDeviceId();
        }

        checkSession(imei);

        isexpanded = true;
        MainActivity.UI_STATE = "mexpanded";

        String name = place.optString("cp_name");
        String description = place.optString("cp_description");
        String information = place.optString("cp_stats");
        String add = place.optString("cp_address");
        String pn = place.optString("cp_phone");
        // Kept in fields for the delivery button's intent extras.
        minimum_delivery = place.optString("minDeliveryAmount");
        delivery_fee = place.optString("deliveryFees");
        // Parsed now and captured by the navigation button; getPlaces drops places without
        // coordinates, so both values are present.
        final Double lat = Double.parseDouble(place.optString("cp_lat"));
        final Double lng = Double.parseDouble(place.optString("cp_long"));
        String preorder = place.optString("acc_preorders");
        String accdelivery = place.optString("acc_delivery");
        String open = place.optString("open");
        String cimg = place.optString("cp_logo_url");

        Log.e("place ad", "" + place.toString());

        if (hasnavbar() && Build.VERSION.SDK_INT >= 21)
        {
            vexp_bottomhelper.setVisibility(View.VISIBLE);
        }

        // selected_cpid is what both order buttons pass on.
        selected_cpid = place.optString("cp_id");

        // On API 23 and up, clears the light-status-bar flag; removeExpanded sets the light status
        // bar again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int flags = act.getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            act.getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        view_expanded.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_upwards);
        anim.setDuration(350);
        view_expanded.startAnimation(anim);

        Animation animer = new AlphaAnimation(0.0f, 1.0f);
        animer.setDuration(350);
        vexp_topcontainer.startAnimation(animer);


        vexp_datacontainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

            }
        });

        // Collects the img_url of each entry for the sheet's image pager; a missing or empty array
        // gives a pager with no pages.
        final ArrayList<String> mImgdata = new ArrayList<>();
        JSONArray arr = place.optJSONArray("imagesArray");

        ImageView dimmer = (ImageView) view.findViewById(R.id.vexp_mainimg_dimmer);
        dimmer.setBackgroundColor(Color.parseColor("#5750575c"));

        if (arr != null && arr.length() > 0) {

            for (int i = 0; i < arr.length(); i++) {
                // optString returns "" rather than null for a missing key, so every object entry
                // is added, empty URLs included.
                if (arr.optJSONObject(i).optString("img_url") != null) {
                    String imgur = arr.optJSONObject(i).optString("img_url");
                    mImgdata.add(imgur);
                }
            }
        }


        VexpAdapter mPAdap = new VexpAdapter(act, mImgdata);
        mPAdap.notifyDataSetChanged();
        vexp_pager.setAdapter(mPAdap);


        // The logo loads only when cp_logo_url is non-blank; otherwise the view keeps whatever
        // image it last showed.
        if(!cimg.trim().equals("")) {
            Picasso.with(GarviRex.getContext()).load(cimg).transform(new CircularTransformation()).into(vexp_mainimg);
        }

        // For an open place each button is labelled from its own value: "1" is active, with the
        // already-ordered text if a session is open, "2" is currently unavailable and "0"
        // unsupported; any other value leaves that button as the previous place left it.
        if (open.equals("1"))
        {
                if(preorder.equals("1") && !hasPreordered)
                {
                    vexp_ordernowactive = 1;
                    vexp_ordernow.setAlpha(1.0f);
                    vexp_ordernowtxt.setText(R.string.txt_preorder_btn);
                }

                else if(hasPreordered && preorder.equals("1"))
                {
                    vexp_ordernowactive = 1;
                    vexp_ordernow.setAlpha(1.0f);
                    vexp_ordernowtxt.setText(R.string.txt_alreadyordered);
                }else if(preorder.equals("2"))
                {
                    vexp_ordernowactive = 0;
                    vexp_ordernow.setAlpha(0.4f);
                    vexp_ordernowtxt.setText(R.string.txt_currentlyna);
                }

                else if(preorder.equals("0"))
                {
                    vexp_ordernowactive = 0;
                    vexp_ordernow.setAlpha(0.4f);
                    vexp_ordernowtxt.setText(R.string.txt_notsupported);
                }

                if(accdelivery.equals("1") && !hasDelivery)
                {
                    vexp_deliveryactive = 1;
                    vexp_tables.setAlpha(1.0f);
                    vexp_tablestxt.setText(R.string.txt_delivery_btn);
                }
                else if(hasDelivery && accdelivery.equals("1"))
                {
                    vexp_deliveryactive = 1;
                    vexp_tables.setAlpha(1.0f);
                    vexp_tablestxt.setText(R.string.txt_alreadyordered);
                }else if(accdelivery.equals("2"))
                {
                    vexp_deliveryactive = 0;
                    vexp_tables.setAlpha(0.4f);
                    vexp_tablestxt.setText(R.string.txt_currentlyna);
                }

                else if(accdelivery.equals("0"))
                {
                    vexp_deliveryactive = 0;
                    vexp_tables.setAlpha(0.4f);
                    vexp_tablestxt.setText(R.string.txt_notsupported);
                }

                // Shows how long the place stays open from timeTill, with an h suffix, in green.
                vexp_nav_status.setText(getString(R.string.txt_copen) + " " + place.optString("timeTill") +"h");
                vexp_nav_status.setTextColor(getActivity().getResources().getColor(R.color.light_green));
        }
            else
            {
                // A closed place disables both buttons and shows, in red, when it opens from
                // timeFrom.
                vexp_ordernowactive = 0;
                vexp_ordernow.setAlpha(0.4f);
                vexp_ordernowtxt.setText(R.string.txt_currentlyna);
                vexp_deliveryactive = 0;
                vexp_tables.setAlpha(0.4f);
                vexp_tablestxt.setText(R.string.txt_currentlyna);
                vexp_nav_status.setText(getString(R.string.txt_opensat) + " " +  place.optString("timeFrom") +"h" );
                vexp_nav_status.setTextColor(getActivity().getResources().getColor(R.color.light_red));
            }

        vexp_placename.setText(name);
        vexp_placedesc.setText(description);
        vexp_placeinfo.setText(information);
        vexp_placepn.setText(pn);
        vexp_nav_add.setText(add);

        vexp_backbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(vexp_backbtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        removeExpanded(act);
                        break;
                }

                return true;
            }
        });

        vexp_navbtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(vexp_navbtn);
                        break;
                    case MotionEvent.ACTION_UP:
                        // With fine location and a known location, asks to open directions; with
                        // the permission but no location nothing happens; without it, the
                        // permission is requested.
                        if (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            if(mycurrentlocation != null)
                            {
                                clong = mycurrentlocation.getLongitude();
                                clat= mycurrentlocation.getLatitude();

                                final double longitude = mycurrentlocation.getLongitude();
                                final double latitude = mycurrentlocation.getLatitude();

                                openConfirmDialog(latitude, longitude, lat, lng);
                            }

                        }
                        else
                        {
                                ActivityCompat.requestPermissions(act, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);

                        }
                        break;
                }

                return true;
            }
        });
    }


    /* ANIMATIONS */

    private static void BounceAnimate(View view) {

        // Plays the shared button bounce with the custom bounce interpolator, as the press
        // handlers above do.
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.button_bounce);
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        anim.setInterpolator(interpolator);
        view.startAnimation(anim);
    }

    /**
     * Restores the cards, vertical paging, UI_STATE mnrb and the light status bar, then slides the
     * sheet down and hides it only when the slide ends.
     */
    public static void removeExpanded(Activity act)
    {

        showPlacesCards(act);
        VerticalViewPager.can_scroll_vertical = true;
        MainActivity.UI_STATE = "mnrb";
        isexpanded = false;

        MainActivity.setLightStatusBar(act.getWindow().getDecorView(), act);
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
        anim.setDuration(350);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_expanded.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        Animation animer = new AlphaAnimation(1.0f, 0.0f);
        animer.setDuration(350);
        vexp_topcontainer.startAnimation(animer);
        view_expanded.startAnimation(anim);

    }
    /**
     * Asks Play services to turn location on only when the GPS provider is off.
     */
    public static void statusCheck(final Activity context)
    {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            displayLocationSettingsRequest(context);
        }
    }

    /**
     * Shows a non-cancelable dialog whose positive button opens the system location settings; both
     * buttons set grantedLoc.
     */
    private static void buildAlertMessageNoGps(final Context context)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(GarviRex.getContext().getString(R.string.txt_locpermhint))
                .setCancelable(false)
                .setPositiveButton(GarviRex.getContext().getString(R.string.txt_enable), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                        grantedLoc = true;
                    }
                })
                .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {

                        dialog.cancel();
                        grantedLoc = true;
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
            }
        });


        alert.show();
    }

    /**
     * Checks the device's location settings against a low-power request through a separate client,
     * so it works without an instance; the result callback decides between centring the camera and
     * showing the system dialog.
     */
    private static void displayLocationSettingsRequest(final Activity context)
    {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setInterval(60 * 1000);
        locationRequest.setFastestInterval(30 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {

                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // Settings already satisfied: centres on the map's location layer if a
                    // location permission is held; googleMap must be set.
                    case LocationSettingsStatusCodes.SUCCESS:

                        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                            if (googleMap.getMyLocation() != null) {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude()), myLocZoomFloat);
                                googleMap.animateCamera(cameraUpdate);
                            }
                        }

                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // The system dialog's answer returns to the activity with request code
                            // 199.
                            status.startResolutionForResult(context, 199);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });

    }

    /**
     * Flies over 8 seconds to the user's location at zoom 8, bearing 90 and tilt 30; googleMap and
     * its location layer must both have a position.
     */
    public static void revealCam()
    {

        LatLng myLoc = new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude());
        CameraPosition cameraPosition2 = new CameraPosition.Builder().target(myLoc).zoom(8.0f).bearing(90.0f).tilt(30.0f).build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition2), 8000, null);
    }

    /**
     * Renders a view that is not attached to any window into a bitmap for marker icons; the bitmap
     * has the view's own measured size.
     */
    public Bitmap createDrawableFromView(Activity act,Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics.setTo(view.getResources().getDisplayMetrics());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The screen's size in pixels carries no mode bits, so MeasureSpec reads it as UNSPECIFIED:
        // the view takes its natural wrap-content size, and the bitmap below is sized from that
        // measurement. ARGB_4444 uses 2 bytes per pixel.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_4444);

        final Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Takes a map snapshot and, when it is ready, shows a blurred copy in blur_holder with a 350
     * ms fade-in; without a map nothing is shown. A 1080×1920 snapshot becomes 360×640 here and
     * 180×320 inside blur.
     */
    public static void doBluring()
    {

        if(googleMap != null) {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap)
                {
                    // The snapshot arrives asynchronously, so the holder appears some time after
                    // this method returns.
                    bitmap_scaledown = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 3, bitmap.getHeight() / 3, false);
                    bitmap_scaledown = blur(GarviRex.getContext(), bitmap_scaledown);
                    blur_holder.setVisibility(View.VISIBLE);
                    blur_holder.setImageBitmap(bitmap_scaledown);

                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(350);
                    blur_holder.startAnimation(anim);

                }
            });
        }

    }


    /**
     * Fades the blur out over 350 ms, then drops the bitmap, clears clickedmnd and hides the
     * holder, so the btnmnd button stays locked until this fade ends.
     */
    public static void removeBluring()
    {

        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                blur_holder.setImageBitmap(null);
                clickedmnd = false;
                blur_holder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        blur_holder.startAnimation(anim);

    }

    /**
     * Scales width and height by BITMAP_SCALE with rounding, then runs the RenderScript Gaussian
     * blur from one bitmap of that size into another, which is returned.
     */
    public static Bitmap blur(Context ctx, Bitmap image)
    {
        final int width = Math.round(image.getWidth() * BITMAP_SCALE);
        final int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        // A new RenderScript context and intrinsic are created on every call.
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
     * Returns the container's drawing cache, which the view owns and may rebuild; caching stays
     * enabled afterwards.
     */
    public static Bitmap getScreenshot()
    {
        mContainer.setDrawingCacheEnabled(true);
        mContainer.buildDrawingCache();

        return mContainer.getDrawingCache();
    }

    /**
     * The null check covers calls made before any onCreateView has bound the banner.
     */
    public static void doHideDelivery()
    {
        if(notif_delivery!= null) {
            notif_delivery.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the delivery banner with total, place name and either a live countdown or pending;
     * tapping opens the delivery order screen. The total gets grouping and two decimals, so in an
     * English locale "1234.5" shows as "1,234.50" followed by the stored currency; an empty total
     * keeps the earlier text and non-numeric text throws.
     */
    public static void doDeliveryNotification(final Activity ctx, String total, String placename, String mins, String seconds, boolean accepted)
    {
        notif_delivery.setVisibility(View.VISIBLE);

        Animation animer = AnimationUtils.loadAnimation(ctx, R.anim.slide_actionbar_upwards_inverse);
        notif_delivery.startAnimation(animer);

        DecimalFormat formater = new DecimalFormat("###,###.00");

        if(!total.equals(""))
        {
            notif_deliveryfield_total.setText(formater.format(Double.parseDouble(total)) + " " + Utils.getStringFromPref(ctx, Utils.VAR_MY_COMPANY_CURRENCY));
        }

        notif_deliveryfield_title.setText(ctx.getResources().getString(R.string.txt_delivery) + " - ");
        notif_deliveryfield_desc.setText(ctx.getResources().getString(R.string.txt_delivery_notif) + " " + placename);

        // a new countdown, or "pending", stops the one that runs
        if(mDeliveryTimer != null)
        {
            mDeliveryTimer.cancel();
        }

        // Only an accepted order starts a countdown; otherwise the timer field reads pending.
        if(accepted)
        {
            doDeliveryTimer(mins,seconds, notif_deliveryfield_timer);
        }
        else
        {
            notif_deliveryfield_timer.setText("pending");
        }

        // Replaces any earlier touch listener; release opens OrderHereActivity.
        notif_delivery.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scale_bounce_cards);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        notif_delivery.startAnimation(anim);
                        break;

                    case MotionEvent.ACTION_UP:
                        Intent i = new Intent(ctx, OrderHereActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        ctx.startActivity(i);
                        break;
                }

                return true;
            }
        });

    }

    /**
     * Same null guard as doHideDelivery, for calls before the banner is bound.
     */
    public static void doHidePreOrder() {
        if (notif_preorder != null) {
            notif_preorder.setVisibility(View.GONE);
        }
    }


    /**
     * Hides the keyboard, slides the search bar away and fades the background; the panel is hidden
     * and UI_STATE set to mnrb only when the slide ends.
     */
    public static void removeSearch(Activity ctx)
    {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ctx.getWindow().getDecorView().getWindowToken(), 0);

            final Animation animer = AnimationUtils.loadAnimation(ctx, R.anim.slide_actionbar_upwards);

            animer.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view_search.setVisibility(View.GONE);
                    MainActivity.UI_STATE = "mnrb";
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            container_serach.startAnimation(animer);

            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            bg_search.startAnimation(anim);

            anim.setDuration(350);

    }

    /**
     * Opens the search panel: stops the bearing tracker, levels the camera to zoom 15 over its
     * current target, sets UI_STATE to SEARCH, attaches both lists and wires a delayed search on
     * the text field. googleMap must be set.
     */
    private void doSearch(Activity ctx)
    {
        view_search.setVisibility(View.VISIBLE);
        mGarviRexBearing.stop();

        CameraPosition restoredCamera = new CameraPosition.Builder().target(new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude)).zoom(15.0f).bearing(0.0f).tilt(0.0f).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(restoredCamera));

        MainActivity.UI_STATE = "SEARCH";

        Animation animer = AnimationUtils.loadAnimation(ctx, R.anim.slide_actionbar_upwards_inverse);
        container_serach.startAnimation(animer);

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(350);
        bg_search.startAnimation(anim);


        field_search.requestFocus();

        // Layout managers and adapters are attached again on every opening.
        list_filter.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        list_filter.setAdapter(mFilterAdap);

        list_search.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        list_search.setAdapter(mSearchAdap);
        // Each change cancels the pending search and each finished edit schedules a new one 800 ms
        // later, so typing p, pi, piz quickly runs only doFiltering("piz", true).
        field_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                if(addhandler != null && addrunabble != null)
                {
                    addhandler.removeCallbacks(addrunabble);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // A blank field hides the results background but still schedules a search, which
                // with an empty query may take doFiltering's rebuild path.
                if(field_search.getText().toString().trim().equals(""))
                {
                    list_search_bg.setVisibility(View.INVISIBLE);
                }
                else
                {
                    list_search_bg.setVisibility(View.VISIBLE);
                }

                addhandler = new Handler();
                addrunabble = new Runnable() {
                    @Override
                    public void run()
                    {
                        doFiltering(field_search.getText().toString().toLowerCase().trim(), true);
                    }
                };

                addhandler.postDelayed(addrunabble, 800);

            }
        });

        // The back arrow and the dimmed background both close the panel through removeSearch.
        search_back.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {

                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(search_back);
                        break;

                    case MotionEvent.ACTION_UP:
                        removeSearch(getActivity());
                        break;
                }

                return true;
            }
        });

        bg_search.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent ev)
            {
                switch(ev.getAction())
                {
                    case MotionEvent.ACTION_UP:
                        removeSearch(getActivity());
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Preorder counterpart of doDeliveryNotification: same total format and countdown handling,
     * with the pending text from a string resource and a tap opening OrderNowActivity.
     */
    public static void doPreorderNotification(final Activity ctx, String total, String placename, String mins, String seconds, boolean accepted)
    {

            notif_preorder.setVisibility(View.VISIBLE);

            Animation animer = AnimationUtils.loadAnimation(ctx, R.anim.slide_actionbar_upwards_inverse);
            notif_preorder.startAnimation(animer);

            DecimalFormat formater = new DecimalFormat("###,###.00");

            if(!total.equals(""))
            {
                notif_preorderfield_total.setText(formater.format(Double.parseDouble(total)) + " " + Utils.getStringFromPref(ctx, Utils.VAR_MY_COMPANY_CURRENCY));
            }

            notif_preorderfield_title.setText(ctx.getResources().getString(R.string.txt_preorder) + " - ");
            notif_preorderfield_desc.setText(ctx.getResources().getString(R.string.txt_preorder_notif) + " " + placename);

            // a new countdown, or "pending", stops the one that runs
            if(mPreorderTimer != null)
            {
                mPreorderTimer.cancel();
            }

            if(accepted)
            {
                doPreorderTimer(mins,seconds, notif_preorderfield_timer);
            }
            else
            {
                notif_preorderfield_timer.setText(R.string.txt_pendingtxt);
            }

            notif_preorder.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch(ev.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            final Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scale_bounce_cards);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            anim.setInterpolator(interpolator);
                            notif_preorder.startAnimation(anim);
                            break;

                        case MotionEvent.ACTION_UP:

                            Intent i = new Intent(ctx, OrderNowActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            ctx.startActivity(i);
                            break;
                    }

                    return true;
                }
            });
    }

    /**
     * Starts a countdown, turning minutes and seconds into milliseconds by appending "000" to
     * their text: minutes "5" and seconds "30" give 300000 and 30000, 330000 ms in all, and
     * seconds "05" give 5000. Non-numeric text throws, as do minutes of 35792 or more, since 35792
     * × 60 = 2147520 and "2147520000" is beyond the int range.
     */
    private static void doDeliveryTimer(final String minutes, String seconds, final TextView timer) {

        int fmin = Integer.parseInt(minutes) * 60;
        int fsec = Integer.parseInt(seconds + "000");
        int filtered_time = Integer.parseInt(String.valueOf(fmin) + "000");
        int result_time = filtered_time + fsec;

            mDeliveryTimer = new CountDownTimer(result_time, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    isRunningDelivery = true;
                    // More than 60 minutes shows three fields, hours first; otherwise minutes and
                    // seconds, such as "05 : 30" at 330000 ms.
                    if(Integer.parseInt(minutes) > 60)
                    {
                        timer.setText("" + String.format("%02d : %02d : %02d",
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                    } else
                    {
                        timer.setText("" + String.format("%02d : %02d",
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                    }
                }

                // At zero the timer shows 00:00 in the finish colour and clears isRunningDelivery.
                @Override
                public void onFinish()
                {
                    isRunningDelivery = false;
                    timer.setText("00:00");
                    timer.setTextColor(Color.parseColor("#f76b8c"));
                }
            }.start();

    }

    /**
     * Same millisecond arithmetic as doDeliveryTimer, always shown as minutes and seconds, so 90
     * minutes left reads "90 : 00".
     */
    private static void doPreorderTimer(String minutes, String seconds, final TextView timer) {

        int fmin = Integer.parseInt(minutes) * 60;
        int fsec = Integer.parseInt(seconds + "000");
        int filtered_time = Integer.parseInt(String.valueOf(fmin) + "000");
        int result_time = filtered_time + fsec;


            mPreorderTimer = new CountDownTimer(result_time , 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    isRunningPreorder = true;

                    timer.setText(""+String.format("%02d : %02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                @Override
                public void onFinish()
                {
                    isRunningPreorder = false;

                    timer.setText("00:00");
                    timer.setTextColor(Color.parseColor("#f76b8c"));
                }
            }.start();


    }

    /**
     * Starts the order strings empty so the cpid and delivery extras are non-null even before any
     * place is expanded.
     */
    public Fragment_Nearby() {
        selected_cpid = "";
        minimum_delivery = "";
        deliveryfees = "";
        delivery_fee = "";
    }

    /**
     * Creates the search and filter callbacks here, before onCreateView hands them to the
     * adapters.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        mSearchListener = new OnSearchListener() {
            @Override
            public void onSearchListener(final JSONObject item) {
                removeSearch(getActivity());

                // Finds the card by exact cp_name; with duplicate names every match schedules an
                // expand and the pager ends on the last match, and a name not among the cards only
                // closes the search.
                for(int i=0;i<mFilteredData.size();i++)
                {
                    if(mFilteredData.get(i).optString("cp_name").equals(item.optString("cp_name")))
                    {
                        final int pos = i;

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                expandPager(getActivity(), mFilteredData.get(pos));
                            }
                        }, 1000);
                        mPager.setCurrentItem(pos);
                    }
                }
            }
        };

        mFilterListener = new OnFilterListener() {
            @Override
            public void onFilterListener(String argument) {

                // Putting the chip's text in the field fires the text watcher, so doFiltering runs
                // with it 800 ms later; a chip that matches a filter name takes the rebuild path.
                field_search.setText(argument);
                field_search.setSelection(field_search.getText().length());
            }
        };
    }

    /**
     * Handed to Adapter_ExpSearch; receives the place JSON of a tapped search result.
     */
    public interface OnSearchListener {

        public void onSearchListener(final JSONObject argument);
    }

    /**
     * Handed to Adapter_HorizontalFilters; receives a filter chip's text.
     */
    public interface OnFilterListener {

        public void onFilterListener(final String argument);
    }

    /**
     * Builds one card per entry of places; the list is held by reference, so the adapter shows
     * whatever that list holds when it is notified.
     */
    private class PagAdap extends PagerAdapter
    {

        int widdth = 1, height = 1;
        ArrayList<NearbyMarkers> mData;
        ArrayList<JSONObject> places;

        Context context;

        public PagAdap(Context mContext, ArrayList<JSONObject> mPlaces, ArrayList<NearbyMarkers> mArray)
        {
            mData = mArray;
            places = mPlaces;
            context = mContext;
        }

        @Override
        public int getCount()
        {
            return places.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Pages are identified by their own root view, which instantiateItem returns.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view)
        {
            collection.removeView((View) view);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position)
        {
            final View layout = LayoutInflater.from(context).inflate(R.layout.item_list_nearby, collection, false);
            collection.addView(layout);

            ImageView img = (ImageView) layout.findViewById(R.id.item_sg_img);
            final ImageView logo = (ImageView) layout.findViewById(R.id.item_sg_logo);
            TextView placename = (TextView) layout.findViewById(R.id.item_sg_placename);
            TextView mDesc = (TextView) layout.findViewById(R.id.item_sg_desc);
            TextView mDist = (TextView) layout.findViewById(R.id.item_sg_placedist);
            TextView mStats = (TextView) layout.findViewById(R.id.item_sg_stats);

            final JSONObject place = places.get(position);

            mStats.setText(place.optString("cp_stats") + " " + getString(R.string.hint_peoplebeenhere));
            mDesc.setText("" + place.optString("cp_description"));
            placename.setText("" + place.optString("cp_name"));
            // distance is the whole-kilometre text from sortNearest or doFiltering, for example
            // "4.0 km"; it is empty if neither has run for this place.
            mDist.setText("" + place.optString("distance") + " km");
            logo.setVisibility(View.INVISIBLE);

            // Only the first image is used for the card, fitted inside 420×230. An empty array
            // shows the empty background, as no array does.
            if(place.optJSONArray("imagesArray") != null && place.optJSONArray("imagesArray").length() > 0) {
                if (!place.optJSONArray("imagesArray").optJSONObject(0).optString("img_url").equals("")) {

                    Picasso.with(context).load(place.optJSONArray("imagesArray").optJSONObject(0).optString("img_url")).resize(420, 230).centerInside().into(img, new Callback() {
                        @Override
                        public void onSuccess() {
                            // emptybg and emptylogo are the fragment's own views from
                            // onCreateView, not views inside this card.
                            emptybg.setVisibility(View.VISIBLE);
                            emptylogo.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onError() {
                            emptybg.setVisibility(View.VISIBLE);
                            emptylogo.setVisibility(View.VISIBLE);

                        }
                    });
                    // replace("", "") returns the URL unchanged; the logo is cut to a 120×120
                    // circle and is only requested in this branch, so a place without a first
                    // image keeps its logo hidden.
                    Picasso.with(context).load(place.optString("cp_logo_url").replace("", "")).resize(120, 120).centerInside().transform(new CircularTransformation()).into(logo, new Callback() {
                        @Override
                        public void onSuccess() {
                            logo.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onError() {
                            logo.setVisibility(View.VISIBLE);
                            logo.setBackgroundResource(R.drawable.circle_nearbycard_empty);
                        }
                    });
                } else {
                    emptybg.setVisibility(View.VISIBLE);
                    emptylogo.setVisibility(View.VISIBLE);

                }
            }
            else
            {
                emptybg.setVisibility(View.VISIBLE);
                emptylogo.setVisibility(View.VISIBLE);
            }

            // Release expands the sheet for this place; once the pager takes over a swipe it sends
            // ACTION_CANCEL instead, which only replays the bounce.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch(ev.getAction())
                    {
                        case MotionEvent.ACTION_UP:
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.main_button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            anim.setInterpolator(interpolator);
                            layout.startAnimation(anim);
                            hidePlacesCards(getActivity());
                            // Sets UI_STATE on Fragment_MainMenu_Down, while expandPager sets the
                            // one on MainActivity.
                            Fragment_MainMenu_Down.UI_STATE = "mexpanded";
                            expandPager(getActivity(), place);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            Animation animer = AnimationUtils.loadAnimation(getActivity(), R.anim.main_button_bounce);
                            MyCustomBounceInterpolator interpolator2 = new MyCustomBounceInterpolator();
                            animer.setInterpolator(interpolator2);
                            layout.startAnimation(animer);
                            break;
                    }
                    return true;

                }
            });


            return layout;
        }

    }

    /**
     * One page per image URL collected by expandPager; an empty list gives no pages.
     */
    private class VexpAdapter extends PagerAdapter
    {
        private Context mContext;
        private List<String> imageList;
        private LayoutInflater inflater;

        public VexpAdapter(Context context, List<String> list)
        {
            mContext = context;
            imageList = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            ViewGroup imageLayout = (ViewGroup) inflater.inflate(R.layout.item_pager_image, collection, false);
            ImageView mImg = (ImageView) imageLayout.findViewById(R.id.vexp_pager_img);

            if (imageList != null && imageList.size() > 0) {
                Picasso.with(mContext).load(imageList.get(position)).into(mImg);
            }

            collection.addView(imageLayout);

            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {

            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Draws single places as an inflated label view and groups as a count bubble; whether a group
     * clusters depends on the zoom recorded in mycurrentzoom.
     */
    private class GarviRexClusterRenderer extends DefaultClusterRenderer<NearbyMarkers>
    {
        private final IconGenerator mIconGenerator = new IconGenerator( getActivity());
        private final IconGenerator mClusterIconGenerator = new IconGenerator( getActivity());
        private ImageView mImageView;
        private ImageView mClusterImageView;
        Context ctx;

        public GarviRexClusterRenderer(Context context, GoogleMap map, ClusterManager<NearbyMarkers> clusterManager) {
            super(context, map, clusterManager);
            ctx = context;

        }

        @Override
        protected void onBeforeClusterItemRendered(NearbyMarkers place, MarkerOptions markerOptions)
        {
            // Each item inflates a fresh marker layout with its label and renders it to a bitmap
            // through createDrawableFromView.
            View marker = mInflater.inflate(R.layout.item_marker, null);

            RelativeLayout mMarkcontainer = (RelativeLayout) marker.findViewById(R.id.itmrkclp_container);
            mMarkcontainer.setVisibility(View.VISIBLE);
            ImageView view = (ImageView) marker.findViewById(R.id.itmrkclp_typeimg);

            TextView placename = (TextView) marker.findViewById(R.id.itmrkclp_placename);
            placename.setText(place.getmLabel());

            if(getActivity() != null) {
                MapsInitializer.initialize(getActivity());
            }

            Bitmap icon = createDrawableFromView(getActivity(), getActivity(), marker);
            // Dividing by 1 keeps the bitmap at its rendered size.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icon, icon.getWidth()/1, icon.getHeight()/1, false)));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<NearbyMarkers> cluster, MarkerOptions markerOptions)
        {
            mClusterIconGenerator.setBackground(ContextCompat.getDrawable(ctx, R.drawable.bg_clusters));
            mClusterIconGenerator.setTextAppearance(R.style.AppTheme_WhiteTextAppearance);

            // The bubble's text is the number of places in the cluster.
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icon, icon.getWidth()/1, icon.getHeight()/1, true)));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster)
        {
            // Clusters form only with two or more places below zoom 17: five places at 16.9 draw
            // one bubble reading 5, at 17.0 five labelled markers. mycurrentzoom starts at 0, so
            // until the camera first moves every group of two or more clusters.
            return cluster.getSize() > 1 && mycurrentzoom<17.0f;
        }

    }

}
