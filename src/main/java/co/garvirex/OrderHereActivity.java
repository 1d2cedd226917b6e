/*
 * Shows one delivery order to its customer. onCreate wires the views and the sliding bill panel,
 * then calls getData with the delivery id kept in preferences. getData fills the item list,
 * computes VAT, fees and the total, and switches the header between its pending and confirmed
 * looks. A confirmed order starts doTimer's countdown and, through getDistance, loads a static
 * route map behind the header. Local broadcasts push confirmations, pre-order offers and session
 * changes; session changes go through checkSession, which clears the shared delivery and pre-order
 * state in Fragment_Nearby and in preferences once the server reports a session as over.
 */
package co.garvirex;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.adapters.Adapter_Payment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references, the totals and the timer state that the listeners and network
 * callbacks below share. Volley delivers its responses on the main thread, and
 * LocalBroadcastManager delivers its broadcasts on the main looper, so all of this state is read
 * and written from that one thread.
 */
public class OrderHereActivity extends AppCompatActivity {
    ImageView mainlogo, vbuttonshelper, btn_back;
    RelativeLayout navhelper, bottom_helper, bottom_helper_top;

    TextView field_ordertitle, field_orderdesc;
    TextView button_proceed, mTotal, field_code, field_timer, field_placename;
    TextView pcardtrn;
    TextView btn_transact, tva, transaction_fee;
    RelativeLayout hint_container, hint_bottom;
    TextView hint_top;

    ImageView mBgimg;
    /**
     * Marker icon served from the app's own base URL; getDistance uses it for both the start
     * marker and the end marker.
     */
    String placemap_url_markericon = Utils.URL_BASE + "web/images/ic_launcher_redmarker.png";
    String placemap_url_main = "https://maps.googleapis.com/maps/api/staticmap?&center=";
    /**
     * Style parameters and the key appended to the end of every static map URL built in
     * getDistance. Each %7C is a URL-encoded pipe that separates the parts of one style rule.
     */
    String placemap_url_end = "&format=png&maptype=roadmap" +
            "&style=element:geometry%7Ccolor:0xf5f5f5" +
            "&style=element:geometry.fill%7Ccolor:0xdee2e4" +
            "&style=element:labels.icon%7Ccolor:0xe3e7e8%7Cvisibility:off" +
            "&style=element:labels.text.fill%7Ccolor:0x879698" +
            "&style=element:labels.text.stroke%7Cweight:1" +
            "&style=feature:administrative.country%7Celement:geometry.stroke%7Ccolor:0xc6d0d0" +
            "&style=feature:administrative.land_parcel%7Celement:labels.text.fill%7Ccolor:0xbdbdbd" +
            "&style=feature:administrative.province%7Celement:geometry.stroke%7Ccolor:0xc6d0d0%7Cvisibility:off" +
            "&style=feature:poi%7Celement:geometry%7Ccolor:0xeeeeee" +
            "&style=feature:poi%7Celement:geometry.fill%7Ccolor:0xe6e6e6" +
            "&style=feature:poi%7Celement:labels.text.fill%7Ccolor:0x757575" +
            "&style=feature:poi.park%7Celement:geometry%7Ccolor:0xdee2e4" +
            "&style=feature:poi.park%7Celement:geometry.fill%7Ccolor:0xdee2e4" +
            "&style=feature:poi.park%7Celement:labels.text.fill%7Ccolor:0x9e9e9e" +
            "&style=feature:road%7Celement:geometry%7Ccolor:0xffffff" +
            "&style=feature:road.arterial%7Celement:geometry.fill%7Ccolor:0xefefef" +
            "&style=feature:road.arterial%7Celement:labels.text.fill%7Ccolor:0x7e898f" +
            "&style=feature:road.highway%7Celement:geometry%7Ccolor:0xdadada" +
            "&style=feature:road.highway%7Celement:geometry.fill%7Ccolor:0xcdd2d6" +
            "&style=feature:road.highway%7Celement:geometry.stroke%7Ccolor:0xcfd5d8" +
            "&style=feature:road.highway%7Celement:labels.text.fill%7Ccolor:0x616161" +
            "&style=feature:road.local%7Celement:geometry.fill%7Ccolor:0xefefef" +
            "&style=feature:road.local%7Celement:labels.text.fill%7Ccolor:0x9e9e9e" +
            "&style=feature:transit.line%7Celement:geometry%7Ccolor:0xe5e5e5" +
            "&style=feature:transit.station%7Celement:geometry%7Ccolor:0xeeeeee" +
            "&style=feature:water%7Celement:geometry%7Ccolor:0xc9c9c9" +
            "&style=feature:water%7Celement:geometry.fill%7Ccolor:0x78b0d1" +
            "&style=feature:water%7Celement:labels.text.fill%7Ccolor:0xebebeb" +
            "&style=feature:water%7Celement:labels.text.stroke%7Ccolor:0xacb7bf%7Cweight:2&key=YOUR_GOOGLE_MAPS_API_KEY";

    RecyclerView mList;
    /**
     * Backing list handed to Adapter_Payment once in onCreate. getData clears and refills this
     * same instance, so the adapter must be notified after each refill rather than given a new
     * list.
     */
    ArrayList<JSONObject> mData;
    Adapter_Payment mAdap;

    BroadcastReceiver mReceiver, mActivityReceiver;

    SlidingUpPanelLayout mSlidingView;

    View slide_maincontainer, slide_container, slide_actionbar;
    ImageView slide_billbg;

