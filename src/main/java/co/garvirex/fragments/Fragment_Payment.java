/*
 * Shows an order's line items with their VAT and fee totals and takes payment for them. onCreate
 * normalizes the crd and grp extras from the launching Intent, then loads the items with
 * getCardData when crd is "1" and with getData otherwise. Both fill mData for Adapter_Payment and
 * sum totalpr, totaltva and fees into fields that the pay button and the fee dialog read later.
 * With crd "1" the pay button runs ExecutePayment, then a Stripe token, then chargePayment, then
 * terminateSession, ending on RateActivity, and it cycles through the stored cards in mCardsArray
 * when one fails. Otherwise, for places of type VAL_MY_PLACE_RES, it closes the order and opens
 * RateActivity straight away. A blurred bottom panel reports progress, and the static UI_STATE
 * string tells onBackPressed what to close.
 */
package co.garvirex.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.R;
import co.garvirex.RateActivity;
import co.garvirex.adapters.Adapter_Payment;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.MyScanView;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an activity because it extends FragmentActivity, which supplies the support fragment
 * manager used to push Fragment_AddCard and to pop fragments again in onBackPressed.
 */
public class Fragment_Payment extends FragmentActivity {

    /**
     * blur() shrinks its input to 32% per side before blurring, and doBluring has already halved
     * the screenshot. A 1080x1920 capture becomes 540x960 and then 173x307 (540 × 0.32 = 172.8 and
     * 960 × 0.32 = 307.2, rounded), so the blur works on far fewer pixels and the ImageView
     * stretches the result back up.
     */
    private final static float BITMAP_SCALE = 0.32f;
    /**
     * Radius passed to ScriptIntrinsicBlur, which accepts values above 0 and up to 25. It is
     * measured in pixels of the already shrunk bitmap, so the visible softness grows once the
     * image is scaled up.
     */
    private final static float BLUR_RADIUS = 15.2f;
    /**
     * Read by onBackPressed. It holds "LOADINGOPEN" while the bottom panel is up (set by
     * showBottomDialog, cleared by back or the panel's cancel button), one of the three
     * mPayPaymentme* values for stacked fragment levels, or "" for none. Because it is static, it
     * keeps its value across instances of this activity.
     */
    public static String UI_STATE = "";
    static TextView grp_denybtn;
    static TextView grp_acceptbtn;
    static View grp_req;
    static ImageView grp_bghelper;
    static RelativeLayout mContainer;
    ImageView blur_holder;
    Bitmap initial_blur;
    RelativeLayout bsimple_container;
    ImageView mDimmer;
    View view;
    View view_bottomloading;
    ImageView statusbar;
    RelativeLayout navhelper;
    RelativeLayout helper_bottomdialog;
    RelativeLayout helper_bsimplecontainer;
    ImageView viewdialog_image;
    TextView mLoadingTitle;
    TextView mLoadingMessage;
    TextView bsimple_btn;
    TextView bsimple_btn_cancel;
    MyScanView bsimple_loading;
    Adapter_Payment mPayAdap;
    /**
     * Passed to Adapter_Payment in onCreate. The response handlers append to it and then call
     * notifyDataSetChanged.
     */
    ArrayList<JSONObject> mData;
    /**
     * mCardsArray is the stored-card list, read in onCreate from the preference
     * Utils.VAR_CRD_CARDPARCEL. It stays null if that value does not parse as a JSON array, and
     * ExecutePayment then shows the no-card message.
     */
    JSONArray mItems, mCardsArray;
    JSONObject initialObj;
    /**
     * Running sums that start at zero and are only ever added to, so each data request must run
     * once per activity instance. After a response, totalpr already includes fees, and it is the
     * amount chargePayment sends.
     */
    Double totalpr = 0.0, totaltva = 0.0;
    TextView mTotal, tva, pcardtrn, transaction_fee, transactionbtn, transaction_hint;
    RecyclerView mList;
    TextView mPaybtn;
    private ImageView btnback;
    /**
     * grp and crd come from Intent extras, and onCreate maps null, "null", "" and " " to "0". A
     * crd of "1" selects the Stripe card flow everywhere in this class.
     */
    String grp = "0";
    String crd = "";
    /**
     * String form of totalpr. The response handlers set it and it is handed to ExecutePayment,
     * while chargePayment reads the totalpr field itself for the amounts.
     */
    String total = "";
    /**
     * Stays false until the first card failure. While false, ExecutePayment picks the card marked
     * selected; after that it uses the index in totrycard.
     */
    private boolean hastried = false;
    /**
     * Index into mCardsArray of the card being tried. doTryCard advances it and wraps to 0 after
     * the last card.
     */
    private int totrycard = 0;
    // stored cards that have failed in a row in the current payment
    private int triedcards = 0;
    Double val_trfee = 0.0;
    /**
     * garvirex_fee and paymentgateway_fee are flat amounts and paymentgateway_per is a percentage
     * of the item total, all taken from the server response. fees holds their sum rounded to
     * cents, and cashfees replaces that sum when crd is not "1".
     */
    Double garvirex_fee = 0.0, cashfees = 0.0;
    Double paymentgateway_fee = 0.0, paymentgateway_per = 0.0, fees = 0.0;
    /**
     * Label for the fee line in openFeesDialog, chosen in onCreate according to crd.
     */
    String transacttext = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = getLayoutInflater().inflate(R.layout.fragment_payment, null);
        setContentView(view);

