package co.garvirex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import co.garvirex.adapters.Adapter_OrderDialog;
import co.garvirex.adapters.MenuFragAdapter;
import co.garvirex.items.MyScanView;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu screen that loads the menu pages and builds the current order. The order state lives in
 * static fields, so it is shared by every instance and outlives any one of them. order_array must
 * be non-null before an item is added or an order is uploaded.
 */
public class MenuActivity extends FragmentActivity {

    //Class Variables
    MenuFragAdapter mAdapter;

    static Handler handl;
    static Runnable handlR;
    //Ordering variables
    static boolean order_hasbeensent = false;
    static JSONObject order_obj;
    static JSONArray order_array;
    static JSONObject ordered_obj_singleoption_prices = new JSONObject();
    public static ArrayList<JSONObject> mPagedata;
    static TextView slideorder_orderbtn;
    static MyScanView slideorder_orderloading;
    static boolean toolbar_isOpen = false;
    static boolean isToolbar_visible;
    static TextView mToolbar_ordetxt;
    static Adapter_OrderDialog mOrderDialog_Adapter;
    private static String ordered_item_category = "", ordered_item_name = "", ordered_item_desc = "", ordered_item_is_customizable = "",
            ordered_item_id = "", ordered_item_price, ordereditem_vat;
    private static Double ordererd_item_optionsprice = 0.00;
    static double d_lat;
    static double d_long;
    static String preordercash = "0";
    public static String delivery = "", ordernow = "";
    static String et = "";
    static String pn = "";
    static String add = "";
    static String app = "";

    static boolean ordercanclick = true;
    private static boolean cansendorder = true;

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
            // The argument order must match the placeholders in URL_SEND_DELIVERY. Only the
            // address is URL-encoded. Java always supports "utf-8", so the catch leaves url empty
            // only in theory.
            url = String.format(Utils.URL_SEND_DELIVERY,
                    company_id,
                    user_id,
                    order_unique_id, d_lat + "", d_long + "", et, app, URLEncoder.encode(add, "utf-8"), pn.trim(), preordercash.trim());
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

                // A network failure clears the sent flag and re-enables the button so the order
                // can be sent again.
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

    @TargetApi(19)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static void uploadOrder() {

        final JSONObject final_order = new JSONObject();
        try {
            // Precondition: order_array holds at least one item. The last item is tagged with
            // "separator" = "1" and then put back at the end. With three items, pos is 2 and the
            // tagged object ends up at index 2 again.
            int pos = order_array.length() - 1;
            JSONObject obj = order_array.optJSONObject(pos);
            obj.put("separator", "1");
            if (Build.VERSION.SDK_INT > 19) {
                // JSONArray.remove is used only above API 19. API 19 and below go through
                // removeKitkat.
                order_array.remove(pos);
            } else {


                removeKitkat(order_array, pos);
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
                // The stored value is cleared as soon as any response arrives, before the body is
                // parsed.
                Utils.storeInPref(GarviRex.getContext(), "AAabNboJb", "");
                try {
                    JSONObject resp = new JSONObject(response);
                    // This endpoint signals success with "1", while the delivery endpoint uses
                    // "true". Keep each check matched to its own endpoint.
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
                        // cansendorder is set back to true on every outcome (success, rejection,
                        // parse error, network error) so that another send can be tried.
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
        // A 10000 ms timeout with 0 retries means Volley sends this POST only once. A timeout goes
        // to the error listener instead of being sent again.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleyRequestQue.getInstance(GarviRex
                .getContext()).addToRequestQueue(jsonRequest);


    }

    public void getCategoryItems() {


        String company_id = Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_COMPANY_ID);

        String url = String.format(Utils.URL_GET_MENU, company_id);
        // Delivery mode takes precedence over order-now. When neither is set, the standard menu is
        // requested.
        if (MenuActivity.delivery.equals("delivery")) {
            // company_id fills the placeholder in URL_GET_MENU and "1" fills the appended one. Any
            // other placeholders in URL_GET_MENU would shift this pairing.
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

                            // Clearing first keeps a repeated fetch from doubling the pages. If
                            // "data" is missing, the loop throws, the generic catch absorbs it,
                            // and the pages stay empty.
                            mPagedata.clear();
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject data = dataArr.optJSONObject(i);
                                //adding to JSONObject Category List
                                if (data.optString("menu_name").equals("mnd")) {
                                    //Goes as page 1
                                    mPagedata.add(0, data);
                                } else {
                                    // A menu named "mnd" is inserted at index 0 so it becomes the
                                    // first page. If several match, the last one read ends up
                                    // first.
                                    mPagedata.add(data);
                                }

                            }

                            // The adapter must be told after every change, because mPagedata is
                            // the list it pages through.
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

    public static void sendCustomizedOrder(final Context activouter, final String id, final String item_category, final String item_name, final String item_id, final String item_choices, final String item_price, final String vat) {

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

                        // The quantity goes on the new order_obj, which replaces the old entry at
                        // the end of the array.
                        order_obj.put("it_quantity", String.valueOf(existing));

                        //Remove and add back again

                        if (Build.VERSION.SDK_INT > 19) {
                            order_array.remove(i);
                        } else {

                            removeKitkat(order_array, i);
                        }
                        order_array.put(order_obj);


                        has_added = true;
                    }
                }
            }

            // If no entry matched, the item is appended with quantity "1". An empty array gets its
            // first entry the same way.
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
            sendOrder(activouter, order_obj);

        } catch (JSONException e) {
        }

    }

    /**
     * Handles a tap on a menu item. The toolbar is opened on the first tap. The item's fields are
     * kept in statics so the options dialog can use them. Customizable items ("1") go through that
     * dialog, and the rest are added straight to the order.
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
                        // This uses the same merge rule as sendCustomizedOrder: the first entry
                        // with the same name and description and a non-empty quantity has its
                        // quantity raised by one.
                        if (order_array.optJSONObject(i).optString("it_name").equals(order_obj.optString("it_name"))
                                && order_array.optJSONObject(i).optString("it_description").equals(order_obj.optString("it_description"))
                                && !order_array.optJSONObject(i).optString("it_quantity").equals("")
                                && !has_added) {
                            int existing = Integer.parseInt(order_array.optJSONObject(i).optString("it_quantity"));
                            existing += 1;

                            order_obj.put("it_quantity", String.valueOf(existing));
                            if (Build.VERSION.SDK_INT > 19) {
                                order_array.remove(i);
                            } else {

                                removeKitkat(order_array, i);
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

                // The index is the next-to-last entry. With three entries it is 1. The full
                // refresh that follows redraws every row anyway.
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
     * Returns a new array holding every element of source except the one at index. source itself
     * is left unchanged, so only the returned array lacks the element. An index outside 0 to
     * length-1 throws IndexOutOfBoundsException.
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
     * Called after each item is added. It bounces the toolbar text, refreshes its count, and
     * recalculates the running total in the company currency.
     */
    public static void sendOrder(Context ctx, JSONObject obj) {

        if (!isToolbar_visible) {
        }
        Animation animation = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.bounce_left_right);
        mToolbar_ordetxt.startAnimation(animation);
        updateToolbarText(ctx);

        calculateTotalPrev(Utils.getStringFromPref(GarviRex
                .getContext(), Utils.VAR_MY_COMPANY_CURRENCY));


    }


}