    /**
     * Grand total after getData: the item sum plus fees for card orders, or the item sum alone for
     * cash orders. openFeesDialog and the place-name line both read it.
     */
    double mtotal = 0;
    /**
     * Sum of each item's VAT, rounded to two decimals in getData; openFeesDialog shows it.
     */
    double mtotaltva = 0;

    Notification noti;

    /**
     * The countdown started by doTimer. isRunning becomes true on the first tick and false in
     * onFinish, so a new doTimer call cancels only a timer that is still counting.
     */
    private CountDownTimer mTimer;
    private boolean isRunning = false;
    boolean can_pay = false;
    String path = "";
    String timerer = "", timering = "";
    /**
     * False when the screen was opened right after placing an order; back navigation then goes to
     * MainActivity instead of simply finishing.
     */
    boolean shouldback = true;
    private boolean seen = false;

    View notif_preorder;
    LinearLayout notif_preorder_container;
    ImageView notif_preorder_bg;
    TextView notif_preorder_title, notif_preorder_timer, notif_preorder_desc;
    TextView notif_preorder_acceptbtn, notif_preorder_declinebtn;

    /**
     * Fee inputs parsed from the delivery response. Each starts at 0 and keeps its last parsed
     * value when a later response leaves that field empty.
     */
    Double garvirex_fee = 0.0, paymentgateway_fee = 0.0, paymentgateway_per = 0.0;
    double fees = 0, deliveryfees = 0;

    ImageView slide_statusbar;

