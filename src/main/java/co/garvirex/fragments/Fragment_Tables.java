/*
 * Shows a three-column grid of tables fetched for the "cpid" argument and lets the user reserve
 * one for a chosen number of minutes. onAttach builds the item listener before onCreateView hands
 * it to Adapter_Tables. onCreateView then starts getTables, whose Volley callback appends JSON
 * rows to mData and refreshes the adapter, or replaces the progress view with a hint. Tapping a
 * row opens a dialog whose three time options share the timerClicked and minutes fields with its
 * continue button, and dismissing the dialog fades the dimmer out and clears timerClicked. The
 * back button pops the fragment and restores light status bar icons.
 */
package co.garvirex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.R;
import co.garvirex.adapters.Adapter_Tables;
import co.garvirex.customviews.GarviRex_Progress;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Tables extends Fragment {

    /**
     * Kept from onCreateView so openTableDialog can inflate the dialog layout later.
     */
    LayoutInflater mInflater;
    View view;

    /**
     * Set in onAttach, which runs before onCreateView, so Adapter_Tables receives a built listener
     * rather than null.
     */
    OnTableListener mListener;

    RecyclerView mList;
    Adapter_Tables mAdap;
    /**
     * Rows of the grid, one JSONObject per table, given to Adapter_Tables; getTables only appends
     * to it and nothing here clears it.
     */
    ArrayList<JSONObject> mData;

    GarviRex_Progress mPrg;
    /**
     * Hidden until showHint replaces the progress view with a message.
     */
    TextView mHint;

    ImageView btn_back;
    /**
     * Overlay that fades in behind the table dialog and is faded out and set GONE when the dialog
     * is dismissed.
     */
    ImageView dimmer;
    ImageView statusbar;

    /**
     * True once a time option is tapped in the open dialog; reset on dismiss, so continue needs a
     * fresh choice on each opening.
     */
    boolean timerClicked = false;
    /**
     * Label text of the last tapped time option, used in the reservation toast; it is not cleared
     * on dismiss, so timerClicked is what guards its use.
     */
    String minutes;
    /**
     * Id sent with the table request; replaced by the "cpid" argument in onCreateView.
     */
    String cpid = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tables, null);
        mInflater = inflater;
        // Requires the fragment to be created with an arguments bundle; without one this line
        // throws, and a missing key gives null.
        cpid = getArguments().getString("cpid");
        // Records this screen in the shared MainActivity.UI_STATE; the back button writes
        // "mexpanded" on leaving.
        MainActivity.UI_STATE = "mtb";
        statusbar = (ImageView) view.findViewById(R.id.tb_statusbar);
        // Below API 23 the status bar icons cannot be darkened, so the strip gets a colored
        // background. From 23 on it is white, and setLightStatusBar switches to dark icons.
        if (Build.VERSION.SDK_INT < 23)
            statusbar.setBackgroundResource(R.color.prem_statusbar);
        else if (Build.VERSION.SDK_INT >= 23) {
            statusbar.setBackgroundResource(R.color.purewhite);
            setLightStatusBar(getActivity().getWindow().getDecorView(), getActivity());
        }
        mPrg = (GarviRex_Progress)view.findViewById(R.id.tb_prg);
        mHint = (TextView) view.findViewById(R.id.tb_hint);
        // The spinner runs until getTables gets an answer, which stops it either directly or
        // through showHint.
        mPrg.start();
        mData = new ArrayList<>();
        btn_back = (ImageView) view.findViewById(R.id.tb_backbtn);
        // The listener consumes every event by returning true: DOWN only bounces the button, and
        // UP leaves the screen.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Load the bounce animation
                        Animation animationbounce = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        // Use custom animation interpolator to achieve the bounce effect
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        animationbounce.setInterpolator(interpolator);
                        // Animate the button
                        btn_back.startAnimation(animationbounce);
                        break;
                    }
                    // UP arrives even if the finger slid off the button, so any press that ends on
                    // this view leaves the screen.
                    case MotionEvent.ACTION_UP:
                        MainActivity.UI_STATE = "mexpanded";
                        getFragmentManager().popBackStack();
                        // Undoes the dark status bar icons set in onCreateView, so the screen
                        // shown next gets light ones again.
                        setStatusbar();
                        // Lets the window lay out past the screen edges, under the system bars,
                        // for the screen shown next.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        break;
                }
                return true;
            }
        });
        dimmer = (ImageView) view.findViewById(R.id.tb_dimmer);
        mList = (RecyclerView) view.findViewById(R.id.tb_mainlist);
        // The grid's own size does not depend on its contents, so RecyclerView can skip resizing
        // itself on data changes.
        mList.setHasFixedSize(true);
        // Three tables per row.
        mList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mAdap = new Adapter_Tables(mData, mListener);
        mList.setAdapter(mAdap);
        // Started last, after the adapter is attached, so the response callback always has an
        // adapter to notify.
        getTables(cpid);
        return view;
    }

    /** Ends the loading with the hint given instead of tables. */
    private void showHint(int text) {
        mPrg.stop();
        mPrg.setVisibility(View.GONE);
        mHint.setVisibility(View.VISIBLE);
        mHint.setText(text);
    }

    private void getTables(String cpid) {
        // Fetches tables from URL_GET_TABLES formatted with 1 and cpid. Volley delivers both
        // callbacks on the main thread, so they touch views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, String.format(Utils.URL_GET_TABLES, 1, cpid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(response);
                    // Only a "response" of "1" counts as success; any other value, or a missing
                    // key, shows the no-tables hint.
                    if (obj.optString("response").equals("1")) {
                        JSONArray arr = obj.optJSONArray("data");
                        // A success with no "data" array also shows the no-tables hint. An empty
                        // array stops the spinner but adds no rows and shows no hint.
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // optJSONObject yields null for an entry that is not an object,
                                // and that null is added as a row as well.
                                JSONObject tb = arr.optJSONObject(i);
                                mData.add(tb);
                            }
                            mPrg.stop();
                            mPrg.setVisibility(View.GONE);
                        } else {
                            showHint(R.string.txt_notables);
                        }

                    } else {
                        showHint(R.string.txt_notables);
                    }
                    // Runs on every parsed response, so rows added in the loop appear at once.
                    mAdap.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors show a generic problem message instead of the grid.
                showHint(R.string.txt_therewasaprb);
            }
        });
        VolleyRequestQue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Clears only the light-status-bar bit, giving light icons again; the AND with the inverted
     * flag leaves every other system UI flag as it was.
     */
    private void setStatusbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int flags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * From API 23 on, sets dark status bar icons and a transparent bar color so the statusbar
     * ImageView in the layout shows through; earlier versions are left unchanged.
     */
    private void setLightStatusBar(View view, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every tapped table opens the same dialog; the item and position passed in are not used.
        mListener = new OnTableListener() {
            @Override
            public void onTableListener(JSONObject item, int position) {
                openTableDialog();
            }
        };
    }

    private void openTableDialog() {

        // The dimmer fades in over 350 ms, and the dialog appears above it.
        dimmer.setVisibility(View.VISIBLE);
        Animation animer = new AlphaAnimation(0.0f, 1.0f);
        animer.setDuration(350);
        dimmer.startAnimation(animer);

        // A fresh Dialog is built on each tap, so its listeners close over this call's views.
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_tabledialog, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        // The three time options act as a single choice: tapping one highlights it and resets the
        // other two.
        final TextView fifteen = (TextView) dialog.findViewById(R.id.tdialog_fifteen);
        final TextView thirty = (TextView) dialog.findViewById(R.id.tdialog_thirty);
        final TextView fortyfive = (TextView) dialog.findViewById(R.id.tdialog_fortyfive);

        final TextView btn_continue = (TextView) dialog.findViewById(R.id.tdialog_continuebtn);
        final TextView btn_cancel = (TextView) dialog.findViewById(R.id.tdialog_cancelbtn);
        btn_cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(btn_cancel);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Dismissing runs the OnDismissListener below, which also clears
                        // timerClicked.
                        builder.dismiss();
                        break;
                }
                return true;
            }
        });

        btn_continue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(btn_continue);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a time chosen in this opening of the dialog reserves the table.
                        if (timerClicked) {
                            // The chosen option's label text is shown as the minute count.
                            Utils.showToast("Your table is reserved, you should arrive after " + minutes + " minutes");
                            builder.dismiss();
                        }
                        break;
                }
                return true;
            }
        });

        fifteen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(fifteen);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Highlights this option with the timer background and white text, and
                        // returns the other two to a transparent background with black text.
                        fifteen.setBackgroundResource(R.drawable.ic_timer_av);
                        fifteen.setTextColor(getActivity().getResources().getColor(R.color.purewhite));
                        fortyfive.setBackgroundResource(R.color.transparent);
                        fortyfive.setTextColor(getActivity().getResources().getColor(R.color.pureblack));
                        thirty.setBackgroundResource(R.color.transparent);
                        thirty.setTextColor(getActivity().getResources().getColor(R.color.pureblack));
                        // The label is stored as shown, then used as the minutes in the continue
                        // toast.
                        minutes = fifteen.getText().toString();
                        timerClicked = true;
                        break;
                }
                return true;
            }
        });
        thirty.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(thirty);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Same selection steps as the first option, with the second one
                        // highlighted.
                        thirty.setBackgroundResource(R.drawable.ic_timer_av);
                        thirty.setTextColor(getActivity().getResources().getColor(R.color.purewhite));
                        fifteen.setBackgroundResource(R.color.transparent);
                        fifteen.setTextColor(getActivity().getResources().getColor(R.color.pureblack));
                        fortyfive.setBackgroundResource(R.color.transparent);
                        fortyfive.setTextColor(getActivity().getResources().getColor(R.color.pureblack));
                        minutes = thirty.getText().toString();
                        timerClicked = true;
                        break;
                }
                return true;
            }
        });
        fortyfive.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(fortyfive);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Same selection steps, with the third option highlighted.
                        fortyfive.setBackgroundResource(R.drawable.ic_timer_av);
                        fortyfive.setTextColor(getActivity().getResources().getColor(R.color.purewhite));
                        fifteen.setBackgroundResource(R.color.transparent);
                        fifteen.setTextColor(getActivity().getResources().getColor(R.color.pureblack));
                        thirty.setBackgroundResource(R.color.transparent);
                        thirty.setTextColor(getActivity().getResources().getColor(R.color.pureblack));
                        minutes = fortyfive.getText().toString();
                        timerClicked = true;
                        break;
                }
                return true;
            }
        });

        // Runs for any dismissal (cancel, continue, back press or a tap outside), so the dimmer
        // and timerClicked are reset in one place.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Animation hider = new AlphaAnimation(1.0f, 0.0f);
                hider.setDuration(350);
                hider.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set only after the 350 ms fade ends, so the overlay stays
                        // visible while it fades.
                        dimmer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                dimmer.startAnimation(hider);
                // Cleared at once rather than after the fade, so a dialog opened during the fade
                // starts with no choice.
                timerClicked = false;
            }
        });
        // The transparent window background lets the dialog layout's own shape show, and
        // TapDialogTheme supplies the window animations.
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * Plays button_bounce with the custom bounce interpolator on the given view, loading the
     * animation with GarviRex.getContext() rather than the activity.
     */
    private void BounceAnimate(View view) {
        Context context = GarviRex.getContext();// get the reference of Context
        // Load the bounce animation
        Animation animationbounce = AnimationUtils.loadAnimation(context, R.anim.button_bounce);
        // Use custom animation interpolator to achieve the bounce effect
        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
        animationbounce.setInterpolator(interpolator);
        // Animate the button
        view.startAnimation(animationbounce);
    }

    /**
     * Callback given to Adapter_Tables with the tapped row's JSON and its position.
     */
    public interface OnTableListener {
        void onTableListener(JSONObject item, int position);
    }
}
