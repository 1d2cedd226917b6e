/*
 * Shows a rating screen where dragging a custom rating view sets a score from 0.0 to 5.0 and, for
 * whole scores, a matching hint. Skip reopens MainActivity as a fresh task. Rate stores a
 * not-active status and then opens a dialog for an optional message. Done in that dialog calls
 * sendRating, which queues a Volley GET with the score, company id, user id and message, then
 * reopens MainActivity the same way without waiting for the reply. Each button bounces on touch
 * down and acts on touch up.
 */
package co.garvirex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.garvirex.customviews.MyCustomRatingView;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RateActivity extends Activity{

    /**
     * Root inflated in onCreate; every child view below is looked up inside it.
     */
    View view_rate;
    MyCustomRatingView rating_view;
    TextView btn_rate, btn_skip, txt_scorehint, txt_score;
    ImageView statusbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Inflated with no parent and kept in view_rate, so the lookups below can search it before
        // and after it becomes the content view.
        view_rate = getLayoutInflater().inflate(R.layout.view_rating, null);
        setContentView(view_rate);

        // Runs before the branch below, which on API 23 and later sets the light status bar flag
        // on the decor view.
        MainActivity.clearLightStatusBar(RateActivity.this, view_rate);
        /**
         * setup status bar
         */
        statusbar = (ImageView) findViewById(R.id.rt_statusbar);
        // The light status bar flag only exists from API 23. Older devices get a coloured strip.
        // Newer ones get a light gray strip with dark system icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            statusbar.setBackgroundResource(R.color.prem_statusbar);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // only for marshmallow and newer versions
            statusbar.setBackgroundResource(R.color.light_gray);
            setLightStatusBar(getWindow().getDecorView(), RateActivity.this);
        }

        // Lets the window draw under the status bar, so the rt_statusbar view fills that area.
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        rating_view = (MyCustomRatingView) view_rate.findViewById(R.id.payfrag_rating);
        txt_scorehint = (TextView) view_rate.findViewById(R.id.payfrag_ratehint);
        txt_score = (TextView) view_rate.findViewById(R.id.payfrag_score);
        btn_skip = (TextView) view_rate.findViewById(R.id.payfrag_skipbtn);
        btn_rate = (TextView) view_rate.findViewById(R.id.payfrag_ratebtn);

        // bounce view onFocused
        btn_skip.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so the view's own click handling never
                // runs. ACTION_DOWN plays the bounce, ACTION_UP performs the action, and MOVE and
                // CANCEL do nothing.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // animation
                        final Animation myAnim = AnimationUtils.loadAnimation(RateActivity.this, R.anim.button_bounce);

                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        myAnim.setInterpolator(interpolator);

                        btn_skip.startAnimation(myAnim);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:
                        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                        // Back from MainActivity does not return to this screen.
                        Intent in = new Intent(RateActivity.this, MainActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                        finish();
                        break;
                }
                return true;
            }
        });

        // bounce view onFocused
        btn_rate.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // animation
                        final Animation myAnim = AnimationUtils.loadAnimation(RateActivity.this, R.anim.button_bounce);

                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        myAnim.setInterpolator(interpolator);

                        btn_rate.startAnimation(myAnim);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:

                        // Written before the dialog opens, so the status stays not active even if
                        // the dialog is then cancelled.
                        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_NOT_ACTIVE);


                        // The score is sent exactly as displayed, for example "4.0".
                        String score = txt_score.getText().toString();
                        String cpid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_ID);
                        String userid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_USER_ID);

                        // Passes the application context, which the dialog uses for the keyboard
                        // service and for loading animations; the Dialog itself is built on this
                        // activity.
                        openSimpleDialog(getApplicationContext(), getString(R.string.txt_leaveamsghint), getString(R.string.btn_cancel), getString(R.string.txt_ratebtn), score, cpid, userid);
                        break;
                }
                return true;
            }
        });

        rating_view.setOnRateChangeListener(new MyCustomRatingView.OnRateChangeListener() {
            @Override
            public void onChanged(float ratio) {
                // Scales the ratio by 5 and keeps one decimal. For example, ratio 0.5 gives 2.5,
                // shown as "2.5" with a point in every locale, as the hints below and the server
                // read it.
                DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                txt_score.setText(df.format(5*ratio));

                // Each test compares the exact text, so at most one branch matches. Only whole
                // scores have a hint: ratio 0.8 gives "4.0" and the very-good hint, while a value
                // such as "3.5" leaves the hint from the last whole score.
                if(txt_score.getText().toString().equals("5.0")){
                    txt_scorehint.setText(R.string.txt_pamazing);
                }

                if(txt_score.getText().toString().equals("4.0")){
                    txt_scorehint.setText(R.string.txt_pvgood);
                }

                if(txt_score.getText().toString().equals("3.0")){
                    txt_scorehint.setText(R.string.txt_pgood);
                }

                if(txt_score.getText().toString().equals("2.0")){
                    txt_scorehint.setText(R.string.txt_ppoor);
                }else if(txt_score.getText().toString().equals("1.0")){
                    txt_scorehint.setText(R.string.txt_pbad);
                }

                if(txt_score.getText().toString().equals("0.0")){
                    txt_scorehint.setText(R.string.txt_pvbad);
                }

            }
        });
    }

    /**
     * Interpolates one colour channel and rounds half up: color1 100, color2 200 and ratio 0.25
     * give 100 + (int)(25 + 0.5) = 125.
     */
    private int computeChannel(int color1, int color2, float ratio) {
        return color1 + (int)((color2 - color1) * ratio + 0.5);
    }

    /**
     * ORs in the light flag so the view's other system UI flags are kept, and makes the status bar
     * colour transparent so the layout's own strip shows through. The inner version check repeats
     * the caller's, so this can be called at any API level.
     */
    private void setLightStatusBar(View view, Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);

        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a dialog with no title, a message field and two buttons. The score, company id and
     * user id are only passed on to sendRating when Done is released.
     */
    public void openSimpleDialog(final Context context, String txt_title, String txt_cancelbtn, String txt_donebtn, final String score, final String cpid, final String userid) {

        final Dialog builder = new Dialog(this);
        View dialog = getLayoutInflater().inflate(R.layout.util_alertdialog_ratingbox, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        /**
         * Initialisation of views
         * */
        final TextView title = (TextView)dialog.findViewById(R.id.ratingboxdialog_title);
        final EditText field_message = (EditText)dialog.findViewById(R.id.ratingboxdialog_message);
        final TextView btn_cancel = (TextView)dialog.findViewById(R.id.ratingboxdialog_cancel);
        final TextView btn_done = (TextView)dialog.findViewById(R.id.ratingboxdialog_donebtn);

        /**
         * Setting views's entry text.
         * */
        title.setText(txt_title);
        btn_cancel.setText(txt_cancelbtn);
        btn_done.setText(txt_donebtn);

        /**
         * Force keyboard to show
         * */

        InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard as the dialog appears; the Done handler toggles it again
        // before dismissing.
        m.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


        /**
         * Setting on touch listener of 'cancel' button._
         * */
        btn_cancel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // animation
                        final Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.button_bounce);

                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        myAnim.setInterpolator(interpolator);

                        btn_cancel.startAnimation(myAnim);

                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:

                        // Cancelled action
                        builder.dismiss();

                        break;
                }
                return true;
            }
        });

        /**
         * Setting on touch listener of 'Done' button._
         * */    btn_done.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // animation
                        final Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.button_bounce);

                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        myAnim.setInterpolator(interpolator);

                        btn_done.startAnimation(myAnim);

                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:

                        // Focus is cleared before the message text is read and sent.
                        field_message.clearFocus();


                        // sendRating also calls finish() on this activity, so the dismiss below
                        // runs while the activity is finishing.
                        sendRating(score, cpid, userid, field_message.getText().toString());

                        /**
                         * Toggle the soft keyboard before closing the dialog
                         * */
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput flips the current keyboard state, here closing the
                        // keyboard opened by the SHOW_FORCED call.
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        builder.dismiss();
                        break;
                }
                return true;
            }
        });

        /**
         * Setup transparent dialog window
         * */
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Window animation style for the dialog, set before show().
        builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
        builder.show();
    }

    /**
     * Builds the rating URL, queues a GET on the shared Volley queue and at once reopens
     * MainActivity. The reply is only logged and never reaches the UI.
     */
    private void sendRating(String score, String cpid, String userid, String message){

        String url = "";
        try {
            // Score and message are URL-encoded as UTF-8, so a message "ok & fine" becomes
            // "ok+%26+fine". cpid and userid go in exactly as stored.
            url = String.format(Utils.URL_RATE_COMPANY, "1", cpid, userid, URLEncoder.encode(score, "UTF-8"), URLEncoder.encode(message, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("url", url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("ratingdata", response);

                        try {
                            JSONObject obj = new JSONObject(response);
                            Log.e("Rating JSONObj", obj.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                    }
                });
        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(
                        10),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Queued through the application context, so the request outlives this activity, which
        // finishes just below. The policy above allows one attempt with a 10-second timeout and
        // zero retries.
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);

        // Navigation happens straight after queuing and does not depend on the response or on an
        // error.
        Intent in = new Intent(RateActivity.this, MainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }
}
