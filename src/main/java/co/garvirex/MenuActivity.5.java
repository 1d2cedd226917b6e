package co.garvirex;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import co.garvirex.adapters.Adapter_CustomizableList;
import co.garvirex.adapters.Adapter_CustomizableOptions;
import co.garvirex.adapters.Adapter_CustomizableOptions_MultiSelection;
import co.garvirex.adapters.Adapter_OrderDialog;
import co.garvirex.customviews.GarviRex_Progress;
import co.garvirex.customviews.SlidingUpPanelLayout;
import co.garvirex.fragments.Fragment_MainMenu_Down;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import java.text.DecimalFormat;
import java.util.ArrayList;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends FragmentActivity {

    public static SlidingUpPanelLayout mLayout;
    private static LayoutInflater mInflater;

    static View draggable;
    static View receiptdrag;
    static ImageView draggable_shadow;
    static Adapter_OrderDialog mOrderDialog_Adapter;
    static Adapter_CustomizableList mCustomizable_Adapter;
    static Adapter_CustomizableOptions mCustomizable_Options;
    static Adapter_CustomizableOptions_MultiSelection mCustomizable_Options_Multi;
    static TextView mCustomizable_totalpr;
    static JSONArray order_array;
    static JSONObject order_obj;

    static JSONObject ordered_obj_personalizablelist = new JSONObject();
    static ArrayList<JSONObject> mCustomizableData;
    static ArrayList<JSONObject> mCustomizableOptions;

    private static String ordered_item_category = "";
    private static String ordered_item_name = "";
    private static String ordered_item_desc = "";
    private static String ordered_item_id = "";
    private static String ordered_item_price;
    private static String ordereditem_vat;
    private static String ordered_item_lastchoice;
    private static String temp_selection;
    private static Double ordererd_item_optionsprice = 0.00;

    static int clicked_customizable;
    static Animation bounce_scale;
    static TextView slideorder_orderbtn;

    static OnListOptionsMultiListener mCustomizableOptionsMultiListener;
    static OnListOptionsListener mCustomizableOptionsListener;

    static boolean toolbar_isOpen = false;

    static String preordercash = "0";

    static boolean toolbar_hasbeen = false;

    static double fees = 0.0;
    static Double totaltva = 0.0;
    static Double cashfees = 0.0;

    TextView button_cancel;
    TextView button_done;
    GarviRex_Progress mPrg;

    private void openFeesDialog(Context context) {
        final Dialog builder = new Dialog(context);
        View dialog = mInflater.inflate(R.layout.util_alertdialog_fees, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView title = (TextView) dialog.findViewById(R.id.feesdialog_title);
        TextView message = (TextView) dialog.findViewById(R.id.feesdialog_message);
        final TextView btn_done = (TextView) dialog.findViewById(R.id.feesdialog_accept);

        String currency = Utils.getStringFromPref(context, Utils.VAR_MY_COMPANY_CURRENCY);

        // preordercash "1" shows the cash service fee (cashfees); any other value shows the
        // banking fees (fees). totaltva is printed as a raw Double, while the fee goes through
        // "###,##0.00", e.g. 1234.5 becomes "1,234.50" with locale separators.
        if (preordercash.equals("1")) {
            message.setText(getString(R.string.txt_feesdialog) + " " + getString(R.string.txt_vatperc) + " " + totaltva + " " + currency + getString(R.string.txt_servicefeeof) + " " + new DecimalFormat("###,##0.00").format(cashfees) + " " + currency);
        } else {

            message.setText(getString(R.string.txt_feesdialog) + " " + getString(R.string.txt_vatperc) + " " + totaltva + " " + currency + getString(R.string.txt_bakingfees) + " " + new DecimalFormat("###,##0.00").format(fees) + " " + currency);
        }

        title.setText(R.string.txt_paymentdetailstitle);
        btn_done.setText(R.string.txt_closebtn);

        // Returning true consumes the whole gesture, so the action runs on ACTION_UP even if the
        // finger slid off the button, and no click listener would fire.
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

        // Every way of closing this dialog, including back press or an outside touch, re-enables
        // the order button.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                slideorder_orderbtn.setEnabled(true);
            }
        });

        builder.getWindow().setDimAmount(0.22f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * The item fields are copied into static fields that the button handlers read when touched.
     * Opening another dialog before these fire overwrites them.
     */
    public static void openSimpleDialog(final Activity context, final String id, final String order_category, final String order_itemid, final String order_desc, final String order_price,
                                        final String txt_title, String txt_message, String txt_cancelbtn, String txt_donebtn, String vat) {

        // The blur starts 100 ms after the call and is removed in the dismiss listener.
        Handler blurR = new Handler();
        blurR.postDelayed(new Runnable() {
            @Override
            public void run() {
                doBluring();
            }
        }, 100);

        if (toolbar_isOpen) {

        }
        final Dialog builder = new Dialog(context);
        View dialog = mInflater.inflate(R.layout.util_alertdialog_simple, null);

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
                        // The customization view is opened before dismissing, so the dismiss
                        // listener then runs: the blur is cleared and the toolbar is shown if the
                        // order has entries.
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

                        // toolbar_isOpen turns true only 1500 ms after showToolbar runs, so taps
                        // inside that window call showToolbar again.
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
                // This runs after both buttons and after a plain dismissal, and it needs
                // order_array to be non-null.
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
     * This builds a fresh order entry, merges it into order_array, refreshes the receipt list and
     * total, and sends only this entry.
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
            // Entries count as the same item when it_name and it_description both match and the
            // existing it_quantity is non-empty. Only the first match is merged, which has_added
            // guards.
            if (order_array.length() >= 1) {
                for (int i = 0; i < order_array.length(); i++) {

                    if (order_array.optJSONObject(i).optString("it_name").equals(order_obj.optString("it_name"))) {


                        if (order_array.optJSONObject(i).optString("it_description").equals(order_obj.optString("it_description"))) {
                            if (!order_array.optJSONObject(i).optString("it_quantity").equals("")) {

                                if (!has_added) {
                                    // it_quantity must hold a decimal integer string, because
                                    // parseInt throws NumberFormatException and only JSONException
                                    // is caught here. For example, an entry with "2" is replaced
                                    // by the new object holding "3".
                                    int existing = Integer.parseInt(order_array.optJSONObject(i).optString("it_quantity"));
                                    existing += 1;
                                    order_obj.put("it_quantity", String.valueOf(existing));
                                    // Only API levels above 19 use JSONArray.remove(int); API 19
                                    // and below go through removeKitkat.
                                    if (Build.VERSION.SDK_INT > 19) {

                                        order_array.remove(i);
                                    } else {
                                        removeKitkat(order_array, i);
                                    }
                                    // The merged entry is appended, so it moves to the end of the
                                    // order rather than keeping its old position.
                                    order_array.put(order_obj);
                                    has_added = true;
                                }
                            }
                        }
                    }
                }
            }

            // When nothing merged, the item is added with quantity "1". The first item of an empty
            // order takes the second branch and also gets "1".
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

            // The sent object carries the updated quantity when a merge happened.
            sendOrder(ctx, order_obj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static boolean isToolbar_visible;

    /**
     * toolbar_isOpen is cleared at once, but the views are hidden and the panel collapses to
     * height 0 only when the slide animation ends.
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
     * The panel is collapsed to the 75dp toolbar height and made draggable through receiptdrag.
     */
    public static void showToolbar(Activity act) {

        mLayout.setDragView(receiptdrag);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mLayout.setPanelHeight((int) GarviRex.getContext().getResources().getDimension(R.dimen.dimen_75dp));

        boolean navbar = hasNavBar();
        if (navbar) {

        } else {

        }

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


        // The open flags are set 1500 ms later, not at once, so they stay false while the toolbar
        // is already visible.
        Handler that = new Handler();
        that.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar_hasbeen = true;
                toolbar_isOpen = true;
                isToolbar_visible = true;
            }
        }, 1500);
    }

    /**
     * choice_multi "0" gives single-choice options and "1" gives multi-choice options. Any other
     * value leaves the list without an adapter.
     */
    public void openCustomizableDialog(final String customizeItemId, String choice_multi) {

        // The selection is reset and then restored from ordered_obj_personalizablelist, which is
        // keyed by item id. optString gives "" for an id never saved, so the selection stays
        // empty.
        temp_selection = "";

        mCustomizableOptions = new ArrayList<>();

        final Dialog builder = new Dialog(MenuActivity.this);
        View dialog = getLayoutInflater().inflate(R.layout.util_alertdialog_choice, null);

        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        // The progress view is kept in mPrg so it can be reached after this method returns.
        mPrg = (GarviRex_Progress) dialog.findViewById(R.id.dialogcst_prg);
        mPrg.start();

        getItemOptions(customizeItemId);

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
                            // clicked_customizable must be a valid index into mCustomizableData.
                            // The chosen option is written to that row, and temp_selection is
                            // saved under the item id for the next time this dialog opens.
                            mCustomizableData.get(clicked_customizable).put("cst_selected", ordered_item_lastchoice);
                            ordered_obj_personalizablelist.put(customizeItemId, temp_selection);
                            String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
                            DecimalFormat formater = new DecimalFormat("###,##0.00");
                            // The options price is shown as an addition, for example "+ EUR 1.50"
                            // when the currency preference holds "EUR".
                            mCustomizable_totalpr.setText("+ " + currency + " " + formater.format(ordererd_item_optionsprice));

                            mCustomizable_Adapter.notifyDataSetChanged();
                            // The choice is cleared so that the next dialog does not carry it
                            // over.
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
     * This asks the server about the session for this imei and routes on the "response" field.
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
                            boolean equals = response.equals("");
                            if (!equals || response != null) {

                                JSONObject result = new JSONObject(response);
                                // "1" opens Fragment_MainMenu_Down. "0" restarts MainActivity in a
                                // cleared task so that back cannot return here. Any other value,
                                // unparsable JSON, or a network error leaves this screen as it is.
                                if (result.optString("response").equals("1")) {
                                    Intent i = new Intent(MenuActivity.this, Fragment_MainMenu_Down.class);
                                    i.setAction("AAaNrNboJb");
                                    startActivity(i);
                                    MenuActivity.this.finish();
                                    //open menu
                                } else if (result.optString("response").equals("0")) {
                                    Intent i = new Intent(MenuActivity.this, MainActivity.class);
                                    i.setAction("AAaNrNboJb");
                                    // CLEAR_TASK takes effect only together with NEW_TASK, which
                                    // is why both flags are added.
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

}
