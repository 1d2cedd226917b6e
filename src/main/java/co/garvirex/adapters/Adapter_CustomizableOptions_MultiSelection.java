/*
 * Binds option objects to multi-select rows in a RecyclerView, each showing a name, an optional
 * surcharge and a check box. The check state comes from each item's co_selected field at bind
 * time. A released touch toggles that row's box in place and passes the item and its position to
 * the listener. The adapter never writes co_selected itself, so a later rebind shows whatever the
 * data holds. When the translate preference is on, names are translated by a doTranslation
 * background task, whose result is applied only if the row's tag still refers to the same item.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MenuActivity;
import co.garvirex.R;
import co.garvirex.customviews.XCheckbox;
import co.garvirex.items.Utils;

import com.google.cloud.translate.Detection;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adapter_CustomizableOptions_MultiSelection extends RecyclerView.Adapter<Adapter_CustomizableOptions_MultiSelection.ViewHolder> {

    private final List<JSONObject> mValues;
    MenuActivity.OnListOptionsMultiListener mListener;
    public static int selected_pos = -1;
    ArrayList<JSONArray> spinner_data;

    /**
     * Taken once from the app-wide context; the translation task also reads locales through it.
     */
    Context mContext = GarviRex.getContext();
    LayoutInflater mInflater;

    String translated;

    JSONObject selected_objs;

    /**
     * items is stored as given, so this adapter and the caller share one list.
     */
    public Adapter_CustomizableOptions_MultiSelection(List<JSONObject> items, MenuActivity.OnListOptionsMultiListener listener) {
        mValues = items;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spinner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        // Tagged with the bound item, so a late translation for an earlier item is dropped.
        holder.mItemName_tl.setTag(holder.mItem);
        String translate = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE);
        String currency = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_COMPANY_CURRENCY);

        // The price line is set when cst_price is non-empty and cleared otherwise. A non-numeric
        // value makes parseDouble throw NumberFormatException.
        if(!mValues.get(position).optString("cst_price").equals("")) {
            // For example, cst_price "2500" prints as "2,500.00" in an English locale, and "3" as
            // "3.00". The currency string is placed in front, after a plus sign.
            DecimalFormat formater = new DecimalFormat("###,##0.00");

            holder.mItemPrice.setText("+ "+currency+" "+formater.format(Double.parseDouble(mValues.get(position).optString("cst_price"))));
        } else {
            holder.mItemPrice.setText("");
        }

        // In translate mode the visible view is mItemName_tl. It starts with the raw name and is
        // overwritten when the translation arrives, while mItemName keeps the raw name at alpha 0.
        if (translate.equals(Utils.VAL_SET_TRANSLATE_ON) ){
            holder.mItemName.setAlpha(0);
            holder.mItemName_tl.setAlpha(1);
            holder.mItemName.setText(mValues.get(position).optString("co_name"));
            holder.mItemName_tl.setText(mValues.get(position).optString("co_name"));

            doTranslate(mValues.get(position).optString("co_name"),holder.mItemName_tl);
        }
        else
        {
            holder.mItemName.setAlpha(1);
            // The translated view is only made transparent and may still hold an earlier item's
            // text.
            holder.mItemName_tl.setAlpha(0);
            holder.mItemName.setText(mValues.get(position).optString("co_name"));
        }

        // Rows whose co_selected is "1" show checked, and setChecked is called only when the box
        // is not already checked. Other rows are unchecked, as a reused box may be checked.
        if(mValues.get(position).optString("co_selected").equals("1")){
            if(!holder.mItemSelection.isChecked()) {
                holder.mItemSelection.setChecked(true, true);
            }
        } else {
            holder.mItemSelection.setChecked(false);
        }

        // The listener is reattached on each bind, so it always refers to this bind's position and
        // holder. Returning true consumes the whole gesture.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    //Pressed
                    case MotionEvent.ACTION_DOWN:
                        holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_selected);
                        break;
                    //Released
                    case MotionEvent.ACTION_UP:
                        holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_unselected);
                        // The box is toggled directly and nothing is notified, so only this row
                        // changes on screen. A later rebind resets the box from co_selected.
                        if(!holder.mItemSelection.isChecked()) {
                            holder.mItemSelection.setChecked(true, true);

                        } else  if(holder.mItemSelection.isChecked()){
                            holder.mItemSelection.setChecked(false, false);

                        }

                        // Called after the toggle, so the listener runs once the box already shows
                        // the new state. The position passed is the one captured at bind time.
                        mListener.onListOptionsMultiListener(mValues.get(position),position);

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        holder.mContainer.setBackgroundResource(R.drawable.listitem_blured_unselected);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The target view's tag must be set before this call, because the task records it to recognise
     * reuse.
     */
    public void doTranslate(String data, TextView view) {
        //running the translation task
        doTranslation transtask = new doTranslation(view);
        transtask.execute(new String[] { data });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Finds the row's views once per holder. The touch handler uses mContainer for the pressed and
     * released backgrounds and mItemSelection for toggling.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mItemName;
        public final TextView mItemPrice;
        public final TextView mItemName_tl;
        public final XCheckbox mItemSelection;
        public JSONObject mItem;
        public RelativeLayout mContainer;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mItemName = (TextView) view.findViewById(R.id.spinner_itemname);
            mItemPrice = (TextView) view.findViewById(R.id.spinner_itemprice);
            mItemName_tl = (TextView) view.findViewById(R.id.spinner_itemname_tl);
            mItemSelection = (XCheckbox) view.findViewById(R.id.spinner_item_selecticon);
            mContainer = (RelativeLayout) view.findViewById(R.id.spinner_item_container);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItemName.getText() + "'";
        }
    }

    /**
     * Runs a detection and, if needed, a translation off the main thread. The tag captured at
     * construction decides in onPostExecute whether the result may still be shown.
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
                // A fresh client is built for every task, so every translated bind pays for its
                // own client.
                Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_API_KEY").build().getService();
                Detection detection = translate.detect(data);

                String rt_lang  = detection.getLanguage();

                // Without a detected language, the app's configured locale language is used as the
                // source.
                if(rt_lang ==null  || rt_lang.equals("")){
                    //unsupported languages
                    Locale locale=mContext.getResources().getConfiguration().locale;
                    rt_lang = locale.getLanguage();
                }

                // The target is the system locale language. Text already in that language is
                // returned unchanged without a translate request. For example, detected "fr" with
                // system "de" requests fr to de.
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