        view_bottomloading = findViewById(R.id.payment_dialog);
        tva = (TextView) findViewById(R.id.orderdialog_tvafee);
        transaction_fee = (TextView) findViewById(R.id.orderdialog_trnfee);
        helper_bottomdialog = (RelativeLayout) view.findViewById(R.id.bsimple_bottomhelper);
        viewdialog_image = (ImageView) view.findViewById(R.id.bsimple_img);
        mLoadingMessage = (TextView) view.findViewById(R.id.bsimple_message);
        mLoadingTitle = (TextView) view.findViewById(R.id.bsimple_title);
        transactionbtn = (TextView) findViewById(R.id.payfrag_tbtn);
        transaction_hint = (TextView) findViewById(R.id.orderdialog_trnhint);
        helper_bsimplecontainer = (RelativeLayout) findViewById(R.id.bsimple_bottomcontainerbtn);
        bsimple_btn_cancel = (TextView) findViewById(R.id.bsimple_bottomcancel);
        bsimple_btn = (TextView) findViewById(R.id.bsimple_bottombtn);
        bsimple_loading = (MyScanView) findViewById(R.id.bsimple_loading);
        blur_holder = (ImageView) view.findViewById(R.id.payment_blurholder);
        mDimmer = (ImageView) view.findViewById(R.id.payment_darkholder);
        btnback = (ImageView) view.findViewById(R.id.payment_backbtn);
        bsimple_container = (RelativeLayout) view.findViewById(R.id.bsimple_container);

