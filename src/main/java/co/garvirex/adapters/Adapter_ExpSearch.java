/*
 * Shows place search results as rows with a circular logo, a name, a description and a distance.
 * onBindViewHolder fills each row from its object. When the translate preference is on, it starts
 * doTranslate on the description, and the description view's tag guards the late result against
 * view reuse. Logos are loaded by Picasso, and blank logo URLs cancel any pending load and clear
 * the image. A released touch restores the row background and passes the place object to the
 * search listener.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.os.AsyncTask;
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
import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.items.CircularTransformation;
import co.garvirex.items.Utils;

import com.google.cloud.translate.Detection;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adapter_ExpSearch extends RecyclerView.Adapter<Adapter_ExpSearch.ViewHolder> {

    private final List<JSONObject> mValues;
    Fragment_Nearby.OnSearchListener mListener;
    public static int selected_pos = -1;
    ArrayList<JSONArray> spinner_data;

    /**
     * Taken once from the app-wide context and used both for preferences and for Picasso.
     */
    Context mContext = GarviRex.getContext();
    LayoutInflater mInflater;

    String translated;

    JSONObject selected_option;

    /**
     * items is kept as the caller's list, not a copy.
     */
    public Adapter_ExpSearch(List<JSONObject> items, Fragment_Nearby.OnSearchListener listener) {
        mValues = items;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);

        JSONObject jo  = mValues.get(position);
        // Tagged with the bound item, so a late translation for an earlier item is dropped.
        holder.mItemDesc.setTag(jo);

        // The raw description is shown at once and replaced later if the translation succeeds and
        // the row still shows the same place.
        holder.mItemDesc.setText(jo.optString("cp_description"));
        if (Utils.getStringFromPref(mContext, Utils.VAR_SET_TRANSLATE).equals(Utils.VAL_SET_TRANSLATE_ON))
            doTranslate(jo.optString("cp_description"), holder.mItemDesc);
        holder.mItemName.setText(jo.optString("cp_name"));
        // org.json's optString gives "" for a missing key, so a place without distance shows "
        // km". A value "2.4" shows "2.4 km".
        holder.mItemDist.setText(jo.optString("distance") + " km");

        // trim() makes a whitespace-only URL count as blank, so no image load is started for it and
        // the view is cleared of the logo it showed before.
        if(!jo.optString("cp_logo_url").trim().equals("")) {
            // The untrimmed URL is passed to Picasso; only the blank check uses the trimmed form.
            Picasso.with(mContext)
                    .load(jo.optString("cp_logo_url"))
                    .transform(new CircularTransformation())
                    .into(holder.mPlaceImg);
        } else {
            // Cancelling matters for reused rows: otherwise an earlier load could finish later and
            // place another place's logo in this view.
            Picasso.with(mContext).cancelRequest(holder.mPlaceImg);
            holder.mPlaceImg.setImageDrawable(null);
        }

        // Handler is rebound per bind and captures this position. Returning true consumes every
        // event, so only this handler reacts to taps.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    //Pressed
                    case MotionEvent.ACTION_DOWN:
                        holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_selected_opaque);
                        break;
                    //Released
                    case MotionEvent.ACTION_UP:
                        // Release only restores the background and notifies the listener; this
                        // list keeps no selection state.
                        holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_unselected_opaque);

                            mListener.onSearchListener(mValues.get(position));

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_unselected_opaque);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Starts a background translation of data. The result replaces the text of view when the task
     * finishes, if view is still bound to the same item.
     */
    public void doTranslate(String data, TextView view) {
        //running the translation task
        doTranslation transtask = new doTranslation(view);
        // On current Android versions, AsyncTask.execute runs tasks one after another on a shared
        // background thread, so many visible rows queue their translations.
        transtask.execute(new String[] { data });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's views once per holder; mContainer receives the pressed and released
     * backgrounds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mItemName;
        public final ImageView mPlaceImg;
        public final TextView mItemDesc;
        public final TextView mItemDist;
        public RelativeLayout mContainer;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mPlaceImg = (ImageView) view.findViewById(R.id.itsearch_logo);
            mItemName = (TextView) view.findViewById(R.id.itsearch_placename);
            mItemDesc = (TextView) view.findViewById(R.id.itsearch_placedesc);
            mItemDist = (TextView) view.findViewById(R.id.itsearch_placedist);
            mContainer = (RelativeLayout) view.findViewById(R.id.itsearch_container);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItemName.getText() + "'";
        }
    }

    /**
     * Detects and translates one string in the background. The view tag captured in the
     * constructor is compared by reference in onPostExecute before the text is replaced.
     */
    private class doTranslation extends AsyncTask<String,String,String> {

        TextView viewer;
        Object tag;

        protected doTranslation(TextView text) {
            viewer = text;
            tag = text.getTag();
        }

        @Override
        protected String doInBackground(String... args) {

            String data = args[0];

            try {
                // A new translation client is built for every task.
                Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_API_KEY").build().getService();
                Detection detection = translate.detect(data);

                String rt_lang  = detection.getLanguage();

                // If no language was detected, the app's configured locale is taken as the source.
                if(rt_lang ==null  || rt_lang.equals("")){
                    //unsupported languages
                    Locale locale=mContext.getResources().getConfiguration().locale;
                    rt_lang = locale.getLanguage();
                }

                // Translation targets the system locale language. Matching text skips the
                // translate request and is returned as is. For example, detected "it" with system
                // "en" is translated from it to en.
                if(rt_lang.equals(mContext.getResources().getSystem().getConfiguration().locale.getLanguage())){
                    //dont do anything
                    translated = data;
                } else {
                    Translation translation;
                    translation = translate.translate(data,
                            Translate.TranslateOption.sourceLanguage(rt_lang),
                            Translate.TranslateOption.targetLanguage(mContext.getResources().getSystem().getConfiguration().locale.getLanguage()));
                    translated = translation.getTranslatedText();
                }
            } catch (Exception e) {
                // No network, a rejected key or a service error: the untranslated text stays.
                e.printStackTrace();
                translated = data;
            }

            return translated;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread, so the view may be updated here, unless it was rebound to
            // another item meanwhile.
            if (viewer.getTag() == tag) {
                viewer.setText(result);
            }

        }
    }
}
