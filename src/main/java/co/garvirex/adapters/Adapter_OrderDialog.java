/*
 * Lists order lines from a JSON array, showing each line's name, description, line total and a
 * quantity badge. The line total is price times quantity, formatted with the company currency read
 * from preferences, and a "$ " prefix is added only when that currency is "usd". Each row's X
 * button reports its current adapter position to MenuActivity's OrderDialogListener. The listener
 * is kept in a static field, so the most recently constructed instance decides where every row
 * reports.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MenuActivity;
import co.garvirex.R;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_OrderDialog extends RecyclerView.Adapter<Adapter_OrderDialog.ViewHolder>{

    Context mContext = GarviRex.getContext();

    /**
     * Static so the static ViewHolder's touch handler can reach it without an adapter reference.
     * Each constructor call replaces it for all existing rows.
     */
    static MenuActivity.OrderDialogListener mListener;

    public final JSONArray mValues;

    int pos;
    LayoutInflater mInflater;

    public Adapter_OrderDialog(JSONArray mData, MenuActivity.OrderDialogListener listener) {
        mValues = mData;
        mListener = listener;

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_orderdialoglist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        try {
            // getJSONObject throws JSONException for an entry that is not an object. The catch
            // below then leaves the whole row as last bound.
            holder.mItem = mValues.getJSONObject(position);

            holder.mItemName.setText(mValues.getJSONObject(position).optString("it_name"));
            holder.mItemDesc.setText(mValues.getJSONObject(position).optString("it_description"));


            // The currency code is read from preferences on every bind, so a changed setting shows
            // on the next bind.
            String currency = Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_COMPANY_CURRENCY);
            // The pattern groups thousands and always keeps two decimals; for example, 1234.5
            // becomes "1,234.50".
            DecimalFormat formater = new DecimalFormat("###,##0.00");

            // optString returns "" for a missing key, so the quantity test always passes, and only
            // an empty price skips the total.
            if(!mValues.optJSONObject(position).optString("it_price").equals("") &&
                    mValues.optJSONObject(position).optString("it_quantity") != null){
                Double lineTotal = 0.0;

                if(currency.equals("usd")){

                   // The price is parsed as a double and the quantity as an integer. For example,
                   // price "2.5" and quantity "3" give 7.5, shown as "$ 7.50 usd".
                   lineTotal = Double.parseDouble(mValues.optJSONObject(position).optString("it_price")) *
                           Integer.parseInt(mValues.optJSONObject(position).optString("it_quantity"));

                    holder.mItemPrice.setText("$ " + formater.format(lineTotal) + " " + currency);

                }else{

                    // Same total without the dollar prefix; for example, with currency "eur" the
                    // same line shows "7.50 eur".
                    lineTotal = Double.parseDouble(mValues.optJSONObject(position).optString("it_price")) *
                            Integer.parseInt(mValues.optJSONObject(position).optString("it_quantity"));

                    holder.mItemPrice.setText(formater.format(lineTotal) + " " + currency);
                }
            }

            if(mValues.optJSONObject(position).optString("it_quantity") != null){

                // Quantities "", "0" and "1" clear the badge, so a single item shows no
                // multiplier. "3" shows "x3".
                if(mValues.optJSONObject(position).optString("it_quantity").equals("") ||
                        mValues.optJSONObject(position).optString("it_quantity").equals("0") ||
                        mValues.optJSONObject(position).optString("it_quantity").equals("1")){

                    holder.mItemDoubler.setText("");

                }else {
                    holder.mItemDoubler.setText( "x" + mValues.optJSONObject(position).optString("it_quantity"));
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return mValues.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public final View mView;
        public JSONObject mItem;

        public RelativeLayout mContainer;

        public final TextView mItemName,mItemDesc,mItemPrice,mItemDoubler;
        public final ImageView mItemXbtn;

        public ViewHolder(View view){

            super(view);
            mView = view;

            mItemName = (TextView)view.findViewById(R.id.ordedialogitem_itemname);
            mItemDesc = (TextView)view.findViewById(R.id.ordedialogitem_itemdesc);
            mItemPrice = (TextView)view.findViewById(R.id.ordedialogitem_itemprice);
            mItemDoubler = (TextView)view.findViewById(R.id.ordedialogitem_itemdoubler);
            mItemXbtn = (ImageView)view.findViewById(R.id.ordedialogitem_xbtn);

            // The listener is attached once per holder in the constructor, not on each bind.
            // getAdapterPosition therefore supplies the row's position at touch time.
            mItemXbtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch( event.getAction() ) {
                        case MotionEvent.ACTION_DOWN:

                            Animation animation = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.scale_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            animation.setInterpolator(interpolator);
                            mItemXbtn.startAnimation(animation);

                            break;
                        case MotionEvent.ACTION_UP:

                            // getAdapterPosition returns NO_POSITION (-1) while the row is being
                            // removed or the layout is pending, and that value is passed to the
                            // listener unchanged.
                            mListener.onListOrderDialogListener(getAdapterPosition());
                            break;
                        case MotionEvent.ACTION_CANCEL :
                            break;

                        default:
                            break;

                    }
                    return true;
                }
            });

        }
        @Override
        public String toString() {
            // Appends the item name to the default description, which helps identify rows in logs.
            return super.toString() + " '" + mItemName.getText() + "'";
        }

    }

}
