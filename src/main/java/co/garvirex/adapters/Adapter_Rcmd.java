/*
 * Shows a list of recommended places, each held as a JSONObject, with a name, a description, a
 * stats hint and a logo image. onCreateViewHolder inflates the same row layout for every position.
 * onBindViewHolder fills the row from the JSON fields and has Picasso load the logo from a URL
 * built from Utils. A touch listener passes the tapped object to the listener given at
 * construction. The row count is the list size, with no header or footer rows.
 */
package co.garvirex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.fragments.Fragment_Recommended;
import co.garvirex.items.RoundedTransformation;
import co.garvirex.items.Utils;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONObject;

public class Adapter_Rcmd extends RecyclerView.Adapter<Adapter_Rcmd.ViewHolder> {

    //Adapter Context
    Context mContext;

    //Activity
    Activity act;

    //Adapter LayoutInflater for Views
    LayoutInflater mInflater;

    // Adapter ArrayList
    public final List<JSONObject> mValues;

    // Listener for interaction
    Fragment_Recommended.OnListListener mListener;

    int pos;

    /**
     * The list is kept as the given reference, so getItemCount and every bind read the caller's
     * current list.
     */
    public Adapter_Rcmd(Activity activity, List<JSONObject> mData, Fragment_Recommended.OnListListener listener) {
        mContext = GarviRex.getContext();
        act = activity;
        mValues = mData;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_rcmd, parent, false);
        return new Adapter_Rcmd.ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final Adapter_Rcmd.ViewHolder holder, final int position) {

            // A null entry skips all binding, so a recycled holder keeps the text, image and touch
            // listener it was last given.
            if (mValues.get(position) != null) {

            // optString returns an empty string for a missing key, so an absent field shows as
            // blank instead of throwing.
            holder.mPlaceName.setText(mValues.get(position).optString("cp_name"));
            holder.mPlaceDesc.setText(mValues.get(position).optString("cp_description"));
            // The hint is the cp_stats value, then a space, then a localized suffix string.
            holder.mPlaceHint.setText(mValues.get(position).optString("cp_stats") + " " + mContext.getString(R.string.hint_peoplebeenhere));

            //A place logo is loaded with Picasso from the default url
            String img = Utils.URL_MAIN_SCRIPTS.replace("appscripts/","");
            // The logo URL is the main scripts URL with its appscripts/ segment removed, followed
            // by admin/ and the cp_logo_url value. A base ending in appscripts/ with the logo
            // a.png becomes base/admin/a.png.
            String fimg = img + "admin/" + mValues.get(position).optString("cp_logo_url");
            // Picasso fetches the image and applies RoundedTransformation. It then resizes the
            // image to 100 by 100 pixels and center-crops it, so the aspect ratio is kept by
            // trimming the overflow.
            Picasso.with(GarviRex.getContext())
                    .load(fimg)
                    .transform(new RoundedTransformation(50, 0))
                    .resize(100, 100)
                    .centerCrop()
                    .into(holder.mPlaceImg);

            // CLICK LISTENER FOR ITEM
            holder.mView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev){
                    // Returning true consumes every touch. The listener sits on the whole row
                    // view, but the pressed look is drawn on mBg. Lifting the finger reports the
                    // object at the position captured at bind time.
                    switch (ev.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            holder.mBg.setBackgroundResource(R.drawable.listitem_selected);
                            break;

                        case MotionEvent.ACTION_UP:
                            mListener.onListListener(mValues.get(position));
                            holder.mBg.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            holder.mBg.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });
        }
    }

    public int getItemCount() {
        // No extra rows are added, so positions map one to one onto list entries.
        return mValues.size();
    }



    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mBg;
        public final ImageView mPlaceImg;
        public final TextView mPlaceName,mPlaceDesc,mPlaceHint;
        public RelativeLayout mContainer;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mBg = (ImageView) view.findViewById(R.id.itrc_bg);
            mPlaceImg = (ImageView) view.findViewById(R.id.itrc_mainimg);
            mPlaceName = (TextView) view.findViewById(R.id.itrc_placename);
            mPlaceDesc = (TextView) view.findViewById(R.id.itrc_placedesc);
            mPlaceHint = (TextView) view.findViewById(R.id.itrc_placestats);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mPlaceName.getText() + "'";
        }
    }
}
