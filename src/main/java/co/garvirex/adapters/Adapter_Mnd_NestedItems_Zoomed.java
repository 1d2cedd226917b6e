/*
 * Shows a strip of images from a JSON array in a larger layout, loading each entry's img_url with
 * Picasso. Unlike the nested image strip, rows have no click handling, and nothing is reported
 * back to a listener.
 */
package co.garvirex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.garvirex.GarviRex;
import co.garvirex.R;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adapter_Mnd_NestedItems_Zoomed extends RecyclerView.Adapter<Adapter_Mnd_NestedItems_Zoomed.ViewHolder> {

    Context mContext = GarviRex.getContext();
    /**
     * Image records held by reference as given. Edits to the array show once the adapter is
     * notified.
     */
    public final JSONArray mValues;

    Activity act;
    int pos;
    String mndname;
    LayoutInflater mInflater;


    public Adapter_Mnd_NestedItems_Zoomed(JSONArray mData){
        mValues = mData;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_mnd_nestedimgs_zoomed, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        // Entries that are not objects are skipped, so a recycled row keeps the image it showed
        // before.
        if(mValues.optJSONObject(position) != null) {

            android.util.Log.e("inside mnd",mValues.optJSONObject(position).optString("img_url"));
            Picasso.with(GarviRex.getContext())
                    .load(mValues.optJSONObject(position).optString("img_url"))
                    .into(holder.mPlaceImg);
        }
    }


    @Override
    public int getItemCount() {
        // Every array entry counts as a row, including entries that are not objects.
        return mValues.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public final View mView;
        public JSONObject mItem;

        public RelativeLayout mContainer;

        public final ImageView mPlaceImg;

        public ViewHolder(View view){

            super(view);
            mView = view;

            mPlaceImg = (ImageView) view.findViewById(R.id.item_emndnestedz_mainimg);
        }
        @Override
        public String toString() {
            return super.toString() + "'";
        }

    }


}
