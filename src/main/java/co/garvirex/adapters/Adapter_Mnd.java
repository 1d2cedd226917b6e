/*
 * Lists places, which are JSONObjects with cp_* fields and an items array, as rows. Each row shows
 * the place name and logo, the item names joined by commas, the first item's price and
 * description, and the items in a horizontal nested list driven by Adapter_Mnd_NestedItems. For
 * each place with coordinates, getDistance asks a directions endpoint through the shared Volley
 * queue for the route distance from the constructor's lat and lng. The answer is written into the
 * row later, and the view's tag drops answers that arrive after the row was rebound to another
 * place.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.fragments.Fragment_Explore_Mnd;
import co.garvirex.items.RoundedTransformation;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_Mnd extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	Context mContext = GarviRex.getContext();
	public final List<JSONObject> mValues;
	LayoutInflater mInflater;
	Adapter_Mnd_NestedItems mNestedAdapter;
	int pos;
	Fragment_Explore_Mnd.OnListItemListener mListener;
	Fragment_Explore_Mnd.OnDistanceListener mDistanceListener;
	Fragment_Explore_Mnd.OnBackListener mBackListener;
	Fragment_Explore_Mnd.OnHorizontalListListener mHorizontalListener;
	/**
	 * Origin of every distance request, fixed at construction.
	 */
	double lat , lng;

	private static final int VIEW_ITEM = 1;
	private static final int VIEW_HEADER = 0;

	public Adapter_Mnd(List<JSONObject> mData, Fragment_Explore_Mnd.OnListItemListener listener, Fragment_Explore_Mnd.OnDistanceListener distancelistener, Fragment_Explore_Mnd.OnBackListener backlistener,Fragment_Explore_Mnd.OnHorizontalListListener horizontalistener,double lat, double lng) {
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
	 * Every position reports VIEW_ITEM, so onCreateViewHolder always takes the item layout branch.
	 */
	@Override
	public int getItemViewType(int position) {
		return  VIEW_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;

		if (viewType == VIEW_HEADER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.util_recyclerview_header_empty, parent, false);
			holder = new HeaderViewHolder(view);
		} else{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_exploremnd, parent, false);
			holder = new ItemViewHolder(view);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder mh, int pos) {

		if(mh instanceof HeaderViewHolder){
			HeaderViewHolder holder = (HeaderViewHolder)mh;
		} else if (mh instanceof ItemViewHolder && mValues.get(pos) != null) {

			final int position = pos ;
			final ItemViewHolder holder = (ItemViewHolder)mh;

			holder.mPlaceName.setText(mValues.get(position).optString("cp_name"));
			// Tagged with the bound place, so a late distance for an earlier place is dropped.
			holder.mRange.setTag(mValues.get(position));

			// A missing or empty items array is shown as a place without items.
			JSONArray items = mValues.get(position).optJSONArray("items") != null ? mValues.get(position).optJSONArray("items") : new JSONArray();
			// A missing first item becomes an empty object, so its price and description read as
			// empty strings.
			JSONObject first = items.optJSONObject(0) != null ? items.optJSONObject(0) : new JSONObject();

			String mndname = "";


			// Each name gets a ", " prefix and the leading separator is cut below; for example,
			// Tea and Cake give ", Tea, Cake" and then "Tea, Cake".
			for(int i=0; i<items.length(); i++){
				mndname += ", " + items.optJSONObject(i).optString("it_name");
			}

			mndname = mndname.replace("null,  ", "");

			if(mndname.startsWith(", ")){
				mndname = mndname.substring(2);
			} else  if(mndname.startsWith(" ,")){
				mndname = mndname.substring(2);
			} else  if(mndname.startsWith(" , ")){
				mndname = mndname.substring(2);
			}

			// No integer digit is forced, so 1234.5 prints as "1,234.50" and 0.5 as ".50"; the
			// place's cp_currency is put in front, as in "usd 1,234.50".
			DecimalFormat formater = new DecimalFormat("###,###.00");
			if(!mValues.get(position).optString("cp_lat").equals("") && !mValues.get(position).optString("cp_long").equals("")){
				// The distance arrives asynchronously and is written into holder.mRange. A row
				// without both coordinates shows no distance.
				getDistance(""+lat , ""+lng, mValues.get(position).optString("cp_lat") , mValues.get(position).optString("cp_long"), holder.mRange);
			} else {
				// Cleared so that a recycled row does not keep an earlier place's distance.
				holder.mRange.setText("");
			}

			if(!first.optString("it_price").equals("")){
				holder.mItemPrice.setText( mValues.get(position).optString("cp_currency") + " " + formater.format(Double.parseDouble(first.optString("it_price"))));
			} else {
				holder.mItemPrice.setText("");
			}

			holder.mMndName.setText(mndname);
			holder.mMndDesc.setText(first.optString("it_desc"));

			// A new nested adapter is made on every bind, and the field keeps only the latest. It
			// receives mRange's text as it stands now, because Volley delivers the requested
			// distance later on the main thread.
			mNestedAdapter = new Adapter_Mnd_NestedItems(items,mValues.get(position),holder.mRange.getText().toString(), mHorizontalListener);

			holder.mList.setLayoutManager(new LinearLayoutManager(GarviRex.getContext(), LinearLayoutManager.HORIZONTAL, false));
			holder.mList.setAdapter(mNestedAdapter);
			// Adds overscroll bounce to the horizontal list; this runs again on every bind of the
			// row.
			OverScrollDecoratorHelper.setUpOverScroll(holder.mList, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
			mNestedAdapter.notifyDataSetChanged();

			// The logo is resized to 100 by 100 px, center-cropped and passed through
			// RoundedTransformation.
			Picasso.with(GarviRex.getContext()).load(mValues.get(position).optString("cp_logo_url")).transform(new RoundedTransformation(200,0)).resize(100,100).centerCrop().into(holder.mPlaceImg);

			// Returns true for every touch on the container without acting on it, so those touches
			// stop at the container and reach no handler above it.
			holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent ev) {
					switch (ev.getAction()){
						case MotionEvent.ACTION_DOWN:

							break;
						case MotionEvent.ACTION_UP:
							break;
					}
					return true;
				}
			});

		}
	}

	/**
	 * Asks the Google Directions endpoint for a route and shows routes[0].legs[0].distance.text on
	 * the given view, unless the view was rebound to another place meanwhile. When routes or legs
	 * are missing, the view is left as it is. Parse and network errors are only printed.
	 */
	private void getDistance(String lat, String lng, String lat2, String lng2, TextView mTextview) {
		// Taken when the request starts; the response writes only if the view still carries this
		// same tag object, that is, still shows the same place.
		final Object tag = mTextview.getTag();

		// Coordinates arrive as strings, and the query follows the Directions JSON request form
		// with metric units.
		String url_base = co.garvirex.items.Utils.URL_BASE + "maps/api/directions/json?origin=" + lat + "," + lng + "&destination=" + lat2 + "," + lng2 + "&sensor=false&units=metric";
		Log.e("cipuli gm", url_base);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url_base, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				try {
					JSONObject json = new JSONObject(response);
					// Only the first route and its first leg are read; distance.text is the
					// readable distance string of that leg.
					if (json != null && json.optJSONArray("routes") != null) {

						JSONArray routeArray = json.optJSONArray("routes");
						if (routeArray.optJSONObject(0) != null) {

							JSONObject routes = routeArray.optJSONObject(0);
							if (routes.optJSONArray("legs") != null) {

								JSONObject newDisTimeOb = routes.optJSONArray("legs").optJSONObject(0);
								JSONObject distOb = newDisTimeOb.optJSONObject("distance");

								String distance = distOb.optString("text");

								if (mTextview.getTag() == tag) {
									mTextview.setText(distance);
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
				error.printStackTrace();
			}
		});

		// Uses the app-wide Volley queue, whose listeners run on the main thread, so the setText
		// call in onResponse may touch the view.
		VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
	}

	@Override
	public int getItemCount() {
		// Null data shows no rows, and no extra header or footer row is added.
		return mValues != null ? mValues.size() : 0;
	}

	/**
	 * Holds the empty header layout; getItemViewType never returns VIEW_HEADER, so none is created
	 * as the code stands.
	 */
	public static class HeaderViewHolder extends RecyclerView.ViewHolder{

		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Holds one place row's views; mRange also carries the tag that getDistance checks before
	 * writing.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder{
		public final View mView;
		public RelativeLayout mContainer;
		public final RecyclerView mList;
		public final TextView mRange;
		public final ImageView mPlaceImg;
		public final TextView mPlaceName;
		public final TextView mMndDesc;
		public final TextView mMndName;

		public final TextView mItemPrice;

		public JSONObject mItem;

		public ItemViewHolder(View view) {
			super(view);
			mView = view;
			setIsRecyclable(true);

			mContainer = view.findViewById(R.id.item_emnd_container);
			mList = view.findViewById(R.id.item_emnd_mndimgs);
			mRange = view.findViewById(R.id.item_emnd_plcdist);
			mPlaceImg = view.findViewById(R.id.item_emnd_mplcimg);
			mPlaceName = view.findViewById(R.id.item_emnd_plcname);
			mMndDesc = view.findViewById(R.id.item_emnd_desc);
			mMndName = view.findViewById(R.id.item_emnd_name);
			mItemPrice = view.findViewById(R.id.item_emnd_price);

		}
	}
}
