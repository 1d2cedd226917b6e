/*
 * Binds a list of JSON customization entries to two-line rows, each showing the entry's name and
 * its selected values. When the stored translate setting is on, the name is also sent to the Cloud
 * Translation service on an AsyncTask. The translated text replaces the visible name when it
 * returns, if the row still shows that entry. Releasing a row writes is_multiple "0" and its
 * position into the entry's JSONObject and hands the object to the MenuActivity listener.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MenuActivity;
import co.garvirex.R;
import co.garvirex.items.Utils;

import com.google.cloud.translate.Detection;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_CustomizableList extends RecyclerView.Adapter<Adapter_CustomizableList.ViewHolder> {

    /**
     * The caller's own list; the touch handler writes fields into its JSONObjects.
     */
    private final List<JSONObject> mValues;
    MenuActivity.OnListCustomizableListener mListener;
    /**
     * Initialised before the constructor body, so mInflater below uses it. It is null if the
     * adapter is built before GarviRex.onCreate.
     */
    Context mContext = GarviRex.getContext();
    LayoutInflater mInflater;
    ArrayList<JSONArray> spinner_data;

    /**
     * Shared by every translation task; each task writes its result here and then returns it.
     */
    String translated = "";

    public Adapter_CustomizableList(List<JSONObject> items, MenuActivity.OnListCustomizableListener listener) {
        mValues = items;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dualtext, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        // Tagged with the bound item, so a late translation for an earlier item is dropped.
        holder.mItemName_tl.setTag(holder.mItem);

        // Read on every bind, so a change of setting shows on rows as they are rebound.
        String translate = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE);
        if(translate.equals(Utils.VAL_SET_TRANSLATE_ON)){

            Log.e("cipul", mValues.get(position).toString());

            // Both pairs of views sit in the layout; alpha decides which pair is visible, and both
            // pairs are filled.
            holder.mItemName.setAlpha(0);
            holder.mItemHint.setAlpha(0);
            holder.mItemName_tl.setAlpha(1);
            holder.mItemHint_tl.setAlpha(1);

            holder.mItemName.setText(mValues.get(position).optString("cst_name"));
            // The translated view starts with the original name, which remains if translation
            // fails or its result is dropped.
            holder.mItemName_tl.setText(mValues.get(position).optString("cst_name"));
            doTranslate(mValues.get(position).optString("cst_name"), holder.mItemName_tl);

            // Removes the name, every "null" and every colon, then turns ", " into " ". For
            // example, name "Size" and selected "Size: Large, Extra" give " Large Extra".
            String hint = mValues.get(position).optString("cst_selected").replace(mValues.get(position).optString("cst_name"),"").replace("null", "").replace(":", "").replaceAll(", "," ");

            holder.mItemHint.setText(hint);
            // The hint is copied unchanged to the translated row; only the name goes through
            // translation.
            holder.mItemHint_tl.setText(hint);
        }else {

            holder.mItemName_tl.setAlpha(0);
            holder.mItemHint_tl.setAlpha(0);
            holder.mItemName.setAlpha(1);
            holder.mItemHint.setAlpha(1);

            holder.mItemName.setText(mValues.get(position).optString("cst_name"));
            String hint = mValues.get(position).optString("cst_selected").replace(mValues.get(position).optString("cst_name"),"").replace("null", "").replace(":", "").replaceAll(", ", " ");

            holder.mItemHint.setText(hint);
        }

        holder.mView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Pressed background on down; CANCEL and UP restore the normal
                                // one.
                                holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_selected);

                                break;
                            case MotionEvent.ACTION_MOVE:

                                break;
                            case MotionEvent.ACTION_CANCEL:

                                holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_unselected);
                                break;
                            case MotionEvent.ACTION_UP:
                                holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_unselected);


                                if (null != mListener) {

                                    try {
                                        // position is the value captured when this row was bound;
                                        // both fields are written into the shared JSONObject
                                        // before it goes to the listener.
                                        mValues.get(position).put("is_multiple", "0");
                                        mValues.get(position).put("current_position", position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Notify the active callbacks interface that an item has been selected.
                                    mListener.onListCustomizableListener(mValues.get(position));
                                }

                                break;
                        }
                        return true;
                    }
                });
    }

    public void doTranslate(String text, TextView viewer){
        // Each call starts a new AsyncTask. The result is written to the given TextView when the
        // task finishes, if the view still shows the same item.
        doTranslation tl = new doTranslation(viewer);
        tl.execute(text);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds one row's original and translated title and summary views, plus the entry bound to it
     * last.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        RelativeLayout mContainer;
        public final TextView mItemName;
        public final TextView mItemHint;

        public final TextView mItemName_tl;
        public final TextView mItemHint_tl;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContainer = (RelativeLayout) view.findViewById(R.id.dualtext_container);
            mItemHint = (TextView) view.findViewById(R.id.pref_dualtext_summary);
            mItemHint_tl = (TextView) view.findViewById(R.id.pref_dualtext_summary_tl);

            mItemName = (TextView) view.findViewById(R.id.pref_dualtext_title);
            mItemName_tl = (TextView) view.findViewById(R.id.pref_dualtext_title_tl);

        }

        @Override
        public String toString() {
            // Appends the visible summary text to the default description.
            return super.toString() + " '" + mItemHint.getText() + "'";
        }
    }

    /**
     * Keeps the target view and the tag that view had at creation, so onPostExecute can tell
     * whether the row has since been rebound.
     */
    private class doTranslation extends AsyncTask<String, String, String> {

        TextView viewer;
        Object tag;

        protected doTranslation(TextView viewer) {
            this.viewer = viewer;
            tag = viewer.getTag();
        }

        @Override
        protected String doInBackground(String... args) {
            String text = args[0];

            // A new client is built for each call, on the background thread.
            try {
                // Instantiates a client
                Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_API_KEY").build().getService();

                // Detects the source language
                Detection detection = translate.detect(text);

                String detectedLanguage = detection.getLanguage();

                // With no detected language, the app context's locale is used as the source; if it
                // equals the system language checked below, the text is kept as is.
                if(detectedLanguage==null || detectedLanguage.equals(""))
                {
                    Locale current = mContext.getResources().getConfiguration().locale;
                    detectedLanguage = current.getLanguage();
                }

                // The target is the system locale's language (Resources.getSystem), not the app
                // context's. For example, detected "fr" with an "en" system locale translates fr
                // to en, and detected "en" keeps the text.
                if(detectedLanguage.equals(mContext.getResources().getSystem().getConfiguration().locale.getLanguage()))
                {
                    translated = text;
                }else {
                    Translation translation = translate.translate(
                            text,

                            Translate.TranslateOption.sourceLanguage(detectedLanguage),

                            Translate.TranslateOption.targetLanguage(mContext.getResources().getSystem().getConfiguration().locale.getLanguage()));

                    translated = translation.getTranslatedText();
                }
            } catch (Exception e) {
                // No network, a rejected key or a service error: the untranslated text stays.
                e.printStackTrace();
                translated = text;
            }

            return translated;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Identity comparison with the tag taken at creation: if the row was rebound to
            // another entry in the meantime, its tag differs and the result is discarded.
            if (viewer.getTag() == tag) {
                viewer.setText(result);
            }
        }
    }

}
