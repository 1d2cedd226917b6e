/*
 * Shows a fixed list of third-party license notices, one row per library. Each position from 0 to
 * 6 maps in onBindViewHolder to a pair of string resources, a title and a text, read from the
 * Resources passed to the constructor. getItemCount returns a constant that has to match the
 * number of branches.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;

import org.json.JSONObject;

public class Adapter_Licenses extends RecyclerView.Adapter<Adapter_Licenses.ViewHolder> {

    /**
     * Used only to get the layout inflater service; the strings come from resources.
     */
    Context mContext = GarviRex.getContext();
    Resources resources;
    int pos;
    LayoutInflater mInflater;

    /**
     * The strings are read through r, so they follow whatever configuration that Resources object
     * carries.
     */
    public Adapter_Licenses(Resources r) {
        resources =r;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_license, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Each position selects one fixed title and text pair. A position with no branch would
        // leave a reused row showing its previous texts, so a new row needs both a branch here and
        // a higher count below.
        if(position == 0){
            holder.mName.setText(resources.getString(R.string.li_avloadinganimtitle));
            holder.mDesc.setText(resources.getString(R.string.li_avloadinganim));

        } else if(position == 1){
            holder.mName.setText(resources.getString(R.string.li_slidinguitle));
            holder.mDesc.setText(resources.getString(R.string.li_slidingup));
        } else if(position == 2){
            holder.mName.setText(resources.getString(R.string.li_picasso));
            holder.mDesc.setText(resources.getString(R.string.li_picasso_text));
        } else if(position == 3){
            holder.mName.setText(resources.getString(R.string.li_googlemaps));
            holder.mDesc.setText(resources.getString(R.string.li_googlemapstxt));
        } else if(position == 4){
            holder.mName.setText(resources.getString(R.string.li_zxing));
            holder.mDesc.setText(resources.getString(R.string.li_zxingtext));
        } else if(position == 5){
            holder.mName.setText(resources.getString(R.string.li_rating));
            holder.mDesc.setText(resources.getString(R.string.li_ratingtxt));
        } else if(position == 6){
            holder.mName.setText(resources.getString(R.string.li_rotateloadingtitle));
            holder.mDesc.setText(resources.getString(R.string.li_rotateloading));
        }


    }

    @Override
    public int getItemCount() {
        // Must equal the number of position branches in onBindViewHolder, which covers positions 0
        // through 6.
        return 7;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final TextView mDesc;
        public RelativeLayout mContainer;
        public JSONObject mItem;

        /**
         * Only mName and mDesc are looked up, because binding sets only those two views.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = (TextView) view.findViewById(R.id.itli_name);
            mDesc = (TextView) view.findViewById(R.id.itli_desc);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }
    }
}
