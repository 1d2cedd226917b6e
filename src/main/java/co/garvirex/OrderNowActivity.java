/*
 * Builds the order screen in onCreate, then sends one GET request for the order id kept in
 * preferences. The Volley response listener refills mData, which is shared with Adapter_Payment.
 * It then sums the prices and fees into the total and either starts a countdown or shows the
 * pending text. The countdown lives in mTimer, and doTimer cancels any earlier one before it
 * starts a new one. Until the response arrives, and after any response whose "response" field is
 * not "true", the screen stays as laid out.
 */
package co.garvirex;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.garvirex.adapters.Adapter_Payment;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the open pre-order kept under VAR_MY_ORDER_UNIQUEID: the place, the order lines, the fees,
 * the total and the time left until it is ready, or the pending text while the place has not
 * confirmed it.
 */
public class OrderNowActivity extends AppCompatActivity {
    ImageView btn_back;
    TextView field_ordertitle, field_timer, field_placename, transaction_fee, mTotal;
    RecyclerView mList;
    /**
     * The adapter reads this same list, so it is refilled in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    ArrayList<JSONObject> mData;
    Adapter_Payment mAdap;
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_now);

        btn_back = (ImageView) findViewById(R.id.ordernowact_backbtn);
        field_ordertitle = (TextView) findViewById(R.id.ordernowact_title);
        field_timer = (TextView) findViewById(R.id.ordernowact_timer);
        field_placename = (TextView) findViewById(R.id.ordernowact_placename);
        transaction_fee = (TextView) findViewById(R.id.ordernowact_trnfee);
        mTotal = (TextView) findViewById(R.id.ordernowact_price);

        mList = (RecyclerView) findViewById(R.id.ordernowact_mainlist);
        mData = new ArrayList<JSONObject>();
        mAdap = new Adapter_Payment(mData);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.setAdapter(mAdap);

        // A touch listener rather than a click listener: it consumes every event and finishes only
        // on ACTION_UP, so the screen closes when the finger lifts.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                return true;
            }
        });

        // The order id stored under VAR_MY_ORDER_UNIQUEID is the only input to the request.
        getData(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID));
    }

    /**
     * Loads the pre-order and fills the screen. Totals follow MainActivity.getPreorderData, so the
     * banner on the map page and this screen show the same total.
     */
    private void getData(String ordernr) {
        // The order id fills the format placeholder of URL_GET_PRE_ORDERACTIVITY.
        String url = String.format(Utils.URL_GET_PRE_ORDERACTIVITY, ordernr);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // Only a "response" of "true" updates the screen. If items or cp_info
                            // is missing, getJSONArray throws before mData is cleared, and the
                            // JSONException is caught and printed.
                            if (result.optString("response").equals("true")) {
                                JSONArray dataArr = result.getJSONArray("items");
                                JSONArray cpaArr = result.getJSONArray("cp_info");
                                // Clearing before the loop keeps a second response from adding to
                                // the first one's lines.
                                mData.clear();
                                double mtotal = 0, fees = 0;
                                for (int i = 0; i < dataArr.length(); i++) {
                                    JSONObject item = dataArr.optJSONObject(i);
                                    mData.add(item);
                                    String quantity = item.optString("it_quantity");
                                    // Empty, "0" and "1" quantities count as one unit.
                                    if (quantity.equals("") || quantity.equals("0") || quantity.equals("1")) {
                                        mtotal += Double.parseDouble(item.optString("it_price"));
                                    } else {
                                        // For it_price "2.50" and it_quantity "3" this line adds
                                        // 7.50.
                                        mtotal += Double.parseDouble(item.optString("it_price")) * Integer.parseInt(quantity);
                                    }
                                }
                                // Each fee field is optional, and an absent or empty one adds
                                // nothing. The percentage applies to the item sum alone, because
                                // mtotal has no fees in it yet. With items 20.00, a pre-order fee
                                // of 0.50, a gateway fee of 0.30 and a percentage of 2, fees come
                                // to 0.50 + 0.30 + 0.40 = 1.20 and the total to 21.20.
                                if (!result.optString("garvirexPreorderFees").equals("")) {
                                    fees += Double.parseDouble(result.optString("garvirexPreorderFees"));
                                }
                                if (!result.optString("payment_gateway_fees").equals("")) {
                                    fees += Double.parseDouble(result.optString("payment_gateway_fees"));
                                }
                                if (!result.optString("payment_gateway_percentage").equals("")) {
                                    fees += mtotal * (0.01 * Double.parseDouble(result.optString("payment_gateway_percentage")));
                                }
                                // cash pre-orders pay no card fees, as in OrderHereActivity
                                if (result.optString("cash").equals("1")) {
                                    fees = 0;
                                }
                                // Fees are added after the cash check, so a cash order's total is
                                // the item sum alone.
                                mtotal += fees;

                                String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
                                // The pattern groups thousands and keeps two decimals, so 1234.5
                                // shows as 1,234.50, with separators taken from the default
                                // locale.
                                DecimalFormat formater = new DecimalFormat("###,##0.00");
                                transaction_fee.setText(formater.format(fees) + " " + currency);
                                mTotal.setText(formater.format(mtotal) + " " + currency);
                                // Only the first cp_info entry names the place.
                                field_placename.setText(cpaArr.optJSONObject(0).optString("cp_name"));

                                // b_seen "1" with m and s means the place confirmed it and the
                                // countdown runs; otherwise it is still pending.
                                String m = result.optString("m");
                                String s = result.optString("s");
                                if (!m.equals("") && !s.equals("") && result.optString("b_seen").equals("1")) {
                                    field_ordertitle.setText(R.string.txt_orderconfirmed);
                                    // m counts minutes and s seconds: m "4" and s "30" start a
                                    // countdown of 270 seconds.
                                    doTimer(Long.parseLong(m) * 60 + Long.parseLong(s));
                                } else {
                                    field_ordertitle.setText(R.string.txt_waitingforcnf);
                                    field_timer.setText(R.string.txt_pendingtxt);
                                }
                                // Notifying after the fields are set lets the list redraw from the
                                // refilled mData.
                                mAdap.notifyDataSetChanged();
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

        // Sets a 10 s timeout, one retry and a backoff multiplier of 1, so the retry also waits 10
        // s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // The queue is fetched with the application context, not this activity.
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Counts the given seconds down in field_timer as "mm : ss".
     */
    private void doTimer(long seconds) {
        // Cancelling the old timer keeps two countdowns from writing to field_timer at the same
        // time.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Ticks once a second. For example, 90500 ms left gives 90 s, shown as "01 : 30".
        mTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long left = millisUntilFinished / 1000;
                field_timer.setText(String.format("%02d : %02d", left / 60, left % 60));
            }

            @Override
            public void onFinish() {
                // onFinish writes a fixed zero, since the last tick need not land on zero.
                field_timer.setText("00:00");
            }
        }.start();
    }
}
