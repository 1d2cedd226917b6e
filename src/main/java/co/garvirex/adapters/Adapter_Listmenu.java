/*
 * Binds a list of menu items, each a JSONObject, into RecyclerView rows followed by one footer
 * row. Each item row shows name, description, a formatted price, a Picasso-loaded thumbnail and a
 * customizable marker. When the translate preference is on, the description also goes through
 * doTranslation, an AsyncTask that calls Google Cloud Translation off the main thread. That task
 * writes its result back only if the row still shows the same item. Touches on a row go to the
 * zoom listener, and unless the adapter was built for a visitor, touches on the order helper go to
 * the interaction listener.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.fragments.Fragment_Home;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;

import com.google.cloud.translate.Detection;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Adapter_Listmenu extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type ids used by getItemViewType and onCreateViewHolder; VIEW_ITEM equals 0, the type
	 * the base class reports for every position.
	 */
	public final int VIEW_ITEM = 0;
	public final int VIEW_FOOTER = 1;

	/**
	 * Held by reference as passed in; getItemCount and every bind read it directly, so the caller
	 * must notify the adapter after changing it.
	 */
	private final List<JSONObject> mValues;
	LayoutInflater mInflater;
	Fragment_Home.OnListFragmentInteractionListener mListener;
	Fragment_Home.OnListItemZoomListener mZoomListener;
	Context mContext;

	Context mctx;


	private ArrayList<JSONObject> mCustomizableData;

	TextView button_done;
	TextView button_cancel;

	boolean visitor;

	/**
	 * mContext comes from GarviRex.getContext() and serves the inflater service and colors, while
	 * ctx is kept as mctx only for the locale fallback in doTranslation.
	 */
	public Adapter_Listmenu( Context ctx, List<JSONObject> data, Fragment_Home.OnListFragmentInteractionListener listener, Fragment_Home.OnListItemZoomListener zoomlistener, boolean vis){
		mContext = GarviRex.getContext();
		mctx = ctx;
		mValues = data;
		mListener = listener;
		mZoomListener = zoomlistener;

		mCustomizableData = new ArrayList<JSONObject>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		visitor = vis;
	}

	/**
	 * With n items, positions 0 to n-1 get type 0 from the base class and position n gets
	 * VIEW_FOOTER; for example, 3 items make rows 0, 1 and 2 items and row 3 the footer.
	 */
	@Override
	public int getItemViewType(int position) {
		// the position right after the last item is the footer
		return (position == mValues.size()) ? VIEW_FOOTER : super.getItemViewType(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;

		// Any type other than VIEW_FOOTER inflates the item layout, so the base-class type 0 lands
		// in the else branch.
		if (viewType == VIEW_FOOTER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_footer, parent, false);
			holder = new ViewHolderFooter(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_doubleitem, parent, false);
			holder = new ViewHolderItem(view);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder mHolder, final int position) {
		// The footer sits at position mValues.size(), so it skips this block and keeps its
		// inflated layout as it is.
		if (position < mValues.size()) {
			final ViewHolderItem holder = (ViewHolderItem) mHolder;
			// Tagged with the bound item, so a late translation for an earlier item is dropped.
			holder.mItemDetails_tl.setTag(mValues.get(position));

			// Read on every bind, so a change of the preference shows as rows are rebound.
			final String translate = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE);

			// In this mode the plain views are hidden with alpha 0 and the _tl views shown; a view
			// at alpha 0 is invisible but still takes its layout space.
			if (translate.equals(Utils.VAL_SET_TRANSLATE_ON)) {
				holder.mItemName.setAlpha((float) 0.00);
				holder.mItemDetails.setAlpha((float) 0.00);
				holder.mItemName_tl.setAlpha((float) 1.00);
				holder.mItemDetails_tl.setAlpha((float) 0.40);

				holder.mItemName.setText(mValues.get(position).optString("it_name"));
				holder.mItemDetails.setText(mValues.get(position).optString("it_desc"));

				// The _tl views first get the original text, which stays when translation is
				// skipped, fails or comes back empty.
				holder.mItemName_tl.setText(mValues.get(position).optString("it_name"));
				holder.mItemDetails_tl.setText(mValues.get(position).optString("it_desc"));

				// A blank description such as "  " starts no translation task; the name is never
				// sent for translation.
				if(!mValues.get(position).optString("it_desc").trim().equals("")){
					doTranslate(mValues.get(position).optString("it_desc"), holder.mItemDetails_tl);
				}


			} else {
				holder.mItemName.setAlpha((float) 1.00);
				holder.mItemDetails.setAlpha((float) 0.40);
				holder.mItemName_tl.setAlpha((float) 0.00);
				holder.mItemDetails_tl.setAlpha((float) 0.00);

				holder.mItemName.setText(mValues.get(position).optString("it_name"));
				holder.mItemDetails.setText(mValues.get(position).optString("it_desc"));
			}

			String currency = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_COMPANY_CURRENCY);
			// Groups thousands and keeps two decimals; for example, it_price "1234.5" becomes
			// "1,234.50", shown as "$ 1,234.50 usd" for currency usd and as "1,234.50 c" for any
			// other currency string c.
			DecimalFormat formater = new DecimalFormat("###,##0.00");
			// A non-empty it_price must parse as a double; an empty one clears the price text so a
			// recycled row shows none.
			if(!mValues.get(position).optString("it_price").equals("")){
				if(currency.equals("usd")){
					holder.mItemPrice.setText("$ " + formater.format(Double.parseDouble(mValues.get(position).optString("it_price"))) + " " +currency);
				} else {
					holder.mItemPrice.setText(  formater.format(Double.parseDouble(mValues.get(position).optString("it_price"))) + " " +currency);
				}
			} else {
				holder.mItemPrice.setText("");
			}


			// Height 0 lets Picasso scale the image to a width of 200 px while keeping its aspect
			// ratio.
			Picasso.with(GarviRex.getContext()).load(mValues.get(position).optString("img_url")).resize(200, 0).into(holder.mItemPic);

			// Only the exact string "1" shows the marker; GONE hides it without keeping its space.
			if (mValues.get(position).optString("it_customizable").equals("1")) {
				holder.mItemCustomizable.setVisibility(View.VISIBLE);
			} else {
				holder.mItemCustomizable.setVisibility(View.GONE);
			}

			// Consumes every touch on the row. ACTION_DOWN shows the pressed background. ACTION_UP
			// hands the item at the position captured at bind time to the zoom listener, then
			// resets the background. ACTION_CANCEL only resets it.
			holder.view_container.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent ev) {
					switch (ev.getAction()) {
						case MotionEvent.ACTION_DOWN:
							holder.view_container.setBackgroundResource(R.drawable.listitem_selected);
							break;
						case MotionEvent.ACTION_UP:
							mZoomListener.onListItemZoomListener(mValues.get(position));
							holder.view_container.setBackgroundResource(R.drawable.listitem_unselected);
							break;
						case MotionEvent.ACTION_CANCEL:
							holder.view_container.setBackgroundResource(R.drawable.listitem_unselected);
							break;
					}
					return true;
				}
			});

			// In visitor mode the order button is only dimmed, and this branch attaches no touch
			// listener to the helper.
			if (visitor) {
				holder.mOrderbtn.setBackgroundResource(R.drawable.btn_order_deactive);
				holder.mOrderbtn.setTextColor(mContext.getResources().getColor(R.color.light_black_60));
				holder.mOrderbtn.setAlpha(0.5f);

			} else {
				// The helper image takes the touches for the order button. ACTION_DOWN plays a
				// bounce scale animation on mOrderbtn, and ACTION_UP passes the item and its
				// thumbnail view to the interaction listener.
				holder.mItemBtnHelper.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent ev) {
						switch (ev.getAction()) {
							case MotionEvent.ACTION_DOWN:

								Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.scale_bounce);
								MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
								anim.setInterpolator(interpolator);
								holder.mOrderbtn.startAnimation(anim);

								break;
							case MotionEvent.ACTION_UP:
								mListener.onListFragmentInteraction(mValues.get(position), holder.mItemPic);
								break;
						}
						return true;
					}
				});
			}
		}
	}

	/**
	 * Starts one AsyncTask per call; the view's tag must already be set to the bound item, because
	 * the task captures it in its constructor.
	 */
	public void doTranslate(String input, TextView view){
		doTranslation translator = new doTranslation(view);
		translator.execute(input);
	}

	String translated ="";

	/**
	 * Runs detection and translation in doInBackground on a worker thread and applies the text in
	 * onPostExecute on the main thread.
	 */
	private class doTranslation extends AsyncTask<String, String, String> {

		TextView viewer;
		Object tag;

		protected doTranslation( TextView view) {
			viewer = view;
			// Compared by reference in onPostExecute to tell whether the view still shows the item
			// it showed when the task started.
			tag = view.getTag();
		}

		@Override
		protected String doInBackground(String... strings) {
			String input = strings[0];
			try {
				// A new Translate service is built for every task.
				Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_API_KEY").build().getService();
				Detection detection = translate.detect(input);
				String detectedLanguage = detection.getLanguage();

				// When detection yields no language, the language of mctx's configured locale is
				// assumed instead.
				if (detectedLanguage == null || detectedLanguage.equals("")) {
					Locale current = mctx.getResources().getConfiguration().locale;
					detectedLanguage = current.getLanguage();
				}

				// Text already in the system locale's language is returned without a translate
				// call; otherwise it is translated from the detected language into the system
				// language.
				if (detectedLanguage.equals(Resources.getSystem().getConfiguration().locale.getLanguage())) {
					translated = input;
				} else {
					Translate.TranslateOption[] options = new Translate.TranslateOption[]{
							Translate.TranslateOption.sourceLanguage(detectedLanguage),
							Translate.TranslateOption.targetLanguage(Resources.getSystem().getConfiguration().locale.getLanguage())
					};
					Translation translation = translate.translate(input, options);
					translated = translation.getTranslatedText();
				}
			} catch (Exception e) {
				// No network, a rejected key or a service error: the untranslated text stays.
				e.printStackTrace();
				translated = input;
			}

			return translated;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// An empty result leaves the text that was already on the view, and so does a view
			// rebound to another item meanwhile.
			if((!s.equals("") || s.equals(" ")) && viewer.getTag() == tag){
				viewer.setText(s);
			}
		}
	}

	@Override
	public int getItemCount() {
		// Null data gives 0 rows, an empty list gives 1 row holding only the footer, and n items
		// give n + 1 rows, the last being the footer.
		return mValues == null ? 0 : mValues.size() == 0 ? 1 : mValues.size() + 1;
	}

	/**
	 * Holds the item row's views, looked up once per inflation; the _tl views are the second set
	 * for name, description and customizable marker that the translate mode shows.
	 */
	public static class ViewHolderItem extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mItemName;
		public final TextView mItemName_tl;
		public final TextView mItemDetails;
		public final TextView mItemDetails_tl;
		public final TextView mItemPrice;
		public final TextView mItemCustomizable_tl;
		public final TextView mItemCustomizable;
		public final TextView mOrderbtn;
		public final ImageView mItemBtnHelper;
		public final ImageView mItemPic;
		public final RelativeLayout view_container;
		public JSONObject mItem;
		LinearLayout mContainer;

		public ViewHolderItem(View view) {
			super(view);
			mView = view;
			view_container = view.findViewById(R.id.container_listitem);
			mOrderbtn = view.findViewById(R.id.item_btn_order);
			mItemName = view.findViewById(R.id.item_menu_itemname);
			mItemName_tl = view.findViewById(R.id.item_menu_itemname_tl);
			mItemDetails = view.findViewById(R.id.item_menu_itemdetails);
			mItemDetails_tl = view.findViewById(R.id.item_menu_itemdetails_tl);
			mItemPrice = view.findViewById(R.id.item_menu_itemprice);
			mItemCustomizable = view.findViewById(R.id.item_menu_itemcustomizable);
			mItemBtnHelper = view.findViewById(R.id.item_menu_btnhelper);
			mItemCustomizable_tl = view.findViewById(R.id.item_menu_itemcustomizable_tl);
			mItemPic = view.findViewById(R.id.item_menu_thumbnail);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mItemName.getText() + "'";
		}
	}

	/**
	 * Holds the footer layout, which binds no data.
	 */
	public static class ViewHolderFooter extends RecyclerView.ViewHolder {
		public ViewHolderFooter(View view) {
			super(view);
		}

		@Override
		public String toString() {
			return super.toString() + " ''";
		}
	}
}