        try {
            mCardsArray = new JSONArray(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_CRD_CARDPARCEL));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MainActivity.clearLightStatusBar(this, view);
        // FLAG_LAYOUT_NO_LIMITS lets the window draw under the status and navigation bars. The
        // statusbar image and the navhelper spacer take up those bar areas so content does not sit
        // beneath them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        navhelper = (RelativeLayout) findViewById(R.id.payment_navhelper);
        statusbar = (ImageView) findViewById(R.id.payment_statusbar);
        // Before API 23 the status bar icons cannot be made dark, so a darker bar color is used.
        // From API 23 on, a light gray bar is paired with dark icons through setLightStatusBar.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            statusbar.setBackgroundResource(R.color.prem_statusbar);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            statusbar.setBackgroundResource(R.color.light_gray);
            setLightStatusBar(getWindow().getDecorView(), this);
        }

        // Either extra may be missing. The checks below fold null and the text forms "null", ""
        // and " " into "0", so the later equals calls never see null.
        crd = getIntent().getStringExtra("crd");
        grp = getIntent().getStringExtra("grp");

        if (grp == null) {
            grp = "0";
        }

        if (grp.equals("null") || grp.equals("") || grp.equals(" ")) {
            grp = "0";
        }

        if (crd == null) {
            crd = "0";
        }

        if (crd.equals("null") || crd.equals("") || crd.equals(" ")) {
            crd = "0";
        }

        // mData is created before the requests below are queued, because their handlers append to
        // it.
        mData = new ArrayList<JSONObject>();
        mPayAdap = new Adapter_Payment(mData);
        mContainer = (RelativeLayout) view.findViewById(R.id.payfrag_container);
        mTotal = (TextView) view.findViewById(R.id.orderdialog_price);
        mList = (RecyclerView) view.findViewById(R.id.payfrag_list);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.setAdapter(mPayAdap);

        pcardtrn = (TextView) findViewById(R.id.orderdialog_trnred);
        // Every touch button in this class follows one pattern: ACTION_DOWN plays the bounce
        // animation, ACTION_UP performs the action, and returning true consumes the gesture so no
        // click listener is needed. A gesture that ends in ACTION_CANCEL runs no action.
        transactionbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        transactionbtn.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        openFeesDialog(Fragment_Payment.this);
                        break;
                }
                return true;
            }
        });
        mPaybtn = (TextView) view.findViewById(R.id.payfrag_proceedbtn);

        // When crd is "1", this sets the card-payment button text and the card-fee label for the
        // fee dialog, and shows a back button that finishes the activity.
        if (crd.equals("1")) {
            mPaybtn.setText(R.string.txt_paybtntxt);
            transacttext = getString(R.string.txt_bakingfees);
            btnback.setVisibility(View.VISIBLE);
            btnback.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            anim.setInterpolator(interpolator);
                            btnback.startAnimation(anim);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            finish();
                            break;
                    }
                    return true;
                }
            });
        } else {
            transacttext = getString(R.string.txt_servicefeeof);
        }

        mPaybtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        mPaybtn.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // The status preference is set to not active before either path runs,
                        // whatever the outcome of the payment.
                        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_NOT_ACTIVE);
                        String imei = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID);
                        String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
                        String cpid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_ID);
                        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                        // Card flow: starts the tokenize-and-charge sequence, which reaches
                        // RateActivity only after a successful charge and a "1" reply from
                        // terminateSession.
                        if (crd.equals("1")) {
                            ExecutePayment(imei, ordernr, cpid, total, currency);
                        } else {
                            // The non-card flow acts only for places of type VAL_MY_PLACE_RES. For
                            // any other type, releasing the button changes nothing beyond the
                            // status preference above.
                            if (Utils.getStringFromPref(Fragment_Payment.this, Utils.VAR_MY_PLACE_TYPE).equals(Utils.VAL_MY_PLACE_RES)) {
                                // The order id is read here as an argument before the next line
                                // clears it from preferences, so closeProceed still receives the
                                // real id.
                                closeProceed(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_USER_ID), Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID));
                                Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                                Intent i = new Intent(Fragment_Payment.this, RateActivity.class);
                                // CLEAR_TASK combined with NEW_TASK starts RateActivity as the
                                // only activity in a fresh task, so back cannot return to this
                                // payment screen.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                finish();
                            }
                        }
                    }
                    break;
                }
                return true;
            }
        });

        // Loads the items according to crd. getCardData posts to the card-data endpoint and also
        // reads the gateway fees; getData uses a GET and the cash fee.
        if (crd.equals("1")) {
            getCardData(Utils.getStringFromPref(Fragment_Payment.this, Utils.VAR_MY_USER_ID), Utils.getStringFromPref(Fragment_Payment.this, Utils.VAR_MY_ORDER_UNIQUEID), grp);
        } else {
            getData(Utils.getStringFromPref(Fragment_Payment.this, Utils.VAR_MY_USER_ID), Utils.getStringFromPref(Fragment_Payment.this, Utils.VAR_MY_ORDER_UNIQUEID), grp);
        }

        // The bottom spacer is enlarged only on API 21+ devices that report an on-screen
        // navigation bar.
        if (hasNavBar()) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                showPaymentNavHelper(getApplicationContext());
            }
        }
    }

    /**
     * Reads the framework's internal config_showNavigationBar boolean by name. getIdentifier
     * returns 0 when no such resource exists, and the method then reports no navigation bar.
     */
    private boolean hasNavBar() {
        boolean hasNavigationBar = false;
        int id = GarviRex.getContext().getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = GarviRex.getContext().getResources().getBoolean(id);
        }
        return hasNavigationBar;
    }

    /**
     * Gives navhelper a 50dp height so the bottom of the layout clears the navigation bar that the
     * window draws under.
     */
    private void showPaymentNavHelper(Context context) {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) navhelper.getLayoutParams();
        mParams.height = (int) context.getResources().getDimension(R.dimen.dimen_50dp);
        navhelper.setLayoutParams(mParams);
    }

    @Override
    public void onBackPressed() {
        // Each of the two deeper mPayPaymentme* states pops one fragment from the back stack and
        // steps UI_STATE down one level. "mPayPaymentme" itself pops without changing the state.
        if (UI_STATE.equals("mPayPaymentme")) {
            getSupportFragmentManager().popBackStack();
        } else if (UI_STATE.equals("mPayPaymentmefrag")) {
            UI_STATE = "mPayPaymentme";
            getSupportFragmentManager().popBackStack();
        } else if (UI_STATE.equals("mPayPaymentmefragbottom")) {
            UI_STATE = "mPayPaymentmefrag";
            getSupportFragmentManager().popBackStack();
        } else if (UI_STATE.equals("LOADINGOPEN")) {
            UI_STATE = "";
            removeBluring();
            Animation anime = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
            anime.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view_bottomloading.setVisibility(View.GONE);
                    mDimmer.setVisibility(View.GONE);
                    if (bsimple_btn != null) {
                        helper_bsimplecontainer.setVisibility(View.GONE);
                        bsimple_btn.setVisibility(View.GONE);
                        bsimple_btn_cancel.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Animation alp = new AlphaAnimation(1.0f, 0.0f);
            // setFillAfter keeps the dimmer at alpha 0 once the fade ends, instead of letting it
            // snap back to full opacity before it is hidden.
            alp.setFillAfter(true);
            alp.setDuration(350);
            view_bottomloading.startAnimation(anime);
            mDimmer.startAnimation(alp);
        } else {
            // No panel or fragment level is open, so the default back handling of the superclass
            // applies.
            super.onBackPressed();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setLightStatusBar(View view, Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * GET of the order's line items for the non-card flow. The response's "data" array is appended
     * to mData and summed into totalpr and totaltva, the cash fee is added, and the labels are
     * filled in. Without a "data" array nothing changes. Network errors are only logged, leaving
     * the totals at 0.
     */
    private void getData(String id, String ordernr, String grp) {
        // URL_GET_PAYMENT is a format string that takes, in order, "1", the user id, the order
        // number and grp.
        String url = String.format(Utils.URL_GET_PAYMENT, "1", id, ordernr, grp);
        Log.d("url", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject obj;
                JSONArray arr;
                Log.e("paymentdata: ", response);
                int i;
                try {
                    obj = new JSONObject(response);
                    arr = obj.optJSONArray("data");
                    if (arr != null) {
                        for (i = 0; i < arr.length(); i++) {
                            mData.add(arr.optJSONObject(i));
                        }

                        for (i = 0; i < mData.size(); i++) {
                            // Items with an empty it_price are skipped entirely, including their
                            // VAT.
                            if (!mData.get(i).optString("it_price").equals("")) {
                                // A quantity of "", "1" or "0" counts the price once; any other
                                // value multiplies the price and is parsed as an int. Example:
                                // it_price "4.50" with it_quantity "3" adds 13.50, and with
                                // vat_percentage "7.7" the VAT added is 4.50 × 0.077 × 3 = 1.0395.
                                if (!mData.get(i).optString("it_quantity").equals("") && !mData.get(i).optString("it_quantity").equals("1") && !mData.get(i).optString("it_quantity").equals("0")) {
                                    totalpr = totalpr + (Double.parseDouble((mData.get(i).optString("it_price"))) * Integer.parseInt(mData.get(i).optString("it_quantity")));
                                } else {
                                    totalpr = totalpr + Double.parseDouble((mData.get(i).optString("it_price")));
                                }

                                if (!mData.get(i).optString("vat_percentage").equals("") && !mData.get(i).optString("it_price").equals("")) {
                                    if (!mData.get(i).optString("it_quantity").equals("") && !mData.get(i).optString("it_quantity").equals("1") && !mData.get(i).optString("it_quantity").equals("0")) {
                                        totaltva = totaltva + ((Double.parseDouble(mData.get(i).optString("it_price").trim()) * (0.01 * Double.parseDouble((mData.get(i).optString("vat_percentage").trim())))) * Integer.parseInt(mData.get(i).optString("it_quantity")));
                                    } else {
                                        totaltva = totaltva + ((Double.parseDouble(mData.get(i).optString("it_price").trim()) * (0.01 * Double.parseDouble((mData.get(i).optString("vat_percentage").trim())))));
                                    }
                                }
                            }
                        }

                        DecimalFormat formater = new DecimalFormat("###,##0.00");
                        if (!obj.optString("garvirexQRFees").equals("")) {
                            garvirex_fee = Double.parseDouble(obj.optString("garvirexQRFees"));
                        }

                        if (!obj.optString("garvirexCashFees").equals("")) {
                            cashfees = Double.parseDouble(obj.optString("garvirexCashFees"));
                        }

                        // paymentgateway_fee and paymentgateway_per are set only by getCardData,
                        // so here they are still 0 and this sum is just garvirex_fee. Because
                        // getData is called only when crd is not "1", the branch below then
                        // replaces it with cashfees.
                        fees = garvirex_fee + paymentgateway_fee + (totalpr * (0.01 * paymentgateway_per));
                        fees = Math.round(fees * 100.0) / 100.0;
                        // VAT is rounded to cents: for example 2.346 × 100 = 234.6, which rounds
                        // to 235 and gives 2.35.
                        totaltva = Math.round(totaltva * 100.0) / 100.0;
                        if (!crd.equals("1")) {
                            fees = cashfees;
                            transaction_hint.setText(getString(R.string.txt_servicefee));
                        }

                        // The displayed and charged total includes the fee: items of 20.00 plus a
                        // cash fee of 0.50 give a totalpr of 20.50.
                        totalpr = totalpr + fees;
                        total = String.valueOf(totalpr);
                        pcardtrn.setText("");
                        transaction_fee.setText(formater.format(fees) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                        if (Utils.VAR_MY_COMPANY_CURRENCY.equals("USD")) {
                            mTotal.setText("$" + formater.format(totalpr) + " " + Utils.VAR_MY_COMPANY_CURRENCY);
                            tva.setText("$" + formater.format(totaltva) + " " + Utils.VAR_MY_COMPANY_CURRENCY);
                        } else {
                            tva.setText(formater.format(totaltva) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                            mTotal.setText(formater.format(totalpr) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                        }
                        // Called after the labels are set, because the items were appended to
                        // mData above.
                        mPayAdap.notifyDataSetChanged();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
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
     * Card-flow counterpart of getData. It POSTs the user, order and grp as JSON in a form field.
     * On response "1" it fills mData and computes totals that include both the flat fees and the
     * gateway percentage. Any other response shows a retry toast, and network errors are only
     * logged.
     */
    private void getCardData(String userid, String ordernr, String grp) {
        // Body sent as form field getPaymentsData, shaped
        // {"data":{"user_id":…,"order_nr":…,"grp":…}}. If a put fails, the partly filled object is
        // still sent.
        JSONObject final_order = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", userid);
            obj.put("order_nr", ordernr);
            obj.put("grp", grp);
            final_order.put("data", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String param = "93929395";
        String url = String.format(Utils.URL_GET_CARD_DATA, param);
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("insidecard data", response);
                JSONObject resp;
                try {
                    resp = new JSONObject(response);
                    if (resp.optString("response").equals("1")) {
                        JSONObject obj = new JSONObject(response);
                        JSONArray arr = obj.optJSONArray("data");
                        for (int i = 0; i < arr.length(); i++) {
                            mData.add(arr.optJSONObject(i));
                        }

                        int i;
                        for (i = 0; i < mData.size(); i++) {
                            if (!mData.get(i).optString("it_price").equals("")) {
                                if (!mData.get(i).optString("it_quantity").equals("") && !mData.get(i).optString("it_quantity").equals("1") && !mData.get(i).optString("it_quantity").equals("0")) {
                                    totalpr = totalpr + (Double.parseDouble((mData.get(i).optString("it_price"))) * Integer.parseInt(mData.get(i).optString("it_quantity")));
                                } else {
                                    totalpr = totalpr + Double.parseDouble((mData.get(i).optString("it_price")));
                                }

                                if (!mData.get(i).optString("vat_percentage").equals("") && !mData.get(i).optString("it_price").equals("")) {
                                    if (!mData.get(i).optString("it_quantity").equals("") && !mData.get(i).optString("it_quantity").equals("1") && !mData.get(i).optString("it_quantity").equals("0")) {
                                        totaltva = totaltva + ((Double.parseDouble(mData.get(i).optString("it_price").trim()) * (0.01 * Double.parseDouble((mData.get(i).optString("vat_percentage").trim())))) * Integer.parseInt(mData.get(i).optString("it_quantity")));
                                    } else {
                                        totaltva = totaltva + ((Double.parseDouble(mData.get(i).optString("it_price").trim()) * (0.01 * Double.parseDouble((mData.get(i).optString("vat_percentage").trim())))));
                                    }
                                }
                            }
                        }

                        total = String.valueOf(totalpr);
                        DecimalFormat formater = new DecimalFormat("###,##0.00");
                        if (!obj.optString("garvirexQRFees").equals("")) {
                            garvirex_fee = Double.parseDouble(obj.optString("garvirexQRFees"));
                        }

                        if (!obj.optString("payment_gateway_fees").equals("")) {
                            paymentgateway_fee = Double.parseDouble(obj.optString("payment_gateway_fees"));
                        }

                        if (!obj.optString("payment_gateway_percentage").equals("")) {
                            paymentgateway_per = Double.parseDouble(obj.optString("payment_gateway_percentage"));
                        }

                        // Fee example: items 20.00, garvirexQRFees 0.20, payment_gateway_fees 0.30
                        // and payment_gateway_percentage 2.9 give 0.20 + 0.30 + 20.00 × 0.029 =
                        // 1.08, rounded to cents, and totalpr then becomes 21.08. The percentage
                        // is taken on the item total before the fee is added.
                        fees = garvirex_fee + paymentgateway_fee + (totalpr * (0.01 * paymentgateway_per));
                        fees = Math.round(fees * 100.0) / 100.0;
                        transaction_fee.setText(formater.format(fees) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                        totalpr = totalpr + fees;
                        total = String.valueOf(totalpr);
                        // pcardtrn repeats the card fee after a hint text. getData sets it to
                        // empty because the non-card flow shows no card fee there.
                        pcardtrn.setText(getString(R.string.txt_pcredhint) + " " + formater.format(fees) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                        transaction_fee.setText(formater.format(fees) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                        if (Utils.VAR_MY_COMPANY_CURRENCY.equals("USD")) {
                            mTotal.setText("$" + formater.format(totalpr) + " " + Utils.VAR_MY_COMPANY_CURRENCY);
                            tva.setText("$" + formater.format(totaltva) + " " + Utils.VAR_MY_COMPANY_CURRENCY);
                        } else {
                            tva.setText(formater.format(totaltva) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                            mTotal.setText(formater.format(totalpr) + " " + Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                        }
                        mPayAdap.notifyDataSetChanged();
                    } else {
                        Utils.showToast("There was a problem, please try again");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            // Volley calls getParams for POST requests and sends the map form-encoded. final_order
            // is captured from the enclosing method.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("getPaymentsData", final_order.toString());
                return params;
            }
        };

        // With a 10 s timeout and 0 retries, Volley sends the request once and reports a timeout
        // to the error listener.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fire-and-forget GET that closes the order on the server for the non-card flow. The caller
     * moves on to RateActivity without waiting, and the response body is ignored.
     */
    private void closeProceed(String id, String ordernr) {
        // URL_CLOSE_PROCEED takes "1", the user id and the order number.
        String url = String.format(Utils.URL_CLOSE_PROCEED, "1", id, ordernr);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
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
     * Same 50dp spacer as showPaymentNavHelper, applied to the bottom panel so its contents clear
     * the navigation bar.
     */
    private void showBottomNavHelper(Context context) {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) helper_bottomdialog.getLayoutParams();
        mParams.height = (int) context.getResources().getDimension(R.dimen.dimen_50dp);
        helper_bottomdialog.setLayoutParams(mParams);
    }

    /**
     * Captures mContainer, halves it, blurs it through blur(), then fades the blurred image and
     * the dimmer in over 350 ms behind the bottom panel. It reads mContainer's drawing cache, so
     * the container has to be laid out with a nonzero size.
     */
    private void doBluring() {
        initial_blur = getScreenshot();
        // Halving first means blur() starts from a quarter of the pixels, and the helper then
        // shrinks the image further by BITMAP_SCALE.
        initial_blur = Bitmap.createScaledBitmap(initial_blur, initial_blur.getWidth() / 2, initial_blur.getHeight() / 2, false);
        initial_blur = blur(GarviRex.getContext(), initial_blur);
        blur_holder.setVisibility(View.VISIBLE);
        mDimmer.setVisibility(View.VISIBLE);
        blur_holder.setImageBitmap(initial_blur);

        // One AlphaAnimation instance drives both views so they fade in together.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(350);
        mDimmer.startAnimation(anim);
        blur_holder.startAnimation(anim);
    }

    /**
     * Reverse of doBluring: both views fade out over 350 ms, then the blurred bitmap is dropped
     * from blur_holder and both views are set to GONE.
     */
    private void removeBluring() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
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
     * Shrinks the image by BITMAP_SCALE and runs RenderScript's intrinsic Gaussian blur from an
     * input allocation into an output allocation. The output allocation is backed by a second
     * bitmap made from the shrunk one, and the result is copied back into it. U8_4 matches 8-bit
     * four-channel ARGB bitmaps.
     */
    private Bitmap blur(Context ctx, Bitmap image) {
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
     * Enabling and building the drawing cache makes getDrawingCache return a bitmap of the
     * container as it is currently drawn.
     */
    private Bitmap getScreenshot() {
        mContainer.setDrawingCacheEnabled(true);
        mContainer.buildDrawingCache();
        return mContainer.getDrawingCache();
    }

    /**
     * Starts one card attempt. It opens the panel in loading mode (res 4), picks a stored card,
     * asks Stripe for a token, and on success hands the token to chargePayment. On a tokenization
     * failure it moves to the next card and calls itself again, until every stored card has failed
     * once in a row.
     */
    private void ExecutePayment(String imei, String ordernr, String cpid, String total, String currency) {
        showBottomDialog(getString(R.string.txt_loadingtitletitle), getString(R.string.loadingtitle), R.drawable.ic_transaction_e, false, 4, 1);
        JSONObject storedcard = new JSONObject();
        // First attempt: the last card whose "selected" is "1" wins, and its index is kept in
        // totrycard. If no card is marked, storedcard stays an empty object and its missing month
        // leads to the "Cannot process payment" toast.
        if (!hastried) {
            if (mCardsArray != null) {
                for (int i = 0; i < mCardsArray.length(); i++) {
                    if (mCardsArray.optJSONObject(i).optString("selected").equals("1")) {
                        storedcard = mCardsArray.optJSONObject(i);
                        totrycard = i;
                    }
                }
            }
        } else {
            if (mCardsArray != null) {
                storedcard = mCardsArray.optJSONObject(totrycard);
            }
        }

        // With no stored cards the panel switches to the no-card message with res 2, which shows
        // the add-card and cancel buttons. storedcard is then the empty object, so the toast below
        // also appears.
        if (mCardsArray == null) {
            updateBottomDialog(getString(R.string.txt_nocardtitle), getString(R.string.txt_nocardtxt), R.drawable.ic_transaction_nf, false, 2, 1);
        }

        if (storedcard != null) {
            if (!storedcard.optString("month").equals("") && !storedcard.optString("year").equals("")) {
                // month and year must be integer strings. Each field is trimmed before the Stripe
                // Card is built from number, expiry month, expiry year and CVC.
                Card card = new Card(storedcard.optString("cardnr").trim(), Integer.valueOf(Integer.parseInt(storedcard.optString("month").trim())), Integer.valueOf(Integer.parseInt(storedcard.optString("year").trim())), storedcard.optString("cvv").trim());
                card.setCurrency("chf");
                card.setName(storedcard.optString("cardholdername"));
                Stripe stripe = new Stripe(getApplicationContext(), getString(R.string.txt_stripkey));
                // Tokenization is asynchronous and its callbacks arrive later. chargePayment
                // receives only the token id, not the card fields.
                stripe.createToken(card, getString(R.string.txt_stripkey), new TokenCallback() {
                    @Override
                    public void onSuccess(Token token) {
                        String tok = token.getId();
                        // A success resets the failure run, so a later failure starts counting
                        // from zero.
                        triedcards = 0;
                        chargePayment(tok, imei, ordernr, cpid, String.valueOf(totalpr), currency);
                    }

                    public void onError(Exception error) {
                        Log.d("Card Processing", error.getLocalizedMessage());
                        // move on to the next stored card and retry, until each stored card has failed once
                        doTryCard();
                        // Example with three stored cards and card 1 selected: a failure on card 1
                        // moves to card 2 (triedcards 1), a failure on card 2 moves to card 0
                        // (triedcards 2), and a failure on card 0 makes triedcards 3. That is not
                        // below 3, so the error panel shows and the count resets.
                        if (++triedcards < mCardsArray.length()) {
                            ExecutePayment(imei, ordernr, cpid, total, currency);
                        } else {
                            triedcards = 0;
                            updateBottomDialog(getString(R.string.txt_transactionerrortitle), getString(R.string.txt_transactionerror), R.drawable.ic_transaction_e, false, 3, 1);
                        }
                    }
                });
            } else {
                Utils.showToast("Cannot process payment");
            }
        } else {
            Utils.showToast("Cannot process payment");
        }
    }

    /**
     * Marks that a retry is underway and advances totrycard, wrapping to 0 past the last card;
     * with three cards, index 2 becomes 0. chargePayment failures also call it, so the next press
     * of the pay button starts from the following card.
     */
    private void doTryCard() {
        hastried = true;
        totrycard = totrycard + 1;
        if (totrycard > mCardsArray.length() - 1) {
            totrycard = 0;
        }
    }

    /**
     * Sends the Stripe token and the order amounts to the server's pay.php as form field
     * payment_info, then maps the reply to the panel. "1" shows success and runs terminateSession,
     * and "2" shows insufficient funds with the add-card buttons. Anything else, or a network
     * error, advances to the next card and shows the card error.
     */
    private void chargePayment(String token, String imei, String ordernr, String cpid, String total, String currency) {
        JSONObject final_order = new JSONObject();
        try {
            String.valueOf(totalpr * 10).replace(".", "").replace(",", "");
            DecimalFormat formater = new DecimalFormat("###,##0.00");
            JSONObject obj = new JSONObject();
            // Amounts are sent in minor units: they are formatted with two decimals, then the
            // group and decimal separators are removed. Example: 1234.5 becomes "1,234.50" and
            // then "123450"; netAmount does the same for totalpr minus fees.
            obj.put("amount", formater.format(totalpr).replace(",", "").replace(".", ""));
            obj.put("netAmount", formater.format(totalpr - fees).replace(",", "").replace(".", ""));
            obj.put("method", "charge");
            obj.put("description", "Acme Payment");
            obj.put("source", token);
            obj.put("currency", currency.toLowerCase());
            // vat_value is sent as the raw double, not converted to minor units.
            obj.put("vat_value", totaltva);
            // Gateway and platform fees are sent as rounded cents: 0.30 + 21.08 × 0.029 = 0.91132,
            // which becomes 91. The percentage here applies to totalpr, which by now already
            // includes fees.
            obj.put("payment_gateway_fees", String.valueOf(Math.round((paymentgateway_fee + (totalpr * (0.01 * paymentgateway_per))) * 100)));
            obj.put("transaction_type", "QR");
            obj.put("garvirex_fees", String.valueOf(Math.round(garvirex_fee * 100)));
            obj.put("uniqueid", imei);
            obj.put("orderNr", ordernr);
            obj.put("company_uniqueid", cpid);
            final_order.put("data", obj);
            Log.e("executing pay: ", final_order.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String url = Utils.URL_MAIN_SCRIPTS + "fintech/stripe/pay.php";
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject resp;
                Log.e("transaction resp", response);
                try {
                    resp = new JSONObject(response);
                    // On success the panel shows the success message (res 1, which closes itself
                    // after 1.5 s) while terminateSession runs with ids re-read from preferences.
                    if (resp.optString("response").equals("1")) {
                        updateBottomDialog(getString(R.string.txt_paymentsuccesstitle), getString(R.string.txt_psuccessmessage), R.drawable.ic_transaction_s, true, 1, 1);
                        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
                        String uid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_USER_ID);
                        String tbid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_TABLE_ID);
                        String cpid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_ID);
                        terminateSession(ordernr, tbid, cpid, String.valueOf(totaltva), uid, grp);
                    } else if (resp.optString("response").equals("2")) {
                        updateBottomDialog(getString(R.string.txt_insufficientfundstitle), getString(R.string.txt_insufficienttxt), R.drawable.ic_transaction_nf, false, 2, 1);
                    } else {
                        doTryCard();
                        updateBottomDialog(getString(R.string.txt_transactionerrortitle), getString(R.string.txt_transactionerror), R.drawable.ic_transaction_e, false, 3, 1);
                    }

                    if(resp==null){
                        doTryCard();
                        updateBottomDialog(getString(R.string.txt_transactionerrortitle), getString(R.string.txt_transactionerror), R.drawable.ic_transaction_e, false, 3, 1);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    doTryCard();
                    updateBottomDialog(getString(R.string.txt_transactionerrortitle), getString(R.string.txt_transactionerror), R.drawable.ic_transaction_e, false, 3, 1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                doTryCard();
                updateBottomDialog(getString(R.string.txt_transactionerrortitle), getString(R.string.txt_transactionerror), R.drawable.ic_transaction_e, false, 3, 1);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("payment_info", final_order.toString());
                return params;
            }
        };

        // With no retries, Volley never sends a charge request twice. A timeout after 10 s reaches
        // onErrorResponse and is shown as a card error.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);
    }

    /**
     * Ends the session after a successful charge. On response "1" it clears the stored order id
     * and replaces the task with RateActivity; any other response or an error only logs.
     */
    private void terminateSession(String ordernr, String tbid, String cpid, String vat, String uid, String grp) {
        // URL_TERMINATE_SESSION takes, in order, "1", the order number, table id, company id, a
        // fixed "0", the user id and grp.
        String url = String.format(Utils.URL_TERMINATE_SESSION, "1", ordernr, tbid, cpid, "0", uid, grp);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject resp;
                Log.e("termiante data", response);
                try {
                    resp = new JSONObject(response);
                    if (resp.optString("response").equals("1")) {
                        Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                        Intent i = new Intent(Fragment_Payment.this, RateActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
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
     * Turns the open panel from loading into a result: it shows the image, hides the scanning
     * loader and sets the text. res selects the layout. A res of 2 enlarges the panel to 190sdp
     * with cancel and add-card buttons and leaves it open; any other value uses 160sdp without
     * buttons.
     */
    private void updateBottomDialog(String title, String message, int imgresource, boolean canproceed, int res, int type) {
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

            // Cancel fades out the blur, hides the panel and clears UI_STATE so back behaves
            // normally again.
            bsimple_btn_cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            anim.setInterpolator(interpolator);
                            bsimple_btn_cancel.startAnimation(anim);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            removeBluring();
                            UI_STATE = "";
                            hideBottomDialog();
                            break;
                    }
                    return true;
                }
            });

            // Add card pushes Fragment_AddCard, with type "payment", onto slide_fragcontainer and
            // the back stack, then fades out the blur and hides the panel.
            bsimple_btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            anim.setInterpolator(interpolator);
                            bsimple_btn.startAnimation(anim);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            Fragment_AddCard frag = new Fragment_AddCard();
                            Bundle bnd = new Bundle();
                            String launch_type = "payment";
                            if (launch_type != null) {
                                bnd.putString("type", launch_type);
                            } else {
                                bnd.putString("type", "");
                            }
                            frag.setArguments(bnd);
                            getSupportFragmentManager().beginTransaction().add(R.id.slide_fragcontainer, frag).addToBackStack(null).commit();
                            removeBluring();
                            hideBottomDialog();
                        }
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

        // Only res 2, which waits for its buttons, and res 4, the loading state, stay open. Every
        // other value closes the panel 1500 ms later, with the same blur fade, slide and dimmer
        // fade that back uses.
        if (!(res == 2 || res == 4)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    removeBluring();
                    Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view_bottomloading.setVisibility(View.GONE);
                            mDimmer.setVisibility(View.GONE);
                            if (bsimple_btn != null) {
                                bsimple_btn.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    Animation alp = new AlphaAnimation(1.0f, 0.0f);
                    alp.setFillAfter(true);
                    alp.setDuration(350);
                    view_bottomloading.startAnimation(anim);
                    mDimmer.startAnimation(alp);
                }
            }, 1500);
        }
    }

    /**
     * Slides the panel down and fades the dimmer, then sets the panel, dimmer and both buttons to
     * GONE once the slide ends. The panel's own buttons call it right after removeBluring.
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
        Animation alp = new AlphaAnimation(1.0f, 0.0f);
        alp.setFillAfter(true);
        alp.setDuration(350);
        view_bottomloading.startAnimation(animer);
        mDimmer.startAnimation(alp);
    }

    /**
     * Builds a title-less Dialog from util_alertdialog_fees that states the VAT and the fee. It
     * reads totaltva and fees as they stand when the dialog opens, so before the data response
     * both show 0.0.
     */
    private void openFeesDialog(Context context) {
        final Dialog builder = new Dialog(context);
        View dialog = getLayoutInflater().inflate(R.layout.util_alertdialog_fees, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView title = (TextView) dialog.findViewById(R.id.feesdialog_title);
        TextView message = (TextView) dialog.findViewById(R.id.feesdialog_message);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.feesdialog_accept);
        final String currency = Utils.getStringFromPref(context, Utils.VAR_MY_COMPANY_CURRENCY);

        if (crd.equals("1")) {
            // The values are concatenated as raw doubles, so 1.08 prints as "1.08" but 1.1 prints
            // as "1.1", unlike the formatted labels.
            message.setText(getString(R.string.txt_feesdialog) + " " + getString(R.string.txt_vatperc) + " "  +totaltva +" "+ currency + " " + transacttext + " " + fees + " " + currency);
        } else {
            // The non-card text states a fixed service fee amount instead of reading the cashfees
            // field.
            message.setText(getString(R.string.txt_feesdialog) + " " + getString(R.string.txt_vatperc) + " "  + totaltva+" "+ currency + " " + getString(R.string.txt_servicefeeof) + " 0.20 " + currency);
        }
        title.setText(R.string.txt_paymentdetailstitle);
        btn_done.setText(R.string.txt_closebtn);

        // Only ACTION_UP is handled, and it dismisses the dialog.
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
        builder.getWindow().setDimAmount(0.22f);
        // The transparent window background lets the layout's own background show, and the dim
        // amount of 0.22 darkens the screen behind only lightly.
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * Opens the progress panel. It sets UI_STATE to "LOADINGOPEN" so back will close the panel,
     * and adds the navigation-bar spacer where needed. For res 4 it shows the scanning loader with
     * the image hidden at alpha 0, otherwise the image. It then sets the text and blurs the screen
     * behind.
     */
    private void showBottomDialog(String title, String message, int imgresource, boolean canproceed, int res, int type) {
        UI_STATE = "LOADINGOPEN";
        view_bottomloading.setVisibility(View.VISIBLE);
        if (hasNavBar()) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                showBottomNavHelper(this);
            }
        }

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
        doBluring();
    }
}
