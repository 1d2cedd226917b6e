/*
 * Lets the user set up an order-now request: in place or takeaway, a wait time from the picker,
 * and, for in place, a party size of 1 to 10. getOrderNr fetches an order number and fee values
 * for the company id `cpid`. The number is stored in preferences, and the fees are kept in fields.
 * When the proceed button is released and a stored number exists, the choices and fees go as
 * string extras to MenuActivity. While the persons dialog is open, a blurred, dimmed screenshot
 * covers the screen. A failed order-number check shows a red banner that slides in and out.
 */
package co.garvirex.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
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
import co.garvirex.R;
import co.garvirex.customviews.GarviRexPicker;
import co.garvirex.customviews.MySwitch;
import co.garvirex.items.GarviRexCard;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Ordernow extends Fragment {

    View view;
    RelativeLayout mContainer;
    ImageView blur_holder,mLogo,mDimmer;
    ImageView statusbar;
    RelativeLayout uis_container;
    TextView  uis_message;
    //
    ImageView btn_back;
    RelativeLayout mHint;
    TextView container_title;
    TextView container_desc;
    ImageView bg_helper;
    GarviRexPicker mPicker;
    List<String> items;
    RecyclerView mList;

    MySwitch switch_mode;
    TextView takeaway,inplace;
    String selected_timer;

    RelativeLayout bottom_helper;
    RelativeLayout container_switcher;

    private RelativeLayout button_addpers;
    private TextView addpers_number;
    private ImageView addpers_icon;

    LayoutInflater mInflater;
    TextView btn_order;

    /**
     * Company id taken from the arguments; it is formatted into the order-number URL and stored as
     * the current company id.
     */
    String cpid="";
    String userid="";
    String ordernr="";

    TextView minutes;

    /**
     * The four fee fields start at 0.0 and are overwritten only by a successful getOrderNr reply
     * that holds a non-empty value for the matching key, so an absent key keeps 0.0.
     */
    Double transaction_fee = 0.0;
    Double cashfees = 0.0;
    Double paymentgateway_fee = 0.0;
    Double paymentgateway_per = 0.0;

    ArrayList<GarviRexCard> mData;

    String default_preoder = "table";

    /**
     * 1 means in place and 0 means takeaway; doInPlace and doTakeAway are the only setters, and
     * the value is sent to MenuActivity as "1" or "0".
     */
    private int PREORDER_TYPE = 1;
    final private float BITMAP_SCALE = 0.82f;
    final private float BLUR_RADIUS = 12.2f;
    /**
     * Party size, kept between 1 and 10 by the persons dialog; it is sent even for takeaway, where
     * the persons button is hidden.
     */
    private int pers = 1;

    /**
     * Holds the last blurred screenshot shown in blur_holder; it is released from the view when
     * the blur fades out.
     */
    Bitmap initial_blur;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
         // Records this screen as the current UI state in MainActivity's static UI_STATE field.
         view = inflater.inflate(R.layout.fragment_ordernow, null);
         mInflater=inflater;

        MainActivity.UI_STATE="mOrdernow";

        // The fragment must be created with an arguments bundle holding "cpid" and "userid".
        Bundle bnd = getArguments();
        this.cpid = bnd.getString("cpid");
        this.userid = bnd.getString("userid");


        //
        this.mContainer = (RelativeLayout) view.findViewById(R.id.ordernow_wholecontainer);
        this.blur_holder = (ImageView) view.findViewById(R.id.ordernow_blurholder);
        this.mDimmer = (ImageView)view.findViewById(R.id.ordernow_darkholder);
        this.statusbar = (ImageView)view.findViewById(R.id.ordernow_statusbar);
        //
        if(Build.VERSION.SDK_INT<23){
            statusbar.setBackgroundResource(R.color.prem_statusbar);
        }else if(Build.VERSION.SDK_INT>=23){
            statusbar.setBackgroundResource(R.color.purewhite);
            MainActivity.setLightStatusBar(getActivity().getWindow().getDecorView(), getActivity());
        }
        //
        this.uis_container = (RelativeLayout) view.findViewById(R.id.uis_container);
        this.uis_message = (TextView)view.findViewById(R.id.uis_message);

        //
        this.container_desc = (TextView) view.findViewById(R.id.ordernow_hinttxt);
        this.container_title = (TextView) view.findViewById(R.id.ordernow_title);
        this.minutes = (TextView)view.findViewById(R.id.ordernow_minutes);
        this.mHint = (RelativeLayout) view.findViewById(R.id.ordernow_hint);
        this.btn_back = (ImageView)view.findViewById(R.id.ordernow_backbtn);
        this.mPicker = (GarviRexPicker) view.findViewById(R.id.ordernow_picker);
        this.mLogo = (ImageView)view.findViewById(R.id.ordernow_mainlogo);
        this.btn_order = (TextView)view.findViewById(R.id.ordernow_proceedbtn);
        this.bg_helper = (ImageView)view.findViewById(R.id.ordernow_helper);
        this.bottom_helper = (RelativeLayout)view.findViewById(R.id.ordernow_bottomhelper);
        this.button_addpers = (RelativeLayout) view.findViewById(R.id.ordernow_addpers);
        this.addpers_icon = (ImageView) view.findViewById(R.id.ordernow_persic);
        this.addpers_number = (TextView) view.findViewById(R.id.ordernow_persnumber);
        this.switch_mode = (MySwitch) view.findViewById(R.id.ordernow_switchone);
        this.takeaway = (TextView) view.findViewById(R.id.ordernow_takeawaytxt);
        this.inplace = (TextView) view.findViewById(R.id.ordernow_inplacetxt);

        // A device with neither a permanent menu key nor a hardware back key is taken to have an
        // on-screen navigation bar. On API 21+ the bottom spacer is then raised to _40sdp so the
        // content clears that bar.
        if(hasnavbar() && Build.VERSION.SDK_INT>=21){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_helper.getLayoutParams();

            params.height = (int) getResources().getDimension(R.dimen._40sdp);
            bottom_helper.setLayoutParams(params);
        }

        //init to inPlace
        if(PREORDER_TYPE == 1){ doInPlace(); }

        // A stored "0" selects takeaway, which is the unchecked switch. Any other value, or no
        // stored value, selects in place.
        final String lastchoice = Utils.getStringFromPref(getActivity(),Utils.VAR_MY_PREORDER_CHOICE);
        if(lastchoice!=null){
            if(lastchoice.equals("0")){
                switch_mode.setChecked(false);
            }else{
                switch_mode.setChecked(true);
            }
        }
        else{
            switch_mode.setChecked(true);
        }
        //
        items = new ArrayList<>();
        items.add("-");
        items.add("20");
        items.add("25");
        items.add("30");
        items.add("35");
        items.add("40");
        items.add("45");
        items.add("50");
        minutes.setText(getString(R.string.txt_instant));
        mPicker.setSelections(items);
        mPicker.select(0);

        // Checked means in place and unchecked means takeaway; each handler also stores the choice
        // as "1" or "0".
        switch_mode.setOnCheckedChangeListener(new MySwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MySwitch view, boolean isChecked) {
              if(isChecked){
                  //inplace
                  doInPlace();
              }else{
                  //takeaway
                  doTakeAway();
              }
            }
        });
        // The stored choice is applied again now that the listener is attached, so a change of
        // checked state here goes through doInPlace or doTakeAway.
        if(lastchoice!=null){
            if(lastchoice.equals("0")){
                switch_mode.setChecked(false);
            }else{
                switch_mode.setChecked(true);
            }
        }
        else{
            switch_mode.setChecked(true);
        }

        // Releasing a touch on the hint flips the mode: type 1 switches to takeaway, type 0 to in
        // place. Returning true consumes every touch event.
        mHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if(PREORDER_TYPE ==1){
                            doTakeAway();
                        }else if(PREORDER_TYPE == 0){
                            doInPlace();
                        }
                        break;
                }
                return true;
            }
        });

        //
        selected_timer = "0";
        mPicker.setOnPickChangeListener(new GarviRexPicker.OnPickerListener() {
            @Override
            public void onPicking(int index) {

            }
            @Override
            public void onPicked(int index) {
                if(index==0){
                    selected_timer="0";
                    minutes.setText(getString(R.string.txt_instant));
                }else{
                    minutes.setText(getString(R.string.txt_minutes));
                    selected_timer = items.get(index);
                }
            }
        });

        //
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateView(btn_back);
                        break;
                    // Besides leaving the screen, this clears the stored company id and order
                    // number. The next time this screen opens, it therefore finds the number empty
                    // and requests a new one.
                    case MotionEvent.ACTION_UP:
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        getFragmentManager().popBackStack();
                        Utils.storeInPref(getActivity(), Utils.VAR_MY_COMPANY_ID,"");
                        Utils.storeInPref(getActivity(), Utils.VAR_MY_ORDER_UNIQUEID,"");
                        break;
                }
                return true;
            }
        });
        //
        bg_helper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });

        mLogo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateView(mLogo);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });

        // Proceeds only on release; the press just plays the bounce animation.
        btn_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateView(btn_order);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A stored order number, possibly left from an earlier visit with the same
                        // stored state, is enough to open the menu. The fee extras are whatever
                        // the fields hold, such as "0.0" when no reply has set them.
                        if(!Utils.getStringFromPref(getActivity(),Utils.VAR_MY_ORDER_UNIQUEID).equals("")){
                            Intent i = new Intent(getActivity(), MenuActivity.class);
                            i.putExtra("timer", selected_timer);
                            // String.valueOf gives "1" for in place and "0" for takeaway; persons
                            // goes as, for example, "4".
                            i.putExtra("preordertype", String.valueOf(PREORDER_TYPE));
                            i.putExtra("persons", String.valueOf(pers));
                            i.putExtra("delivery","");
                            i.putExtra("ordernow","ordernow");
                            i.putExtra("fee",String.valueOf(transaction_fee));
                            i.putExtra("ccash", String.valueOf(cashfees));
                            i.putExtra("pfee", String.valueOf(paymentgateway_fee));
                            i.putExtra("pperc", String.valueOf(paymentgateway_per));
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            startActivity(i);
                        }else{
                            // The number is asked for again; the menu opens only once it is
                            // stored, otherwise the problem banner shows.
                            getOrderNr();
                            if(!Utils.getStringFromPref(getActivity(),Utils.VAR_MY_ORDER_UNIQUEID).equals("")){
                                Intent i = new Intent(getActivity(), MenuActivity.class);
                                i.putExtra("timer", selected_timer);
                                i.putExtra("preordertype", String.valueOf(PREORDER_TYPE));
                                i.putExtra("persons", String.valueOf(pers));
                                i.putExtra("delivery","");
                                i.putExtra("ordernow","ordernow");
                                i.putExtra("fee",String.valueOf(transaction_fee));
                                i.putExtra("ccash", String.valueOf(cashfees));
                                i.putExtra("pfee", String.valueOf(paymentgateway_fee));
                                i.putExtra("pperc", String.valueOf(paymentgateway_per));
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                startActivity(i);
                            }else{
                                // When there is still no number, the request is sent once more and
                                // the red "there was a problem" banner is shown.
                                getOrderNr();
                                showInternetAlert();
                            }
                        }
                        break;
                }
                return true;
            }
        });

        //
        Utils.storeInPref(getActivity(), Utils.VAR_MY_COMPANY_ID,cpid);
        if(Utils.getStringFromPref(getActivity(),Utils.VAR_MY_ORDER_UNIQUEID).equals("")){
            getOrderNr();
        }

        return view;
    }

    /**
     * Looks up the framework boolean resource config_showNavigationBar. If that identifier is not
     * found, getIdentifier returns 0 and the result is false.
     */
    public boolean hasNavBar (Resources resources)
    {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * Switches to takeaway: it sets type 0, stores "0", checks the switch off and hides the
     * persons button. The highlight moves to the takeaway label. pers keeps its value.
     */
    private void doTakeAway(){
        this.PREORDER_TYPE = 0;
        Utils.storeInPref(getActivity(),Utils.VAR_MY_PREORDER_CHOICE,String.valueOf(PREORDER_TYPE));
        this.switch_mode.setChecked(false);
        this.button_addpers.setVisibility(View.GONE);
        this.mLogo.setImageResource(R.drawable.ic_preorder_takeaway);
        this.takeaway.setTextColor(getActivity().getResources().getColor(R.color.light_red));
        this.inplace.setTextColor(getActivity().getResources().getColor(R.color.light_black_60));
        this.container_desc.setText(getString(R.string.txt_ordernowhintakeaway));
    }

    /**
     * Switches to in place and shows the persons button again. Each call registers a fresh touch
     * listener on that button, replacing the previous one.
     */
    private void doInPlace(){
        this.PREORDER_TYPE = 1;
        Utils.storeInPref(getActivity(),Utils.VAR_MY_PREORDER_CHOICE,String.valueOf(PREORDER_TYPE));
        this.switch_mode.setChecked(true);
        this.mLogo.setImageResource(R.drawable.ic_ordernow);
        this.inplace.setTextColor(getActivity().getResources().getColor(R.color.light_red));
        this.takeaway.setTextColor(getActivity().getResources().getColor(R.color.light_black_60));
        this.container_desc.setText(getString(R.string.txt_ordernowhintable));
        this.button_addpers.setVisibility(View.VISIBLE);

        this.button_addpers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateView(button_addpers);
                        break;
                    case MotionEvent.ACTION_UP:
                        openPersonsDialog();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Loads a new bounce animation on each call and sets the custom interpolator on it before it
     * starts.
     */
    private void animateView(View view){
        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        anim.setInterpolator(interpolator);
        view.startAnimation(anim);
    }

    /**
     * Fetches a number again when none is stored on return to this screen, for example when an
     * earlier request failed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(Utils.getStringFromPref(getActivity(),Utils.VAR_MY_ORDER_UNIQUEID).equals("")){
            getOrderNr();
        }
    }

    /**
     * Blurs the screen first, then shows a seek-bar dialog that starts at the current party size.
     * The dim amount is set to 0 because the fragment's own dimmer and blur views darken the
     * background. Every way the dialog closes runs the dismiss listener, which removes the blur.
     */
    private void openPersonsDialog(){
        //set blur
        doBluring();
         //
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_alertdialog_seekbarsimple, null);
        //
        builder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        builder.setContentView(dialog);
        final SeekBar mBar = (SeekBar) dialog.findViewById(R.id.sdialog_seekbar);
        TextView title = (TextView) dialog.findViewById(R.id.sdialog_title);
        final TextView message  = (TextView) dialog.findViewById(R.id.sdialog_message);
        final TextView done_btn = (TextView) dialog.findViewById(R.id.sdialog_donebtn);
        final TextView cancel_btn = (TextView) dialog.findViewById(R.id.sdialog_cancel);
        //
        title.setText(R.string.txt_howmanypersons);
        //
        mBar.setMax(10);
        mBar.setProgress(pers);
        //
        if(pers>1){
            // For example, pers 3 shows "3" followed by the plural word, and pers 1 shows "1" with
            // the singular word.
            message.setText(pers+" "+getString(R.string.txt_persons));
        }else{
            message.setText("1 "+getString(R.string.txt_person));
        }
        //
        mBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.light_red), android.graphics.PorterDuff.Mode.MULTIPLY);
        //on change
        mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Positions 0 and 1 both read "1 person", which matches the value done stores for
                // them.
                if(i<=1){
                    message.setText("1"+" "+getString(R.string.txt_person));
                }else{
                    message.setText(i+" "+getString(R.string.txt_persons));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //
        cancel_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateView(cancel_btn);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Cancel leaves pers unchanged; the dismiss listener still removes the
                        // blur.
                        builder.dismiss();
                        break;
                }
                return true;
            }
        });
        //
        done_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        animateView(done_btn);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Progress 0 or 1 resets pers to 1 and shows the icon instead of a number;
                        // above 1 the number replaces the icon, e.g. progress 4 gives pers 4 and
                        // the label "4".
                        if(mBar.getProgress()<=1){
                            pers = 1;
                            addpers_icon.setVisibility(View.VISIBLE);
                            addpers_number.setText("");
                        }else if(mBar.getProgress()>1){
                            pers = mBar.getProgress();
                            addpers_icon.setVisibility(View.INVISIBLE);
                            addpers_number.setText(""+pers);
                        }
                        builder.dismiss();
                        break;
                }
                return true;
            }
        });
        //remove blur on dismiss
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeBluring();
            }
        });
        //
        builder.getWindow().setDimAmount(0.0f);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        //
        builder.show();
    }

    /**
     * Sends a GET to the order-number URL for cpid. The reply is used only when its "response"
     * field is the string "true". The orderNr of the first "data" element is then stored in
     * preferences. Each fee field is parsed only when its key gives a non-empty string. optString
     * returns "" for a missing key, so absent fees keep their earlier values. A JSONException
     * stops the parsing silently, leaving the fields and stored number as they were.
     */
    private void getOrderNr() {

        String url = String.format(Utils.URL_GET_PRE_ORDERNR, cpid);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && !response.equals("")) {
                            JSONObject result = null;
                            try {
                                result = new JSONObject(response);

                                if(result.optString("response").equals("true")){
                                    JSONArray dataArr = result.optJSONArray("data");
                                     ordernr = dataArr.getJSONObject(0).optString("orderNr");
                                    // Uses GarviRex.getContext rather than getActivity, so this
                                    // store does not depend on the fragment still being attached
                                    // when the reply arrives.
                                    Utils.storeInPref(GarviRex.getContext(), Utils.VAR_MY_ORDER_UNIQUEID,ordernr);

                                    Log.e("ordernr preorder",ordernr);

                                    if(!result.optString("garvirexPreorderFees").equals("")){
                                        // For example, "garvirexPreorderFees": "0.5" sets
                                        // transaction_fee to 0.5, which later reaches MenuActivity
                                        // as the extra "0.5".
                                        transaction_fee=Double.parseDouble(result.optString("garvirexPreorderFees"));
                                    }
                                    if(!result.optString("garvirexCashFees").equals("")){
                                        cashfees=Double.parseDouble(result.optString("garvirexCashFees"));
                                    }
                                    if(!result.optString("payment_gateway_fees").equals("")){
                                        paymentgateway_fee=Double.parseDouble(result.optString("payment_gateway_fees"));
                                    }
                                    if(!result.optString("payment_gateway_percentage").equals("")){
                                        paymentgateway_per=Double.parseDouble(result.optString("payment_gateway_percentage"));
                                    }
                                }

                                Log.e("OrderNr", result.toString());

                            } catch (JSONException e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error is only printed; the stored number stays empty, so the
                        // next check in onResume, onCreateView or the proceed button asks again.
                        error.printStackTrace();
                    }
                }
        );
        //retry policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Access the RequestQueue through your singleton class.
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * A heuristic: a device without both a permanent menu key and a hardware back key is assumed
     * to show an on-screen navigation bar.
     */
    private boolean hasnavbar(){
        boolean hasnavbar = false;
        boolean hasMenuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        //
        if(!hasMenuKey && !hasBackKey) {
            // this device has a navigation bar
            hasnavbar = true;
        }
        return hasnavbar;
    }

    /**
     * ORs SYSTEM_UI_FLAG_LIGHT_STATUS_BAR into the view's flags and makes the status bar colour
     * fully transparent.
     */
    @TargetApi(23)
    public static void setLightStatusBar(Activity act, View view){
        // The runtime check is needed because @TargetApi only silences lint. Both the
        // light-status-bar flag and setStatusBarColor need API 23 here.
        if (Build.VERSION.SDK_INT >= 23) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            act.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Switches the window to fullscreen and slides in the red banner with the problem text. After
     * 3000 ms it slides the banner back out, hides it, and restores the layout flags and light
     * status bar.
     */
    public void showInternetAlert(){
        setLightStatusBar(getActivity(),getActivity().getWindow().getDecorView());
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        //
        uis_container.setVisibility(View.VISIBLE);
        uis_message.setText(R.string.txt_therewasaprb);
        uis_container.setBackgroundResource(R.color.light_red);
        //
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_actionbar_upwards_inverse);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // The handler is created inside an animation callback, so it binds to that
                // thread's looper, and the delayed slide-out runs there after 3000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation inverse = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_actionbar_upwards);
                        inverse.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The banner is hidden and the window flags restored only after
                                // the slide-out has finished, so it stays visible while it
                                // animates.
                                uis_container.setVisibility(View.GONE);
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                                MainActivity.setLightStatusBar(getActivity().getWindow().getDecorView(), getActivity());
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) { }
                        });
                        uis_container.startAnimation(inverse);
                    }
                }, 3000);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        uis_container.startAnimation(anim);
    }

    /**
     * Screenshots the whole container, shrinks it to a third and blurs it. blur then scales it by
     * a further 0.82. For example, 1080×1920 becomes 360×640 and then 295×525. The smaller image
     * makes the blur cheaper, and the view stretches it back to full size. The blurred image and
     * the dimmer then fade in over 350 ms.
     */
    private void doBluring(){
        initial_blur = getScreenshot();
        // Integer division truncates, so a width of 1081 also gives 360.
        initial_blur= Bitmap.createScaledBitmap(initial_blur, (initial_blur.getWidth()/3), (initial_blur.getHeight() / 3), false);
        initial_blur = blur(GarviRex.getContext(),initial_blur);
        blur_holder.setVisibility(View.VISIBLE);
        blur_holder.setImageBitmap(initial_blur);
        //
        Animation anim = new AlphaAnimation(0, 1);
        anim.setDuration(350);
        //
        mDimmer.setVisibility(View.VISIBLE);
        mDimmer.startAnimation(anim);
        blur_holder.startAnimation(anim);
    }
    /**
     * Fades the blur and the dimmer out over 350 ms. The bitmap is cleared and both views hidden
     * only in onAnimationEnd, so they stay visible during the fade.
     */
    private void removeBluring(){
        Animation anim = new AlphaAnimation(1, 0);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                blur_holder.setImageBitmap(null);
                mDimmer.setVisibility(View.GONE);
                blur_holder.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        mDimmer.startAnimation(anim);
        blur_holder.startAnimation(anim);
    }


    /**
     * Scales the input by BITMAP_SCALE and copies it into an output bitmap of the same size.
     * RenderScript's intrinsic Gaussian blur then runs with BLUR_RADIUS from the input allocation
     * into the output allocation. That result is copied back into outputBitmap.
     */
    private Bitmap blur(Context ctx, Bitmap image) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        RenderScript rs = RenderScript.create(ctx);
        // U8_4 is four unsigned bytes per pixel, the element the intrinsic blur uses for RGBA
        // bitmaps.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        android.support.v8.renderscript.Allocation tmpIn = android.support.v8.renderscript.Allocation.createFromBitmap(rs, inputBitmap);
        android.support.v8.renderscript.Allocation tmpOut = android.support.v8.renderscript.Allocation.createFromBitmap(rs, outputBitmap);
        // ScriptIntrinsicBlur takes a radius greater than 0 and at most 25; 12.2 is within that
        // range.
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);

        return outputBitmap;
    }

    /**
     * Returns the container's drawing-cache bitmap. The cache stays enabled afterward, and each
     * call rebuilds it before it is read.
     */
    private Bitmap getScreenshot() {
        this.mContainer.setDrawingCacheEnabled(true);
        this.mContainer.buildDrawingCache();
        return mContainer.getDrawingCache();
    }

}// end of class
