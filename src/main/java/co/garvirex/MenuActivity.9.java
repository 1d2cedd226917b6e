package co.garvirex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import co.garvirex.customviews.SlidingUpPanelLayout;
import co.garvirex.fragments.Fragment_AddCard;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.MyScanView;
import co.garvirex.items.Utils;
import com.google.cloud.translate.Detection;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuActivity extends FragmentActivity {
    /**
     * UI COMPONENTS FOR BOTTOM DIALOG
     **/
    RelativeLayout helper_bottomdialog, helper_bsimplecontainer, bsimple_container;
    TextView mLoadingMessage, mLoadingTitle, bsimple_btn, bsimple_btn_cancel;
    MyScanView bsimple_loading;
    public static SlidingUpPanelLayout mLayout;
    static View receiptdrag;
    ImageView viewdialog_image, view_bottombghelper;
    ImageView blur_bottom_holder;
    /**
     * ONLY FOR BOTTOM DIALOG
     **/
    static Bitmap initial_blur;
    View view_bottomloading;
    ImageView mDimmer;

    String launch_type_forcard = "";

    static String translated = "";

    /**
     * The preference values are read when the task is constructed, before execution starts.
     */
    private class doDeliveryOrder extends AsyncTask<String, String, String> {
        String imei = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID);
        String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
        String cpid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_ID);
        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_DELIVERY_UNIQUEID);
        /**
         * Check before hand if it can proceed to order placement!
         **/
        public boolean canprocedd = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ordercanclick = false;
            slideorder_orderbtn.setText(R.string.txt_loading);
            slideorder_orderloading.setVisibility(View.VISIBLE);

            // Set before the dialog so that the add-card screen, if opened from it, receives
            // "menu_del".
            launch_type_forcard = "menu_del";

            showBottomDialog(getString(R.string.txt_loadingtitletitle), getString(R.string.loadingtitle), R.drawable.ic_transaction_e, false, 4, 1);

            // Payment goes ahead only when a card list has been loaded. Otherwise the dialog
            // switches to the no-card message with the add-card button (res 2).
            if (mCardsArray != null) {
                canprocedd = true;
            } else {
                updateBottomDialog(getString(R.string.txt_nocardtitle),
                        getString(R.string.txt_nocardtxt), R.drawable.ic_transaction_nf,
                        false, 2, 1);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            if (canprocedd) {
                // Payment call with type 2. doPreOrder uses 1. The total is passed as text, for
                // example 12.5 becomes "12.5".
                ExecutePayment(imei, ordernr, cpid, String.valueOf(mtotal), currency, 2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Sets the bottom helper to 50sdp high.
     */
    private void showBottomNavHelper(Context context) {
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) helper_bottomdialog.getLayoutParams();
        mParams.height = (int) context.getResources().getDimension(R.dimen._50sdp);
        helper_bottomdialog.setLayoutParams(mParams);
    }

    /**
     * res 2 opens the tall (190sdp) layout with add-card and cancel buttons and stays open. res 4
     * keeps the current loading state. Any other res uses the short (160sdp) layout and slides
     * away after 1500 ms. Only then, if canproceed is set, type 1 runs uploadPreOrder and type 2
     * runs uploadDeliveryOrder.
     */
    private void updateBottomDialog(String title, String message, int imgresource, boolean canproceed, int res, final int type) {

        viewdialog_image.setImageResource(imgresource);
        viewdialog_image.setAlpha(1.0f);

        bsimple_loading.setVisibility(View.GONE);

        mLoadingMessage.setText(message);
        mLoadingTitle.setText(title);

        if (res == 2) {
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bsimple_container.getLayoutParams();
            mParams.height = (int) getApplicationContext().getResources().getDimension(R.dimen._190sdp);
            bsimple_container.setLayoutParams(mParams);

            bsimple_btn.setVisibility(View.VISIBLE);
            helper_bsimplecontainer.setVisibility(View.VISIBLE);
            bsimple_btn_cancel.setVisibility(View.VISIBLE);
            bsimple_btn_cancel.setText(getString(R.string.txt_cancelbtn));
            bsimple_btn.setText(getString(R.string.txt_addcardonlybtn));

            // Returning true consumes every event, so only these handlers react. The bounce runs
            // on press and the action runs on release.
            bsimple_btn_cancel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION BUTTON DOWN
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            anim.setInterpolator(interpolator);

                            bsimple_btn_cancel.startAnimation(anim);
                            break;
                        case MotionEvent.ACTION_UP:

                            removeBottomBluring();
                            UI_STATE = "";
                            // Resets UI_STATE and the window layout flag so the screen leaves the
                            // open-dialog state.
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                            hideBottomDialog();
                            break;
                    }
                    return true;
                }
            });

            bsimple_btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION BUTTON DOWN
                            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                            MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                            anim.setInterpolator(interpolator);

                            bsimple_btn.startAnimation(anim);
                            break;
                        case MotionEvent.ACTION_UP:
                            /**
                             * CLEAR THE STURFF
                             **/

                            mLayout.setTouchEnabled(false);

                            final RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bsimple_container.getLayoutParams();
                            mParams.height = (int) getApplicationContext().getResources().getDimension(R.dimen._160sdp);
                            bsimple_container.setLayoutParams(mParams);

                            bsimple_btn.setVisibility(View.GONE);
                            bsimple_btn_cancel.setVisibility(View.GONE);
                            helper_bsimplecontainer.setVisibility(View.GONE);
                            showBottomDialog(getString(R.string.txt_loadingtitletitle), getString(R.string.loadingtitle), R.drawable.ic_transaction_e, false, 4, 1);


                            // After 500 ms the add-card screen opens. Its "type" argument is the
                            // launch_type_forcard value set by the order task that opened the
                            // dialog, or "" when it is null. The dialog is then shown again with
                            // res 2, which sets these listeners up once more and passes type
                            // through.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Fragment_AddCard frag = new Fragment_AddCard();

                                    Bundle bnd = new Bundle();

                                    if (launch_type_forcard != null) {
                                        bnd.putString("type", launch_type_forcard);
                                    } else {
                                        bnd.putString("type", "");
                                    }

                                    frag.setArguments(bnd);

                                    getSupportFragmentManager().beginTransaction().add(R.id.slide_fragcontainer, frag).addToBackStack(null).commit();
                                    updateBottomDialog(getString(R.string.txt_insufficientfundstitle),
                                            getString(R.string.txt_insufficienttxt),
                                            R.drawable.ic_transaction_nf,
                                            false, 2, type);

                                }
                            }, 500);

                            break;
                    }
                    return true;
                }
            });

        } else {
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bsimple_container.getLayoutParams();
            mParams.height = (int) getApplicationContext().getResources().getDimension(R.dimen._160sdp);
            bsimple_container.setLayoutParams(mParams);

            bsimple_btn.setVisibility(View.GONE);
            helper_bsimplecontainer.setVisibility(View.GONE);
            bsimple_btn_cancel.setVisibility(View.GONE);

        }

        if (res != 2) {
            if (res != 4) {
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeBottomBluring();

                        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                view_bottomloading.setVisibility(View.GONE);
                                mDimmer.setVisibility(View.GONE);

                                mLayout.setTouchEnabled(true);
                                if (bsimple_btn != null) {
                                    bsimple_btn.setVisibility(View.GONE);
                                }

                                // Uploads run only after the dialog has fully slid away and panel
                                // touch is back on.
                                if (canproceed) {
                                    if (type == 1) {
                                        uploadPreOrder();
                                    } else if (type == 2) {
                                        uploadDeliveryOrder();
                                    }
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        AlphaAnimation alp = new AlphaAnimation(1.0f, 0.0f);
                        // fillAfter holds the dimmer at full transparency after the fade, so it
                        // does not flash back before it is hidden.
                        alp.setFillAfter(true);
                        alp.setDuration(350);

                        view_bottomloading.startAnimation(anim);
                        mDimmer.startAnimation(alp);
                    }
                }, 1500);
            }
        }
    }

    /**
     * Slides the dialog out and, once the slide ends, restores the collapsed 160sdp layout with no
     * buttons and re-enables panel touch.
     */
    private void hideBottomDialog() {
        Animation animer = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
        animer.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_bottomloading.setVisibility(View.GONE);
                mDimmer.setVisibility(View.GONE);

                RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) bsimple_container.getLayoutParams();
                mParams.height = (int) getResources().getDimension(R.dimen._160sdp);
                bsimple_container.setLayoutParams(mParams);

                bsimple_btn.setVisibility(View.GONE);
                helper_bsimplecontainer.setVisibility(View.GONE);
                bsimple_btn_cancel.setVisibility(View.GONE);

                mLayout.setTouchEnabled(true);
                if (bsimple_btn != null) {
                    bsimple_btn.setVisibility(View.GONE);
                    helper_bsimplecontainer.setVisibility(View.GONE);
                    bsimple_btn_cancel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation alp = new AlphaAnimation(1.0f, 0.0f);
        alp.setFillAfter(true);
        alp.setDuration(350);

        view_bottomloading.startAnimation(animer);
        mDimmer.startAnimation(alp);
    }

    /**
     * Marks the bottom dialog as open and blurs the area behind it. ordernow and delivery must not
     * be null here.
     */
    private void showBottomDialog(String title, String message, int imgresource, boolean canproceed, int res, int type) {
        if (ordernow.equals("ordernow") || delivery.equals("delivery")) {
            slideorder_orderbtn.setText(R.string.txt_payandorde);
        }
        UI_STATE = "mMenuBottomopen";
        view_bottomloading.setVisibility(View.VISIBLE);
        // An empty click listener makes the background clickable, so taps land on it and not on
        // the views beneath the dialog.
        view_bottombghelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        mLayout.setTouchEnabled(false);

        if (hasNavBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }

        // res 4 means loading: the icon is made transparent and the scan animation shows in its
        // place.
        if (res != 4) {
            viewdialog_image.setImageResource(imgresource);
            viewdialog_image.setAlpha(1.0f);
            bsimple_loading.setVisibility(View.GONE);

        } else {
            viewdialog_image.setAlpha(0.0f);
            bsimple_loading.setVisibility(View.VISIBLE);
        }

        mLoadingMessage.setText(message);
        mLoadingTitle.setText(title);
        doBottomBluring();
    }

    private void doBottomBluring() {
        initial_blur = getBottomScreenshot();
        // Halves the screenshot in each dimension before blurring. Example: 1080x600 becomes
        // 540x300, a quarter of the pixels.
        initial_blur = Bitmap.createScaledBitmap(initial_blur, initial_blur.getWidth() / 2, initial_blur.getHeight() / 2, false);
        initial_blur = blur(GarviRex.getContext(), initial_blur);

        blur_bottom_holder.setVisibility(View.VISIBLE);
        mDimmer.setVisibility(View.VISIBLE);

        blur_bottom_holder.setImageBitmap(initial_blur);

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(350);

        // Both views start the same animation instance, so the dimmer and the blur fade in
        // together over 350 ms.
        mDimmer.startAnimation(anim);
        blur_bottom_holder.startAnimation(anim);
    }

    private void removeBottomBluring() {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The blurred bitmap is cleared only when the fade-out ends, so it stays visible while
            // it fades.
            @Override
            public void onAnimationEnd(Animation animation) {
                blur_bottom_holder.setImageBitmap(null);
                mDimmer.setVisibility(View.GONE);
                blur_bottom_holder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mDimmer.startAnimation(anim);
        blur_bottom_holder.startAnimation(anim);
    }

    /**
     * Returns the view's own drawing cache, and leaves caching enabled afterwards. doBottomBluring
     * scales it into a separate bitmap before blurring.
     */
    private Bitmap getBottomScreenshot() {
        receiptdrag.setDrawingCacheEnabled(true);
        receiptdrag.buildDrawingCache();
        Bitmap b = receiptdrag.getDrawingCache();

        return b;
    }

    /**
     * Rounds to the given number of decimal places by scaling up, rounding to a whole number and
     * scaling back. Example: round(12.3456, 2) uses factor 100, so 1234.56 rounds to 1235 and the
     * result is 12.35. A negative places makes the factor 0, which gives NaN. Above 18 places the
     * factor no longer fits in a long.
     */
    public static double round(double value, int places) {
        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);
        return (double) tmp / factor;

    }

    /**
     * Same flow as doDeliveryOrder, but it uses the pre-order id, tags the add-card screen
     * "menu_pre", disables the order button and pays with type 1.
     */
    public class doPreOrder extends AsyncTask<String, String, String> {
        String imei = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID);
        String currency = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_CURRENCY);
        String cpid = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_COMPANY_ID);
        String ordernr = Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID);
        public boolean canprocedd = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ordercanclick = false;

            slideorder_orderbtn.setText(R.string.txt_loading);
            slideorder_orderbtn.setEnabled(false);
            slideorder_orderloading.setVisibility(View.VISIBLE);

            launch_type_forcard = "menu_pre";


            showBottomDialog(getString(R.string.txt_loadingtitletitle), getString(R.string.loadingtitle), R.drawable.ic_transaction_e, false, 4, 1);

            if (mCardsArray != null) {
                canprocedd = true;
            } else {
                updateBottomDialog(getString(R.string.txt_nocardtitle),
                        getString(R.string.txt_insufficienttxt), R.drawable.ic_transaction_nf,
                        false, 2, 1);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            if (canprocedd) {
                ExecutePayment(imei, ordernr, cpid, String.valueOf(mtotal), currency, 1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * CALLBACKS.
     **/
    public interface OnListCustomizableListener {
        void onListCustomizableListener(JSONObject selected);
    }

    public interface OnListOptionsListener {
        void onListOptionsListener(JSONObject selected);
    }

    public interface OnListOptionsMultiListener {
        void onListOptionsMultiListener(JSONObject selected, int position);
    }

    public interface OrderDialogListener {
        void onListOrderDialogListener(int type);
    }

    /**
     * Being static, it holds no reference to the activity, only the context and view passed in.
     */
    private static class doTranslation extends AsyncTask<String, String, String> {

        TextView viewer;
        Context mctx;
        String remaining;

        protected doTranslation(Context ctx, TextView view, String remaining) {
            viewer = view;
            mctx = ctx;
            this.remaining = remaining;
        }

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         */
        protected String doInBackground(String... strings) {
            String input = strings[0];

            Translate translate = TranslateOptions.newBuilder().setApiKey("YOUR_API_KEY")
                    .build().getService();
            Detection detection = translate.detect(input);
            String detectedLanguage = detection.getLanguage();

            Log.e("translate input", input);

            // When no language is detected, the app's own locale is assumed as the source.
            if (detectedLanguage == null || detectedLanguage.equals("")) {
                Locale current = mctx.getResources().getConfiguration().locale;
                detectedLanguage = current.getLanguage();

            }

            // Text already in the system language is passed through unchanged. Blank text in
            // another language is not translated, and the shared static result keeps whatever an
            // earlier task left in it.
            if (detectedLanguage.equals(Resources.getSystem().getConfiguration().locale.getLanguage())) {
                translated = input;
            } else {
                if (!input.trim().equals("")) {
                    Translate.TranslateOption[] options = new Translate.TranslateOption[2];
                    options[0] = Translate.TranslateOption.sourceLanguage(detectedLanguage);
                    options[1] = Translate.TranslateOption.targetLanguage(Resources.getSystem().getConfiguration().locale.getLanguage());

                    Translation translation = translate.translate(input, options);
                    translated = translation.getTranslatedText();
                }
            }
            return translated;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Any non-empty result replaces the view text, prefixed with remaining.
            if (!s.equals("") || s.equals(" ")) {
                viewer.setText(remaining + s);
            }
        }

    }

    /**
     * Loads category items off the UI thread.
     */
    private class getItemsAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            getCategoryItems();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * These statics are shared by every instance of the activity.
     */
    static String add = "";
    public static String UI_STATE = "";

    static TextView slideorder_orderbtn;
    static MyScanView slideorder_orderloading;
    static boolean ordercanclick = true;

    /**
     * Locks the order button and shows loading before the upload starts, so it cannot be pressed
     * twice.
     */
    class doUploadingOrder extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ordercanclick = false;
            slideorder_orderbtn.setText(R.string.txt_loading);
            slideorder_orderloading.setVisibility(View.VISIBLE);
            slideorder_orderbtn.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            uploadOrder();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    private static Double mtotal = 0.00;
    public static String delivery = "";
    public static String ordernow = "";

    JSONArray mCardsArray;

}
