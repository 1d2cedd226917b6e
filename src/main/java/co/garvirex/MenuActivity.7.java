package co.garvirex;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;
import co.garvirex.adapters.Adapter_CustomizableOptions_MultiSelection;
import co.garvirex.adapters.Adapter_OrderDialog;
import co.garvirex.customviews.SlidingUpPanelLayout;
import co.garvirex.items.Utils;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order and customization state is static and shared by all the listeners below, so every change
 * made through one listener is seen by the others.
 */
public class MenuActivity extends FragmentActivity {

    static OrderDialogListener mOrderDialogListener;
    public static SlidingUpPanelLayout mLayout;
    static JSONArray order_array;
    static Adapter_OrderDialog mOrderDialog_Adapter;
    static TextView mToolbar_ordetxt;
    static TextView mToolbar_ordetxt_tl;
    static ArrayList<JSONObject> mCustomizableOptions;
    static Adapter_CustomizableOptions_MultiSelection mCustomizable_Options_Multi;
    static int clicked_customizable;
    static String clicked_multiornot;
    /**
     * Maps each cst_id to its display text, e.g. "Size: Large, " for a single choice or "Toppings:
     * Olives, Onion, " for several.
     */
    static JSONObject ordered_obj_choices = new JSONObject();
    /**
     * Maps each single-select cst_id to the price string of its current choice, or "" when that
     * choice has no price.
     */
    static JSONObject ordered_obj_singleoption_prices = new JSONObject();
    static OnListCustomizableListener mCustomizableListener;
    static boolean toolbar_isOpen = false;
    static OnListOptionsListener mCustomizableOptionsListener;
    static OnListOptionsMultiListener mCustomizableOptionsMultiListener;
    static boolean isToolbar_visible;
    private static String ordered_item_selected_option = "";
    private static String ordered_item_lastchoice;
    private static String temp_selection;
    private static String ordered_item_choices_multiple;
    private static String ordered_last_customized_option;
    private static Double ordered_item_singleoptionprice = 0.0;
    /**
     * Running sum of the prices of all selected options.
     */
    private static Double ordererd_item_optionsprice = 0.0;
    static boolean toolbar_hasbeen = false;
    static String add = "";
    RecyclerView orderv;

