/*
 * Displays ordered items on a payment screen from a list of JSON objects, showing each item's
 * name, description, line total and a quantity badge. Totals use the company currency from
 * preferences, with a "$ " prefix only for "usd". Unlike the order dialog, the quantity is read
 * with optInt defaulting to 1, and rows carry no buttons or listeners.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.items.Utils;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

public class Adapter_Payment extends RecyclerView.Adapter<Adapter_Payment.ViewHolder>{

    Context mContext = GarviRex.getContext();

    /**
     * Rows are read by position from this list as given; the caller's edits show once the adapter
     * is notified.
     */
    public final List<JSONObject> mValues;

    int pos;
    LayoutInflater mInflater;

    public Adapter_Payment(List<JSONObject> mData) {
        mValues = mData;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_paymentfrag, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Catching Exception also covers NumberFormatException from the parsing below. A malformed
        // price therefore stops only this row's remaining updates; an empty or malformed quantity
        // counts as 1, as in the totals.
        try {

            holder.mItem = mValues.get(position);

            holder.mItemName.setText(mValues.get(position).optString("it_name"));
            holder.mItemDesc.setText(mValues.get(position).optString("it_description"));

            String currency = Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_COMPANY_CURRENCY);

            // Two decimals with thousands grouping; for example, 1500 becomes "1,500.00".
            DecimalFormat formater = new DecimalFormat("###,##0.00");

            if(!mValues.get(position).optString("it_price").equals("") &&
                    mValues.get(position).optString("it_quantity") != null){
                Double lineTotal = 0.0;
                Double price = 0.0;

                if(currency.equals("usd")){

                    price = Double.parseDouble(mValues.get(position).optString("it_price"));

                    // Example: price "4.25" with quantity "2" gives 8.5, shown as "$ 8.50 usd".
                    // With the quantity key missing, the total is 4.25.
                    lineTotal = mValues.get(position).optInt("it_quantity", 1)* price;

                    holder.mItemPrice.setText("$ " + formater.format(lineTotal) + " " + currency);

                }else{

                    price = Double.parseDouble(mValues.get(position).optString("it_price"));


                    // Same total as the dollar branch but without the prefix; for example, "8.50
                    // eur".
                    lineTotal = mValues.get(position).optInt("it_quantity", 1) * price;
                    holder.mItemPrice.setText(formater.format(lineTotal) + " " + currency);

                }
            }

                // The badge reads the raw quantity string: "", "0" and "1" clear it, and "4" shows
                // "x4".
                if(mValues.get(position).optString("it_quantity") != null){

                    if(mValues.get(position).optString("it_quantity").equals("") ||
                            mValues.get(position).optString("it_quantity").equals("0") ||
                            mValues.get(position).optString("it_quantity").equals("1")){

                            holder.mItemDoubler.setText("");

                    }else {
                        holder.mItemDoubler.setText( "x" + mValues.get(position).optString("it_quantity"));
                    }

                }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // One row per list entry. Null entries throw in onBindViewHolder, which the catch there
        // absorbs, so that row keeps what it showed before.
        return mValues.size();
    }

    /**
     * Caches the row's text views once per inflated row. mItem holds the last bound record, and
     * mContainer is never assigned here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public final View mView;
        public JSONObject mItem;

        public RelativeLayout mContainer;

        public final TextView mItemName,mItemDoubler;
        public final TextView mItemDesc,mItemPrice;

        public ViewHolder(View view){

            super(view);
            mView = view;

            mItemName = (TextView)view.findViewById(R.id.payfragm_itemname);
            mItemDoubler = (TextView)view.findViewById(R.id.payfragm_itemdoubler);

            mItemDesc = (TextView)view.findViewById(R.id.payfragm_itemdesc);
            mItemPrice = (TextView)view.findViewById(R.id.payfragm_itemprice);

        }
        @Override
        public String toString() {
            return super.toString() + " '" + mItemName.getText() + "'";
        }

    }

}
