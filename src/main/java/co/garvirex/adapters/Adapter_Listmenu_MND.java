/*
 * Shows each JSONObject of the list as a grid cell with its img_url image, loaded by Picasso, and
 * its it_name text. Every position uses the same layout, and the cell count equals the list size,
 * with no footer or header row.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Adapter_Listmenu_MND extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	LayoutInflater mInflater;
	Context mContext;

	private final List<JSONObject> mValues;
	private ArrayList<JSONObject> mCustomizableData;
	String translated = "";

	TextView button_done;
	TextView button_cancel;

	boolean visitor;

	public Adapter_Listmenu_MND( List<JSONObject> data, boolean vis){
		mContext = GarviRex.getContext();

		mValues = data;

		mCustomizableData = new ArrayList<JSONObject>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		visitor = vis;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_textedimg_grid, parent, false);
		return new ViewHolderItem(view);
	}

	/**
	 * Only the image and the name are bound; Picasso cancels a pending load into the same
	 * ImageView when it is given a new one, so a recycled cell does not end up with an earlier
	 * item's image.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder mHolder, final int position) {

		final ViewHolderItem holder = (ViewHolderItem) mHolder;

		Picasso.with(GarviRex.getContext()).load(mValues.get(position).optString("img_url")).into(holder.mItemPic);
		holder.mItemName.setText(mValues.get(position).optString("it_name"));

	}

	@Override
	public int getItemCount() {
		// Unlike Adapter_Listmenu there is no null check and no extra row, so the list passed in
		// must be non-null.
		return mValues.size();
	}

	/**
	 * Holds the cell's name and image views, looked up once per inflated grid layout.
	 */
	public static class ViewHolderItem extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mItemName;
		public final ImageView mItemPic;
		public JSONObject mItem;
		LinearLayout mContainer;

		public ViewHolderItem(View view) {
			super(view);
			mView = view;

			mItemName = view.findViewById(R.id.textedimggrid_maintxt);
			mItemPic = view.findViewById(R.id.textedimggrid_mainming);

		}

		@Override
		public String toString() {
			return super.toString() + " '" + mItemName.getText() + "'";
		}
	}

}