    /**
     * Rebuilds the toolbar summary from order_array, last item first, so the newest item is on the
     * top line. A quantity of "", "0" or "1" shows no suffix, e.g. "» Tea: green" versus "» Tea:
     * green x3".
     */
    private static void updateToolbarText(Context ctx) {
        String translate = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE);
        if (translate.equals(Utils.VAL_SET_TRANSLATE_ON)) { // means translateable
            // With translation on, the translated view is shown and the original view is kept
            // hidden, but both receive the same text.
            mToolbar_ordetxt.setAlpha(0.0f);
            mToolbar_ordetxt_tl.setAlpha(1.0f);
            mToolbar_ordetxt.setText("");
            mToolbar_ordetxt_tl.setText("");
            for (int i = order_array.length() - 1; i >= 0; i--) {
                JSONObject obj = order_array.optJSONObject(i);
                // Both views empty means no line has been written yet, so this line gets no
                // leading newline.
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

                        // The text passed as the remaining prefix is read at the moment of the
                        // call, before any translation of this line arrives.
                        doTranslate(ctx, obj.optString("it_name") + ": " + obj.optString("it_description") + " x" + obj.optString("it_quantity"), mToolbar_ordetxt_tl, mToolbar_ordetxt_tl.getText() + "\n» ");
                    } else {
                        mToolbar_ordetxt.setText(mToolbar_ordetxt.getText() + "\n» " + obj.optString("it_name") + ": " + obj.optString("it_description"));
                        mToolbar_ordetxt_tl.setText(mToolbar_ordetxt_tl.getText() + "\n» " + obj.optString("it_name") + ": " + obj.optString("it_description"));

                        doTranslate(ctx, obj.optString("it_name") + ": " + obj.optString("it_description"), mToolbar_ordetxt_tl, mToolbar_ordetxt_tl.getText() + "\n» ");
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
                    // getJSONObject throws for an entry that is not an object; the catch skips
                    // that entry.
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
     * Each call creates a new doTranslation, so updateToolbarText starts one per order line.
     */
    public static void doTranslate(Context ctx, String input, TextView view, String remaining) {
        doTranslation translator = new doTranslation(ctx, view, remaining);
        translator.execute(input);

    }

    /**
     * Strips a single trailing 'x' only, e.g. "Tea x" becomes "Tea " and "xx" becomes "x"; null
     * and "" are returned unchanged.
     */
    public static String cutter(String str) {

        if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == 'x') {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    /**
     * Installs the four static listeners; they must be set before the adapters call them.
     */
    void EnableListItemListener() {
        mCustomizableListener = new OnListCustomizableListener() {

            @Override
            public void onListCustomizableListener(JSONObject item) {
                // Saved so the option listeners can prefix each choice with its customizable's
                // name.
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

                    // Put overwrites any earlier choice for this cst_id, so a single-select
                    // customizable keeps one choice.
                    ordered_obj_choices.put(item.optString("cst_id"), ordered_item_selected_option + ": " + item.optString("co_name") + ", ");
                    if (!item.optString("cst_price").equals("")) {
                        if (ordered_obj_singleoption_prices.optString(item.optString("cst_id")) != null) {
                            if (!ordered_obj_singleoption_prices.optString(item.optString("cst_id")).equals("")) {
                                Log.e("singleopt first", "not null inside");
                                // Swaps the old price for the new one, e.g. total 5.00, old 1.50,
                                // new 2.00 gives 5.50. A non-numeric cst_price throws
                                // NumberFormatException, which the JSONException catch does not
                                // handle.
                                ordererd_item_optionsprice = ordererd_item_optionsprice - Double.parseDouble(ordered_obj_singleoption_prices.optString(item.optString("cst_id"))) + Double.parseDouble(item.optString("cst_price"));
                            } else if (ordered_obj_singleoption_prices.optString(item.optString("cst_id")).equals("")) {
                                Log.e("singleopt first", "non null outside");
                                ordererd_item_optionsprice = ordererd_item_optionsprice + Double.parseDouble(item.optString("cst_price"));
                            }
                        } else {
                            Log.e("singleopt first", "null is");
                        }
                    }
                    // Stored even when the price is "", so a later priced choice is added to the
                    // total instead of swapped.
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
                        // Removing and re-adding at the same position puts the updated item back
                        // in place for the adapter to redraw.
                        mCustomizableOptions.remove(position);
                        mCustomizableOptions.add(position, item);
                        mCustomizable_Options_Multi.notifyDataSetChanged();
                        if (!item.optString("cst_price").equals("")) {
                            ordererd_item_optionsprice = ordererd_item_optionsprice - Double.parseDouble(item.optString("cst_price"));
                        }

                    } else { // if the option is not already choosed
                        temp_selection = temp_selection + item.optString("co_name") + ", ";
                        if (!item.optString("cst_price").equals("")) { // only options with a price are marked and added to the total
                            item.put("co_selected", "1");
                            mCustomizableOptions.remove(position);
                            mCustomizableOptions.add(position, item);
                            mCustomizable_Options_Multi.notifyDataSetChanged();
                            ordererd_item_optionsprice = ordererd_item_optionsprice + Double.parseDouble(item.optString("cst_price"));
                        }

                    }
                    ordered_item_choices_multiple = temp_selection;

                    // The whole joined selection is stored under cst_id, replacing the previous
                    // text for it.
                    ordered_obj_choices.put(item.optString("cst_id"), ordered_item_selected_option + ": " + ordered_item_choices_multiple);
                    ordered_last_customized_option = item.optString("cst_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Logs the previous last choice before it is overwritten.
                Log.e("multi lastchoice", "a, " + ordered_item_lastchoice);
                ordered_item_lastchoice = ordered_obj_choices.optString(item.optString("cst_id"));
            }
        };

        mOrderDialogListener = new OrderDialogListener() {
            @Override
            public void onListOrderDialogListener(int pos) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // JSONArray.remove is not available here
                    if (order_array.length() > 0) {
                        if (!order_array.optJSONObject(pos).optString("it_quantity").equals("") && !order_array.optJSONObject(pos).optString("it_quantity").equals("0") && !order_array.optJSONObject(pos).optString("it_quantity").equals("1")) {
                            try {
                                JSONObject obj = order_array.optJSONObject(pos);
                                // The quantity is read as a string and stored back as an int;
                                // optString turns it into a string again on the next read, e.g.
                                // "3" becomes 2.
                                int doubler = Integer.parseInt(obj.optString("it_quantity"));
                                doubler--;

                                obj.put("it_quantity", doubler);
                                order_array.put(pos, obj);

                                mOrderDialog_Adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // remove() puts a new array in order_array, so the adapter still holds
                            // the old one; the new adapter below is needed to show the change.
                            remove(order_array, pos);
                            mOrderDialog_Adapter.notifyItemRemoved(pos);
                            mOrderDialog_Adapter.notifyItemRangeChanged(pos, mOrderDialog_Adapter.getItemCount());
                        }
                    }
                    mOrderDialog_Adapter.notifyDataSetChanged();
                    mOrderDialog_Adapter = new Adapter_OrderDialog(order_array, mOrderDialogListener);
                    orderv.setAdapter(mOrderDialog_Adapter);
                    mOrderDialog_Adapter.notifyDataSetChanged();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // optJSONObject returns null for a position outside the array, so an
                    // out-of-range pos changes nothing.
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
                            // JSONArray.remove changes the same array the adapter holds, so
                            // notifying the adapter is enough here.
                            order_array.remove(pos);
                            mOrderDialog_Adapter.notifyItemRemoved(pos);
                            mOrderDialog_Adapter.notifyItemRangeChanged(pos, mOrderDialog_Adapter.getItemCount());
                        }
                    }

                    // On this branch the toolbar text and both totals are recomputed after every
                    // change.
                    updateToolbarText(getApplicationContext());
                    calculateTotalPrev(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));
                    calculateTotal(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY));

                    // An empty order hides the panel and puts the toolbar flags back to their
                    // initial values.
                    if (order_array.length() == 0) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                        toolbar_hasbeen = false;
                        toolbar_isOpen = false;
                        isToolbar_visible = false;
                        removeToolbar();
                    }
                }

            }
        };
    }

    /**
     * Copies every element except index, then replaces order_array with a fresh array; source
     * itself is not changed. An index outside the array copies all elements. Passing order_array
     * as source works because filtered is fully built first.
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
     * Entries that are not JSONObjects are skipped, so the list can be shorter than the array and
     * its indexes may not match.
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
     * Each element is turned into its string form, so the returned array holds Strings rather than
     * JSONObjects. A pos outside the list throws IndexOutOfBoundsException.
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

    public interface OnListCustomizableListener {
        void onListCustomizableListener(JSONObject obj);
    }

    public interface OnListOptionsListener {
        void onListOptionsListener(JSONObject obj);
    }

    public interface OnListOptionsMultiListener {
        void onListOptionsMultiListener(JSONObject obj, int pos);
    }

    /**
     * pos is the position of the clicked entry in order_array.
     */
    public interface OrderDialogListener {
        void onListOrderDialogListener(int pos);
    }
}