    /**
     * "1" for a cash order and "0" for a card order. It stays empty until the first successful
     * getData, and it selects the payment label in getData.
     */
    String preordercash = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_here);

        MainActivity.setLightStatusBar(getWindow().getDecorView(), this);
        mSlidingView = (SlidingUpPanelLayout) findViewById(R.id.orderhereact_slidepanel);
        findViewById(R.id.orderhereact_draggablecont);

        Intent i = getIntent();

        // The extra "fromorder" equal to "1" marks arrival straight after an order; any other
        // value, or no extra, keeps the plain finish-on-back behaviour.
        if (i.getStringExtra("fromorder") != null) {
            if (i.getStringExtra("fromorder").equals("1"))
                shouldback = false;
        }

        // Lets the window extend under the system bars, which is why the spacer views below must
        // be sized to keep content clear of the navigation buttons.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        notif_preorder = findViewById(R.id.orderhere_preordernotif);
        notif_preorder_container = (LinearLayout) findViewById(R.id.preordernotif_container);
        notif_preorder_bg = (ImageView) findViewById(R.id.preordernotif_bg);
        notif_preorder_title = (TextView) findViewById(R.id.preordernotif_title);
        notif_preorder_timer = (TextView) findViewById(R.id.preordernotif_timer);
        notif_preorder_desc = (TextView) findViewById(R.id.preordernotif_desc);

        tva = (TextView) findViewById(R.id.orderhereact_tvafee);
        transaction_fee = (TextView) findViewById(R.id.orderhereact_trnfee);

        notif_preorder_acceptbtn = (TextView) findViewById(R.id.preordernotif_accept);
        notif_preorder_declinebtn = (TextView) findViewById(R.id.preordernotif_decline);

        hint_container = (RelativeLayout) findViewById(R.id.orderhereact_hintcontainer);
        hint_bottom = (RelativeLayout) findViewById(R.id.orderhereact_hintbottom);

        field_code = (TextView) findViewById(R.id.orderhereact_previewcode);
        field_timer = (TextView) findViewById(R.id.orderhereact_timer);

        button_proceed = (TextView) findViewById(R.id.orderhereact_paybtn);
        navhelper = (RelativeLayout) findViewById(R.id.orderhereact_navhelper);
        btn_back = (ImageView) findViewById(R.id.orderhereact_backbtn);
        mainlogo = (ImageView) findViewById(R.id.orderhereact_mainlogo);
        vbuttonshelper = (ImageView) findViewById(R.id.orderhereact_overbtnhelper);

        btn_transact = (TextView) findViewById(R.id.orderhereact_tbtn);

        // This is looked up with the same id as navhelper, so both fields refer to one view;
        // showPaymentNavHelper later resizes that same view.
        bottom_helper = (RelativeLayout) findViewById(R.id.orderhereact_navhelper);
        bottom_helper_top = (RelativeLayout) findViewById(R.id.orderhereact_navhelpertop);
        // hasnavbar reports a soft navigation bar only when the device has neither a permanent
        // menu key nor a back key. In that case both spacers grow to 50sdp and the collapsed panel
        // to 95sdp, so the panel sits above the on-screen buttons.
        if (hasnavbar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen._50sdp);
            bottom_helper.setLayoutParams(params);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bottom_helper_top.getLayoutParams();
            params1.height = (int) getResources().getDimension(R.dimen._50sdp);
            bottom_helper_top.setLayoutParams(params1);
            // Below Marshmallow the lower spacer also gets a faint translucent tint.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                bottom_helper.setBackgroundColor(Color.parseColor("#10000000"));
            }
            vbuttonshelper.setVisibility(View.VISIBLE);
            mSlidingView.setPanelHeight((int) getResources().getDimension(R.dimen._95sdp));
        }

        // Keeps the layout in step with the navigation bar as it shows or hides. When the bar is
        // shown, the spacers are 50sdp, the helper is visible and the panel is 95sdp high. When it
        // is hidden, the spacers shrink to 1sdp, the helper becomes invisible and the panel is
        // 65sdp high.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            // navbar is not hidden
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
                            params.height = (int) getResources().getDimension(R.dimen._50sdp);
                            bottom_helper.setLayoutParams(params);
                            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bottom_helper_top.getLayoutParams();
                            params1.height = (int) getResources().getDimension(R.dimen._50sdp);
                            bottom_helper_top.setLayoutParams(params1);
                            vbuttonshelper.setVisibility(View.VISIBLE);
                            mSlidingView.setPanelHeight((int) getResources().getDimension(R.dimen._95sdp));
                        } else { // navbar is hidden
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();
                            params.height = (int) getResources().getDimension(R.dimen._1sdp);
                            bottom_helper.setLayoutParams(params);
                            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bottom_helper_top.getLayoutParams();
                            params1.height = (int) getResources().getDimension(R.dimen._1sdp);
                            bottom_helper_top.setLayoutParams(params1);
                            vbuttonshelper.setVisibility(View.INVISIBLE);
                            mSlidingView.setPanelHeight((int) getResources().getDimension(R.dimen._65sdp));
                        }
                    }
                });

        field_placename = (TextView) findViewById(R.id.orderhereact_placename);

        slide_maincontainer = (RelativeLayout) findViewById(R.id.orderhereact_sliderview);
        slide_container = (RelativeLayout) findViewById(R.id.orderhereact_paybill);

        slide_actionbar = findViewById(R.id.orderhereact_mainactionbar);
        slide_billbg = (ImageView) findViewById(R.id.orderhereact_billbg);

        field_ordertitle = (TextView) findViewById(R.id.orderhereact_title);
        field_orderdesc = (TextView) findViewById(R.id.orderhereact_hinttxt);

        pcardtrn = (TextView) findViewById(R.id.orderhereact_trnred);

        mBgimg = (ImageView) findViewById(R.id.orderhereact_bgimg);

        slide_statusbar = (ImageView) findViewById(R.id.sg_statusbar);
        slide_statusbar.setAlpha(0f);

        mTotal = (TextView) findViewById(R.id.orderhereact_price);

        mainlogo.setImageResource(R.drawable.ic_ordersent);

        // The list shows the order's items, one row per JSON object, in the order the server
        // returned them.
        mList = (RecyclerView) findViewById(R.id.orderhereact_mainlist);
        mData = new ArrayList<JSONObject>();
        mAdap = new Adapter_Payment(mData);

        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.setAdapter(mAdap);

        // A second check, which reads the framework's navigation bar setting. It runs after the
        // block above, so when both checks hold the collapsed panel ends at 62sdp, not 95sdp.
        if (hasNavBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showPaymentNavHelper(getApplicationContext());
            mSlidingView.setPanelHeight((int) getResources().getDimension(R.dimen._62sdp));
        }

        // A press plays a bounce on the back button. A release leaves the screen, opening
        // MainActivity first when shouldback is false. Returning true for every event keeps the
        // gesture with this listener, so the ACTION_UP arrives.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        btn_back.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (shouldback) {
                            finish();
                        } else {
                            Intent i = new Intent(OrderHereActivity.this, MainActivity.class);
                            startActivity(i);
                            finish();
                        }

                        break;
                }
                return true;
            }
        });

        // The fees button stays disabled until the panel is dragged open; onPanelSlide turns it on
        // past a small offset.
        btn_transact.setEnabled(false);

        // Only slide_maincontainer starts a drag, so touches elsewhere in the panel go to its own
        // views, such as the item list.
        mSlidingView.setDragView(slide_maincontainer);

        // Fades between the collapsed look and the open bill as the panel moves. For example, an
        // offset of 0.25 gives the action bar alpha 0.25, the bill background 0.5, the order code
        // 0.5 and the fees button 0.5, and it moves the bill container down by a quarter of 80sdp.
        mSlidingView.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                float perc = Math.abs(slideOffset);
                float prevperc = Math.abs(perc - 0.05f);
                if (slideOffset > 0.002f) {
                    setSlideViewAlpha(slideOffset);
                    if (hasnavbar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        vbuttonshelper.setTranslationY(((int) getResources().getDimension(R.dimen._450sdp)) * slideOffset);
                        vbuttonshelper.setAlpha(1 - (slideOffset * 2));
                    }
                    field_code.setAlpha(1 - (slideOffset * 2));
                    btn_transact.setEnabled(true);
                    btn_transact.setAlpha(slideOffset * 2);
                    slide_container.setTranslationY(((int) getResources().getDimension(R.dimen._80sdp)) * slideOffset);
                } else {
                    if (slideOffset == 0.99f) {
                        setSlideViewAlpha(0f);
                        if (hasnavbar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            vbuttonshelper.setAlpha(0f);
                        }
                        btn_transact.setAlpha(1);
                        btn_transact.setEnabled(true);
                        field_code.setAlpha(0);
                    } else {
                        // At an offset of 0.002 or less the collapsed look is restored: the bill
                        // is faded out, the navigation helper is opaque again, the fees button is
                        // hidden and disabled, and the order code is fully shown.
                        setSlideViewAlpha(0f);
                        if (hasnavbar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            vbuttonshelper.setAlpha(1f);
                        }
                        btn_transact.setEnabled(false);
                        btn_transact.setAlpha(0f);
                        field_code.setAlpha(1);
                    }
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });

        // Opens the fees dialog when the finger lifts. Returning true on every event keeps the
        // whole gesture with this listener.
        btn_transact.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        btn_back.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        openFeesDialog(OrderHereActivity.this);
                        break;
                }
                return true;
            }
        });
        // Tapping the panel outside its child views collapses it.
        mSlidingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlidingView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // With a parallax offset of 0, the content behind the panel stays still while the panel
        // slides.
        mSlidingView.setParallaxOffset(0);
        // The proceed button is put in its active look with a close label; releasing it collapses
        // the bill panel.
        can_pay = true;
        button_proceed.setBackgroundResource(R.drawable.btn_proceed_active);
        button_proceed.setAlpha(1f);
        button_proceed.setText(R.string.txt_closebtntext);

        button_proceed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        button_proceed.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        mSlidingView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        break;
                }
                return true;
            }
        });

        // The delivery id saved in preferences names the order to load; the same id is shown in
        // field_code below.
        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID);

        getData(ordernr);

        // Marks the shared static flag so that Fragment_Nearby knows a delivery is open.
        // checkSession and closeBill reset it when the server reports the delivery as over.
        Fragment_Nearby.hasDelivery = true;

        // Sets the order-sent header at once for a fresh order; getData overwrites it when the
        // server reports the order as confirmed.
        if (!shouldback) {
            mainlogo.setImageResource(R.drawable.ic_ordersent);
            field_ordertitle.setText(R.string.txt_ordersentdelivery);
            field_orderdesc.setText(R.string.txt_ordersenthint);
        }

        // Handles two actions. The first switches to the confirmed header with a bounce and starts
        // the countdown. The second shows the pre-order banner. Both actions are compared as
        // opaque strings that must match the filters registered in onResume.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                if (intent.getAction().equals("AAaVrNboJb")) {
                    mainlogo.setImageResource(R.drawable.ic_orderconfirmed);
                    final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                    MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                    anim.setInterpolator(interpolator);
                    mainlogo.startAnimation(anim);

                    field_ordertitle.setText(R.string.txt_orderconfirmed);
                    field_orderdesc.setText(R.string.txt_deliveryacceptedhint);
                    // A missing timer extra leaves the countdown untouched. An empty one calls
                    // doTimer("0", "0"), and a CountDownTimer of zero length goes straight to
                    // onFinish, which shows 00:00.
                    if (intent.getStringExtra("timer") != null) {
                        if (intent.getStringExtra("timer").equals("")) {
                            doTimer("0", "0");
                        } else {
                            // The timer extra is read as whole minutes with zero seconds. The
                            // order is then reloaded, so the totals and the map follow the
                            // confirmed state.
                            doTimer(intent.getStringExtra("timer"), "0");
                            getData(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID));
                        }

                    }
                } else if (intent.getAction().equals("AAaPOnaoJb")) {
                    // The banner appears only when the title extra and the timer extra are both
                    // present.
                    if (intent.getStringExtra("title") != null) {
                        if (intent.getStringExtra("timer") != null)
                            doPreorderNotification(OrderHereActivity.this, intent.getStringExtra("title"), intent.getStringExtra("timer"));
                    }
                }
            }
        };

        field_code.setText(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID));


        // Acts only on broadcasts that carry an "action" extra. Either of its two actions triggers
        // a session check for the device id stored in preferences.
        mActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("action");
                if (state != null) {
                    if (intent.getAction().equals("AAafDelNboJb")) {
                        checkSession(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID));
                    }
                    if (intent.getAction().equals("AAafPreNboJb")) {
                        checkSession(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID));
                    }
                }
            }
        };
        // First-run hint: while the preference is empty, the panel ignores touches and the hint
        // overlay fades in over 450 ms.
        if (Utils.getStringFromPref(getApplicationContext(), "AAaFtDoJb").equals("")) {
            mSlidingView.setTouchEnabled(false);
            hint_container.setVisibility(View.VISIBLE);
            Animation an = new AlphaAnimation(0f, 1f);
            an.setDuration(450);
            hint_container.startAnimation(an);
            // Timeline: at 450 ms the lower hint reveals over 450 ms. About 4000 ms later it
            // reveals out over 450 ms, so the hint ends after roughly 4.9 seconds.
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
                                    // Only when the exit animation ends are the hint removed and
                                    // dragging re-enabled. Storing "1" keeps the hint from showing
                                    // on later launches.
                                    hint_container.setVisibility(View.GONE);
                                    mSlidingView.setTouchEnabled(true);
                                    Utils.storeInPref(getApplicationContext(), "AAaFtDoJb", "1");
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            hint_bottom.startAnimation(an);
                        }
                    }, 4000);
                }
            }, 450);


        }
    }

    /**
     * Sends the user's acceptance of the offered pre-order as a GET, with the order number and the
     * user id filled into the URL template together with "1".
     */
    private void AcceptPreordernotif(String ordernr, final String userid) {
        String url = String.format(Utils.URL_ACCEPT_EXTRAPREORDER, "1", ordernr, userid);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Preorder Result", response);
                        if (!response.equals("") || response != null) {
                            try {
                                JSONObject result = new JSONObject(response);
                                // A response of "1" hides the banner and then re-reads the
                                // session, so Fragment_Nearby and the stored ids follow the
                                // server. Any other result, and any parse error, leaves the banner
                                // on screen.
                                if (result.optString("response").equals("1")) {
                                    doHidePreorder();
                                    checkSession(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID));
                                }

                            } catch (JSONException e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure is only logged; the banner stays, so the user can tap
                        // again.
                        error.printStackTrace();
                        Intent intent = getIntent();
                    }
                });


        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }
    /**
     * Slides the banner container up and hides the whole banner only when that animation ends, so
     * the slide stays visible. It does nothing before the banner view exists.
     */
    private void doHidePreorder() {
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
     * Sends the refusal of the offered pre-order in the same form as AcceptPreordernotif. A
     * response of "1" only hides the banner and runs no session check.
     */
    private void DeclinePreordernotif(String ordernr, final String userid) {

        String url = String.format(Utils.URL_DECLINE_EXTRAPREORDER, "1", ordernr, userid);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Preorder Result", response);
                        if (!response.equals("") || response != null) {
                            try {
                                JSONObject result = new JSONObject(response);
                                if (result.optString("response").equals("1")) {
                                    doHidePreorder();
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
                        Intent intent = getIntent();
                    }
                });


        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

    }
    /**
     * Slides the pre-order banner in and fades its background, then shows the place name and the
     * offered wait. For example, mins "15" sets the timer text to "15 minutes".
     */
    private void doPreorderNotification(final Activity ctx, final String placename, final String mins) {


        notif_preorder.setVisibility(View.VISIBLE);
        Animation animer = AnimationUtils.loadAnimation(ctx, R.anim.slide_actionbar_upwards_inverse);
        notif_preorder_container.startAnimation(animer);

        Animation an = new AlphaAnimation(0f, 1f);
        an.setDuration(450);
        notif_preorder_bg.startAnimation(an);

        notif_preorder_title.setText(placename);
        notif_preorder_desc.setText(getString(R.string.txt_preordernotiftxt) + " " + mins + " minutes " + placename);
        notif_preorder_timer.setText(mins + " minutes");

        // setOnTouchListener replaces any earlier listener, so showing the banner again does not
        // stack handlers on its buttons.
        notif_preorder_declinebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scale_bounce_cards);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        notif_preorder_acceptbtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The buttons send the pre-order id and the user id from preferences, not
                        // the delivery id that the rest of the screen uses.
                        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                        String uid = Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_USER_ID);
                        DeclinePreordernotif(ordernr,uid);
                        break;
                }
                return true;
            }
        });

        notif_preorder_acceptbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scale_bounce_cards);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        notif_preorder_acceptbtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                        String uid = Utils.getStringFromPref(getApplicationContext(),Utils.VAR_MY_USER_ID);
                        AcceptPreordernotif(ordernr,uid);
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Asks the server which sessions are still open for this device. The response must carry
     * "response" equal to "1" and a "data" array whose first object holds the session fields.
     */
    private void checkSession(String imei) {
        String url = String.format(Utils.URL_CHECK_SESSION, "1", imei);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!response.equals("") || response != null) {
                            Log.e("Check Session", response);
                            try {
                                JSONObject resp = new JSONObject(response);
                                if (resp.optString("response").equals("1")) {
                                    JSONObject result = resp.optJSONArray("data").optJSONObject(0);
                                    if (result.optString("session") != null) {
                                        // optString reads a missing field as an empty string. A
                                        // pre-order therefore counts as ended unless
                                        // pre_order_session is "1" or "2" or session is "1";
                                        // ending it clears the static flag, hides the pre-order
                                        // view and empties the stored order id.
                                        if (!result.optString("pre_order_session").equals("1") &&
                                                !result.optString("pre_order_session").equals("2") &&
                                                !result.optString("session").equals("1")) {
                                            Fragment_Nearby.hasPreordered = false;
                                            Fragment_Nearby.doHidePreOrder();
                                            Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                                        }
                                        // The delivery ends for any value other than "1", a
                                        // missing field included. The flag is then cleared, the
                                        // delivery view hidden and the stored delivery id emptied,
                                        // so the next screen load has no order to fetch.
                                        if (!result.optString("delivery_session").equals("1")) {
                                            Fragment_Nearby.hasDelivery = false;
                                            Fragment_Nearby.doHideDelivery();
                                            Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID, "");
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
                    }
                });


        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Treats the device as having an on-screen navigation bar only when it reports neither a
     * permanent menu key nor a hardware back key.
     */
    private boolean hasnavbar() {
        boolean hasNavBar = false;
        final boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            // The device has a navigation bar
            hasNavBar = true;

        }
        return hasNavBar;
    }

    /**
     * Builds the countdown length in milliseconds by appending "000" to the seconds strings. For
     * example, minutes "5" and seconds "30" give fmin = 300, fsec = 30000 and filtered_time =
     * 300000, so the countdown runs for 330000 ms. The inputs must be integer strings, or parseInt
     * throws.
     */
    private void doTimer(String minutes, String seconds) {
        final int fmin = Integer.parseInt(minutes) * 60;
        int fsec = Integer.parseInt(seconds + "000");
        int filtered_time = Integer.parseInt(String.valueOf(fmin) + "000");
        int result_time = filtered_time + fsec;

        // Only one countdown may drive field_timer; a running one is cancelled before it is
        // replaced.
        if (isRunning) {
            mTimer.cancel();
        }
        mTimer = new CountDownTimer(result_time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                isRunning = true;
                if (fmin > 3600000) {
                    field_timer.setText("" + String.format("%02d : %02d : %02d",
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                } else {
                    // Shows minutes and leftover seconds as two digits each. With 330000 ms left
                    // that is 5 minutes and 330 − 300 = 30 seconds, shown as "05 : 30".
                    field_timer.setText("" + String.format("%02d : %02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }


            }

            // When the countdown ends, notification id 1 is cancelled and the timer shows 00:00.
            @Override
            public void onFinish() {
                isRunning = false;

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);

                field_timer.setText("00:00");
            }
        };
        mTimer.start();
    }

    /**
     * Loads the delivery behind ordernr and rebuilds the screen from it: the item list, the
     * totals, the header state, the timer, the route map and the delivery notification. The
     * request is a GET, with ordernr as the only value filled into the URL template.
     */
    private void getData(String ordernr) {
        String url = String.format(Utils.URL_GET_DELIVERY, ordernr);
        Log.e("preorder url", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Preorder Result", response);
                        if (!response.equals("") || response != null) {
                            try {
                                JSONObject result = new JSONObject(response);
                                // Only a "response" of "true" updates the screen; any other value
                                // leaves the previous display as it was.
                                if (result.optString("response").equals("true")) {
                                    JSONArray dataArr = result.optJSONArray("items");
                                    // getJSONArray throws when "cp_info" is missing. The catch
                                    // below then skips the whole update, even though the items
                                    // were already read.
                                    JSONArray cpaArr = result.getJSONArray("cp_info");
                                    // mData is refilled, so a reload does not add the items
                                    // again.
                                    mData.clear();
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        mData.add(dataArr.optJSONObject(i));
                                    }

                                    // The totals are reset before the sums, so a reload does not
                                    // add onto the previous result.
                                    mtotal = 0;
                                    mtotaltva = 0;
                                    DecimalFormat formater = new DecimalFormat("###,##0.00");

                                    if (!result.optString("garvirexDeliveryFees").equals("")) {
                                        garvirex_fee = Double.parseDouble(result.optString("garvirexDeliveryFees"));
                                    }
                                    if (!result.optString("payment_gateway_fees").equals("")) {
                                        paymentgateway_fee = Double.parseDouble(result.optString("payment_gateway_fees"));
                                    }
                                    if (!result.optString("payment_gateway_percentage").equals("")) {
                                        paymentgateway_per = Double.parseDouble(result.optString("payment_gateway_percentage"));
                                    }
                                    // Items with an empty price are skipped. A quantity that is
                                    // empty, "1" or "0" counts as one unit; any other quantity
                                    // multiplies the price. For example, prices 8 (quantity "0")
                                    // and 6 (quantity "2") sum to 8 + 12 = 20.
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        if (!dataArr.optJSONObject(i).optString("it_price").equals("")) {
                                            if (dataArr.optJSONObject(i).optString("it_quantity").equals("") || dataArr.optJSONObject(i).optString("it_quantity").equals("1") || dataArr.optJSONObject(i).optString("it_quantity").equals("0")) {
                                                mtotal = mtotal + Double.parseDouble(dataArr.getJSONObject(i).optString("it_price"));
                                            } else {
                                                mtotal = mtotal + (Double.parseDouble(dataArr.getJSONObject(i).optString("it_price")) * Integer.parseInt(dataArr.getJSONObject(i).optString("it_quantity")));
                                            }

                                            // The VAT share uses the percentage as hundredths of
                                            // the price, times the quantity where one applies. For
                                            // example, price 10, quantity 2 and VAT 20 add 10 ×
                                            // 0.2 × 2 = 4.0.
                                            if (!dataArr.optJSONObject(i).optString("vat_percentage").equals("") && !dataArr.optJSONObject(i).optString("it_price").equals("")) {
                                                if (dataArr.optJSONObject(i).optString("it_quantity").equals("") || dataArr.optJSONObject(i).optString("it_quantity").equals("1") || dataArr.optJSONObject(i).optString("it_quantity").equals("0")) {
                                                    mtotaltva = mtotaltva + (Double.parseDouble(dataArr.getJSONObject(i).optString("it_price").trim()) * (0.01 * Double.parseDouble(dataArr.getJSONObject(i).optString("vat_percentage").trim())));
                                                } else {
                                                    mtotaltva = mtotaltva + (Double.parseDouble(dataArr.getJSONObject(i).optString("it_price").trim()) * (0.01 * Double.parseDouble(dataArr.getJSONObject(i).optString("vat_percentage").trim())) * (Integer.parseInt(dataArr.getJSONObject(i).optString("it_quantity"))));
                                                }

                                            }
                                        }
                                    }

                                    if (!result.optString("deliveryFees").equals("")) {
                                        deliveryfees = Double.parseDouble(result.optString("deliveryFees"));
                                    }

                                    // Worked example: items 20, garvirexDeliveryFees 1,
                                    // payment_gateway_fees 0.5, payment_gateway_percentage 2 and
                                    // deliveryFees 3 give fees of 1 + 0.5 + 0.4 + 3 = 4.9. The
                                    // total then becomes 20 + 4.9 = 24.9.
                                    fees = garvirex_fee + paymentgateway_fee + (mtotal * (0.01 * paymentgateway_per)) + deliveryfees;
                                    // Rounds the fees to cents. For example, 1.2345 becomes
                                    // Math.round(123.45) / 100 = 1.23.
                                    fees=Math.round(fees * 100.0) / 100.0;
                                    mtotal = mtotal + fees;
                                    // The VAT is rounded the same way, but it is shown separately
                                    // and is never added to mtotal.
                                    mtotaltva = Math.round(mtotaltva * 100.0) / 100.0;
                                    transaction_fee.setText(formater.format(fees) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                    tva.setText(formater.format(mtotaltva) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                    mTotal.setText(formater.format(mtotal) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));

                                    // m and s are the minutes and seconds later passed to doTimer;
                                    // both are empty until the server sets them.
                                    String m = result.optString("m");
                                    String s = result.optString("s");
                                    // Cash orders drop the fees from the total and show them as 0.
                                    // With the numbers above, the total becomes 24.9 − 4.9 = 20.0.
                                    if (result.optString("cash").equals("1")) {
                                        mtotal=mtotal-fees;
                                        preordercash = "1";
                                        pcardtrn.setText("");
                                        transaction_fee.setText(formater.format(0) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                        mTotal.setText(formater.format(mtotal) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                    } else {
                                        preordercash = "0";
                                        pcardtrn.setText(getString(R.string.txt_pcredhint) + " " + fees + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                        transaction_fee.setText(formater.format(fees) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                        mTotal.setText(formater.format(mtotal) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                    }
                                    // While a wait time exists but b_seen is not "1", the order is
                                    // still shown as sent, not confirmed.
                                    if (!m.equals("") && !s.equals("") && !result.optString("b_seen").equals("1")) {
                                        mainlogo.setImageResource(R.drawable.ic_ordersent);
                                        field_ordertitle.setText(R.string.txt_ordersentdelivery);
                                        field_orderdesc.setText(R.string.txt_ordersenthint);
                                    }
                                    if (cpaArr != null) {
                                        String paytype = "";

                                        // The payment type is computed here, but the place-name
                                        // line below shows only the name and the total.
                                        if (preordercash.equals("1")) {
                                            paytype = getString(R.string.txt_cash);
                                        } else {
                                            paytype = getString(R.string.txt_card);
                                        }
                                        // The place line shows the first cp_info entry with the
                                        // total, for example a total of 1234.5 as "1,234.50"
                                        // followed by the stored currency.
                                        field_placename.setText(cpaArr.optJSONObject(0).optString("cp_name") + " - " + formater.format(mtotal) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                                        // Empty coordinates keep the previous place values, which
                                        // start at 0.0.
                                        if (!cpaArr.optJSONObject(0).optString("cp_lat").equals("") && !cpaArr.optJSONObject(0).optString("cp_long").equals("")) {
                                            place_lat = Double.parseDouble(cpaArr.optJSONObject(0).optString("cp_lat"));
                                            place_lng = Double.parseDouble(cpaArr.optJSONObject(0).optString("cp_long"));
                                        }
                                        // The delivery destination comes from the first item; the
                                        // route and the confirmed state need coordinates for both
                                        // ends.
                                        if (!dataArr.optJSONObject(0).optString("d_lat").equals("") && !dataArr.optJSONObject(0).optString("d_long").equals("")) {
                                            double d_lat = Double.parseDouble(dataArr.optJSONObject(0).optString("d_lat"));
                                            double d_long = Double.parseDouble(dataArr.optJSONObject(0).optString("d_long"));
                                            // A confirmed order is one with a wait time and b_seen
                                            // equal to "1". The map is loaded, the header switches
                                            // with a bounce, the countdown starts from m and s,
                                            // and the delivery notification is posted in its
                                            // confirmed form.
                                            if (!m.equals("") && !s.equals("") && result.optString("b_seen").equals("1")) {
                                                getDistance(String.valueOf(place_lat), String.valueOf(place_lng), String.valueOf(d_lat), String.valueOf(d_long), m, s, String.valueOf(mtotal), cpaArr.optJSONObject(0).optString("cp_name"));
                                                mainlogo.setImageResource(R.drawable.ic_orderconfirmed);
                                                final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                                                MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                                                anim.setInterpolator(interpolator);
                                                mainlogo.startAnimation(anim);

                                                field_ordertitle.setText(R.string.txt_orderconfirmed);
                                                field_orderdesc.setText(R.string.txt_deliveryacceptedhint);

                                                doTimer(m, s);

                                                //setup Confirmation Notification
                                                Fragment_Nearby.doDeliveryNotification(OrderHereActivity.this, String.valueOf(mtotal), cpaArr.optJSONObject(0).optString("cp_name"), m, s, true);
                                            } else {
                                                // Otherwise the timer shows the pending text, and
                                                // the notification is posted in its unconfirmed form
                                                // with the same total and place.
                                                field_timer.setText(getString(R.string.txt_pendingtxt));
                                                Fragment_Nearby.doDeliveryNotification(OrderHereActivity.this, String.valueOf(mtotal), cpaArr.optJSONObject(0).optString("cp_name"), m, s, false);
                                            }
                                        }
                                    }
                                    // A confirmed wait of "0" minutes and "0" seconds ends the
                                    // delivery: the delivery view is hidden and the stored id
                                    // cleared.
                                    if (m.equals("0") && s.equals("0") && result.optString("b_seen").equals("1")) {
                                        Fragment_Nearby.doHideDelivery();
                                        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID, "");

                                    }

                                    Intent resultIntent = new Intent(getApplicationContext(), OrderHereActivity.class);

                                    PendingIntent resultPendingIntent = PendingIntent.getActivity
                                            (GarviRex.getContext(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                                    if (!m.equals("") && !s.equals("") && Integer.parseInt(m) <= 0 && Integer.parseInt(s) > 0) {
                                    }

                                    // An order with no items is treated as finished in the same
                                    // way.
                                    if (mData.size() <= 0) {
                                        Fragment_Nearby.doHideDelivery();
                                        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID, "");
                                    }

                                    // Redraws the list after mData was refilled above.
                                    mAdap.notifyDataSetChanged();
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
                        Intent intent = getIntent();
                    }
                });

        // Each attempt waits up to 10000 ms, with one retry on timeout, using Volley's default
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * The bill background fades in twice as fast as the action bar; at 0.5 it reaches full opacity
     * while the bar is half visible.
     */
    public void setSlideViewAlpha(float alphancy) {
        slide_actionbar.setAlpha(alphancy);
        slide_billbg.setAlpha(2 * alphancy);
    }

    /**
     * Reads the framework boolean config_showNavigationBar by name. A missing resource gives id 0,
     * which counts as no navigation bar.
     */
    private boolean hasNavBar() {
        int id = GarviRex.getContext().getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && GarviRex.getContext().getResources().getBoolean(id);
    }

    /**
     * Raises the bottom spacer to 50dp so the bill clears a soft navigation bar.
     */
    private void showPaymentNavHelper(Context context) {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) navhelper.getLayoutParams();
        mParams.height = (int) context.getResources().getDimension(R.dimen.dimen_50dp);
        navhelper.setLayoutParams(mParams);
    }
    /**
     * Uses the same rule as the on-screen back button, so the hardware back key and the button
     * behave alike.
     */
    @Override
    public void onBackPressed() {

        if (shouldback) {
            finish();
        } else {
            Intent i = new Intent(OrderHereActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Coordinates of the place, filled by getData and used as the route origin in getDistance.
     */
    Double place_lat = 0.0;
    Double place_lng = 0.0;

    /**
     * Requests directions from the place to the destination, then loads a styled static map of the
     * route into the header background. Only lat, lng, lat2 and lng2 affect the result.
     */
    private void getDistance(String lat, String lng, String lat2, String lng2, String m, String s, final String mTotal, final String cpname) {

        String url_base = Utils.URL_BASE + "maps/api/directions/json?origin=" + lat + "," + lng + "&destination=" + lat2 + "," + lng2 + "&sensor=false&units=metric";
        Log.e("cipuli gm", url_base);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url_base,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e("gm response", response);

                            JSONObject json = new JSONObject(response);
                            if (json != null) {
                                // Only the first route is used; routes and distOb hold the same
                                // object.
                                JSONArray routeArray = json.optJSONArray("routes");
                                JSONObject routes = routeArray.optJSONObject(0);

                                JSONObject distOb = routeArray.optJSONObject(0);
                                if (distOb != null) {
                                    if (distOb.optJSONObject("overview_polyline") != null) {
                                        // The encoded overview polyline is passed straight into
                                        // the map URL as an enc: path.
                                        String points = distOb.optJSONObject("overview_polyline").optString("points");
                                        Log.e("routes response", routes.optJSONArray("legs").optJSONObject(0).optJSONObject("duration").toString());

                                        // The map URL draws the route path and puts a marker at
                                        // each end, using the same icon for both. placemap_url_end
                                        // then adds the styling and the key.
                                        String placemap_url = Utils.URL_BASE + "maps/api/staticmap?key=YOUR_GOOGLE_MAPS_API_KEY&size=1200x400&path=color:0xf76b8c|enc:" + points + "&size=800×400&" +
                                                "markers=icon:" + placemap_url_markericon + "|" + lat + "," + lng + "&size=400x200" +
                                                "&markers=icon:" + placemap_url_markericon + "|" + lat2 + "," + lng2 + "&size=400x200";

                                        // Picasso fetches the image off the main thread and sets
                                        // it on mBgimg when it arrives.
                                        Picasso.with(getApplicationContext()).load(Uri.parse(placemap_url + placemap_url_end)).into(mBgimg);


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
     * Shows a titleless dialog listing the VAT and fee amounts from the last getData. Before the
     * first response both amounts read 0.
     */
    private void openFeesDialog(final Context context) {

        final Dialog builder = new Dialog(context);
        View dialog = getLayoutInflater().inflate(R.layout.util_alertdialog_fees, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        final TextView title, message, btn_done;
        title = (TextView) dialog.findViewById(R.id.feesdialog_title);
        message = (TextView) dialog.findViewById(R.id.feesdialog_message);

        btn_done = (TextView) dialog.findViewById(R.id.feesdialog_accept);

        String currency = Utils.getStringFromPref(context, Utils.VAR_MY_COMPANY_CURRENCY);

        // The amounts are joined as plain doubles, so fees of 4.9 appear as "4.9", not "4.90" as
        // elsewhere on this screen.
        message.setText(getString(R.string.txt_feesdialog)+" "+getString(R.string.txt_vatperc)+" "+mtotaltva+ " "+currency+" "+ getString(R.string.txt_delfees)+ " "+fees+" "+currency);

        title.setText(R.string.txt_paymentdetailstitle);
        btn_done.setText(R.string.txt_closebtn);

        // The done button closes the dialog on release only; the other events are consumed and
        // ignored.
        btn_done.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent ev) {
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
            public void onDismiss(final DialogInterface dialog) {

            }
        });
        // A transparent window background lets the inflated layout's own shape show; the light dim
        // keeps the bill visible behind the dialog.
        builder.getWindow().setDimAmount(0.22f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * Asks the server to close the delivery for userid. A response of "1" clears the shared flag,
     * the delivery view and the stored delivery id.
     */
    private void closeBill(String userid) {

        String url = String.format(Utils.URL_CLOSE_DELIVERY, "1", userid);
        Log.e("preorder url", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Closedeliv Result", response);
                        if (!response.equals("") || response != null) {
                            try {
                                JSONObject result = new JSONObject(response);
                                if (result.optString("response").equals("1")) {
                                    Fragment_Nearby.hasDelivery = false;
                                    Fragment_Nearby.doHideDelivery();
                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID, "");
                                    mAdap.notifyDataSetChanged();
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
                        Intent intent = getIntent();
                    }
                });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * mReceiver and mActivityReceiver are registered once per action while the screen is in front,
     * and unregistered in onPause. LocalBroadcastManager delivers only broadcasts sent within this
     * app's process.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // mReceiver is registered under two filters and mActivityReceiver under two more, one
        // filter per action.
        LocalBroadcastManager.getInstance(this).registerReceiver((mReceiver),
                new IntentFilter("AAaVrNboJb")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver((mActivityReceiver),
                new IntentFilter("AAafDelNboJb")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver((mActivityReceiver),
                new IntentFilter("AAafPreNboJb")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver((mReceiver),
                new IntentFilter("AAaPOnaoJb")
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver removes every filter registered for that receiver, so one call each
        // undoes both of its registrations from onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityReceiver);
    }
}
