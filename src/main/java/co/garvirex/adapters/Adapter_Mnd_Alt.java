/*
 * Binds a list of place records (JSON objects) to rows that show the place's name, address, first
 * image and a distance text. The distance is fetched asynchronously from a directions endpoint
 * through the app's Volley queue. The origin is the user's coordinates given at construction, and
 * the destination is the place's cp_lat and cp_long. The result is written into the row's range
 * TextView, which is tagged with the bound record so a reply for a recycled row is discarded. A
 * tap on the image and the three buttons hand the bound record back to fragment listeners, and the
 * buttons also pass codes 0, 1 and 2.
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
import co.garvirex.R;
import co.garvirex.fragments.Fragment_Explore_Mnd;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_Mnd_Alt  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type constants. Only VIEW_ITEM is ever returned by getItemViewType, so the VIEW_HEADER
     * branch in onCreateViewHolder is not reached with this adapter.
     */
    private static final int VIEW_HEADER = 0;
    private static final int VIEW_ITEM = 1;

    /**
     * Application context from GarviRex. It is used for the inflater and for loading the button
     * animations.
     */
    Context mContext = GarviRex.getContext();
    /**
     * Place records, one per row, read by position on every bind and again inside the click and
     * touch handlers. This is the caller's list reference, so the caller's later edits show once
     * the adapter is notified.
     */
    public final List<JSONObject> mValues;

    Adapter_Mnd_NestedItems mNestedAdapter;
    int pos;
    /**
     * Origin coordinates for every distance request. They are set once in the constructor, and
     * nothing in this class changes them.
     */
    double lat;
    double lng;

    LayoutInflater mInflater;

    /**
     * Callbacks into the hosting fragment. mListener receives button presses; mHorizontalListener
     * receives image taps together with the row's current distance text.
     */
    Fragment_Explore_Mnd.OnListItemListener mListener;
    Fragment_Explore_Mnd.OnDistanceListener mDistanceListener;
    Fragment_Explore_Mnd.OnBackListener mBackListener;
    Fragment_Explore_Mnd.OnHorizontalListListener mHorizontalListener;


    public Adapter_Mnd_Alt(List<JSONObject> mData, Fragment_Explore_Mnd.OnListItemListener listener,
                       Fragment_Explore_Mnd.OnDistanceListener distancelistener,Fragment_Explore_Mnd.OnBackListener backlistener,
                           Fragment_Explore_Mnd.OnHorizontalListListener horizontalistener, double lat, double lng){
        mValues = mData;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
        mDistanceListener = distancelistener;
        mBackListener = backlistener;
        mHorizontalListener = horizontalistener;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Both branches return VIEW_ITEM, so every position, including position 0, is bound as an item
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        if(mValues.size() == 0){
            return VIEW_ITEM;
        }else {
            return VIEW_ITEM;
        }
    }

    /**
     * Rows are inflated with the parent's context rather than mInflater, and attachToRoot is false
     * because RecyclerView attaches the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        if(viewType == VIEW_HEADER){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.util_recyclerview_header_empty, parent, false);
            holder = new HeaderViewHolder(view);
        }
        else{

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mnd_list_alt, parent, false);
            holder = new ItemViewHolder(view);
        }

        return holder;
    }

    /**
     * Fills an item row from mValues at pos and attaches fresh listeners to it. A null entry skips
     * all of this, so a recycled holder keeps the text, image and handlers from its previous bind.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {

        if (holder instanceof HeaderViewHolder) {
        }
        else if (holder instanceof ItemViewHolder && mValues.get(pos) != null) {

            // Copied into a final local so the anonymous handlers can read it. They use the
            // position captured at this bind, not the holder's current adapter position, so they
            // stay correct only until the list changes and the row is rebound.
            final int position = pos;

            final ItemViewHolder itemHolder = ((ItemViewHolder)holder);
            itemHolder.mPlaceName.setText(mValues.get(position).optString("cp_name"));
            // Tagged with the bound place, so a late distance for an earlier place is dropped.
            itemHolder.mRange.setTag(mValues.get(position));

            // optString returns "" for a missing key. Distance is requested only when both
            // coordinates are present; otherwise mRange is cleared.
            if(!mValues.get(position).optString("cp_lat").equals("") &&
                    !mValues.get(position).optString("cp_long").equals("")){

                // The origin doubles become strings by concatenation; for example, lat 12.5
                // becomes "12.5" in the URL. A fresh request is sent on each bind, including when
                // the same row is bound again after scrolling.
                getDistance("" + lat,"" + lng,
                        mValues.get(position).optString("cp_lat"),
                        mValues.get(position).optString("cp_long"),
                        itemHolder.mRange);
            } else {
                // Clearing the text matters for recycled rows: without it a row whose place lacks
                // coordinates would show the previous place's distance.
                itemHolder.mRange.setText("");
            }

            itemHolder.mPlaceDesc.setText( mValues.get(position).optString("cp_address"));

            // Loads img_url from the first entry of imagesArray. resize(250, 0) scales the image
            // to 250 pixels wide, and the zero height keeps the aspect ratio.
            Picasso.with(GarviRex.getContext())
                    .load(mValues.get(position).optJSONArray("imagesArray").optJSONObject(0)
                            .optString("img_url"))
                            .resize(250,0)
                    .into(itemHolder.mPlaceImg);

            // A tap on the picture opens the place's dishes with the distance shown on the row.
            itemHolder.mPlaceImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the text shown in mRange at tap time. This is an empty string if the
                    // distance has not arrived or the place has no coordinates.
                    mHorizontalListener.onHorizontalListListener(mValues.get(position), itemHolder.mRange.getText().toString());
                }
            });

            // ACTION_DOWN plays the bounce animation, and ACTION_UP reports the place with action
            // code 0. Returning true consumes every event, so this view receives the whole
            // gesture. ACTION_UP therefore fires even if the finger moved off the button before
            // lifting. ACTION_CANCEL does nothing, so a cancelled gesture reports nothing.
            itemHolder.mMenuBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch( event.getAction() ) {
                        case MotionEvent.ACTION_DOWN:
                            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            animation.setInterpolator(interpolator);
                            itemHolder.mMenuBtn.startAnimation(animation);

                            break;
                        case MotionEvent.ACTION_UP:
                            mListener.onListItemListener(mValues.get(position),0);

                            break;
                        case MotionEvent.ACTION_CANCEL :
                            break;

                        default:
                            break;

                    }
                    return true;
                }
            });

            // Same gesture handling as the menu button, but ACTION_UP reports action code 1.
            itemHolder.mNavBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch( event.getAction() ) {
                        case MotionEvent.ACTION_DOWN:
                            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            animation.setInterpolator(interpolator);
                            itemHolder.mNavBtn.startAnimation(animation);

                            break;
                        case MotionEvent.ACTION_UP:
                            mListener.onListItemListener(mValues.get(position),1);

                            break;
                        case MotionEvent.ACTION_CANCEL :
                            break;

                        default:
                            break;

                    }
                    return true;
                }
            });


            // Same gesture handling again, with action code 2 for this button.
            itemHolder.mExploreBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch( event.getAction() ) {
                        case MotionEvent.ACTION_DOWN:
                            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            animation.setInterpolator(interpolator);
                            itemHolder.mExploreBtn.startAnimation(animation);

                            break;
                        case MotionEvent.ACTION_UP:
                            mListener.onListItemListener(mValues.get(position),2);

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

    }


    /**
     * To get the distance from Latlng
     * @param lat1
     * @param lng1
     * @param lat2
     * @param lng2
     */
    private void getDistance(String lat1,String lng1,String lat2,String lng2, final TextView mTextview){

        // Directions request from the user's position to the place, in metric units. The distance
        // text from the first leg of the first route is written into mTextview, unless it was
        // rebound to another place meanwhile.
        final Object tag = mTextview.getTag();
        // The URL is built from Utils.URL_BASE plus the directions path. For example, origin
        // 12.5,77.6 and destination 12.9,77.5 give origin=12.5,77.6&destination=12.9,77.5 before
        // the fixed sensor and metric-unit parameters.
        String url_base = co.garvirex.items.Utils.URL_BASE + "maps/api/directions/json?" +
                "origin=" + lat1 + "," + lng1 + "&" +
                "destination=" + lat2 + "," + lng2 +
                "&sensor=false&units=metric";

        android.util.Log.e("cipuli gm",url_base);

        // Volley delivers both callbacks on the main thread by default, so the listener may touch
        // mTextview directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url_base,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // A body that is not a JSON object throws JSONException, which is only
                            // logged, and the text view keeps its current text.
                            JSONObject json = new JSONObject(response);

                            if (json != null) {
                                if(json.optJSONArray("routes") != null){

                                    JSONArray routeArray = json.optJSONArray("routes");

                                    // Each level is read with opt lookups and null checks. A reply
                                    // with an empty routes array therefore stops here and leaves
                                    // the row's text unchanged.
                                    if(routeArray.optJSONObject(0) != null){
                                        JSONObject routes = routeArray.optJSONObject(0);

                                        if(routes.optJSONArray("legs") != null){

                                            JSONObject newDisTimeOb = routes.optJSONArray("legs").
                                                    optJSONObject(0);

                                            JSONObject distOb = newDisTimeOb.optJSONObject("distance");
                                            JSONObject timeOb = newDisTimeOb.optJSONObject("duration");

                                            // Takes the human-readable text of the first leg's
                                            // distance. The duration object is read but not shown.
                                            String distance = distOb.optString("text");

                                            if (mTextview.getTag() == tag) {
                                                mTextview.setText( distance);
                                            }
                                        }

                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the row keeps whatever text it had.
                error.printStackTrace();
            }
        });

        // Adding request to request queue
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return (null != mValues ? mValues.size() : 0);
    }


    /**
     * Looks up the row's child views once per inflated row. Each bind then only overwrites their
     * content and listeners. mItem is not set by this adapter.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder{

        public final View mView;

        public JSONObject mItem;

        public RelativeLayout mMenuBtn,mNavBtn,mExploreBtn;

        public final TextView mRange;
        public final ImageView mPlaceImg;
        public final TextView mPlaceName;
        public final TextView mPlaceDesc;

        public ItemViewHolder(View view){

            super(view);

            mView = view;

            this.setIsRecyclable(true);

            mMenuBtn = (RelativeLayout) view.findViewById(R.id.explace_menubtn);
            mNavBtn = (RelativeLayout) view.findViewById(R.id.explace_navbtn);
            mExploreBtn = (RelativeLayout) view.findViewById(R.id.explace_explorebtn);
            mRange = (TextView) view.findViewById(R.id.explace_pdist);
            mPlaceImg = (ImageView) view.findViewById(R.id.explace_holder);

            mPlaceName = (TextView) view.findViewById(R.id.explace_pname);
            mPlaceDesc = (TextView) view.findViewById(R.id.explace_padd);

        }
    }

    /**
     * Wraps the empty header layout; onBindViewHolder binds nothing into it.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder{


        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

    }


}
