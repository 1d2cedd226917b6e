/*
 * Shows one menu category's items fetched from the server, either as a horizontal pager with a
 * featured item's title, description, price and order button when the category is "mnd", or as a
 * vertical list for any other category. onCreateView picks delivery or order-now mode from
 * MenuActivity statics, builds the matching adapter over the shared mCurrentItems list, and then
 * calls getCategoryListItems. The Volley response of that call refills the list and notifies
 * whichever adapter exists. When the translate preference is on, the featured description is
 * translated by the doTranslation background task and written into a second text view.
 */
package co.garvirex.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import co.garvirex.MenuActivity;
import co.garvirex.R;
import co.garvirex.adapters.Adapter_Listmenu;
import co.garvirex.adapters.Adapter_Listmenu_MND;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.cloud.translate.Detection;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Home extends Fragment {

    private RecyclerView mList,mCustomizable_List;
    private RecyclerViewPager mMndList;
    private LayoutInflater mInflater;
    /**
     * These are static, so every instance shares whichever listeners were created last. They are
     * set in onAttach, which runs before onCreateView, so the list adapter built there receives
     * non-null ones.
     */
    static OnListFragmentInteractionListener mListener;
    static OnListItemZoomListener mZoomListener;

    private View view,view_mnd;
    private Adapter_Listmenu mAdapter;
    private Adapter_Listmenu_MND mMndAdap;

    private ArrayList<JSONObject> mCurrentItems;
    private JSONObject mObj;
    private TextView btn_order;
    private TextView mTitle, mDesc,mDesctl, mPrice,
    button_done,button_cancel;
    private RelativeLayout mContainer;

    private HashMap<String, ArrayList> spinner_map = new HashMap<>();

    String mnd_title = "", type = "",category;
    String translated = "";
    int preordertype = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Arguments must carry "menu_id" and "menu_name"; category is dereferenced unconditionally
        // at the "mnd" check below.
        Bundle bundle = getArguments();
        final String menuId = bundle.getString("menu_id");
        category = bundle.getString("menu_name");

        // type ends up as "delivery" or as whatever MenuActivity.ordernow holds: a null or any
        // other delivery value is replaced, so "pickup" would become the order-now value.
        type = MenuActivity.delivery;
        if (type != null){
            if (!type.equals("delivery")){
                type = MenuActivity.ordernow;
            }
        } else {
            type =  MenuActivity.ordernow;
        }

        // preordertype stays at its default of 1 unless the mode is exactly "ordernow"; it feeds
        // the inPlace query parameter.
        if (type.equals("ordernow")){
            preordertype = MenuActivity.preordertype;
        }

        view = inflater.inflate(R.layout.view_menulist,null);
        view_mnd = view.findViewById(R.id.menulist_mndcontainer);
        setRetainInstance(true);
        mInflater = inflater;
        // Both adapters receive this same list instance, so the response handler refills it in
        // place and only calls notifyDataSetChanged, never handing the adapter new data.
        mCurrentItems = new ArrayList<>();
        mContainer = (RelativeLayout) view.findViewById(R.id.container_menu);

        if (category.equals("mnd")) {
            view_mnd.setVisibility(View.VISIBLE);
            mMndList = (RecyclerViewPager) view.findViewById(R.id.menulistmnd_mainlist);
            mTitle = (TextView) view.findViewById(R.id.menulistmnd_title);
            mDesc = (TextView) view.findViewById(R.id.menulistmnd_desc);
            mDesctl = (TextView) view.findViewById(R.id.menulistmnd_desc_tl);
            mPrice = (TextView) view.findViewById(R.id.menulistmnd_price);
            btn_order = (TextView) view.findViewById(R.id.menulistmnd_orderbtn);
            // The pager adapter receives the visitor flag; the featured-item views are filled from
            // the first item later, in the response handler.
            mMndAdap = new Adapter_Listmenu_MND(mCurrentItems, MenuActivity.visitor);

            mMndList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false));
            mMndList.setAdapter(mMndAdap);
            // Visitors get a dimmed order button with no touch listener attached, so touching it
            // does nothing.
            if (MenuActivity.visitor) {
                btn_order.setBackgroundResource(R.drawable.btn_order_deactive);
                btn_order.setTextColor(getActivity().getResources().getColor(R.color.light_black_60));
                btn_order.setAlpha(0.5f);
            } else {
                // The button bounces on press and orders on release; returning true consumes every
                // event. mObj is null until the first response arrives, so a release before then
                // is ignored.
                btn_order.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {

                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                                MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                                anim.setInterpolator(interpolator);
                                btn_order.startAnimation(anim);

                                break;
                            }
                            case MotionEvent.ACTION_UP: {
                                if (mObj != null) {
                                    // The localized menu-of-the-day title is passed in the title
                                    // slot, where the list listener passes the item's own name.
                                    MenuActivity.getDatafromHome(getActivity(), mObj.optString("it_id"), "", getString(R.string.txt_mndtitle),
                                            mObj.optString("it_name"), mObj.optString("it_desc"), mObj.optString("it_price"), mObj.optString("it_customizable"), mObj.optString("vat_percentage"));
                                }

                                break;
                            }
                            default:
                                break;
                        }
                        return true;
                    }
                });
            }
        } else {
            view_mnd.setVisibility(View.GONE);
            mList = (RecyclerView) view.findViewById(R.id.menulist_mainlist);
            // mListener and mZoomListener were already assigned in onAttach, so the adapter gets
            // live listeners.
            mAdapter = new Adapter_Listmenu(getActivity(),mCurrentItems, mListener,mZoomListener , MenuActivity.visitor);
            mList.setLayoutManager(new LinearLayoutManager(GarviRex.getContext()));
            mList.setAdapter(mAdapter);
            OverScrollDecoratorHelper.setUpOverScroll(mList, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        }
        // The request is started only after the chosen layout and adapter are wired, because its
        // response notifies whichever adapter was created.
        getCategoryListItems(menuId);
        return view;
    }

     /**
      * Builds the item URL for the current mode and enqueues a GET whose response refills
      * mCurrentItems and updates the views for that layout.
      */
     public void getCategoryListItems(String menuId) {

        String url = "";
        if (type != null){
            if (type.equals("delivery")){
                // Format arguments are consumed in order: menuId fills the placeholder in
                // Utils.URL_GET_ITEMS and the rest fill the appended ones. For example, order-now
                // with preordertype 2 appends preorder=1&inPlace=2.
                url = String.format( Utils.URL_GET_ITEMS + "&delivery=%s",menuId,"1");
            } else if (type.equals("ordernow")) {
                url = String.format( Utils.URL_GET_ITEMS + "&preorder=%s&inPlace=%s",menuId,"1",String.valueOf(preordertype));
            } else {
                url = String.format( Utils.URL_GET_ITEMS + "&standard=%s",menuId,"1");
            }
        } else {
            url = String.format( Utils.URL_GET_ITEMS + "&standard=%s",menuId,"1");
        }

        Log.d("url",url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        try {
                            JSONArray dataArr = new JSONObject(response).optJSONArray("data");
                            // The list is cleared before adding, so a response replaces the
                            // previous items instead of appending to them.
                            mCurrentItems.clear();
                            for (int  i = 0; i < dataArr.length(); i++){
                                mCurrentItems.add(dataArr.optJSONObject(i));
                                // For "mnd", the names of all items are joined with ", " into
                                // mnd_title; for example, two items named Soup and Steak give
                                // "Soup, Steak".
                                if (category.equals("mnd")){
                                    if (mnd_title.equals("")){
                                        mnd_title = dataArr.optJSONObject(i).optString("it_name");
                                    } else {
                                        mnd_title = mnd_title + ", " + dataArr.optJSONObject(i).optString("it_name");
                                    }
                                }
                            }

                            if (category.equals("mnd")) {
                                    // Only the first item drives the featured views and the order
                                    // button. Rebuilding it from its string form gives mObj its
                                    // own copy, separate from the object held in the list.
                                    mObj = new JSONObject(dataArr.optJSONObject(0).toString());
                                String currency = Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_COMPANY_CURRENCY);
                                mMndAdap.notifyDataSetChanged();

                                Calendar sCalendar = Calendar.getInstance();
                                String weekDay = sCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                                mTitle.setText(getString(R.string.txt_mndtitle));
                                mDesc.setText(mObj.optString("it_desc"));

                                String translate = Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_SET_TRANSLATE);

                                // With translation on, mDesc is hidden and mDesctl shows the
                                // original text at 0.35 alpha until the task replaces it. With
                                // translation off, the alphas are swapped and only mDesc is shown.
                                if (translate.equals(Utils.VAL_SET_TRANSLATE_ON)) {
                                    mDesc.setAlpha(0f);
                                    mDesctl.setAlpha(0.35f);
                                    mDesc.setText(mObj.optString("it_desc"));
                                    mDesctl.setText(mObj.optString("it_desc"));
                                    doTranslate(mObj.optString("it_desc"), mDesctl);
                                } else {
                                    mDesc.setAlpha(0.35f);
                                    mDesctl.setAlpha(0f);
                                    mDesc.setText(mObj.optString("it_desc"));
                                }

                                // "1234.5" becomes "1,234.50" followed by the stored currency,
                                // with grouping and decimal symbols from the default locale. A
                                // price that does not parse throws into the catch below and leaves
                                // the price text unchanged.
                                DecimalFormat formatter = new DecimalFormat("###,##0.00");
                                if (mObj.optString("it_price") != null && !mObj.optString("it_price").equals("")) {
                                    mPrice.setText(formatter.format(Double.parseDouble(mObj.optString("it_price"))) + " " + currency);
                                }
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("Something went wrong!");
                        error.printStackTrace();
                    }
                }
        );

        // Volley runs the request on the app-wide queue and delivers both callbacks on the main
        // thread, so the views can be touched directly.
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Each call starts a new task, and that task writes its result into the given view once it
     * finishes.
     */
    public void doTranslate(String input, TextView view) {
        doTranslation translator = new doTranslation(view);
        translator.execute(input);
    }

    @Override
    public void onAttach(Context context) {
         super.onAttach(context);
        EnableListItemListener();

    }

    /**
     * Customizable items (it_customizable "1") open a dialog that offers to customize or order.
     * All other items are passed straight to MenuActivity.getDatafromHome.
     */
    void EnableListItemListener(){

        mListener = new OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(JSONObject item, ImageView v) {

                if (item.optString("it_customizable").equals("1")){
                    MenuActivity.openSimpleDialog(getActivity(),item.optString("it_id"),item.optString("it_name"),
                            item.optString("it_name"),item.optString("it_desc"),item.optString("it_price"),item.optString("it_name"),
                            item.optString("it_name") + " " + getString(R.string.txt_iscustomizable), getString(R.string.btn_customize), getString(R.string.txt_btnorder), item.optString("vat_percentage"));
                } else {
                    MenuActivity.getDatafromHome(getActivity(),item.optString("it_id"),"",item.optString("it_name"),item.optString("it_id"),item.optString("it_desc"),item.optString("it_price"),item.optString("it_customizable"), item.optString("vat_percentage"));
                }
            }

        };

        mZoomListener = new OnListItemZoomListener() {
            @Override
            public void onListItemZoomListener(JSONObject item) {
                // Zooming is ignored for visitors.
                if (!MenuActivity.visitor) {
                    MenuActivity.openZoomItem(getActivity(), item);
                }
            }
        };
    }



    /**
     * Implemented by the anonymous listener in EnableListItemListener and given to
     * Adapter_Listmenu.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(JSONObject item, ImageView v);
    }
    public interface OnListItemZoomListener {
        void onListItemZoomListener(JSONObject item);
    }


    /**
     * doInBackground only enqueues a Volley request and returns an empty string. onPostExecute
     * therefore runs once the request is queued, independent of when the response callback fills
     * mCurrentItems.
     */
    private class getDataInBg extends AsyncTask<String,String,String> {


        @Override
        protected String doInBackground(String... strings) {
            String menu_id= strings[0];

            String resp = "";

            // Only the menu id is formatted in; no mode parameter is appended here.
            String url = String.format( Utils.URL_GET_ITEMS,menu_id);

            Log.d("url",url);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            System.out.println(response);
                            try {
                                JSONArray dataArr = new JSONObject(response).optJSONArray("data");
                                mCurrentItems.clear();
                                for (int  i = 0; i < dataArr.length(); i++){
                                    mCurrentItems.add(dataArr.optJSONObject(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            System.out.println("Something went wrong!");
                            error.printStackTrace();
                        }
                    }
            );

            VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

            return resp;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Detects the source language of the text and translates it into the system locale's language,
     * with the result delivered to the view passed to the constructor.
     */
    private class doTranslation extends AsyncTask<String, String, String> {

        TextView viewer;
        protected doTranslation(TextView view){
            viewer = view;
        }

        @Override
        protected String doInBackground(String... strings) {

            String source_text = strings[0];

            try {
                Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_API_KEY").build().getService();
                Detection detection = translate.detect(source_text);
                String detectedLanguage = detection.getLanguage();

                // When detection yields no language, the activity's current locale language is
                // used as the source instead.
                if (detectedLanguage == null || detectedLanguage.equals("")) {
                    Locale loc = getActivity().getResources().getConfiguration().locale;
                    detectedLanguage = loc.getLanguage();
                }

                // Text already in the system locale's language is returned unchanged without a
                // translate call.
                if (detectedLanguage.equals(Resources.getSystem().getConfiguration().locale.getLanguage())) {
                    translated = source_text;
                } else {
                    Translation translation =
                            translate.translate(
                                    source_text,
                                    Translate.TranslateOption.sourceLanguage(detectedLanguage),
                                    Translate.TranslateOption.targetLanguage(
                                            Resources.getSystem().getConfiguration().locale.getLanguage()));

                    translated = translation.getTranslatedText();
                }
            } catch (Exception e) {
                // a failed call keeps the untranslated text
                e.printStackTrace();
                return source_text;
            }
            return translated;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so the text view can be set here, whether it
            // receives the translation or the original text from the catch path.
            viewer.setText(result);
        }

    }


}
