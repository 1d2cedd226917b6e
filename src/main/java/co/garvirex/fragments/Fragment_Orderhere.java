/*
 * Lets the user choose a delivery point by panning a map, then collects the etaj, app and phone
 * details and opens MenuActivity with the address, coordinates and fees. Fused location moves the
 * camera to the user's fix. Each time the camera comes to rest, a delayed reverse geocode runs on
 * a background thread, fills the address field on the UI thread and enables the order button. At
 * startup getOrderNr fetches an order number and fee values that the dialog's done button later
 * puts into the intent. The shared state is the fix in mycurrentloc, the last resolved map point
 * in mainlat/mainlong, and the fee fields. googleMap stays null until onMapReady, so camera moves
 * wait for it. The inner adapter offers typed-address suggestions by forward geocoding.
 */
package co.garvirex.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.MenuActivity;
import co.garvirex.R;
import co.garvirex.customviews.GeocodingAutoComplete;
import co.garvirex.items.GeoSearchResult;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that is also the map-ready callback, the Play services connection listener and the
 * fused location listener, so all of these callbacks arrive on this one instance and share its
 * fields.
 */
public class Fragment_Orderhere extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener
{

    View view;
    LayoutInflater mInflater;
    RelativeLayout mContainer;
    public GoogleMap googleMap;
    LocationManager mLocationManager;
    GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    SupportMapFragment mapFragment;
    /**
     * The latest fix, set by onConnected or onLocationChanged. While it is null, camera-idle
     * lookups are skipped and the my-location button does nothing.
     */
    Location mycurrentloc;
    /**
     * Static, so every onCreate points it at the newest layout's field and any other holder of the
     * class sees that view.
     */
    public static GeocodingAutoComplete field_location;
    ImageView btn_myloc,btn_back,bg_helper,statusbar;
    RelativeLayout bottom_helper;
    TextView btn_order;
    public static boolean isFocused = false;
    public static boolean has_clearedfocus = false;
    /**
     * The handler and runnable for the most recent pending lookup. The camera-move listener
     * cancels the lookup through them, and each camera-idle event replaces both.
     */
    Handler addhandler;
    Runnable addrunnable;
    HandlerThread addthread;
    Geocoder geocoder;
    /**
     * The map centre of the last reverse lookup that found an address. Both stay 0.0 until one
     * does, and getLocationFromAddress falls back to them.
     */
    double mainlat,mainlong;
    /**
     * The autocomplete queries only after this many typed characters. With 2, typing "a" asks
     * nothing and "ab" starts a geocoder search.
     */
    private Integer THRESHOLD = 2;
    String cpid = "";
    String userid = "";
    String min_delivery = "";
    String delivery_amount;
    TextView hint_etaj,hint_app,hint_phonenumber;
    /**
     * Filled by getOrderNr from the first entry of the response's data array, and also stored in
     * preferences.
     */
    String ordernr = "";
    String selected_timer;
    private boolean hasfocus = false;
    boolean canproceed = false;
    /**
     * The three fees default to 0.0 and change only when getOrderNr's response carries a non-empty
     * value. They are read when the done button builds the intent, so a response that comes later
     * than the tap is not included.
     */
    Double transaction_fee = 0.0;
    Double paymentgateway_fee = 0.0;
    Double paymentgateway_per = 0.0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.fragment_orderhere,null);
        setContentView(view);
        mInflater = inflater;

        // Sets the shared static MainActivity.UI_STATE to this screen's tag on every creation.
        MainActivity.UI_STATE = "mOrdernow";

        mContainer = (RelativeLayout)view.findViewById(R.id.orderhere_container);
        // The client is built here but is connected in onResume and disconnected in onPause, so
        // location work runs only while the activity is in the foreground.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
        // Low-power updates at 60 * 1000 = 60000 ms. They are requested only when the client has
        // no last location.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(60 * 1000);

        Intent bnd = getIntent();
        // Any of these extras may be null. cpid and userid are kept as they are, while the two
        // amounts fall back to "0.0" below.
        cpid = bnd.getStringExtra("cpid");
        userid = bnd.getStringExtra("userid");

        min_delivery = bnd.getStringExtra("minAmount");
        delivery_amount = bnd.getStringExtra("deliveryAmount");

        // For example, an intent without "minAmount" ends up with min_delivery "0.0", which is
        // then forwarded unchanged to MenuActivity.
        if(min_delivery == null || min_delivery.equals("")){
            min_delivery = "0.0";
        }
        if(delivery_amount == null || delivery_amount.equals("")){
            delivery_amount = "0.0";
        }

        // The Geocoder for reverse lookups, in the device's default locale. Only runnables posted
        // to addthread use it.
        geocoder = new Geocoder(Fragment_Orderhere.this, Locale.getDefault());
        // The address lookups wait on the network, so they run on this thread, one after another.
        addthread = new HandlerThread("addresses");
        // Started here, before onMapReady can register the idle listener that posts to its looper,
        // and quit in onDestroy.
        addthread.start();

        // The map fragment declared in the layout. Its callback is delivered to onMapReady on this
        // activity.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.orderhere_mymapper);
        // googleMap stays null until onMapReady fires. updateCurrentLoc moves the camera only
        // after that callback, which then moves it to a fix that came first.
        mapFragment.getMapAsync(Fragment_Orderhere.this);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        statusbar = (ImageView)view.findViewById(R.id.orderhere_statusbar);
        btn_back = (ImageView)view.findViewById(R.id.orderhere_ibackbtn);
        btn_order = (TextView)view.findViewById(R.id.orderhere_proceedbtn);
        bg_helper = (ImageView)view.findViewById(R.id.orderhere_helper);
        btn_myloc = (ImageView)view.findViewById(R.id.orderhere_mylocbtn);
        bottom_helper = (RelativeLayout)view.findViewById(R.id.orderhere_bottomhelper);

        // From API 23 the status bar gets a fixed colour and the light-status-bar flag for dark
        // icons. Older versions keep the theme's defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#E0E8EC"));
            View decor = view;
            int flags = decor.getSystemUiVisibility();
            flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }

        // The field runs the adapter's filter once THRESHOLD characters are typed. Its text is
        // also written by reverse lookups and read when the order is built.
        field_location = (GeocodingAutoComplete)view.findViewById(R.id.orderhere_locationfield);
        field_location.setThreshold(THRESHOLD);
        field_location.setAdapter(new GeoAutoCompleteAdapter(Fragment_Orderhere.this));
        // Focus moves to the container so the address field isn't focused when the screen opens.
        field_location.clearFocus();
        mContainer.requestFocus();
        // Picking a suggestion only replaces the text. The camera doesn't move and
        // mainlat/mainlong stay as they were; the coordinates come from geocoding this text again
        // on the dialog's done button.
        field_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GeoSearchResult result = (GeoSearchResult) parent.getItemAtPosition(position);
                field_location.setText(result.getAddress());
            }
        });

        // The touch buttons share one pattern: ACTION_DOWN plays the bounce and ACTION_UP acts.
        // Returning true consumes the gesture, so ACTION_UP arrives and acts even if the finger
        // slid off the view.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        animateView(btn_back);
                        break;
                    case MotionEvent.ACTION_UP:
                        onBackPressed();
                        break;
                }
                return true;
            }
        });

        // Taps are ignored until a fix exists. After that each tap animates the camera back to the
        // stored fix at zoom 17.
        btn_myloc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        animateView(btn_myloc);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mycurrentloc != null) {
                            updateCurrentLoc(mycurrentloc.getLatitude(),mycurrentloc.getLongitude());
                        }
                        break;
                }
                return true;
            }
        });

        // Consumes every touch on the helper image, so views beneath it receive none.
        bg_helper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:

                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });

        // Android calls a touch listener only while its view is enabled, so this one is inert
        // until onCameraIdle enables the button. After that, ACTION_UP opens the details dialog
        // unless the address text contains "Loading".
        btn_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:

                        animateView(btn_order);

                        break;
                    case MotionEvent.ACTION_UP:
                        if (!field_location.getText().toString().contains("Loading")) {
                            openSimpleDialog(Fragment_Orderhere.this,getString(R.string.txt_enteretajapp),getString(R.string.txt_cancelbtn),getString(R.string.txt_proceedbtn));
                        }

                        break;
                }
                return true;
            }
        });

        btn_order.setEnabled(false); //disabled until an address has been resolved from the map

        //Insert company id
        Utils.storeInPref(Fragment_Orderhere.this,Utils.VAR_MY_COMPANY_ID,cpid);

        getOrderNr();
    }

    /**
     * True only when the device reports neither a permanent menu key nor a back key. For example,
     * false and false gives true, and a back key alone gives false.
     */
    private boolean hasnavbar(){
        boolean has_navbar = false;
        boolean hasMenuKey = ViewConfiguration.get(Fragment_Orderhere.this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            has_navbar = true;
        }

        return has_navbar;
    }

    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Utils.showToast("Closed");
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A new animation is loaded on every press, so a repeated press restarts the bounce from the
     * beginning.
     */
    private void animateView(View view){
        final Animation anim = AnimationUtils.loadAnimation(Fragment_Orderhere.this, R.anim.button_bounce);
        anim.setInterpolator(new MyCustomBounceInterpolator());
        view.startAnimation(anim);
    }

    /**
     * Asks the server, with cpid placed into the URL template, for an order number and fee values.
     * The request is asynchronous, so its fields may be filled after the user has already started
     * interacting.
     */
    private void getOrderNr(){
        final String sendme_url = String.format(Utils.URL_GET_PRE_ORDERNR,cpid);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, sendme_url, new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response) {

                Log.e("preordenrqr ",response);
                if(!response.equals("") || response != null) {
                    try {
                        JSONObject ordernumber = new JSONObject(response);

                        String sendme_response = ordernumber.optString("response");
                        // Values are taken only when "response" is "true". Otherwise ordernr stays
                        // "" and the fees keep 0.0. optString returns "" for a missing key, so a
                        // missing fee also keeps its current value.
                        if(sendme_response.equals("true")){
                            JSONArray ordernrarr = ordernumber.optJSONArray("data");
                            JSONObject ordernrobj = ordernrarr.getJSONObject(0);
                            ordernr = ordernrobj.optString("orderNr");
                            Utils.storeInPref(GarviRex.getContext(),Utils.VAR_MY_DELIVERY_UNIQUEID,ordernr); //insert the uniquiId to later send

                            if(!ordernumber.optString("garvirexDeliveryFees").equals("")){
                                // For example, "garvirexDeliveryFees":"2.5" sets transaction_fee
                                // to 2.5, which the intent later carries as the string "2.5".
                                transaction_fee = Double.parseDouble(ordernumber.optString("garvirexDeliveryFees"));
                            }

                            if(!ordernumber.optString("payment_gateway_fees").equals("")){
                                paymentgateway_fee = Double.parseDouble(ordernumber.optString("payment_gateway_fees"));
                            }

                            if(!ordernumber.optString("payment_gateway_percentage").equals("")){
                                paymentgateway_per = Double.parseDouble(ordernumber.optString("payment_gateway_percentage"));
                            }
                        }

                        Log.e("OrderNr", ordernumber.toString());
                    } catch (JSONException jsonex) {

                    }
                }

            }

        },  new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        });
        // Volley retry policy with a 10000 ms timeout, one retry and a backoff multiplier of 1.0.
        // The retry's timeout is 10000 + 10000 × 1.0 = 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Queued on the app-wide queue singleton through the application context rather than this
        // activity.
        VolleyRequestQue.getInstance(GarviRex.getContext())
                .addToRequestQueue(stringRequest);
    }

    @Override
    public void onMapReady(GoogleMap gm) {
        // Assigned first, because updateCurrentLoc moves the camera only when googleMap is
        // non-null.
        googleMap = gm;

        // Top and bottom padding are equal, so the vertical centre is unchanged. The 20 px left
        // padding shifts the centre 10 px to the right: on a 1080 px wide map the camera target
        // sits at x = 550 instead of 540, and that target is the point the lookups geocode.
        googleMap.setPadding(20,(int)getResources().getDimension(R.dimen._120sdp),0,(int)getResources().getDimension(R.dimen._120sdp));

        // If loading or applying the raw style fails, the exception is dropped and the map keeps
        // its default look.
        try {

            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            Fragment_Orderhere.this, R.raw.mystyle));

        } catch (Exception e) {

        }
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);

        // The built-in my-location button is hidden; btn_myloc takes its place.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // A new move cancels a lookup that is still waiting, so only the point where the camera
        // finally rests gets geocoded.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if(addhandler != null && addrunnable != null) {
                    addhandler.removeCallbacks(addrunnable);
                }
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Once the camera stops, look up the address at the map center after a short delay

                if (mycurrentloc != null) {

                    // A new Handler is made on every idle event, all on addthread's looper, so the
                    // lookups run one at a time in post order.
                    addhandler = new Handler(addthread.getLooper());
                    // Getting the coordinates of map center
                    final LatLng pos = googleMap.getCameraPosition().target;
                    addrunnable = new Runnable() {
                        @Override
                        public void run () {
                            try {
                                // A blocking network call on addthread that asks for at most one
                                // address.
                                final List<Address> addresses = geocoder.getFromLocation(
                                        pos.latitude,
                                        pos.longitude,
                                        // get just a single address
                                        1);

                                // The answer is shown on the UI thread.
                                runOnUiThread(new Runnable() {
                                @Override
                                public void run () {
                                // With no result (null or empty) the field keeps its previous
                                // text and the button keeps its previous state.
                                if (addresses != null && addresses.size() > 0) {
                                    // The first address line of the single result becomes the
                                    // field text.
                                    String address = addresses.get(0).getAddressLine(0);
                                    field_location.setText(address);
                                    // The chosen map point, for an address text that can't be
                                    // geocoded back.
                                    mainlat = pos.latitude;
                                    mainlong = pos.longitude;

                                    canproceed = true; //we can proceed!
                                    // Enabling the button is what lets its touch listener run. The
                                    // background also switches to the active drawable, and it
                                    // stays enabled for the rest of the activity.
                                    btn_order.setEnabled(true);
                                    btn_order.setBackgroundResource(R.drawable.btn_proceed_active);
                                }
                                }
                                });
                            } catch (IOException e) {
                                // On an I/O failure, such as no network, the exception is only
                                // logged. The field and the button keep their previous state.
                                e.printStackTrace();
                            }

                        }
                    };

                    // 800 ms after the camera stops, on the lookup thread. A new move within that
                    // window cancels the lookup through the move listener.
                    addhandler.postDelayed(addrunnable, 800);

                }
            }
        });

        // setMyLocationEnabled throws a SecurityException without a location permission, so the
        // blue dot is turned on only when fine or coarse location has been granted.
        if (ActivityCompat.checkSelfPermission(Fragment_Orderhere.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(Fragment_Orderhere.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // A fix that came before the map could not move the camera; it moves it now.
        if (mycurrentloc != null) {
            handleNewLocation(mycurrentloc);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reconnects, which leads to onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    /**
     * Animates the camera to the given point at zoom level 17.
     */
    private void updateCurrentLoc(double lat, double lng){

        if(Fragment_Orderhere.this != null){
            // Initializes the Maps SDK so CameraUpdateFactory can be used even before the map
            // callback has run.
            MapsInitializer.initialize(Fragment_Orderhere.this);
        }

        LatLng mycoor = new LatLng(lat, lng);
        CameraUpdate cameraUpdater = CameraUpdateFactory.newLatLngZoom(mycoor, 17);

        // Before the map is ready there is no camera; onMapReady moves it to the fix.
        if (googleMap != null) {
            googleMap.animateCamera(cameraUpdater);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any lookup still waiting in addthread's queue, so none of them
        // runs after destruction.
        addthread.quit();
    }

    /*
          When paused, stop the location updates and disconnect the client.
       */
    @Override
    public void onPause() {
        super.onPause();
        // Disconnecting the client invalidates it.
        if(mGoogleApiClient.isConnected()) {
            // Updates are removed before disconnecting because removal needs a connected client.
            // When the client isn't connected, both steps are skipped.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }

    }

    /*
           If a last location is known, the map zooms onto it; otherwise location
           updates (or the location permissions) are requested.
        */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Can be null when the provider has no recent fix. That case falls through to the
        // permission check.
        mycurrentloc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if(mycurrentloc == null) {
            // Permissions are requested only when neither fine nor coarse location is granted. The
            // two are requested in separate calls, each with its own request code.
            if (ActivityCompat.checkSelfPermission(Fragment_Orderhere.this, Manifest.permission.ACCESS_FINE_LOCATION) != (PackageManager.PERMISSION_GRANTED) && ActivityCompat.checkSelfPermission(Fragment_Orderhere.this, Manifest.permission.ACCESS_COARSE_LOCATION) != (PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(Fragment_Orderhere.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},9837 );
                ActivityCompat.requestPermissions(Fragment_Orderhere.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},9991);

            } else {
                // Low-power updates every 60 s. Each one reaches onLocationChanged, which stores
                // the fix and moves the camera.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, Fragment_Orderhere.this);
            }
        }else{
            // With a cached fix the camera moves at once, and no continuous updates are requested
            // in this branch.
            handleNewLocation(mycurrentloc);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension is only logged. Nothing is retried here.
        Log.e("Delivery conneceted","connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // Only failures that carry a resolution launch the resolution activity. Other failures end
        // here, and no fix is obtained.
        if(connectionResult.hasResolution()){
            try{
                Log.e("Delivery connected","connection failed");
                connectionResult.startResolutionForResult(Fragment_Orderhere.this, 2000);
            }catch(IntentSender.SendIntentException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before the camera moves, so the my-location button and the idle
        // lookups can use it.
        mycurrentloc = location;
        handleNewLocation(location);

    }

    private void handleNewLocation(Location location) {

        // Unpacks the fix into plain coordinates for updateCurrentLoc.
        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        updateCurrentLoc(currentLatitude, currentLongitude);

    }

    /**
     * Forward-geocodes the typed address and uses the first of up to 5 matches. With no match or
     * an IOException, the returned Location keeps the map point whose address was last resolved.
     */
    public Location getLocationFromAddress(String strAddress){

        // A new Geocoder in the default locale for every call.
        Geocoder coder = new Geocoder(this);
        List<Address> address;
        Location floc = new Location("final loc");
        floc.setLatitude(mainlat);
        floc.setLongitude(mainlong);
        try {
            // A blocking lookup on the calling thread. The done button calls it from the UI
            // thread, so starting MenuActivity waits for it.
            address = coder.getFromLocationName(strAddress,5);
            if(address != null && address.size() > 0) {
                Address location = address.get(0);
                floc.setLatitude(location.getLatitude());
                floc.setLongitude(location.getLongitude());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return floc;
    }

    /**
     * Builds the dialog that collects the etaj, app and phone values, prefills them from
     * preferences, and on done saves them, sends them to the server and starts MenuActivity.
     */
    public void openSimpleDialog(final Context context, String txt_title, String txt_cancelbtn, String txt_donebtn) {
        final Dialog builder = new Dialog(context);
        View dialogView = mInflater.inflate(R.layout.util_alertdialog_delivery_send,null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialogView);

        TextView title = (TextView)dialogView.findViewById(R.id.sendialog_title);
        final EditText field_et = (EditText)dialogView.findViewById(R.id.sendialog_etaj);
        final EditText field_app = (EditText)dialogView.findViewById(R.id.sendialog_app);
        final EditText field_pn = (EditText)dialogView.findViewById(R.id.sendialog_pn);
        final TextView btn_cancel = (TextView)dialogView.findViewById(R.id.sendialog_cancel);
        final TextView btn_done = (TextView)dialogView.findViewById(R.id.sendialog_donebtn);
        hint_etaj = (TextView)dialogView.findViewById(R.id.sendialog_etajhint);
        hint_app = (TextView)dialogView.findViewById(R.id.sendialog_apphint);
        hint_phonenumber = (TextView)dialogView.findViewById(R.id.sendialog_pnhint);

        title.setText(txt_title);
        btn_cancel.setText(txt_cancelbtn);
        btn_done.setText(txt_donebtn);

        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // A permission request is made only when none of READ_SMS, READ_PHONE_NUMBERS and
        // READ_PHONE_STATE is granted, and then only READ_PHONE_STATE is requested. In that branch
        // builder.show() is never reached, so that tap shows no dialog.
        if (ActivityCompat.checkSelfPermission(Fragment_Orderhere.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Fragment_Orderhere.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Fragment_Orderhere.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Fragment_Orderhere.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 63556);

        }else{
            // getLine1Number can return null or an empty string. Both are normalised to "", which
            // hides the phone hint.
            String mPhoneNumber = tMgr.getLine1Number();
            if(mPhoneNumber == null){
                mPhoneNumber ="";
            }
            if(mPhoneNumber.equals("")){
                hint_phonenumber.setVisibility(View.INVISIBLE);
            }else{
                field_pn.setText(mPhoneNumber);
                hint_phonenumber.setVisibility(View.VISIBLE);
            }

            // Stored values prefill their fields and show their hints. The stored phone block runs
            // after the line-number block, so a stored number replaces the device's number.
            if(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_ETAJ).equals("")){
                hint_etaj.setVisibility(View.INVISIBLE);
            }else{
                field_et.setText(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_ETAJ));
                hint_etaj.setVisibility(View.VISIBLE);
            }

            if(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_APP).equals("")){
                hint_app.setVisibility(View.INVISIBLE);
            }else{
                field_app.setText(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_APP));
                hint_app.setVisibility(View.VISIBLE);
            }

            if(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_PN).equals("")){
                hint_phonenumber.setVisibility(View.INVISIBLE);
            }else{
                field_pn.setText(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_PN));
                hint_phonenumber.setVisibility(View.VISIBLE);
            }

            // The watchers are attached after the prefill, so those setText calls don't fire them.
            // From here on, each hint is visible exactly while its field has text.
            field_et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.length() <= 0){
                        hint_etaj.setVisibility(View.INVISIBLE);

                    }else{
                        hint_etaj.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            field_app.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.length() <= 0){
                        hint_app.setVisibility(View.INVISIBLE);

                    }else{
                        hint_app.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            field_pn.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.length() <= 0){
                        hint_phonenumber.setVisibility(View.INVISIBLE);

                    }else{
                        hint_phonenumber.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The keyboard is forced open only when all three stored values are empty, that is,
            // before anything has ever been saved.
            if(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_PN).equals("") && Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_APP).equals("") && Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_ETAJ).equals("")){
                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            // Cancel dismisses the dialog without saving or sending anything.
            btn_cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            final Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            btn_cancel.startAnimation(anim);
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
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            final Animation anim = AnimationUtils.loadAnimation(context, R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            btn_done.startAnimation(anim);
                            break;
                        case MotionEvent.ACTION_UP:
                            // The three values are saved first, so the next dialog prefills with
                            // them even if a later step fails.
                            Utils.storeInPref(Fragment_Orderhere.this.getApplicationContext(),Utils.VAR_MY_ETAJ,field_et.getText().toString());
                            Utils.storeInPref(Fragment_Orderhere.this.getApplicationContext(),Utils.VAR_MY_APP,field_app.getText().toString());
                            Utils.storeInPref(Fragment_Orderhere.this.getApplicationContext(),Utils.VAR_MY_PN,field_pn.getText().toString());

                            // The coordinates come from geocoding the address text again, not from
                            // the map centre. An edited or suggested address can therefore give a
                            // different point; text that can't be geocoded gives the map point.
                            Location floc = getLocationFromAddress(field_location.getText().toString());
                            // Amounts are forwarded as received. Fees are converted with
                            // String.valueOf, so 0.0 becomes "0.0". lat and lng are put as
                            // doubles, and the other extras as strings.
                            Intent intent = new Intent(Fragment_Orderhere.this, MenuActivity.class);
                            intent.putExtra("delivery","delivery");
                            intent.putExtra("minAmount",min_delivery);
                            intent.putExtra("deliveryAmount",delivery_amount);
                            intent.putExtra("ordernow","");
                            intent.putExtra("timer","");
                            intent.putExtra("fee",String.valueOf(transaction_fee));
                            intent.putExtra("lat",floc.getLatitude());
                            intent.putExtra("lng",floc.getLongitude());
                            intent.putExtra("et",field_et.getText().toString());
                            intent.putExtra("app",field_app.getText().toString());
                            intent.putExtra("add",field_location.getText().toString());
                            intent.putExtra("pn",field_pn.getText().toString());
                            intent.putExtra("fee",String.valueOf(transaction_fee));
                            intent.putExtra("pfee",String.valueOf(paymentgateway_fee));
                            intent.putExtra("pperc",String.valueOf(paymentgateway_per));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            field_et.clearFocus();
                            field_app.clearFocus();
                            field_pn.clearFocus();

                            // Focus is cleared from the three fields and the keyboard is hidden
                            // before leaving the dialog.
                            InputMethodManager imm =
                                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);

                            //Send the profile data to the server
                            sendData(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_IMEI_ID),field_pn.getText().toString().trim(),field_location.getText().toString().trim(),field_app.getText().toString().trim(),field_et.getText().toString().trim());

                            // MenuActivity starts after the profile request has been queued,
                            // without waiting for its response. Then the dialog is dismissed.
                            startActivity(intent);
                            builder.dismiss();
                            break;
                    }
                    return true;
                }
            });

            builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
            builder.show();
        }

    }

    /**
     * Sends the profile with step "1" and the preference-stored imei placed into the URL template,
     * followed by four URL-encoded query parameters. The response is only parsed and logged; no
     * field is read from it.
     */
    private void sendData(String imei, String phone,String add, String app, String etaj){
        String stepOne = "1";
        final String sendme_url = String.format(Utils.URL_SEND_PROFILE, stepOne, imei);
        // Each value is encoded before it is appended. For example, app "5 B" is sent as
        // "&app=5+B".
        final String sendme_url_extended = sendme_url + "&phone="+encodeParam(phone)+"&address="+encodeParam(add)+"&app="+encodeParam(app)+"&etaj="+encodeParam(etaj);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, sendme_url_extended, new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response) {

                Log.e("updateprofile", response);

                try {

                    JSONObject sendme_obj = new JSONObject(response);

                } catch (JSONException jsonex) {
                    jsonex.printStackTrace();
                }

            }

        },  new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        });

        // No retry policy is set on this request, so Volley's default policy applies.
        VolleyRequestQue.getInstance(GarviRex.getContext())
                .addToRequestQueue(stringRequest);
    }

    // URL-encodes a query parameter value
    private static String encodeParam(String value) {
        // Encodes the value as UTF-8 form data, where a space becomes "+" and "/" becomes "%2F".
        // "Str. 5/A" becomes "Str.+5%2FA". Java always supports UTF-8, so the fallback that
        // returns the raw value is not expected to run.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Suggestion adapter for the address field. Its filter calls findLocations on the Filter's
     * worker thread and publishes the list on the UI thread, and getView draws each result's
     * address.
     */
    public class GeoAutoCompleteAdapter extends BaseAdapter implements Filterable {

        private Context mContext;
        private List<GeoSearchResult> resultList = new ArrayList<GeoSearchResult>();
        private static final int MAX_RESULTS = 10;


        public GeoAutoCompleteAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // The count comes from the latest published list and is 0 before any search.
            return resultList.size();
        }

        @Override
        public GeoSearchResult getItem(int index) {
            return resultList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, because results carry no stable identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is offered. Otherwise the row layout is inflated
            // without attaching it to the parent.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.geocoding_result, parent, false);
            }
            ((TextView) view.findViewById(R.id.geo_search_result_text)).setText(getItem(position).getAddress());
            return view;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on each call. It keeps no state between calls.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint gives empty results with count 0, and no geocoder call is
                    // made.
                    if (constraint != null) {
                        // Retrieve the autocomplete results.
                        List<GeoSearchResult> searchData = findLocations(mContext, constraint.toString());

                        // Assign the data to the FilterResults
                        filterResults.values = searchData;
                        // The count is the number of usable addresses that findLocations kept.
                        filterResults.count = searchData.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A non-empty result replaces the whole list. With no results the previous
                    // list stays in resultList, and the adapter is only marked invalid.
                    if (results != null && results.count > 0) {
                        resultList = (List<GeoSearchResult>) results.values;

                        notifyDataSetChanged();

                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }

        /**
         * Forward-geocodes the typed text, asking for up to 15 matches in the locale of the
         * context's resources. An I/O failure leaves the list empty, so no suggestions appear.
         */
        private List<GeoSearchResult> findLocations(Context context, String query_text) {

            // Create the list for storing the results.
            List<GeoSearchResult> geo_search_results = new ArrayList<GeoSearchResult>();

            // Create the geocoder.
            Geocoder geocoder = new Geocoder(context, context.getResources().getConfiguration().locale);

            // Search for the location.
            List<Address> addresses = new ArrayList<Address>();
            try {
                // A blocking call, which is acceptable here because it runs on the filter's worker
                // thread.
                addresses = geocoder.getFromLocationName(query_text, 15);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Loop through the returned addresses and convert them to GeoSearchResults.

            for (int i = 0; i < addresses.size(); ++i) {
                // Addresses with no address lines (max line index -1) are dropped. If 15 matches
                // come back and 2 have no lines, 13 suggestions are shown.
                Address address = addresses.get(i);

                // Ensure the address is valid.
                if (address.getMaxAddressLineIndex() != -1) {
                    // Create a new result and add it to the list.
                    GeoSearchResult geo_search_result = new GeoSearchResult(address);
                    geo_search_results.add(geo_search_result);
                }
            }

            return geo_search_results;
        }

    }
}
