/*
 * Shows a strip of images from a JSON array, loading each entry's img_url with Picasso. A tap on
 * any image reports the same place record and distance text, both fixed at construction, through
 * OnHorizontalListListener. So the host learns which place was tapped, not which image.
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
import co.garvirex.fragments.Fragment_Explore_Mnd;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adapter_Mnd_NestedItems extends RecyclerView.Adapter<Adapter_Mnd_NestedItems.ViewHolder> {

    Context mContext = GarviRex.getContext();
    /**
     * Image records, each expected to hold img_url. They are read with optJSONObject, so entries
     * that are not objects yield null instead of throwing.
     */
    public final JSONArray mValues;
    /**
     * The place record and distance text passed back unchanged on every tap.
     */
    JSONObject mObj;

    Activity act;
    int pos;
    String mndname;
    LayoutInflater mInflater;
    Fragment_Explore_Mnd.OnHorizontalListListener mListener;
    String mDistance;


    public Adapter_Mnd_NestedItems(JSONArray mData,JSONObject object,String distance,
                                   Fragment_Explore_Mnd.OnHorizontalListListener listener){
        mValues = mData;
        mListener = listener;
        mObj = object;
        mDistance = distance;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_mnd_nestedimgs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Entries that are not objects are skipped. A recycled holder then keeps its previous
        // image and click handler.
        if(mValues.optJSONObject(position) != null) {

            // Logs each image URL at error level on every bind.
            android.util.Log.e("inside mnd",mValues.optJSONObject(position).optString("img_url"));
            Picasso.with(GarviRex.getContext())
                    .load(mValues.optJSONObject(position).optString("img_url"))
                    .into(holder.mPlaceImg);

            holder.mPlaceImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onHorizontalListListener(mObj, mDistance);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // Counts every array entry, including entries that are not objects; those rows stay
        // unbound.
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

            mPlaceImg = (ImageView) view.findViewById(R.id.item_emndnested_mainimg);
        }
        @Override
        public String toString() {
            return super.toString() + "'";
        }

    }


}
