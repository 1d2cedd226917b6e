/*
 * Hosts the QR-code scanner and a two-page vertical pager, with the camera controls on page 0 and
 * the nearby view on page 1, and keeps the pre-order, delivery and connectivity banners in step
 * with the server. onCreate either sends the user to PermissionsActivity when the camera is not
 * granted, or sets up the splash, a device id and push token, a user-id request and a session
 * check. A scanned code whose JSON carries a "tkn" value is sent to getUniqueOrderID, which opens
 * MenuActivity or Fragment_MainMenu_Down. checkSession reads the session, pre-order and delivery
 * flags and then either jumps to the main menu or fetches and shows the matching banners; local
 * broadcasts registered in onResume start the same refreshes. Static fields such as UI_STATE,
 * tb_id, user_id, canProceed and isCurrentView are shared with the fragments, and UI_STATE drives
 * back navigation.
 */
package co.garvirex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.adapters.VerticalTransformerFade;
import co.garvirex.adapters.VerticalViewPager;
import co.garvirex.fragments.Fragment_AddCard;
import co.garvirex.fragments.Fragment_CamButtons;
import co.garvirex.fragments.Fragment_Explore_Mnd;
import co.garvirex.fragments.Fragment_MainMenu_Down;
import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.fragments.Fragment_Orderhere;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private static String[] PERMISSIONS_CAM = {
            Manifest.permission.CAMERA
    };

    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Static handle to the camera/nearby pager, assigned in onCreate only when camera permission
     * is granted; onBackPressed uses it to go back from page 1 to page 0.
     */
    public static VerticalViewPager mPager;
    public QRCodeReaderView mReader;
    /**
     * Static overlay shared by doBluring, setBlurBg and alphancy. It must be assigned in onCreate
     * before any of those helpers runs, because they dereference it directly.
     */
    public static ImageView blur_holder;
    RelativeLayout uis_container;
    TextView uis_message;
    /**
     * Push token sent with the device id in getUserID. It is read first from preferences and taken
     * from Firebase only when the stored value is null or empty.
     */
    String token = "";
    BroadcastReceiver mRegistrationReceiver;
    BroadcastReceiver mActivityReceiver;
    JSONObject objdata;
    TextView showresult;
    ImageView bg,logo;
    RelativeLayout splash_container;
    ImageView btn_settings;
    /**
     * Table token taken from the "tkn" field of the last scanned QR JSON. It is sent to the order
     * lookup and stored as the table id when that lookup succeeds.
     */
    public static String tb_id = "";
    public static String cp_id = "";
    public static String rm_id = "";
    public static String order_uniqueid = "";
    /**
     * Filled from the first "data" entry of a successful getUserID response, and also stored in
     * preferences. Until that response arrives it stays "", and a scan in that window sends an
     * empty user id.
     */
    public static String user_id = "";
    String cardtoken;
    /**
     * Set to true just before a scan result launches the next screen.
     */
    boolean canOpenActivity = false;
    /**
     * Scan gate. getUniqueOrderID sets it to false when its request starts, and it is set back to
     * true once the outcome is handled or the request fails, so a code held in front of the camera
     * is not sent again while the server answers.
     */
    boolean canExecuteQR = true;
    public boolean UserId_Sent = false;
    /**
     * Phone-state permission checked before the telephony device id is read. Without it no user id
     * is requested and no session check runs from onCreate.
     */
    String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    String[] CAM_PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * True only while the camera page is selected. onQRCodeRead ignores every code while it is
     * false.
     */
    public static boolean isCurrentView = true;
    /**
     * Set from the user status in the getUserID response. While it is false, scans that carry a
     * table token stop at the "tkn" check and make no order request.
     */
    public static boolean canProceed = true;
    /**
     * Navigation state read by onBackPressed. Each known value maps to one step back and the value
     * that step leads to. "mcamerao" is the only value that lets the system back action run, and
     * any unmatched value makes back do nothing.
     */
    public static String UI_STATE = "mcamerao";
    String imei;
    /**
     * Starts false, so the getUserID call in onCreate always runs when a device id is present.
     * checkSession sets it later from the server flags.
     */
    boolean session = false;
    /**
     * The stored order id sent along with a scan. It stays "" when no non-empty id is stored, and
     * that "" is what selects the plain table-order path in getUniqueOrderID.
     */
    String mypreorder = "";

    /**
     * Pre-order banner: the outer view toggled between VISIBLE and GONE, the container that
     * slides, the fading background, the texts and the accept/decline buttons.
     */
    View notif_preorder;
    LinearLayout notif_preorder_container;
    ImageView notif_preorder_bg;
    ImageView notif_preorder_bgtk;
    TextView notif_preorder_title,notif_preorder_timer;
    TextView notif_preorder_desc;
    TextView notif_preorder_acceptbtn;
    TextView notif_preorder_declinebtn;

    /**
     * Banner shown when a pick-up order is ready. It has only a title and a close button.
     */
    View notif_preordertk;
    LinearLayout notif_preorder_containertk;
    TextView notif_preorder_titletk;
    TextView notif_preorder_declinebtntk;

    RelativeLayout mHintContainer;
    TextView mHintClosebtn;

    /**
     * Fee values shared by getDeliveryData, getPreorderData and getUniqueOrderID. Each response
     * overwrites only the keys it carries with a non-empty value, so a fee from one response stays
     * in effect for the next one if that response leaves the key out.
     */
    Double transaction_fee = 0.00;
    Double cashparam = 0.00;
    Double deliveryfees = 0.00;
    Double paymentgateway_fee = 0.00;
    Double paymentgateway_per = 0.00;

    boolean internet_available;

    /**
     * Last page selected in the pager. onPageScrollStateChanged reads it to know which page the
     * pager has settled on.
     */
    int current_pos;

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Request code used by checkLocationPermission when it asks for fine location.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Set when a session check returns response "1" and cleared in onPause, so each onResume asks
     * the server again after the activity has been paused.
     */
    private boolean hasbeenchecked = false;

    /**
     * Coordinates of the place, parsed from "cp_info" in getDeliveryData. They stay null until a
     * delivery response carries both values.
     */
    Double place_lat;
    Double place_lng;
    /**
     * Builds the screen in a fixed order: window background and banner views first, then the
     * permission branch. Only the granted branch wires up the scanner and the pager, and it does
     * so after the user-id and session requests have been queued. The broadcast receiver is
     * created on both branches, because onResume and onPause register and unregister it whatever
     * the permission state.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the window background before setContentView lets the gradient show behind the
        // layout while the splash runs.
        getWindow().setBackgroundDrawableResource(R.drawable.gradient_splash);
        setContentView(R.layout.activity_main);

        notif_preorder = findViewById(R.id.main_preordernotif);
        notif_preorder_container = (LinearLayout)findViewById(R.id.preordernotif_container);
        notif_preorder_bg = (ImageView)findViewById(R.id.preordernotif_bg);
        notif_preorder_bgtk = (ImageView)findViewById(R.id.preordernotiftk_bg);
        notif_preorder_title = (TextView)findViewById(R.id.preordernotif_title);
        notif_preorder_timer = (TextView)findViewById(R.id.preordernotif_timer);
        notif_preorder_desc = (TextView)findViewById(R.id.preordernotif_desc);
        notif_preorder_acceptbtn = (TextView)findViewById(R.id.preordernotif_accept);
        notif_preorder_declinebtn = (TextView)findViewById(R.id.preordernotif_decline);

        notif_preordertk = findViewById(R.id.main_preordernotiftk);
        notif_preorder_containertk = (LinearLayout)findViewById(R.id.preordernotiftk_container);
        notif_preorder_titletk = (TextView)findViewById(R.id.preordernotiftk_title);
        notif_preorder_declinebtntk = (TextView)findViewById(R.id.preordernotiftk_decline);

        // From M on, the status bar starts with light icons over a fullscreen camera window. Below
        // M the light-icon flag does not exist, so the layout is only allowed to extend past the
        // screen limits.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            clearLightStatusBar(MainActivity.this, getWindow().getDecorView());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Without camera permission on M and later, the activity hands over to PermissionsActivity
        // and finishes. Below M this branch does nothing, so no scanner or pager setup runs and
        // mReader stays null.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // NEW_TASK together with CLEAR_TASK drops this activity's task, so back from the
                // permission screen cannot return to a half-built scanner.
                Intent i = new Intent(MainActivity.this, PermissionsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        } else {

            // The topic subscription needs Play services. If they are missing, checkPlayServices
            // has already shown a dialog or finished the activity.
            if (checkPlayServices()) {
                FirebaseMessaging.getInstance().subscribeToTopic("garviRex");
            }

            View splashview = findViewById(R.id.main_splashview);
            doSplash(splashview);
            // hasPermissions returns true below M, so on those versions this block always runs.
            if (hasPermissions(MainActivity.this, PERMISSIONS)) {

                token = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_TOKEN_ID);
                if (token == null || token.equals("")) {
                    token = FirebaseInstanceId.getInstance().getToken();
                }
                // getDeviceId returns "" when phone-state permission is missing and can return
                // null from the telephony service. Only null falls back to generateDeviceId; an
                // empty string is kept, which skips getUserID below but still goes to
                // checkSession.
                imei = getDeviceId(getApplicationContext());
                if (imei == null) {
                    imei = generateDeviceId();
                }

                // Stored so that onResume can rerun the session check with the same id after the
                // activity has been paused.
                Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID, imei);
                if (imei != null && token != null) {
                    if (!session && !(imei.equals(""))) {
                        getUserID(imei, token);
                    }
                }
                checkSession(imei);
            }

            mReader = (QRCodeReaderView) findViewById(R.id.main_qr);
            showresult = (TextView) findViewById(R.id.scan_result);
            blur_holder = (ImageView) findViewById(R.id.main_blurholder);
            uis_container = (RelativeLayout) findViewById(R.id.uis_container);
            uis_message = (TextView) findViewById(R.id.uis_message);
            // The reader decodes QR codes from the back camera and refocuses every 2000 ms;
            // forceAutoFocus starts one focus pass right away.
            mReader.setOnQRCodeReadListener(this);
            mReader.setQRDecodingEnabled(true);
            mReader.setAutofocusInterval(2000L);
            mReader.setBackCamera();
            mReader.forceAutoFocus();
            // Returning true consumes every touch on the preview, so touches stop at the camera
            // view.
            mReader.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            mPager = (VerticalViewPager) findViewById(R.id.cam_mainpager);
            // Vertical paging is switched on through a static flag that belongs to the pager
            // class, so it affects every VerticalViewPager instance.
            VerticalViewPager.can_scroll_vertical = true;
            CamPagerAdapter mAdap = new CamPagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mAdap);
            // The page listener keeps UI_STATE, isCurrentView, the wave animation, the window
            // flags and the camera in step with the visible page.
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    current_pos = position;

                    // On the nearby page, scanning is turned off through isCurrentView and the
                    // wave animation stops. Fragment_Nearby.statusCheck runs on every arrival at
                    // this page.
                    if (current_pos == 1) {
                        if (Fragment_CamButtons.getScanAnimation() != null) {
                            Fragment_CamButtons.getScanAnimation().stopWaveAnimation();
                        }
                        UI_STATE = "mnrb";
                        Fragment_Nearby.statusCheck(MainActivity.this);
                        isCurrentView = false;
                    } else {
                        if (Fragment_CamButtons.getScanAnimation() != null) {
                            Fragment_CamButtons.getScanAnimation().startWaveAnimation();
                        }
                        UI_STATE = "mcamerao";
                        isCurrentView = true;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                    // Window flags and the camera change only once the pager is idle, so a drag
                    // that snaps back does not stop and restart the camera. Page 1 gets dark
                    // status-bar icons and a stopped camera; page 0 goes fullscreen and restarts
                    // the camera.
                    if (current_pos == 1 && state == ViewPager.SCROLL_STATE_IDLE) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        setLightStatusBar(getWindow().getDecorView(), MainActivity.this);
                        mReader.stopCamera();
                    } else if (current_pos == 0 && state == ViewPager.SCROLL_STATE_IDLE) {
                        clearLightStatusBar(MainActivity.this, getWindow().getDecorView());
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        mReader.startCamera();
                    }
                }
            });
            // The activity opens on the nearby page. The flags below give it the non-fullscreen
            // window with dark status-bar icons that page 1 uses.
            mPager.setCurrentItem(1);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            setLightStatusBar(getWindow().getDecorView(), this);

            doBluring();

            // The fade transformer is applied after the adapter and the starting page are set.
            VerticalTransformerFade mTransf = new VerticalTransformerFade();
            mPager.setPageTransformer(false, mTransf);
        }

        // One receiver serves every local action registered in onResume. The "action" extra
        // carries the internet state; the intent action chooses which data to reload, always using
        // ids read from preferences at the moment the broadcast arrives.
        mActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String state = intent.getStringExtra("action");
                Log.e("preordern rec", "received");
                Log.e("preorder notif", "token: " + (Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_TOKEN_ID) != null ? "set" : "missing"));
                if (state != null) {
                    if (state.equals(Utils.VAL_INTERNET_STATE_NOTACTIVE)) {
                        showInternetAlert(false);
                    } else if (state.equals(Utils.VAL_INTERNET_STATE_ACTIVE)) {
                        showInternetAlert(true);
                    }
                }
                // These actions are compared as separate if statements, so one intent can match
                // the internet-state check and one of the reload actions at the same time.
                if (intent.getAction().equals("AAaVrNboJb")) {
                    getDeliveryData(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID));
                }
                if (intent.getAction().equals("AAaVrnwboJb")) {
                    getPreorderData(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID));
                }
                if (intent.getAction().equals("AAafDelNboJb")) {
                    checkSession(imei);
                }
                if (intent.getAction().equals("AAafPreNboJb")) {
                    checkSession(imei);
                }
                // The ready banner and the pre-order notification are mutually exclusive branches
                // of one if/else chain.
                if (intent.getAction().equals("AAafPrPreoboJb")) {
                    doPreorderTakeawayn(MainActivity.this);
                }else if (intent.getAction().equals("AAaPOnaoJb")) {
                    // The "title" and "timer" extras are only checked for presence. Their values
                    // are not used, and the banner text comes from a fresh server request for the
                    // stored order number.
                    if (intent.getStringExtra("title") != null) {
                        if (intent.getStringExtra("timer") != null) {
                            String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                            getPreorderNotifData(ordernr);
                        }
                    }
                }
            }
        };
    }


    /**
     * Slides the pre-order banner container upward and sets the outer view to GONE only when the
     * animation ends, so it stays laid out during the slide. The null check covers the case where
     * the view was not found in the layout.
     */
    private void doHideDelivery() {
        if (notif_preorder != null) {
            Animation animer = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_actionbar_upwards);
            animer.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    notif_preorder.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            notif_preorder_container.startAnimation(animer);
        }
    }

    /**
     * Same slide-out as doHideDelivery, applied to the ready-for-pick-up banner.
     */
    private void doHidePreorderReady() {
        if (notif_preordertk != null) {
            Animation animer = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_actionbar_upwards);
            animer.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    notif_preordertk.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            notif_preorder_containertk.startAnimation(animer);
        }
    }


    /**
     * Lets other classes resend the device id and token that onCreate resolved. Both are still
     * null when onCreate skipped the phone-permission block.
     */
    public void getUserIDExterior() {
        getUserID(imei, token);
    }

    /**
     * Accepts the pending pre-order through a GET on a URL template filled with "1", the order
     * number and the user id. Only a JSON reply whose "response" is "1" hides the banner; any
     * other reply, a parse error or a network error leaves it on screen.
     */
    private void AcceptPreordernotif(String ordernr, String userid) {
        String url = String.format(Utils.URL_ACCEPT_EXTRAPREORDER, "1", ordernr, userid);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("Preorder Result", response);
                        if (!response.equals("") || response != null) {
                            try {
                                JSONObject result = new JSONObject(response);
                                if (result.optString("response").equals("1")) {
                                    doHideDelivery();
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        getIntent();
                    }
                }
        );
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Declines the pending pre-order. On a "1" reply it clears the nearby page's pre-order flag,
     * hides the banner and reruns checkSession, so the banners are rebuilt from the new server
     * state.
     */
    private void DeclinePreordernotif(String ordernr, String userid) {
        String url = String.format(Utils.URL_DECLINE_EXTRAPREORDER, "1", ordernr, userid);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!response.equals("") || response != null) {
                            try {
                                JSONObject result = new JSONObject(response);
                                if (result.optString("response").equals("1")) {
                                    Fragment_Nearby.hasPreordered = false;
                                    doHideDelivery();
                                    checkSession(imei);
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        getIntent();
                    }
                }
        );
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Tells the server the ready notification was closed. The reply is only logged; the caller
     * hides the banner itself without waiting for it.
     */
    private void CloseNotification(String userid) {
        String url = String.format(Utils.URL_CLOSE_INSTANORDERNOTIF, "1", userid);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("closenotif ", response);

                        if (!response.equals("") || response != null) {
                            try {
                                JSONObject result = new JSONObject(response);
                                if (result.optString("response").equals("1")) {

                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        getIntent();
                    }
                }
        );
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }


    /**
     * Slides in the pre-order banner and fills it. Type 0 and type 2 name the minutes in the
     * description, and type 1 uses a fixed text. Any other type leaves the timer and description
     * from the previous call. The touch listeners are set again on every call, which replaces the
     * earlier ones.
     */
    private void doPreorderNotification(final Activity ctx, String placename, final String mins, String added, int type) {
        notif_preorder.setVisibility(View.VISIBLE);
        Animation animer = AnimationUtils.loadAnimation(ctx, R.anim.slide_actionbar_upwards_inverse);
        notif_preorder_container.startAnimation(animer);

        Animation an = new AlphaAnimation(0f, 1f);
        an.setDuration(450);
        notif_preorder_bg.startAnimation(an);

        notif_preorder_title.setText(placename);

        // Example: with mins "15" and type 0, the timer reads "15" followed by the minutes label,
        // and the description appends "15" and the other minutes label to the type-0 text.
        switch (type) {
            case 0:
                notif_preorder_timer.setText(mins + " " + getString(R.string.txt_minutess));
                notif_preorder_desc.setText(getString(R.string.txt_preordernotiftxt) + " " + mins + " " + getString(R.string.txt_minutes));
                break;
            case 1:
                notif_preorder_timer.setText(mins + " " + getString(R.string.txt_minutess));
                notif_preorder_desc.setText(getString(R.string.txt_preordernotiftxttwo));
                break;
            case 2:
                notif_preorder_timer.setText(mins + " " + getString(R.string.txt_minutess));
                notif_preorder_desc.setText(getString(R.string.txt_preordernotiftxtthree) + " " + mins + " " + getString(R.string.txt_minutes));
                break;
        }

        // ACTION_DOWN plays the bounce, and ACTION_UP sends the decline with the order and user
        // ids read from preferences at that moment. The listener does not check where the finger
        // is lifted, so lifting anywhere after touching the button sends the request.
        notif_preorder_declinebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scale_bounce_cards);
                        MyCustomBounceInterpolator ib = new MyCustomBounceInterpolator();
                        anim.setInterpolator(ib);
                        notif_preorder_declinebtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                        String uid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_USER_ID);
                        DeclinePreordernotif(ordernr, uid);
                        break;
                }
                // Returning true consumes the gesture, so the button gets no ordinary click; the
                // decline and accept actions run only from these touch handlers.
                return true;
            }
        });

        notif_preorder_acceptbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scale_bounce_cards);
                        MyCustomBounceInterpolator ib = new MyCustomBounceInterpolator();
                        anim.setInterpolator(ib);
                        notif_preorder_acceptbtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                        String uid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_USER_ID);
                        AcceptPreordernotif(ordernr, uid);
                        break;
                }
                return true;
            }
        });

    }


    /**
     * Shows the ready-for-pick-up banner with a fixed title. Closing it sends CloseNotification
     * and slides the banner out straight away, without waiting for the reply.
     */
    private void doPreorderTakeawayn(final Activity ctx) {
        notif_preordertk.setVisibility(View.VISIBLE);
        Animation animer = AnimationUtils.loadAnimation(ctx, R.anim.slide_actionbar_upwards_inverse);
        notif_preorder_containertk.startAnimation(animer);

        Animation an = new AlphaAnimation(0f, 1f);
        an.setDuration(450);
        notif_preorder_bgtk.startAnimation(an);

        notif_preorder_titletk.setText(getString(R.string.txt_orderready));

        notif_preorder_declinebtntk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scale_bounce_cards);
                        MyCustomBounceInterpolator ib = new MyCustomBounceInterpolator();
                        anim.setInterpolator(ib);
                        notif_preorder_declinebtntk.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        CloseNotification(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_USER_ID));
                        doHidePreorderReady();
                        break;
                }
                return true;
            }
        });
    }


    /**
     * Shows a green or red strip, slides it in, and 3000 ms after the slide-in ends slides it out
     * and sets it to GONE. A second call during that wait restarts the slide-in, and the first
     * call's delayed slide-out still runs.
     */
    public void showInternetAlert(boolean isInternet) {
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
                // Close after 3 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Animation inverse = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_actionbar_upwards);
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
     * Returns true only when Play services report SUCCESS. A user-resolvable error shows the
     * system dialog and returns false, so the activity keeps running. Any other error finishes the
     * activity and also returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns "" when phone-state permission is not granted; otherwise it returns whatever
     * TelephonyManager.getDeviceId gives, which can be null. onCreate treats only null as
     * "generate an id".
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getDeviceId(Context context) {

        String deviceId = "";

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    /**
     * True below M, or when the context or the array is null, without checking anything. Otherwise
     * the first denied permission returns false, so every listed permission must be granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Permission results, including the location request from checkLocationPermission, are not
     * handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    /**
     * Builds a stable id from the hash of ANDROID_ID and the hash of the Wi-Fi MAC string. The ""
     * + prefix turns a null ANDROID_ID into the text "null" before hashing. Each int hash is
     * widened to a long, so a negative hash such as -1 fills the upper 32 bits of its half with
     * ones, giving ffffffff-ffff-ffff for that half.
     */
    private String generateDeviceId() {
        final WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiMan.getConnectionInfo();
        final String macAddr = wifiInf.getMacAddress();
        final String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), macAddr.hashCode());
        return deviceUuid.toString();
    }

    /**
     * Sets the status bar to dark-content, if supported by the OS.
     */

    public static void setLightStatusBar(View view, Activity activity) {
        // OR-ing the flag into the current visibility keeps every other system-UI flag, such as
        // fullscreen, as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Clears the status bar to light-content, if supported by the OS.
     */
    public static void clearLightStatusBar(Activity activity, View view) {
        // AND-ing with the complement clears only the light-status-bar bit and leaves the other
        // flags untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Shows the splash, then after 250 ms runs a 1000 ms bouncing reveal on the logo. While the
     * logo animates, the whole splash view fades from 1 to 0. When the reveal ends the splash is
     * removed, and the blur overlay is made visible at alpha 0 so that later scans can raise it.
     */
    private void doSplash(final View view) {
        view.setVisibility(View.VISIBLE);


        bg = (ImageView) findViewById(R.id.splash_bg);
        logo = (ImageView) findViewById(R.id.splash_logo);
        splash_container = (RelativeLayout) findViewById(R.id.splash_container);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Animation animer = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_reveal);
                MyCustomBounceInterpolator ib = new MyCustomBounceInterpolator();
                animer.setInterpolator(ib);
                animer.setDuration(1000);
                animer.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                        Animation al = new AlphaAnimation(1f, 0f);
                        al.setDuration(1000);
                        al.setFillAfter(true);
                        view.startAnimation(al);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                        doBluring();
                        alphancy(0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                logo.startAnimation(animer);
            }
        }, 250);
    }

    /**
     * Alternative reveal: hides the splash background and the container and fades a black overlay
     * from 0.8 to 0 over 2000 ms, setting it to GONE when the fade ends.
     */
    private void doSplashRevealAnim() {
        final Animation animer = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_reveal);
        MyCustomBounceInterpolator ib = new MyCustomBounceInterpolator();
        animer.setInterpolator(ib);
        animer.setDuration(1000);
        animer.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bg.setVisibility(View.GONE);
                doBluring();

                blur_holder.setImageResource(R.color.pureblack);
                final Animation anim = new AlphaAnimation(0.80f, 0.00f);
                anim.setDuration(2000);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        blur_holder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                blur_holder.startAnimation(anim);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splash_container.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logo.startAnimation(animer);
    }

    /**
     * Makes the shared overlay visible without changing its alpha or image.
     */
    public static void doBluring() {
        blur_holder.setVisibility(View.VISIBLE);
    }

    public static void setBlurBg(int drawabler) {
        blur_holder.setImageResource(drawabler);
    }

    /**
     * Alpha 0 keeps the overlay in the layout but transparent. The QR flow raises it to 0.5 while
     * an order lookup is running.
     */
    public static void alphancy(float alpha) {
        blur_holder.setAlpha(alpha);
    }

    /**
     * Each state undoes one screen and names the state beneath it. For example, "mAddfrag" pops to
     * "mExpsetfrag", then "mExpsettings", then "mnrb", then "mcamerao", and a back press in
     * "mcamerao" reaches the default handling that closes the activity. States that move through
     * fragment static calls rely on those fragments still being on screen.
     */
    @Override
    public void onBackPressed() {

        if (UI_STATE.equals("mtb")) {
            getSupportFragmentManager().popBackStack();
            setStatusbar();
            UI_STATE = "mexpanded";
        } else if (UI_STATE.equals("mexpanded")) {
            Fragment_Nearby.removeExpanded(this);
            UI_STATE = "mnrb";
        } else if (UI_STATE.equals("mndmain")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "mnrb";
            Fragment_Nearby.removeBluring();
            Fragment_Nearby.showPlacesCards(this);
            setLightStatusBar(getWindow().getDecorView(), this);
        } else if (UI_STATE.equals("mndialog")) {
            Fragment_Explore_Mnd.removeDialog();
            UI_STATE = "mndmain";
        } else if (UI_STATE.equals("mndexpanded")) {
            Fragment_Explore_Mnd.removeExpanded();
            UI_STATE = "mndmain";
        } else if (UI_STATE.equals("mOrdernow")) {
            getSupportFragmentManager().popBackStack();
            setStatusbar();
            UI_STATE = "mexpanded";
        } else if (UI_STATE.equals("mExpsettings")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "mnrb";
        } else if (UI_STATE.equals("mnrb")) {
            // Going back from the nearby page scrolls to the camera page. The page listener then
            // restarts the camera once the pager has settled there.
            mPager.setCurrentItem(0);
            UI_STATE = "mcamerao";
        } else if (UI_STATE.equals("mAddfragbottom")) {
            UI_STATE = "mAddfrag";
            Fragment_AddCard.hideBottomDialog();
        } else if (UI_STATE.equals("ORDERHERE FOCUSED")) {
            Fragment_Orderhere.field_location.clearFocus();
        } else if (UI_STATE.equals("SEARCH")) {
            // Closes the search on the nearby page without changing UI_STATE.
            Fragment_Nearby.removeSearch(this);
        } else if (UI_STATE.equals("mExpsettings")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "mnrb";
        } else if (UI_STATE.equals("mExpsetfrag")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "mExpsettings";
        } else if (UI_STATE.equals("mAddfrag")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "mExpsetfrag";
            setLightStatusBar(getWindow().getDecorView(), this);
        } else if (UI_STATE.equals("mFilterOpen")) {
            Fragment_Nearby.removeBluring();
            Fragment_Nearby.closeFilterDialog(getApplicationContext());
            UI_STATE = "mnrb";
        } else if (UI_STATE.equals("mMenuPaymentmethodfrag")) {
            // The window gets layout-no-limits back before the fragment is popped, so the nearby
            // page is drawn with the flags it expects.
            UI_STATE = "mnrb";
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getSupportFragmentManager().popBackStack();
        }

        //last
        else if (UI_STATE.equals("mcamerao")) {
            super.onBackPressed();
        }
    }

    /**
     * Clears only the light-status-bar bit and gives the status bar light icons. Unlike
     * clearLightStatusBar, it does not set the status-bar colour.
     */
    private void setStatusbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Runs only while the camera page is current and no lookup is pending. Text that is not JSON
     * is dropped silently. JSON without "tkn" shows a "not our code" hint for 3000 ms. With a
     * token and canProceed true, it shows the loading text, bounces the scan animation, dims the
     * camera to 0.5 and starts the order lookup. Example: {"tkn":"T1"} sets tb_id to "T1".
     */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        if (isCurrentView) {
            if (canExecuteQR) {


                try {
                    objdata = new JSONObject(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                    objdata = null;
                }
                if (objdata != null) {
                    tb_id = objdata.optString("tkn");
                    if (tb_id.equals("")) {
                        Fragment_CamButtons.setState(getString(R.string.txt_notinsuitcode));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Fragment_CamButtons.setState(getString(R.string.main_scanning));
                            }
                        }, 3000);
                    } else {

                        // When canProceed is false the code is ignored. The gate is only set back
                        // to true, with no message and no request.
                        if (canProceed) {
                            Fragment_CamButtons.setState(getString(R.string.txt_loadingtxt));

                            //let's add bounce to indicate that QR is read
                            final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_bounce_qr);
                            MyCustomBounceInterpolator ib = new MyCustomBounceInterpolator();
                            anim.setInterpolator(ib);
                            Fragment_CamButtons.getScanAnimation().startAnimation(anim);

                            // The overlay's alpha is set to 0.5 directly; the 0 to 0.5 animation
                            // only fades the overlay in on screen.
                            final Animation alp = new AlphaAnimation(0f, 0.5f);

                            blur_holder.setVisibility(View.VISIBLE);
                            blur_holder.setAlpha(0.5f);
                            blur_holder.startAnimation(alp);

                            // The stored order id is reused only when it is not empty. Otherwise
                            // mypreorder keeps its earlier value, which is "" unless a previous
                            // scan set it.
                            if (Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID) != null) {
                                if (!Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID).equals("")) {
                                    mypreorder = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                                }
                            }
                            Log.e("User token", tb_id);
                            getUniqueOrderID(tb_id, mypreorder, user_id);
                        } else {
                            canExecuteQR = true;
                        }
                    }
                }
            }
        }
    }


    /**
     * Registers the device id and push token and reads back the user id and a status flag. On
     * response "1" it stores the user id and sets canProceed from the flag: "0" is checked first,
     * so a value such as "10" enables scanning and only a value containing "1" but no "0" disables
     * it. The request times out after 10 s, is retried once, and the backoff multiplier is 1.0.
     */
    private void getUserID(String imei, String token) {

        String url = String.format(Utils.URL_SEND_IMEI, imei, token);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!response.equals("") || response != null) {

                            Log.e("Get UserID", response);

                            try {
                                JSONObject result = new JSONObject(response);
                                if (result.optString("response").equals("1")) {
                                    JSONArray dataArr = result.optJSONArray("data");
                                    user_id = dataArr.getJSONObject(0).optString("user_id");
                                    Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_USER_ID, user_id);
                                    String status = dataArr.getJSONObject(0).optString("AaIZAA10OlI1lI");
                                    if (status.contains("0")) {
                                        canProceed = true;
                                    } else if (status.contains("1")) {
                                        canProceed = false;
                                    }
                                } else if (result.optString("response").equals("0")) {
                                    Log.e("Main", "try again");
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed registration leaves user_id and canProceed unchanged and only
                        // opens the scan gate.
                        System.out.println("Something went wrong!");
                        error.printStackTrace();
                        canExecuteQR = true;
                    }
                }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Asks the server for this device's session state and acts on three fields in a fixed order:
     * session, then pre_order_session, then delivery_session. session "1" stores an active status,
     * opens Fragment_MainMenu_Down in a fresh task and finishes this activity. finish does not
     * return, so the pre-order and delivery fields below are still processed. A reply whose
     * "response" is not "1" leaves every flag unchanged.
     */
    private void checkSession(String imei) {
        String url = String.format(Utils.URL_CHECK_SESSION, "1", imei);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!response.equals("") || response != null) {
                            Log.e("Check Session", response);

                            try {
                                JSONObject resp = new JSONObject(response);
                                if (resp.optString("response").equals("1")) {

                                        // Set before the fields are read, so even a reply with no
                                        // data entry counts as checked until the next onPause.
                                        hasbeenchecked = true;

                                        JSONObject result = resp.optJSONArray("data").optJSONObject(0);
                                        if (result != null) {
                                            if (result.optString("session") != null) {
                                                if (result.optString("session").equals("1")) {
                                                    session = true;

                                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_ACTIVE);

                                                    Intent i = new Intent(MainActivity.this, Fragment_MainMenu_Down.class);
                                                    i.setAction("AAaNrNboJb");
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    startActivity(i);
                                                    finish();

                                                } else if (result.optString("session").equals("0")) {
                                                    session = false;
                                                    if (result.optString("pre_order_session").equals("1") ||
                                                            result.optString("pre_order_session").equals("2") ||
                                                            result.optString("pre_order_session").equals("3")) {
                                                    } else {
                                                        Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                                                    }
                                                }
                                                // pre_order_session "1" fetches the full pre-order
                                                // and sets session to true, "2" fetches the
                                                // notification data for the banner, and "3" shows
                                                // the ready banner. Any other value, including a
                                                // missing field, hides the pre-order on the nearby
                                                // page and clears the stored id, unless session is
                                                // "1".
                                                if (result.optString("pre_order_session").equals("1")) {
                                                    session = true;
                                                    Fragment_Nearby.hasPreordered = true;
                                                    String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                                                    getPreorderData(ordernr);
                                                } else if (result.optString("pre_order_session").equals("2")) {
                                                    Fragment_Nearby.hasPreordered = true;
                                                    String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                                                    getPreorderNotifData(ordernr);
                                                } else if (result.optString("pre_order_session").equals("3")) {
                                                    Fragment_Nearby.hasPreordered = true;
                                                    doPreorderTakeawayn(MainActivity.this);
                                                } else if (!result.optString("pre_order_session").equals("1") && !result.optString("pre_order_session").equals("2") && !result.optString("pre_order_session").equals("3")) {
                                                    session = false;
                                                    Fragment_Nearby.hasPreordered = false;
                                                    Fragment_Nearby.doHidePreOrder();
                                                    if (result.optString("session").equals("1")) {
                                                        //don`t delete if session =1
                                                    } else {
                                                        Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                                                    }

                                                }


                                                //check if there is delivery session
                                                if (result.optString("delivery_session").equals("1")) {
                                                    Fragment_Nearby.hasDelivery = true;
                                                    String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID);
                                                    getDeliveryData(ordernr);
                                                } else if (result.optString("delivery_session").equals("0")) {
                                                    Fragment_Nearby.hasDelivery = false;
                                                    Fragment_Nearby.doHideDelivery();
                                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID, "");


                                                }

                                            }
                                        }
                                    }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("Something went wrong!");
                        error.printStackTrace();
                        canExecuteQR = true;
                    }
                }
        );

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Loads one delivery order and shows its banner on the nearby page with the total price, the
     * place name and the "m" and "s" values. The banner is shown only when the first item carries
     * both "d_lat" and "d_long". Its last argument is true only when "m" and "s" are non-empty and
     * "b_seen" is "1".
     */
    private void getDeliveryData(final String ordernr) {
        String url = String.format(Utils.URL_GET_DELIVERY, ordernr);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!response.equals("") || response != null) {
                            JSONObject result;
                            try {
                                result = new JSONObject(response);

                                if (result.optString("response").equals("true")) {

                                    JSONArray it = result.getJSONArray("items");
                                    JSONArray cpaArr = result.getJSONArray("cp_info");

                                    Double totalpr = 0.00;
                                    // Items with an empty price are skipped. A quantity of "", "1"
                                    // or "0" adds the price once, and any other quantity
                                    // multiplies it. Example: price 10 with quantity "2" plus
                                    // price 5 with quantity "" gives 25.
                                    for (int i = 0; i < it.length(); i++) {
                                        if (!it.optJSONObject(i).optString("it_price").equals("")) {
                                            if (!(it.optJSONObject(i).optString("it_quantity").equals("")) && !it.optJSONObject(i).optString("it_quantity").equals("1") && !(it.optJSONObject(i).optString("it_quantity").equals("0"))) {
                                                totalpr += Double.parseDouble(it.optJSONObject(i).optString("it_price")) * Integer.parseInt(it.optJSONObject(i).optString("it_quantity"));
                                            } else {
                                                totalpr += Double.parseDouble(it.optJSONObject(i).optString("it_price"));
                                            }
                                        }
                                    }

                                    if (!result.optString("deliveryFees").equals("")) {
                                        deliveryfees = Double.parseDouble(result.optString("deliveryFees"));
                                    }
                                    if (!result.optString("garvirexDeliveryFees").equals("")) {
                                        transaction_fee = Double.parseDouble(result.optString("garvirexDeliveryFees"));
                                    }
                                    if (!result.optString("payment_gateway_fees").equals("")) {
                                        paymentgateway_fee = Double.parseDouble(result.optString("payment_gateway_fees"));
                                    }
                                    if (!result.optString("payment_gateway_percentage").equals("")) {
                                        paymentgateway_per = Double.parseDouble(result.optString("payment_gateway_percentage"));
                                    }
                                    // Percentage fee is taken on the item subtotal only. Example:
                                    // subtotal 25, fixed fee 1, gateway fee 0.5, percentage 2 and
                                    // delivery 3 give 25 + 1 + 0.5 + 0.5 + 3 = 30.
                                    totalpr = totalpr + (transaction_fee + paymentgateway_fee + (totalpr * (0.01 * paymentgateway_per))) + deliveryfees;

                                    String m = result.optString("m");
                                    String s = result.optString("s");

                                    if (cpaArr != null) {
                                        if (!cpaArr.optJSONObject(0).optString("cp_lat").equals("") && !cpaArr.optJSONObject(0).optString("cp_long").equals("")) {
                                            place_lat = Double.parseDouble(cpaArr.optJSONObject(0).optString("cp_lat"));
                                            place_lng = Double.parseDouble(cpaArr.optJSONObject(0).optString("cp_long"));
                                        }

                                        // The delivery coordinates are parsed only as a condition
                                        // for showing the banner; the banner call itself does not
                                        // use them.
                                        if (!it.optJSONObject(0).optString("d_lat").equals("") && !it.optJSONObject(0).optString("d_long").equals("")) {
                                            double user_lat = Double.parseDouble(it.optJSONObject(0).optString("d_lat"));
                                            double user_lng = Double.parseDouble(it.optJSONObject(0).optString("d_long"));

                                            if (!m.equals("") && !s.equals("") && result.optString("b_seen").equals("1")) {
                                                Fragment_Nearby.doDeliveryNotification(MainActivity.this, String.valueOf(totalpr), cpaArr.optJSONObject(0).optString("cp_name"), m, s, true);
                                            } else {
                                                Fragment_Nearby.doDeliveryNotification(MainActivity.this, String.valueOf(totalpr), cpaArr.optJSONObject(0).optString("cp_name"), m, s, false);
                                            }

                                        }
                                    }
                                }
                            } catch (JSONException e) {

                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        getIntent();

                    }
                }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Requests a route between two coordinate pairs and adds the travel time in the first leg to
     * the preparation minutes in m. The duration text has " mins" and " hours" removed before
     * parsing. For example, "12 mins" becomes 12, and with m "5" the banner shows 17. The banner
     * is shown only when the first route has an overview polyline.
     */
    private void getDistance(final String lat, final String lng, final String lat2, final String lng2, final String m, final String s, final Double totalpr, final String cpname) {

        String url_base = Utils.URL_BASE + "maps/api/directions/json?origin=" + lat + "," + lng + "&destination=" + lat2 + "," + lng2 + "&sensor=false&units=metric";

        Log.e("cipuli gm", url_base);

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url_base,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            Log.e("gm response", response);

                            //Tranform the string into a json object
                            final JSONObject json = new JSONObject(response);
                            if (json != null) {
                                JSONArray routeArray = json.optJSONArray("routes");
                                JSONObject routes = routeArray.optJSONObject(0);
                                JSONObject distOb = routeArray.optJSONObject(0);
                                if (distOb != null) {
                                    if (distOb.optJSONObject("overview_polyline") != null) {
                                        String encodedString = distOb.optJSONObject("overview_polyline").optString("points");

                                        JSONObject duration = routes.optJSONArray("legs").optJSONObject(0).optJSONObject("duration");

                                        String mins = duration.optString("text").replace(" mins", "").replace(" hours", "");

                                        int mmin = Integer.parseInt(m) + Integer.parseInt(mins);

                                        Log.e("routes response", duration.toString());

                                        Fragment_Nearby.doDeliveryNotification(MainActivity.this, String.valueOf(totalpr), cpname, String.valueOf(mmin), s, true);

                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                    }
                });
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Fetches the data for the pre-order banner of the given order number. An empty "type" is
     * treated as type 0, and any other value is parsed as an int and passed on to
     * doPreorderNotification together with the place name and arrival time.
     */
    private void getPreorderNotifData(String ordernr) {
        String url = String.format(Utils.URL_GET_PRE_ORDERNOTIF, "1", ordernr);
        Log.e("preordernotif url", url);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("preorderdatat ", response);

                        if (!response.equals("") || response != null) {

                            JSONObject resp;
                            try {
                                resp = new JSONObject(response);

                                if (resp.optString("response").equals("1")) {
                                    JSONObject result = resp.optJSONArray("data").optJSONObject(0);
                                    if (result.optString("type").equals("")) {
                                        doPreorderNotification(MainActivity.this, result.optString("cp_name"), result.optString("arrival_time"), "", Integer.parseInt("0"));
                                    } else {
                                        doPreorderNotification(MainActivity.this, result.optString("cp_name"), result.optString("arrival_time"), "", Integer.parseInt(result.optString("type")));
                                    }
                                }
                            } catch (JSONException ignored) {

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        getIntent();
                    }
                }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Loads a pre-order and shows it on the nearby page. The total uses the same per-item rule as
     * getDeliveryData plus the pre-order fee, the gateway fee and the percentage fee on the
     * subtotal, with no delivery fee. Example: subtotal 20, fee 1, gateway fee 0 and percentage 5
     * give 20 + 1 + 0 + 1 = 22.
     */
    private void getPreorderData(final String ordernr) {
        String url = String.format(Utils.URL_GET_PRE_ORDERACTIVITY, ordernr);
        Log.e("preordernotif url", url);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("preordernotif se", response);

                        if (!response.equals("") || response != null) {
                            JSONObject result;
                            try {
                                result = new JSONObject(response);

                                if (result.optString("response").equals("true")) {

                                    JSONArray it = result.getJSONArray("items");
                                    JSONArray cpaArr = result.getJSONArray("cp_info");

                                    Double totalpr = 0.00;
                                    for (int i = 0; i < it.length(); i++) {
                                        if (!it.optJSONObject(i).optString("it_price").equals("")) {
                                            if (!(it.optJSONObject(i).optString("it_quantity").equals("")) && !it.optJSONObject(i).optString("it_quantity").equals("1") && !(it.optJSONObject(i).optString("it_quantity").equals("0"))) {
                                                totalpr += Double.parseDouble(it.optJSONObject(i).optString("it_price")) * Integer.parseInt(it.optJSONObject(i).optString("it_quantity"));
                                            } else {
                                                totalpr += Double.parseDouble(it.optJSONObject(i).optString("it_price"));
                                            }
                                        }
                                    }

                                    if (!result.optString("garvirexPreorderFees").equals("")) {
                                        transaction_fee = Double.parseDouble(result.optString("garvirexPreorderFees"));
                                    }
                                    if (!result.optString("payment_gateway_fees").equals("")) {
                                        paymentgateway_fee = Double.parseDouble(result.optString("payment_gateway_fees"));
                                    }
                                    if (!result.optString("payment_gateway_percentage").equals("")) {
                                        paymentgateway_per = Double.parseDouble(result.optString("payment_gateway_percentage"));
                                    }

                                    totalpr += transaction_fee + paymentgateway_fee + (totalpr * (0.01 * paymentgateway_per));

                                    String m = result.optString("m");
                                    String s = result.optString("s");

                                    if (!m.equals("") && !s.equals("") && result.optString("b_seen").equals("1")) {
                                        Fragment_Nearby.doPreorderNotification(MainActivity.this, String.valueOf(totalpr), cpaArr.optJSONObject(0).optString("cp_name"), m, s, true);
                                    } else {
                                        Fragment_Nearby.doPreorderNotification(MainActivity.this, String.valueOf(totalpr), cpaArr.optJSONObject(0).optString("cp_name"), m, s, false);
                                    }
                                }
                            } catch (JSONException ignored) {

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        getIntent();
                    }
                }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /** Back to scanning after a refused code: the hint, the camera undimmed and new codes read. */
    private void resumeScanning() {
        // Puts the scanning hint back, makes the overlay transparent again and reopens the gate
        // that getUniqueOrderID closed.
        Fragment_CamButtons.setState(getString(R.string.main_scanning));
        blur_holder.setAlpha(0f);
        canExecuteQR = true;
    }

    /**
     * Sends the table token, the stored pre-order id and the user id, each URL-encoded, and routes
     * on the reply. With no stored pre-order it stores the order id and opens MenuActivity. With a
     * pre-order, the "pre_response" value decides: "2" opens the main menu and finishes this
     * activity, "1" and "0" show a 3000 ms message before scanning resumes, and anything else
     * resumes scanning at once. A top-level "response" other than "1" also resumes scanning.
     */
    private void getUniqueOrderID(String tbid, final String preorder, String user_id) {

        canExecuteQR = false;
        String url = String.format(Utils.URL_GET_ORDER_UNIQUEID, Uri.encode(tbid), Uri.encode(preorder), Uri.encode(user_id));
        Log.e("qr url", url);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("Unique OrderNR", response);

                        if (!response.equals("") || response != null) {

                            JSONObject result;
                            try {
                                result = new JSONObject(response);

                                if (result.optString("response").equals("1")) {

                                    JSONArray dataArr = result.optJSONArray("data");
                                    order_uniqueid = dataArr.getJSONObject(0).optString("t_order_nr");

                                    // A non-"0" t_order_nr marks the place as a restaurant.
                                    // Otherwise a non-"0" r_order_nr replaces the order id and
                                    // marks a hotel. When both are "0", the place type is not
                                    // written and order_uniqueid stays "0".
                                    if (!dataArr.getJSONObject(0).optString("t_order_nr").equals("0")) {
                                        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_PLACE_TYPE, Utils.VAL_MY_PLACE_RES);
                                    } else if (!dataArr.getJSONObject(0).optString("r_order_nr").equals("0")) {
                                        order_uniqueid = dataArr.getJSONObject(0).optString("r_order_nr"); //we need to change the unique order index
                                        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_PLACE_TYPE, Utils.VAL_MY_PLACE_HOTEL);
                                    }

                                    Log.e("Company ID", dataArr.getJSONObject(0).optString("cp_id"));

                                    Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_COMPANY_ID, dataArr.getJSONObject(0).optString("cp_id"));
                                    Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_TABLE_ID, tb_id);
                                    // Each successful lookup stores the company and table ids and
                                    // clears the room id.
                                    Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ROOM_ID, "");

                                    if (!result.optString("garvirexQRFees").equals("")) {
                                        transaction_fee = Double.parseDouble(result.optString("garvirexQRFees"));
                                    }
                                    if (!result.optString("payment_gateway_fees").equals("")) {
                                        paymentgateway_fee = Double.parseDouble(result.optString("payment_gateway_fees"));
                                    }
                                    if (!result.optString("payment_gateway_percentage").equals("")) {
                                        paymentgateway_per = Double.parseDouble(result.optString("payment_gateway_percentage"));
                                    }
                                    canExecuteQR = false;

                                    if (preorder.equals("")) {
                                        if (order_uniqueid != null || !order_uniqueid.equals("")) {

                                            Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID, order_uniqueid);
                                            canOpenActivity = true;
                                            Intent intent = new Intent(MainActivity.this, MenuActivity.class);
                                            // Fees are passed to MenuActivity as strings of the
                                            // Double values, for example 1.5 becomes "1.5" and an
                                            // unset fee "0.0".
                                            intent.putExtra("fee", String.valueOf(transaction_fee));
                                            intent.putExtra("pfee", String.valueOf(paymentgateway_fee));
                                            intent.putExtra("pperc", String.valueOf(paymentgateway_per));
                                            // The gate is reopened right after the menu starts, so
                                            // scanning works again when the user comes back to
                                            // this activity.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            Log.e("User token", tb_id);
                                            startActivity(intent);
                                            canExecuteQR = true;
                                        }
                                    } else if (!preorder.equals("")) {
                                        if (result.optString("pre_response").equals("2")) {


                                            canOpenActivity = true;

                                            Fragment_CamButtons.setState(getString(R.string.txt_welcometxt));
                                            Intent intent = new Intent(MainActivity.this, Fragment_MainMenu_Down.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            Log.e("User token", tb_id);
                                            startActivity(intent);
                                            // The main menu replaces this activity in a new task,
                                            // so back from there does not return to the scanner.
                                            finish();
                                            canExecuteQR = true;

                                        } else if (result.optString("pre_response").equals("1")) {
                                            Fragment_CamButtons.setState(getString(R.string.txt_notfromthisplace));
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    resumeScanning();
                                                }
                                            }, 3000);
                                        } else if (result.optString("pre_response").equals("0")) {
                                            Fragment_CamButtons.setState(getString(R.string.txt_camordernotaccepted));
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    resumeScanning();
                                                }
                                            }, 3000);
                                        } else {
                                            resumeScanning();
                                        }
                                    }
                                } else {
                                    resumeScanning();
                                }
                            }
                            catch (JSONException e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("Something went wrong!");
                        error.printStackTrace();
                        // On a network error the overlay is cleared and the gate reopened, but the
                        // loading text stays until another hint replaces it.
                        blur_holder.setAlpha(0f);
                        canExecuteQR = true;
                    }
                }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));


        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Restarts the camera and reapplies the reader settings only when camera permission is
     * granted, which also keeps mReader, left null without that permission, from being used. The
     * receiver is registered once per action filter. The session is rechecked with the stored
     * device id unless a check has already succeeded since the last pause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            mReader.startCamera();
            mReader.setOnQRCodeReadListener(this);
            mReader.setQRDecodingEnabled(true);
            mReader.setAutofocusInterval(2000L);
            mReader.setBackCamera();
            mReader.forceAutoFocus();
        }

        // LocalBroadcastManager keeps each of these filters as a separate registration of the same
        // receiver; the single unregisterReceiver call in onPause removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter(Utils.VAR_INTERNET_STATE));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAaVrNboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAafDelNboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAaVrnwboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAafPreNboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAaPOnaoJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAafPrPreoboJb"));

        if (!hasbeenchecked) {
            checkSession(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID));
        }

    }

    /**
     * Unregisters the receiver, stops the camera and clears hasbeenchecked, so the next onResume
     * always runs a fresh session check.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityReceiver);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            if (mReader != null) {
                mReader.stopCamera();
            }
        }
        hasbeenchecked = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering again after onPause does nothing, because LocalBroadcastManager simply
        // returns for a receiver it no longer holds.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityReceiver);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            if (mReader != null) {
                mReader.stopCamera();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts a request and
     * returns false right away: when the system asks for a rationale, the request is sent only
     * after the user taps the dialog's enable button; otherwise it is sent directly. The answer
     * comes back to onRequestPermissionsResult with request code 99.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                //Prompt the user once explanation has been shown
                new AlertDialog.Builder(this)
                        .setTitle(R.string.txt_location)
                        .setMessage(R.string.txt_locpermhint)
                        .setPositiveButton(R.string.txt_enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

                // MY_PERMISSIONS_REQUEST_LOCATION is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Supplies the pager's two pages: camera buttons at position 0 and the nearby view at position
     * 1. getCount returns 2, so the pager only asks for those two positions; any other position
     * would return null. FragmentPagerAdapter calls getItem only when the fragment for a position
     * does not yet exist in the fragment manager.
     */
    private class CamPagerAdapter extends FragmentPagerAdapter {
        public CamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new Fragment_CamButtons();
                    break;
                case 1:
                    fragment = new Fragment_Nearby();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
