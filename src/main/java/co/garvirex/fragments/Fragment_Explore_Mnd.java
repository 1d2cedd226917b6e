/*
 * Shows a city's places within the user's chosen range, nearest first, and lets the user open a
 * menu, navigate, preview items or expand a place panel. onCreateView wires the views and calls
 * getMnd. getMnd fetches the places and fires one getDistance route request per place with
 * coordinates. Each getDistance response adds its place to mData when the road distance is within
 * range, then sortNearest rebuilds mFilteredData, the list the adapter shows. onAttach, which runs
 * before onCreateView, builds the four listener interfaces the adapter calls back into. Every
 * screen change writes a tag into the shared MainActivity.UI_STATE.
 */
package co.garvirex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.MenuActivity;
import co.garvirex.OrderHereActivity;
import co.garvirex.OrderNowActivity;
import co.garvirex.R;
import co.garvirex.adapters.Adapter_Mnd_Alt;
import co.garvirex.adapters.Adapter_Mnd_NestedItems_Zoomed;
import co.garvirex.adapters.VerticalViewPager;
import co.garvirex.customviews.GarviRex_Progress;
import co.garvirex.items.CircularTransformation;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Explore_Mnd extends Fragment {

    /**
     * Root of the inflated layout. openSimpleDialog and expandPager look up views in it later, so
     * onCreateView must have run first.
     */
    private View view;
    private RecyclerView mList;
    /**
     * Built over the same mFilteredData instance that sortNearest clears and refills, so
     * notifyDataSetChanged alone is enough to redraw the rows.
     */
    Adapter_Mnd_Alt mAdap;
    TextView field_empty;

    ImageView btn_backbtn,btn_distance;

    LayoutInflater mInflater;
    /**
     * Static so the static removeDialog and removeExpanded can reach them without an instance;
     * each onCreateView points them at that instance's views, so they hold the last created
     * screen.
     */
    static View view_dialog,view_expanded;
    RelativeLayout mDialog,vexp_backbtn,vexp_datacontainer,vexp_tables,vexp_ordernow;
    ImageView dialog_blurholder,vexp_navbtn,bghelper;
    TextView vexp_placename,vexp_placedesc,vexp_placeinfo,vexp_placepn,vexp_nav_add,vexp_nav_status;


    TextView vexp_ordernowtxt,vexp_tablestxt;

    /**
     * Set by expandPager for the place on show: 1 lets the order-now button bounce and act, and 0
     * makes it ignore touches. It stays 0 until a place is expanded.
     */
    int vexp_ordernowactive;
    /**
     * Same 1/0 switch as vexp_ordernowactive, for the tables/delivery button.
     */
    int vexp_deliveryactive;

    /**
     * Filled by expandPager from the expanded place and sent as extras when the delivery screen
     * opens.
     */
    String minimum_delivery = "";
    String delivery_fee = "";

    private ImageView btn_back;

    /**
     * city comes from the arguments and is reused when the range dialog reloads; selected_cpid is
     * the id of the last expanded place, sent by both order buttons.
     */
    String city,selected_cpid = "";
    /**
     * User position from the arguments, used as route origin and distance reference; stays 0.0
     * when an argument is missing.
     */
    double lat,lng;
    /**
     * Road distance in kilometres from the latest parsed route response. All pending getDistance
     * callbacks share this one field.
     */
    double distanceint;
    Adapter_Mnd_NestedItems_Zoomed mZoomAdapter;

    GarviRex_Progress mPrg;

    ViewPager vexp_pager;
    /**
     * mData holds the accepted in-range places in arrival order; mFilteredData holds them sorted
     * nearest first, each with a "distance" field, and is what the list shows.
     */
    ArrayList<JSONObject> mData,mFilteredData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated without a parent and returned as the fragment's view.
        view = inflater.inflate(R.layout.fragment_exploremnd,null);

        mInflater = inflater;

        MainActivity.UI_STATE = "mndmain";

        // Arguments are required: a null bundle throws NullPointerException at the first
        // getString.
        Bundle bnd = getArguments();

        if(bnd.getString("city")!=null){
            city = bnd.getString("city");
        }

        if(bnd.getString("lat")!=null){
            // Double.parseDouble throws NumberFormatException if the argument is not a number.
            lat = Double.parseDouble(bnd.getString("lat"));
        }

        if(bnd.getString("lng")!=null){
            lng = Double.parseDouble(bnd.getString("lng"));
        }

        // Created before the adapter so that the adapter holds these same list instances.
        mData = new ArrayList<>();
        mFilteredData = new ArrayList<>();

        mList = (RecyclerView) view.findViewById(R.id.exploremnd_mainlist);

        field_empty = (TextView)view.findViewById(R.id.exploremnd_empty);

        // The light-status-bar flag only exists from API 23. Clearing its bit keeps every other
        // flag, so status bar icons draw light over this screen; the back listener turns the flag
        // on again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int flags = getActivity().getWindow().getDecorView().getSystemUiVisibility();

            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        }


        mPrg = (GarviRex_Progress) view.findViewById(R.id.exploremnd_prg);
        // Spins until a getMnd or getDistance callback stops it.
        mPrg.start();

        // Overlay for the item dialog opened by openSimpleDialog and hidden by removeDialog.
        view_dialog = view.findViewById(R.id.emndz_viewdialog);
        mDialog = (RelativeLayout) view.findViewById(R.id.emdnz_dialog);
        dialog_blurholder = (ImageView) view.findViewById(R.id.emndz_blurholder);

        btn_backbtn = (ImageView)view.findViewById(R.id.header_backbtn);
        btn_distance = (ImageView)view.findViewById(R.id.header_distancebtn);

        // Slide-up place panel filled by expandPager and hidden by removeExpanded.
        view_expanded = view.findViewById(R.id.exploremnd_expanded);

        //vexpanded

        vexp_tables = (RelativeLayout)view.findViewById(R.id.vexp_tablesbtn);
        vexp_datacontainer = (RelativeLayout)view.findViewById(R.id.vexp_datacontainer);
        vexp_tablestxt = (TextView)view.findViewById(R.id.vexp_tablestxt);

        vexp_backbtn = (RelativeLayout)view.findViewById(R.id.vexp_backbtn);
        vexp_mainimg = (ImageView)view.findViewById(R.id.vexp_circularimg);
        vexp_pager = (ViewPager)view.findViewById(R.id.vexp_mainpager);
        vexp_placename = (TextView)view.findViewById(R.id.vexp_placename);
        vexp_placedesc = (TextView)view.findViewById(R.id.vexp_placedesc);
        vexp_placeinfo = (TextView)view.findViewById(R.id.vexp_placein);
        vexp_placepn = (TextView)view.findViewById(R.id.vexp_placepn);
        vexp_nav_add = (TextView)view.findViewById(R.id.vexp_nav_address);
        vexp_nav_status = (TextView)view.findViewById(R.id.vexp_nav_status);
        vexp_navbtn = (ImageView)view.findViewById(R.id.vexp_nav_navbtn);

        vexp_ordernow = (RelativeLayout)view.findViewById(R.id.vexp_ordernowbtn);
        vexp_ordernowtxt = (TextView)view.findViewById(R.id.vexp_ordernowtxt);

        // ACTION_DOWN bounces and ACTION_UP acts, and both only while vexp_ordernowactive is 1.
        // Returning true consumes the whole gesture so ACTION_UP is delivered to this listener.
        vexp_ordernow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if(vexp_ordernowactive==1) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            vexp_ordernow.startAnimation(anim);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        if(vexp_ordernowactive==1){

                            // An empty user id gets a connection-problem toast. A place already
                            // pre-ordered opens OrderNowActivity. Otherwise a Fragment_Ordernow
                            // for selected_cpid is opened. MainActivity.user_id must not be null
                            // here.
                            if(MainActivity.user_id.equals("")){

                                Utils.showToast(getString(R.string.alert_connectionprb));

                            }else if(Fragment_Nearby.hasPreordered){

                                Intent i = new Intent(getActivity() , OrderNowActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                startActivity(i);

                            }else {

                                Fragment_Ordernow orderfrag = new Fragment_Ordernow();
                                Bundle bnd = new Bundle();
                                bnd.putString("cpid", selected_cpid);
                                bnd.putString("userid", MainActivity.user_id);
                                orderfrag.setArguments(bnd);

                                // add plus addToBackStack puts the order screen over the
                                // container, so back returns to this screen.
                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nrb_container, orderfrag).addToBackStack(null).commit();

                            }

                        }

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        // Delivery/tables button. It follows the same gesture pattern and is gated on
        // vexp_deliveryactive.
        vexp_tables.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if(vexp_deliveryactive==1) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                            anim.setInterpolator(new MyCustomBounceInterpolator());
                            vexp_tables.startAnimation(anim);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        if(vexp_deliveryactive==1) {

                            // With a delivery already running, OrderHereActivity opens. Otherwise
                            // a new screen starts with the expanded place's delivery minimum, fee,
                            // place id and user id as extras.
                            if (Fragment_Nearby.hasDelivery) {

                                Intent i = new Intent(getActivity(), OrderHereActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                startActivity(i);

                            }else {

                                MainActivity.UI_STATE = "TABLES";

                                Intent in = new Intent(getActivity(), Fragment_Orderhere.class);
                                in.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                in.putExtra("minAmount", minimum_delivery);
                                in.putExtra("deliveryAmount", delivery_fee);
                                in.putExtra("cpid", selected_cpid);
                                in.putExtra("userid", MainActivity.user_id);

                                startActivity(in);

                            }

                        }

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        // Header back button; it delegates to mBackListener, the same handler the adapter
        // receives.
        btn_backbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_backbtn.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        mBackListener.onBackListener();

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        // Header distance button; it opens the range dialog through mDistanceListener.
        btn_distance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_distance.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        mDistanceListener.onDistanceListener();

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        // The listeners are already non-null here because onAttach runs before onCreateView. The
        // adapter also gets the user position.
        mAdap = new Adapter_Mnd_Alt(mFilteredData,mListener,mDistanceListener,mBackListener, mHorizontalListener, lat,lng);

        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mList.setAdapter(mAdap);

        // Adds an overscroll bounce to the vertical list.
        OverScrollDecoratorHelper.setUpOverScroll(mList, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        // Starts the load; the list fills as distance responses arrive.
        getMnd( city);

        return view;
    }

    /**
     * Assigned in onAttach and handed to the adapter in onCreateView.
     */
    OnListItemListener mListener;
    OnHorizontalListListener mHorizontalListener;
    OnDistanceListener mDistanceListener;
    OnBackListener mBackListener;


    /**
     * The implementation in onAttach reads type as 0 to open the menu, 1 to ask to navigate, and 2
     * to expand the place panel; other values do nothing.
     */
    public interface OnListItemListener{
        void onListItemListener(JSONObject item, int type);
    }

    /**
     * The distance string is shown as given in the item dialog.
     */
    public interface OnHorizontalListListener{
        void onHorizontalListListener(JSONObject item, String distance);
    }

    public interface OnDistanceListener{
        void onDistanceListener();
    }

    public interface OnBackListener{
        void onBackListener();
    }

    /**
     * Asks the route service for the road distance from (lat,lng) to (lat2,lng2), then uses the
     * distance text of the first leg of the first route. The place is added to mData only if that
     * distance is within the stored range. The whole list is re-sorted after each parsed response.
     * Responses come back in any order, so the list grows one place at a time.
     */
    private void getDistance(String lat, String lng,String lat2 , String lng2,final JSONObject data){

        // For example, origin 42.0,21.4 and destination 41.9,21.5 give
        // "...origin=42.0,21.4&destination=41.9,21.5&sensor=false&units=metric".
        final String url_base = Utils.URL_BASE + "maps/api/directions/json?" +
                "origin=" + lat+","+lng +
                "&destination=" + lat2+","+lng2 +
                "&sensor=false&units=metric";

        Log.e("cipuli gm",url_base);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url_base,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("google data", response);

                        try {
                            JSONObject json = new JSONObject(response);

                            // Each level is read with opt* calls, so a response without routes, or
                            // a first route without legs, adds nothing for this place.
                            if (json != null && json.optJSONArray("routes")!=null) {
                                JSONArray routeArray = json.optJSONArray("routes");
                                if (routeArray.optJSONObject(0)!=null) {
                                    JSONObject routes = routeArray.optJSONObject(0);
                                    if (routes.optJSONArray("legs")!=null) {
                                        JSONArray legs = routes.optJSONArray("legs");

                                        JSONObject leg = legs.optJSONObject(0);

                                        JSONObject distOb = leg.optJSONObject("distance");
                                        leg.optJSONObject("duration");
                                        String distance = distOb.optString("text");

                                        if(!distance.equals("")) {
                                            // Turns the route text into kilometres by stripping the
                                            // unit and the thousands separators, e.g. "1,234 km"
                                            // becomes 1234.0 and "850 m" 0.85. The result goes into the shared
                                            // field distanceint, so an empty text keeps whatever
                                            // the previous response left there.
                                            distanceint = distance.endsWith(" km") ? Double.parseDouble(distance.replace(" km",  "").replace(",",  "")) : Double.parseDouble(distance.replace(" m",  "").replace(",",  "")) / 1000;
                                        }

                                        // The range is stored as text such as "37 km". A missing
                                        // or empty value falls back to "50 km".
                                        String userange = "";

                                        if(Utils.getStringFromPref(getActivity(),"AAamedoJB")!=null){
                                            userange = Utils.getStringFromPref(getActivity(),"AAamedoJB");
                                        }

                                        if(userange.equals("")){
                                            userange = "50 km";
                                        }

                                        // Stripping " km" leaves the number. With distanceint 12.5
                                        // and range "20 km", 12.5 <= 20.0 and the place is kept;
                                        // with 25.0 it is dropped.
                                        if(distanceint <= Double.parseDouble(userange.replace(" km",""))){

                                            mData.add(data);

                                        }

                                        if(mPrg!=null){
                                            mPrg.stop();
                                        }

                                        // Shows the empty label while nothing is accepted yet;
                                        // sortNearest below sets the label again from the filtered
                                        // list.
                                        if(mData.size()<1){
                                            field_empty.setVisibility(View.VISIBLE);
                                        }

                                        // Runs on every parsed response, accepted or not, so the
                                        // shown list always reflects the current mData.
                                        sortNearest(mData);

                                    }
                                }
                            }

                        } catch (JSONException e2) {
                            // Unparseable JSON ends the spinner and shows the empty label if no
                            // place has been accepted yet.
                            e2.printStackTrace();
                            if(mPrg!=null){
                                mPrg.stop();
                            }

                            if(mData.size()<1){
                                field_empty.setVisibility(View.VISIBLE);
                            }

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed route request only prints the error; this place is not added.
                error.printStackTrace();
            }
        });

        // The queue is obtained with the application context, not this fragment's activity.
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Loads the places for a city from URL_GET_MND, with the city URI-encoded. Both lists are
     * cleared, so each call, including a reload from the range dialog, starts from an empty list.
     * Every place with both coordinates is then handed to getDistance, which decides whether it is
     * shown.
     */
    private void getMnd(String city){

        String url =  String.format(Utils.URL_GET_MND,"1",Uri.encode(city));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            mFilteredData.clear();
                            mData.clear();

                            JSONObject obj = new JSONObject(response);

                            // Only a "response" of "1" is read as success; any other value leaves
                            // the lists empty.
                            if(obj.optString("response").equals("1")){

                                JSONArray mArray = obj.optJSONArray("data");

                                if(mArray!=null){

                                    for(int i = 0; i<mArray.length(); i++){

                                        // Places missing cp_lat or cp_long are skipped here and
                                        // never reach the list.
                                        if(!mArray.optJSONObject(i).optString("cp_lat").equals("") && !mArray.optJSONObject(i).optString("cp_long").equals("")) {

                                            getDistance(String.valueOf(lat), String.valueOf(lng), mArray.optJSONObject(i).optString("cp_lat"), mArray.optJSONObject(i).optString("cp_long"),mArray.optJSONObject(i));
                                        }
                                    }
                                }

                            }

                            // The spinner stops once the places are read, even though distances
                            // are still pending.
                            if(mPrg!=null){
                                mPrg.stop();
                            }


                            // mData was just cleared and getDistance only queues requests, so this
                            // redraw normally shows an empty list. sortNearest fills it as places
                            // within range come in.
                            mAdap.notifyDataSetChanged();


                            if(mData.size()<1){
                                field_empty.setVisibility(View.VISIBLE);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(mPrg!=null){
                                mPrg.stop();
                            }

                            if(mData.size()<1){
                                field_empty.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A failed request ends the loading as an empty answer does.
                if(mPrg!=null){
                    mPrg.stop();
                }

                if(mData.size()<1){
                    field_empty.setVisibility(View.VISIBLE);
                }
            }
        });

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Builds the four callbacks here, before onCreateView passes them to the adapter and the
     * header buttons.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mListener = new OnListItemListener() {
            @Override
            public void onListItemListener(final JSONObject item, int type) {

                switch (type){

                    case 0:

                        // Tag for the menu state, set just before MenuActivity starts.
                        MainActivity.UI_STATE = "TABLES";
                        // MenuActivity loads the menu of the place stored here.
                        Utils.storeInPref(getActivity(), Utils.VAR_MY_COMPANY_ID, item.optString("cp_id"));

                        // Opens the menu as a visitor, with the place id and user id as extras.
                        Intent in = new Intent(getActivity() , MenuActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        in.putExtra("cpid",item.optString("cp_id"));
                        in.putExtra("userid",MainActivity.user_id);
                        in.putExtra("visitor",true);
                        startActivity(in);

                        break;

                    case 1:

                        // Listed places always have both coordinates because getMnd filtered out
                        // the others, so parsing them is expected to succeed.
                        Double destLat = Double.parseDouble(item.optString("cp_lat"));
                        Double destLng = Double.parseDouble(item.optString("cp_long"));

                        // Navigation starts from the position this screen was opened with.
                        openConfirmDialog(lat,lng,destLat,destLng);

                        break;

                    case 2:

                        // Expands the place panel directly, without the item dialog.
                        expandPager(getActivity() , item);

                        break;
                }

            }
        };

        mHorizontalListener = new OnHorizontalListListener() {

            @Override
            public void onHorizontalListListener(JSONObject item, String distance) {

                // Opens the in-screen item dialog, not an Android Dialog.
                openSimpleDialog(getActivity() , item,distance);


            }
        };

        mDistanceListener = new OnDistanceListener() {
            @Override
            public void onDistanceListener() {

                openDistanceDialog();

            }
        };

        mBackListener = new OnBackListener() {
            @Override
            public void onBackListener() {

                // popBackStack runs asynchronously, so getActivity() is still available for the
                // calls below. Fragment_Nearby's static helpers remove its blur and show its cards
                // again, and the light status bar cleared in onCreateView is restored.
                getActivity().getSupportFragmentManager().popBackStack();
                MainActivity.UI_STATE = "mnrb";

                Fragment_Nearby.removeBluring();
                Fragment_Nearby.showPlacesCards(getActivity());

                MainActivity.setLightStatusBar(getActivity().getWindow().getDecorView(),getActivity());

            }
        };

    }

    /**
     * Gives every place with coordinates a straight-line whole-kilometre "distance" string from
     * calculateDistance and sorts the list ascending by it. It then copies the places that have a
     * distance into mFilteredData. The road distance that decided filtering is not the one shown
     * or sorted on.
     */
    private void sortNearest(ArrayList<JSONObject> jsonList){

        //go through each jsonobject and set the distance for the item

        for(int i = 0; i<jsonList.size(); i++){

            JSONObject obj = jsonList.get(i);

            if(!obj.optString("cp_lat").equals("") && !obj.optString("cp_long").equals("")) {

                double distance = calculateDistance(lat, lng, Double.parseDouble(obj.optString("cp_lat")), Double.parseDouble(obj.optString("cp_long")));

                String dist = String.valueOf(distance);

                try {
                    obj.put("distance", dist);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Removing and re-adding at the same index keeps the order; obj is the same
                // instance already updated by put.
                jsonList.remove(i);
                jsonList.add(i, obj);
            }

        }

        // then sort them

        Collections.sort(jsonList, new Comparator<JSONObject>(){
            @Override
            public int compare(JSONObject a, JSONObject b) {

                // If either side has no distance, both count as 0.0 and compare equal. Otherwise
                // "3.0" against "12.0" returns -1, so nearer places come first. Collections.sort
                // is stable, so ties keep their arrival order.
                Double valA = 0.0;
                Double valB = 0.0;

                if(!a.optString("distance").equals("") && !b.optString("distance").equals("")) {

                    valA = Double.parseDouble(a.optString("distance"));
                    valB = Double.parseDouble(b.optString("distance"));
                }

                return valA.compareTo(valB);
            }
        });

        //now rebuild the mFilteredData ArrayList

        mFilteredData.clear();

        // Only places that received a distance above reach the shown list.
        for(int i = 0; i<jsonList.size(); i++){

            if(jsonList.get(i).optString("distance")!=null && !jsonList.get(i).optString("distance").equals("")) {

                mFilteredData.add(jsonList.get(i));
            }
        }

        // The second check below overrides this one, so the label finally follows mFilteredData.
        if(mData.size()<1){
            field_empty.setVisibility(View.VISIBLE);

        }else {

            field_empty.setVisibility(View.INVISIBLE);

        }


        if(mFilteredData.size()<1){

            field_empty.setVisibility(View.VISIBLE);

        }else {

            field_empty.setVisibility(View.INVISIBLE);

        }


        // The adapter holds mFilteredData itself, so this redraw shows the new order.
        mAdap.notifyDataSetChanged();



    }

    /**
     * Haversine great-circle distance, worked in miles with 3958.75 as the earth radius. It is
     * converted to metres at 1609 per mile. The cast makes the division by 1000 an integer
     * division, so the result is truncated to whole kilometres. For example 2.5 miles gives 4022.5
     * m, then 4022, then 4, returned as 4.0.
     */
    private double calculateDistance(double lat1 , double lon1 , double lat2 , double lon2){

        double earthRadius = 3958.75; // in miles

        double dLat = Math.toRadians(lat1-lat2);
        double dLng = Math.toRadians(lon1-lon2);

        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);

        double a = sindLat * sindLat + Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1))
                * sindLng * sindLng;

        // c is the central angle in radians between the two points; multiplying by the radius
        // gives the arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        double dist = earthRadius * c;


        double meterConversion = 1609;

        // whole kilometres
        return (int) (dist * meterConversion)/1000;
    }

    /**
     * Range picker from 0 to 100 km, started from the stored range or 50. Moving the bar rewrites
     * the label as "N km". Done reloads the list and saves the label text as the new range; Cancel
     * only closes.
     */
    private void openDistanceDialog(){

        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_alertdialog_seekbarsimple, null);

        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.setContentView(dialog);

        final SeekBar mBar = (SeekBar)dialog.findViewById(R.id.sdialog_seekbar);
        TextView title = (TextView)dialog.findViewById(R.id.sdialog_title);
        final TextView message = (TextView)dialog.findViewById(R.id.sdialog_message);
        TextView done_btn = (TextView)dialog.findViewById(R.id.sdialog_donebtn);
        final TextView cancel_btn = (TextView)dialog.findViewById(R.id.sdialog_cancel);

        title.setText(R.string.txt_choseyourdistance);

        mBar.setMax(100);

        // A stored "37 km" becomes progress 37 after " km" is stripped; the text is shown
        // unchanged.
        if(!Utils.getStringFromPref(getActivity(),"AAamedoJB").equals("")){

            mBar.setProgress(Integer.parseInt(Utils.getStringFromPref(getActivity(),"AAamedoJB").replace(" km","")));
            message.setText(Utils.getStringFromPref(getActivity(),"AAamedoJB"));

        }else {

            mBar.setProgress(50);
            message.setText("50 km");
        }


        // Tints the bar's progress drawable in light_red with MULTIPLY.
        mBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.light_red), PorterDuff.Mode.MULTIPLY);

        mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                // This label text is exactly what Done saves, so progress 25 is stored as "25 km".
                message.setText(progress + " km");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cancel_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        animate(cancel_btn);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        builder.dismiss();

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        done_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        animate(done_btn);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        // getMnd only queues its request, and the range is read later in
                        // getDistance callbacks. The value stored on the next line is therefore in
                        // place before any reloaded place is filtered.
                        getMnd(city);
                        Utils.storeInPref(getActivity(),"AAamedoJB",message.getText().toString());

                        builder.dismiss();

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        // Dims the screen behind at 40%, makes the window background transparent so only the
        // layout's own shape shows, and uses the tap-dialog open/close animation.
        builder.getWindow().setDimAmount(0.4f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;

        builder.show();
    }

    //displays the dialog that pops on tapping a list item

    ImageView vexp_mainimg;




    /**
     * Shows the item overlay in this fragment's own layout, fading in its blurred background and
     * bouncing the card. It then fills the card from the place's "items" array, which must be
     * present and non-empty. Each call finds the views again and replaces the listeners set by
     * earlier calls.
     */
    public void openSimpleDialog(Context context,final JSONObject data, String distance){

        view_dialog.setVisibility(View.VISIBLE);
        // Tag for the open item dialog; both close paths set it back to "mndmain".
        MainActivity.UI_STATE = "mndialog";


        Animation an = new AlphaAnimation(0.0f, 1.0f);
        an.setDuration(350);
        dialog_blurholder.startAnimation(an);

        animate(mDialog);

        RecyclerView mList = (RecyclerView)view.findViewById(R.id.emndz_mlist);
        TextView fmndist = (TextView)view.findViewById(R.id.emndz_itemdist);
        TextView fmndname = (TextView)view.findViewById(R.id.emndz_itemname);
        TextView fmndesc = (TextView)view.findViewById(R.id.emndz_itemdesc);
        TextView fmndprice = (TextView)view.findViewById(R.id.emndz_itemprice);

        ImageView bg = (ImageView)view.findViewById(R.id.emndz_blurholder);

        // Kept in a field as well as wired below.
        bghelper = (ImageView)view.findViewById(R.id.emndz_bghelper);

        final RelativeLayout btn_cancel = (RelativeLayout)view.findViewById(R.id.emndz_cancelbtn);
        final RelativeLayout btn_explore = (RelativeLayout)view.findViewById(R.id.emndz_explorebtn);
        final RelativeLayout btn_navigate = (RelativeLayout)view.findViewById(R.id.emndz_navigatebtn);

        // An empty click listener makes the view clickable, so taps on it are consumed instead of
        // reaching the views beneath.
        bghelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Tapping the blurred background closes the dialog, like Cancel.
        bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.UI_STATE = "mndmain";

                removeDialog();
            }
        });

        String mndname = "";

        // Joins item names with ", ". For example "Soup" and "Bread" give "Soup, Bread".
        for(int i = 0; i<data.optJSONArray("items").length(); i++){
            if(!mndname.equals("")){
                mndname += ", " + data.optJSONArray("items").optJSONObject(i).optString("it_name");
            }else {
                mndname = data.optJSONArray("items").optJSONObject(i).optString("it_name");
            }
        }

        fmndist.setText(distance);

        Log.e("mnd name: ",mndname);

        mndname = mndname.replace("null,  ","").replace(" ,","");
        fmndname.setText(mndname);
        // Description and price come from the first item only.
        fmndesc.setText(data.optJSONArray("items").optJSONObject(0).optString("it_desc"));

        //items

        mZoomAdapter = new Adapter_Mnd_NestedItems_Zoomed(data.optJSONArray("items"));

        // Horizontal strip of the place's items with overscroll bounce.
        mList.setLayoutManager(new LinearLayoutManager(GarviRex.getContext(), LinearLayoutManager.HORIZONTAL, false));
        mList.setAdapter(mZoomAdapter);

        OverScrollDecoratorHelper.setUpOverScroll(mList, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);


        mZoomAdapter.notifyDataSetChanged();


        //price

        DecimalFormat formater = new DecimalFormat("###,###.00");

        // An empty price shows nothing. Otherwise the currency is followed by the number in
        // "###,###.00" form with the default locale's symbols: 1234.5 becomes 1,234.50 and 0.5
        // becomes .50.
        if(!data.optJSONArray("items").optJSONObject(0).optString("it_price").equals("")){
            fmndprice.setText(data.optString("cp_currency")+" "+formater.format(Double.parseDouble(data.optJSONArray("items").optJSONObject(0).optString("it_price")) ));
        }

        btn_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        animate(btn_cancel);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        MainActivity.UI_STATE = "mndmain";

                        removeDialog();



                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        // Explore opens the place panel on top and leaves this dialog showing underneath.
        btn_explore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        animate(btn_explore);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        expandPager(getActivity(), data);

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        btn_navigate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        animate(btn_navigate);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        // Driving directions from the opening position to the place, opened as a
                        // maps URL in whatever app handles ACTION_VIEW.
                        Double destLat = Double.parseDouble(data.optString("cp_lat"));
                        Double destLng = Double.parseDouble(data.optString("cp_long"));

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(lat) + "," + String.valueOf(lng) + "&daddr=" + String.valueOf(destLat) + "," + destLng + "&mode=driving"));
                            startActivity(intent);

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });


    }

    /**
     * One pager page per image URL, loaded with Picasso. getCount is the list size, so an empty
     * list shows no pages. instantiateItem adds its page and returns that view, which is why
     * isViewFromObject compares by identity.
     */
    private class VexpAdapter extends PagerAdapter {

        private Context mContext;
        private List<String> imageList;
        private LayoutInflater inflater;

        public VexpAdapter(Context context, List<String> imageList) {
            this.mContext = context;
            this.imageList = imageList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            ViewGroup imageLayout = (ViewGroup) inflater.inflate(R.layout.item_pager_image, collection, false);

            ImageView mImg = (ImageView)imageLayout.findViewById(R.id.vexp_pager_img);

            // With a non-empty list, position is always below size because getCount bounds the
            // pages.
            if(imageList!=null && imageList.size()>0) {
                Picasso.with(mContext).load(imageList.get(position)).into(mImg);
            }

            collection.addView(imageLayout);

            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the page view instantiateItem added.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Fades the item overlay out over 350 ms and sets it GONE only when the fade ends, so it stays
     * visible during the fade. It acts on the last created instance's view and leaves UI_STATE to
     * the callers.
     */
    public static void removeDialog(){

        Animation alph = new AlphaAnimation(1.0f, 0.0f);
        alph.setDuration(350);
        alph.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_dialog.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view_dialog.startAnimation(alph);
    }

    /**
     * Opens the place panel for one place. It saves the delivery and order data, slides the panel
     * up, loads the image pager and circular logo, and sets both order buttons from opening
     * status, the place's settings and Fragment_Nearby's flags. Vertical paging in
     * VerticalViewPager stays off until removeExpanded turns it back on.
     */
    public void expandPager(Activity act , JSONObject place){

        VerticalViewPager.can_scroll_vertical=false;
        MainActivity.UI_STATE = "mndexpanded";

       final  String name = place.optString("cp_name");
        String description = place.optString("cp_description");
        String information = place.optString("cp_stats");
        String add = place.optString("cp_address");
        String pn = place.optString("cp_phone");
        // These locals hide the fields of the same name: they hold the place's position, which the
        // nav button uses as destination, while Fragment_Explore_Mnd.this.lat/lng stay the user's.
        Double lat = Double.parseDouble(place.optString("cp_lat"));
        Double lng = Double.parseDouble(place.optString("cp_long"));
        String preorder = place.optString("acc_preorders");
        String accdelivery = place.optString("acc_delivery");
        String open = place.optString("open");
        String cimg = place.optString("cp_logo_url");

        //this is used on the order here part.

        minimum_delivery = place.optString("minDeliveryAmount");
        delivery_fee = place.optString("deliveryAmount");
        // The order buttons read these three fields when touched.
        selected_cpid = place.optString("cp_id");



        view_expanded.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_upwards);
        anim.setDuration(350);
        view_expanded.startAnimation(anim);

        // The empty listener consumes taps inside the data container so they do not fall through
        // the panel.
        vexp_datacontainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        ArrayList<String> mImgdata = new ArrayList<>();

        //get img array

        JSONArray arr = place.optJSONArray("imagesArray");

        ImageView dimmer = (ImageView)view.findViewById(R.id.vexp_mainimg_dimmer);

        // Translucent black over the pager images.
        dimmer.setBackgroundColor(Color.parseColor("#6e000000"));

        if(arr!=null) {
            // Image entries are read in array order, one page each; without imagesArray the pager
            // stays empty.
            for (int i = 0; i < arr.length(); i++) {
                if (arr.optJSONObject(i).optString("img_url") != null) {
                    String imgur = arr.optJSONObject(i).optString("img_url");
                    mImgdata.add(imgur);
                }
            }
        }

        // A new adapter on every expansion replaces the pages of the previous place.
        VexpAdapter mPAdap = new VexpAdapter(act,mImgdata);
        mPAdap.notifyDataSetChanged();
        vexp_pager.setAdapter(mPAdap);


        //lets set the circular image

        Picasso.with(GarviRex.getContext()).load(cimg).transform(new CircularTransformation()).into(vexp_mainimg);

        //powybiram dvete buttuni dali shte sa snabdedni ili angazhirani

        if(open.equals("1")){

            // While open is "1", the preorder value "1" enables the button, with its text
            // depending on Fragment_Nearby.hasPreordered. "2" disables it as currently unavailable
            // and "0" as not supported. Any other value leaves the state from the previous
            // expansion.
            if(preorder.equals("1") && !Fragment_Nearby.hasPreordered){

                vexp_ordernowactive = 1;
                vexp_ordernow.setAlpha(1.0f);
                vexp_ordernowtxt.setText(R.string.txt_preorder_btn);

            }else if(Fragment_Nearby.hasPreordered && preorder.equals("1")){

                vexp_ordernowactive = 1;
                vexp_ordernow.setAlpha(1.0f);
                vexp_ordernowtxt.setText(R.string.txt_alreadyordered);

            }else if(preorder.equals("2")){

                vexp_ordernowactive = 0;
                vexp_ordernow.setAlpha(0.4f);
                vexp_ordernowtxt.setText(R.string.txt_currentlyna);

            }else if(preorder.equals("0")){

                vexp_ordernowactive = 0;
                vexp_ordernow.setAlpha(0.4f);
                vexp_ordernowtxt.setText(R.string.txt_notsupported);

            }

            // Same table for delivery, keyed on acc_delivery and Fragment_Nearby.hasDelivery.
            if(accdelivery.equals("1") && !Fragment_Nearby.hasDelivery){

                vexp_deliveryactive = 1;
                vexp_tables.setAlpha(1.0f);
                vexp_tablestxt.setText(R.string.txt_delivery_btn);

            }else if(Fragment_Nearby.hasDelivery && accdelivery.equals("1")){

                vexp_deliveryactive = 1;
                vexp_tables.setAlpha(1.0f);
                vexp_tablestxt.setText(R.string.txt_alreadyordered);

            }else if(accdelivery.equals("2")){

                vexp_deliveryactive = 0;
                vexp_tables.setAlpha(0.4f);
                vexp_tablestxt.setText(R.string.txt_currentlyna);

            }else if(accdelivery.equals("0")){

                vexp_deliveryactive = 0;
                vexp_tables.setAlpha(0.4f);
                vexp_tablestxt.setText(R.string.txt_notsupported);

            }

            // For example timeTill "22" gives the open text followed by " 22h", in green.
            vexp_nav_status.setText(getString(R.string.txt_copen)+" "+place.optString("timeTill")+"h");
            vexp_nav_status.setTextColor(getActivity().getResources().getColor(R.color.light_green));

        }else {

            // A closed place disables both buttons and shows its opening time in red.
            vexp_ordernowactive = 0;
            vexp_ordernow.setAlpha(0.4f);
            vexp_ordernowtxt.setText(R.string.txt_currentlyna);

            vexp_deliveryactive = 0;
            vexp_tables.setAlpha(0.4f);
            vexp_tablestxt.setText(R.string.txt_currentlyna);

            vexp_nav_status.setText(getString(R.string.txt_opensat)+" "+place.optString("timeFrom")+"h");
            vexp_nav_status.setTextColor(getActivity().getResources().getColor(R.color.light_red));


        }




        vexp_placename.setText(name);
        vexp_placedesc.setText(description);
        vexp_placeinfo.setText(information);
        vexp_placepn.setText(pn);
        vexp_nav_add.setText(add);

        // Back slides the panel away through removeExpanded.
        vexp_backbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        animate(vexp_backbtn);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        removeExpanded();

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        vexp_navbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        animate(vexp_navbtn);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        // open the google navigation

                        if (ContextCompat.checkSelfPermission(act,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            // Navigation starts from the last GPS fix, or without one from the
                            // position this screen was opened with, as the other navigate buttons
                            // do, while the place coordinates above give the destination.
                            LocationManager lManager = (LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
                            Location location = lManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            double longitude = location != null ? location.getLongitude() : Fragment_Explore_Mnd.this.lng;
                            double latitude = location != null ? location.getLatitude() : Fragment_Explore_Mnd.this.lat;

                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&daddr=" + String.valueOf(lat) + "," + String.valueOf(lng) + "&mode=driving"));
                            act.startActivity(intent);

                        }else {

                            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 7988);
                        }



                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });



    }

    /**
     * Turns vertical paging back on, sets the tag to "mnrb" and slides the panel down over 350 ms.
     * The view is set GONE only when the animation ends. Being static, it acts on the last created
     * instance's panel.
     */
    public static void removeExpanded(){

        VerticalViewPager.can_scroll_vertical = true;
        MainActivity.UI_STATE = "mnrb";


        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                view_expanded.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
        });
        view_expanded.startAnimation(anim);

    }

    /**
     * Scale bounce used by the dialog and panel buttons; needs the fragment attached because it
     * loads with getActivity().
     */
    private void animate(View view){


        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_bounce);

        anim.setInterpolator(new MyCustomBounceInterpolator());
        view.startAnimation(anim);


    }


    /**
     * Asks before leaving the app for navigation from (lat,lng) to (destLat,destLng).
     */
    private void openConfirmDialog(Double lat , Double lng, Double destLat, double destLng){

        // These lat/lng parameters hide the fields. Done dismisses the dialog and then opens
        // driving directions from (lat,lng) to the destination; Cancel only dismisses.
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_confirmdialog, null);

        // The no-title feature has to be requested before setContentView, or Android throws when
        // it is requested.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView message = (TextView)dialog.findViewById(R.id.confirmdialog_message);
        TextView done_btn = (TextView)dialog.findViewById(R.id.confirmdialog_donebtn);
        TextView cancel_btn = (TextView)dialog.findViewById(R.id.confirmdialog_cancelbtn);

        message.setText(R.string.txt_opennav);

        cancel_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);

                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        cancel_btn.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        builder.dismiss();

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        done_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);

                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        done_btn.startAnimation(anim);
                        break;
                    }
                    case MotionEvent.ACTION_UP:

                        // Dismissed first so the dialog does not stay over this screen when the
                        // user returns from navigation.
                        builder.dismiss();

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(lat) + "," + String.valueOf(lng) + "&daddr=" + String.valueOf(destLat) + "," + destLng + "&mode=driving"));
                        getActivity().startActivity(intent);

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        // A lighter dim than the range dialog, with a transparent window background and the same
        // tap-dialog animation.
        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.getWindow().setDimAmount(0.22f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;

        builder.show();
    }

}
