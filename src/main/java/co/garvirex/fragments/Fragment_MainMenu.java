/*
 * Runs a screen with a two-page vertical pager, a capture button that opens a photo edit overlay,
 * a share sheet, and a slide-in connectivity banner. The pager's pages are empty fragments: the
 * pager only tracks the swipe, and its scroll offset fades two overlay images through alphancy.
 * onCreate wires the views and listeners and builds one broadcast receiver. onResume checks the
 * session over HTTP and registers that receiver, and onPause unregisters it, so order, bill and
 * connectivity events are handled only while the screen is resumed. The static views and flags let
 * static methods work without an instance, but only after onCreate has assigned them. UI_STATE
 * records which screen is open and decides what onBackPressed does.
 */
package co.garvirex.fragments;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.R;
import co.garvirex.adapters.VerticalViewPager;
import co.garvirex.customviews.MyCustomRatingView;
import co.garvirex.items.KeyboardUtil;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResourceType,SuspiciousNameCombination,ResultOfMethodCallIgnored")
public class Fragment_MainMenu extends FragmentActivity {
    /**
     * Root of the layout inflated in onCreate. It is static, so it points at the tree of whichever
     * instance ran onCreate last.
     */
    public static View view;
    /**
     * Set by the receiver on every connectivity broadcast, together with
     * Fragment_MainMenu_Down.internet_available.
     */
    public static boolean internet_available;

    /**
     * view_rate is assigned and attached to mContainer only by addRateView.
     */
    View view_bottomdialog, view_rate;
    private View view_sharedialog;

    /**
     * onPause cancels mTimer if it is non-null and stores current_timer under
     * Utils.VAR_NOTIF_TIMER.
     */
    public static CountDownTimer mTimer;
    public static int current_timer;
    /**
     * Screen state string. The pager sets "mcamerao" or "mmenu", and showEditView sets "meditpic".
     * onBackPressed also reads "cbxopen", "msettings", "mabout", "mpaymentme" and "maddcard", and
     * steps back through those states.
     */
    private static String UI_STATE;
    public static boolean isRunning;
    /**
     * Both overlays get the same alpha from alphancy. Only dark_holder is shown or hidden by
     * doBluring and removeBluring.
     */
    public static ImageView dark_holder;
    public static ImageView mImg_blurholder;

    String timer;
    public static ImageView img_displayer;
    LinearLayout mContainer;
    RelativeLayout mPaybillbtn;
    RelativeLayout mRequestbtn;
    RelativeLayout mOrdebtn;
    RelativeLayout edit_filterbtn, edit_mapbtn, edit_textbtn;
    TextView btn_rate, btn_skip;
    MyCustomRatingView rating_view;
    TextView txt_score;
    /**
     * Last page reported by onPageSelected: 0 is the camera page and 1 is the menu page.
     * onPageScrolled uses it to choose which fade rule applies.
     */
    int current_pos;
    String intent_type = "";
    VerticalViewPager mPager;
    ImageView black_holder;
    /**
     * Written by storeImage. The share methods read its path, so they depend on a successful
     * storeImage before them.
     */
    File mPhotoFile;
    private String mCurrentPhotoPath;
    ImageView cam_capturebtn;
    boolean isThis = false;
    RelativeLayout container_edit, edit_container;
    ImageView edit_imgholder;
    TextView edit_sharebtn;
    /**
     * One bounce animation shared by the capture, filter, text and share buttons. Starting it on a
     * second view moves it off the first.
     */
    Animation anim;
    Handler mPaymentHandler;
    Runnable mPaymentRunnable;

    /**
     * Banner views driven by the static showInternetAlert.
     */
    static RelativeLayout uis_container;
    static TextView uis_message;

    /**
     * Built in onCreate, registered for four actions in onResume, and removed in onPause.
     */
    private BroadcastReceiver mActivityReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent so that it can be handed to setContentView as the whole content.
        view = getLayoutInflater().inflate(R.layout.fragment_mainmenu, null);
        view_bottomdialog = getLayoutInflater().inflate(R.layout.util_bottomdialog_loading, null);
        // The share sheet is part of the main layout. It is opened and closed only by changing its
        // visibility and running animations.
        view_sharedialog = view.findViewById(R.id.view_bottomshare);
        isThis = true;
        setContentView(view);
        setStatusBar();
        // Applied on every API level, while setStatusBar below adds the same flag only from
        // Lollipop up.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        anim = AnimationUtils
                .loadAnimation(this, R.anim.scale_bounce);
        // The interpolator is set in code, so it replaces any interpolator the animation resource
        // declares.
        anim.setInterpolator(new MyCustomBounceInterpolator());

        mContainer = (LinearLayout) view.findViewById(R.id.mainmenu_container);
        mPager = (VerticalViewPager) view.findViewById(R.id.main_mainpager);
        // Two empty pages; see VerticalAdap.
        VerticalAdap mAdap = new VerticalAdap(getSupportFragmentManager());
        mPager.setAdapter(mAdap);
        dark_holder = (ImageView) view.findViewById(R.id.main_darkholder);
        black_holder = (ImageView) view.findViewById(R.id.main_blackholder);
        mImg_blurholder = (ImageView) view.findViewById(R.id.main_imgblur);
        container_edit = (RelativeLayout) view.findViewById(R.id.main_editview);
        edit_container = (RelativeLayout) view.findViewById(R.id.main_editview);
        edit_imgholder = (ImageView) view.findViewById(R.id.main_imgholder);
        edit_filterbtn = (RelativeLayout) view.findViewById(R.id.main_filternbtn);
        edit_mapbtn = (RelativeLayout) view.findViewById(R.id.main_mapbtn);
        edit_textbtn = (RelativeLayout) view.findViewById(R.id.main_textbtn);
        edit_sharebtn = (TextView) view.findViewById(R.id.main_sharebtn);
        cam_capturebtn = (ImageView) view.findViewById(R.id.main_capturebtn);
        uis_container = (RelativeLayout)view.findViewById(R.id.uis_container);
        uis_message = (TextView)view.findViewById(R.id.uis_message);

        // can_scroll_vertical is static, since the code also reads it through the class. This
        // write therefore affects every VerticalViewPager, and showEditView, addRateView and
        // checkSession change the same flag.
        mPager.can_scroll_vertical = false;
        // Press plays the bounce. Release waits 500 ms, letting the bounce show, and then opens
        // the edit view. Returning true claims the whole gesture, so the view gets ACTION_UP and
        // no click listener runs.
        cam_capturebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cam_capturebtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A Handler built here on the main thread posts to the main looper, so
                        // showEditView runs on the UI thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showEditView();
                            }
                        }, 500);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // The filter, map and text buttons only play the bounce. They consume the touch and
        // trigger no action.
        edit_filterbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        edit_filterbtn.startAnimation(anim);
                        break;
                }
                return true;
            }
        });

        edit_mapbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // This listener loads a new animation on each press, which hides the
                        // shared field of the same name.
                        final Animation anim = AnimationUtils
                                .loadAnimation(getApplicationContext(), R.anim.scale_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        edit_mapbtn.startAnimation(anim);
                        break;
                }
                return true;
            }
        });

        edit_textbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        edit_textbtn.startAnimation(anim);
                        break;
                }
                return true;
            }
        });

        // Release renders the edited image to a file and opens the share sheet; see
        // showShareDialog.
        edit_sharebtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        edit_sharebtn.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        showShareDialog();
                        break;
                }
                return true;
            }
        });

        // Makes the dark overlay visible from the start. Its opacity then follows the pager
        // through alphancy.
        doBluring();

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager offsets run from 0 up to, but not including, 1. On the menu page an
                // offset above 0.1 becomes the alpha directly (0.4 gives 0.4). A nonzero offset
                // below 0.1 snaps the alpha to 0 (0.05 gives 0), so a small drag leaves the
                // overlays hidden.
                if (current_pos == 1) {
                    if (positionOffset > .1f) {
                        alphancy(positionOffset);
                    }
                    if (positionOffset < .1f && positionOffset != 0) {
                        alphancy(0);
                    }
                } else {
                    // On the camera page an offset below 0.9 is used as is (0.3 gives 0.3), and
                    // exactly 0.9 gives 1. An offset above 0.9, such as 0.95, leaves the last
                    // alpha in place.
                    if (positionOffset < .9f) {
                        alphancy(positionOffset);
                    } else if (positionOffset == .9f) {
                        alphancy(1);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                current_pos = position;
                // The capture button is shown only on page 0. Any other page counts as the menu.
                if (current_pos == 0) {
                    UI_STATE = "mcamerao";
                    cam_capturebtn.setVisibility(View.VISIBLE);
                } else {
                    UI_STATE = "mmenu";
                    cam_capturebtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // After the pager settles on the menu page, fullscreen is cleared while layout
                // under the system bars is kept.
                if (current_pos == 1 && state == ViewPager.SCROLL_STATE_IDLE) {
                    Fragment_MainMenu.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    Fragment_MainMenu.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }
        });

        // The screen opens on the menu page. The capture button is hidden here as well, so the
        // opening state matches the menu page.
        mPager.setCurrentItem(1);
        cam_capturebtn.setVisibility(View.GONE);

        mActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Order event: stores "rqsbill" under the order key and sets
                // Fragment_MainMenu_Down.orderConfirmed. A non-empty "timer" extra must be a whole
                // number of minutes, because parseInt throws on anything else. For example, "15"
                // becomes 900 seconds, passed as the second argument to doTimer, with "0" as the
                // first.
                if (intent.getAction().equals("AAaCcNonJb")) {
                    Utils.storeInPref(GarviRex.getContext(), "AAabNboJb", "rqsbill");
                    Fragment_MainMenu_Down.orderConfirmed = true;

                    clearNotifications(GarviRex.getContext());
                    if (intent.getStringExtra("timer") != null && !intent.getStringExtra("timer").equals("")) {
                        timer = intent.getStringExtra("timer");
                        int minstosec = Integer.parseInt(timer) * 60;
                        String s = String.valueOf(minstosec);
                        Log.e("main timer", timer);
                        Fragment_MainMenu_Down.doTimer("0", s);
                    }
                } else if (intent.getAction().equals("AAaCrNboJb")) {
                    clearNotifications(GarviRex.getContext());
                } else if (intent.getAction().equals("AAaVrNboJb")) {
                    clearNotifications(GarviRex.getContext());
                    Utils.storeInPref(GarviRex.getContext(), "AAabNboJb", "");
                    Utils.storeInPref(GarviRex.getContext(), "AAaLncJb", "");
                    Utils.storeInPref(GarviRex.getContext(), "AAaNecJb", "");
                    if (Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_PLACE_TYPE)
                            .equals(Utils.VAL_MY_PLACE_RES)) {
                        Intent i = new Intent(Fragment_MainMenu.this, Fragment_Payment.class);
                        i.putExtra("grp", "0");
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(Fragment_MainMenu.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                } else if (intent.getAction().equals(Utils.VAR_INTERNET_STATE)) {
                    // The "action" extra must be present, because equals is called on it. Only
                    // VAL_INTERNET_STATE_NOTACTIVE counts as offline, and any other value is
                    // treated as online.
                    String state = intent.getStringExtra("action");
                    if (state.equals(Utils.VAL_INTERNET_STATE_NOTACTIVE)) {
                        Fragment_MainMenu_Down.internet_available = false;
                        internet_available = false;
                        showInternetAlert(false);
                        Log.e("state", "there is not internet");
                    } else {
                        Fragment_MainMenu_Down.internet_available = true;
                        internet_available = true;
                        showInternetAlert(true);
                        Log.e("state", "there is internet");
                    }
                }
            }
        };

        // Sets orderConfirmed from the stored preference before any broadcast or session reply can
        // change it.
        checkOrderConfirmation();
    }

    /**
     * Colours the banner green or red and sets its text, then slides it in. Three seconds after
     * the slide-in ends, it slides it out and sets it GONE at the end. The static views must
     * already be assigned by onCreate, or this throws.
     */
    public static void showInternetAlert(boolean isInternet){
        uis_container.setVisibility(View.VISIBLE);
        if(isInternet){
            uis_container.setBackgroundResource(R.color.light_green);
            uis_message.setText(GarviRex.getContext().getString(R.string.txt_internet));
        }else{
            uis_container.setBackgroundResource(R.color.light_red);
            uis_message.setText(GarviRex.getContext().getString(R.string.txt_nointernet));
        }
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_actionbar_upwards_inverse);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation inverse = AnimationUtils.loadAnimation(GarviRex.getContext(),R.anim.slide_actionbar_upwards);
                        inverse.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                uis_container.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        uis_container.startAnimation(inverse);
                    }
                },3000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        uis_container.startAnimation(anim);
    }


    /**
     * Sends a GET to Utils.URL_CHECK_SESSION, filled with "1" and the given IMEI, through the
     * shared Volley queue; Volley delivers the reply on the main thread. The "session" field
     * decides the result: "0" marks the status inactive, re-enables vertical scrolling and
     * restarts into MainActivity in a new, cleared task. "1" marks the status active. "2" also
     * sets the order flag, like the order broadcast does.
     */
    private void checkSession(String imei) {
        Log.e("imei", imei);
        String url = String.format(Utils.URL_CHECK_SESSION, "1", imei);
        Log.d("imeidebug", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("Response", response);
                        // An empty body is ignored. Any other body is parsed as JSON.
                        if (response.equals("") || response == null) {

                        } else {
                            try {
                                JSONObject result = new JSONObject(response);
                                // optString returns "" for a missing key, so a reply without
                                // "session", or with any other value, changes nothing. A body that
                                // is not JSON is dropped in the catch below.
                                if (result.optString("session").equals("0")) {
                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_NOT_ACTIVE);
                                    Intent i = new Intent(Fragment_MainMenu.this, MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    VerticalViewPager.can_scroll_vertical = true;
                                    startActivity(i);
                                    finish();
                                } else if (result.optString("session").equals("1")) {
                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_ACTIVE);
                                } else if (result.optString("session").equals("2")) {
                                    Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_STATUS_ID, Utils.VAL_STATUS_ACTIVE);
                                    Utils.storeInPref(GarviRex.getContext(), "AAabNboJb", "rqsbill");
                                    Fragment_MainMenu_Down.orderConfirmed = true;
                                }

                            } catch (JSONException e) {
                            }

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged. The stored status keeps its old
                // value.
                System.out.println("Something went wrong!");
                error.printStackTrace();
            }
        });

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Writes the bitmap as a JPEG at quality 99 into the file from getOutputMediaFile. If the
     * directory cannot be created, it logs the problem, returns, and leaves mPhotoFile null.
     */
    private void storeImage(Bitmap image) {
        mPhotoFile = getOutputMediaFile();
        if (mPhotoFile == null) {
            Log.d("Main Menu", "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(mPhotoFile);
            image.compress(Bitmap.CompressFormat.JPEG, 99, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("Main Menu", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("Main Menu", "Error accessing file: " + e.getMessage());
        }
    }

    /*************************************************************
     * CHECK IMAGE FILE
     *******************************************************************************/
    private File getOutputMediaFile() {
        // Builds the app's folder under external storage, /Android/data/<package>/Files, and
        // creates it on first use.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Files");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String mImageName;
        // The name has minute resolution, for example MI_ddMMyyyy_HHmm.jpg. Two saves in the same
        // minute produce the same name, and the later write replaces the earlier file.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
        mImageName = "MI_" + timeStamp + ".jpg";
        return new File(mediaStorageDir.getPath() + File.separator + mImageName);
    }

    /*************************************************************
     * SHARE FACEBOOK *******************************************************************************/
    private void shareFacebook() {
        // A non-null launch intent is taken to mean the target package is installed. The image is
        // then added to MediaStore and sent with ACTION_SEND, limited to that package. Otherwise a
        // market: link to the package's store page opens. mPhotoFile must be non-null by this
        // point.
        PackageManager pm = getPackageManager();
        Intent app = pm.getLaunchIntentForPackage("com.facebook.android");
        if (app != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.facebook.android");
            try {
                // insertImage copies the file into the shared image collection and returns a
                // content URI string. If it throws FileNotFoundException, the intent is still
                // sent, but without a stream.
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), mPhotoFile.getAbsolutePath(), "I am Happy", "Share happy !");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            shareIntent.setType("image/jpeg");
            startActivity(shareIntent);


        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse("market://details?id=com.facebook.android"));
            startActivity(browserIntent);
        }
    }

    /*************************************************************
     * SHARE INSTAGRAM *******************************************************************************/
    private void shareInstagram() {
        // Same flow as shareFacebook, for a different package.
        PackageManager pm = getPackageManager();
        Intent app = pm.getLaunchIntentForPackage("com.instagram.android");
        if (app != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.instagram.android");
            try {
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), mPhotoFile.getAbsolutePath(), "I am Happy", "Share happy !");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            shareIntent.setType("image/jpeg");
            startActivity(shareIntent);


        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(browserIntent);
        }
    }

    /*************************************************************
     * SHARE TWITTER *******************************************************************************/
    private void shareTwitter() {
        // Same flow as shareFacebook, for a different package.
        PackageManager pm = getPackageManager();
        Intent app = pm.getLaunchIntentForPackage("com.twitter.android");
        if (app != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.twitter.android");
            try {
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), mPhotoFile.getAbsolutePath(), "I am Happy", "Share happy !");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            shareIntent.setType("image/jpeg");
            startActivity(shareIntent);


        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse("market://details?id=com.twitter.android"));
            startActivity(browserIntent);
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed. This
     * check finds the app even when it has no launcher entry, unlike the launch-intent check in
     * the share methods.
     */
    private boolean verifyInstagram() {
        boolean app_installed;
        try {
            getPackageManager().getApplicationInfo("com.instagram.android", 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    private void setStatusBar() {
        // Below Lollipop this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.pureblack));
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * cancelAll removes every notification this app has shown. It does not touch other apps'
     * notifications.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * The sheet slides down while the scrim fades out, both over 350 ms. Both views become GONE
     * only when the slide ends, so the sheet stays visible until its animation finishes.
     */
    private void closeShareDialog() {
        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_downwards);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view_sharedialog.setVisibility(View.GONE);
                black_holder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        final Animation alp = new AlphaAnimation(1, 0);
        alp.setDuration(350);

        view_sharedialog.startAnimation(anim);
        black_holder.startAnimation(alp);
    }

    private void showShareDialog() {
        // The picture the edit view shows is written to mPhotoFile, which the share buttons send.
        Bitmap picture = Bitmap.createBitmap(edit_imgholder.getWidth(), edit_imgholder.getHeight(), Bitmap.Config.ARGB_8888);
        edit_imgholder.draw(new Canvas(picture));
        storeImage(picture);
        view_sharedialog.setVisibility(View.VISIBLE);
        black_holder.setVisibility(View.VISIBLE);

        final TextView btn_fb, btn_ig, btn_twt, btn_cnc;
        btn_fb = (TextView) view_sharedialog.findViewById(R.id.bottomshare_fb);
        btn_ig = (TextView) view_sharedialog.findViewById(R.id.bottomshare_ig);
        btn_twt = (TextView) view_sharedialog.findViewById(R.id.bottomshare_twt);
        btn_cnc = (TextView) view_sharedialog.findViewById(R.id.bottomshare_cancelbtn);

        // The listeners are set again each time the sheet opens. Each call replaces the previous
        // listener, so listeners do not pile up.
        btn_cnc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_cnc.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        closeShareDialog();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Each network button plays the bounce on press. On release it sends the stored image to
        // its app and closes the sheet.
        btn_fb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_fb.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        shareFacebook();
                        closeShareDialog();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        btn_ig.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_ig.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        closeShareDialog();
                        shareInstagram();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        btn_twt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_twt.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_UP:
                        shareTwitter();
                        closeShareDialog();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });


        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_upwards);
        final Animation alp = new AlphaAnimation(0, 1);
        // fillAfter keeps the scrim at full opacity after the fade. Without it, the scrim would
        // snap back to transparent.
        alp.setFillAfter(true);
        alp.setDuration(350);

        view_sharedialog.startAnimation(anim);
        black_holder.startAnimation(alp);
    }

    /**
     * Locks vertical scrolling and appends a rating view to mContainer. Each call inflates and
     * adds another copy.
     */
    private void addRateView() {
        VerticalViewPager.can_scroll_vertical = false;
        view_rate = getLayoutInflater().inflate(R.layout.view_rating, null);
        mContainer.addView(view_rate);
        rating_view = (MyCustomRatingView) view_rate.findViewById(R.id.payfrag_rating);
        txt_score = (TextView) view_rate.findViewById(R.id.payfrag_score);
        btn_skip = (TextView) view_rate.findViewById(R.id.payfrag_skipbtn);
        btn_rate = (TextView) view_rate.findViewById(R.id.payfrag_ratebtn);

        rating_view.setOnRateChangeListener(new MyCustomRatingView.OnRateChangeListener() {
            @Override
            public void onChanged(float ratio) {
                // The rating ratio is scaled to a 0–5 score with one decimal. For example, a ratio
                // of 0.5 gives 2.5 and shows "2.5".
                DecimalFormat df = new DecimalFormat("0.0");
                txt_score.setText(df.format(ratio * 5));
            }
        });

        btn_rate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_rate.startAnimation(anim);
                        break;
                    // Release starts MainActivity in a new, cleared task and finishes this
                    // activity. The score is not read here.
                    case MotionEvent.ACTION_UP:
                        Intent i = new Intent(Fragment_MainMenu.this, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                        finish();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Shows the dark overlay. It needs dark_holder, which onCreate assigns.
     */
    public static void doBluring() {
        dark_holder.setVisibility(View.VISIBLE);
    }

    public static void removeBluring() {
        dark_holder.setVisibility(View.GONE);
    }

    /**
     * Sets the same alpha, from 0 to 1, on both overlays. The pager listener supplies its scroll
     * offset here.
     */
    public static void alphancy(float alpha) {
        dark_holder.setAlpha(alpha);
        mImg_blurholder.setAlpha(alpha);
    }

    /**
     * Returns to the camera state. It hides the edit overlay and its four buttons at once, without
     * animation.
     */
    private void hideEditView() {
        UI_STATE = "mcamerao";
        cam_capturebtn.setVisibility(View.VISIBLE);
        container_edit.setVisibility(View.GONE);
        edit_filterbtn.setVisibility(View.GONE);
        edit_mapbtn.setVisibility(View.GONE);
        edit_textbtn.setVisibility(View.GONE);
        edit_sharebtn.setVisibility(View.GONE);
    }

    /**
     * Locks vertical scrolling and fades the edit overlay in over 350 ms. The four buttons stay
     * INVISIBLE, which keeps their layout space, until the fade ends. Then they are shown, and all
     * four run the one overshoot animation together, so they pop in at the same moment.
     */
    private void showEditView() {
        VerticalViewPager.can_scroll_vertical = false;
        UI_STATE = "meditpic";
        cam_capturebtn.setVisibility(View.GONE);
        final Animation showup = new AlphaAnimation(0, 1);
        showup.setDuration(350);
        final Animation animer = AnimationUtils.loadAnimation(this, R.anim.dialog_overshoot_enter);
        container_edit.setVisibility(View.VISIBLE);
        edit_filterbtn.setVisibility(View.INVISIBLE);
        edit_mapbtn.setVisibility(View.INVISIBLE);
        edit_textbtn.setVisibility(View.INVISIBLE);
        edit_sharebtn.setVisibility(View.INVISIBLE);

        showup.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                edit_filterbtn.setVisibility(View.VISIBLE);
                edit_mapbtn.setVisibility(View.VISIBLE);
                edit_textbtn.setVisibility(View.VISIBLE);
                edit_sharebtn.setVisibility(View.VISIBLE);
                edit_filterbtn.startAnimation(animer);
                edit_mapbtn.startAnimation(animer);
                edit_textbtn.startAnimation(animer);
                edit_sharebtn.startAnimation(animer);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        container_edit.startAnimation(showup);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checks the session again on every resume, using the IMEI stored in preferences.
        checkSession(Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID));
        // The same receiver is registered once per action. The single unregisterReceiver in
        // onPause removes all four registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAaCcNonJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAaCrNboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter("AAaVrNboJb"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, new IntentFilter(Utils.VAR_INTERNET_STATE));

    }

    /**
     * Replays the stored last notification as a local broadcast. "cnforder" sends the order action
     * with the stored timer, and "rqsbill" sends the second action. The receiver gets these only
     * while it is registered, after onResume. Both stored keys are then blanked, so each stored
     * notification is replayed at most once.
     */
    private void checklastNotif() {
        String last_notif = Utils.getStringFromPref(getApplicationContext(), "AAaLncJb");
        if (last_notif.equals("cnforder")) {
            String timer = Utils.getStringFromPref(getApplicationContext(), "AAaNecJb");
            Intent pushNotification = new Intent("AAaCcNonJb");
            pushNotification.putExtra("message", "");
            pushNotification.putExtra("timer", timer);
            pushNotification.putExtra("action", "cnforder");
            LocalBroadcastManager.getInstance(GarviRex.getContext()).sendBroadcast(pushNotification);
        } else if (last_notif.equals("rqsbill")) {
            Intent pushNotification = new Intent("AAaCrNboJb");
            pushNotification.putExtra("message", "");
            LocalBroadcastManager.getInstance(GarviRex.getContext()).sendBroadcast(pushNotification);
        } else if (last_notif.equals("rcvbill")) {
            String data = Utils.getStringFromPref(getApplicationContext(), "AAaNecJb");
            Log.e("notifdatapay", data);
            Intent pushNotification = new Intent("AAaVrNboJb");
            pushNotification.putExtra("message", "");
            pushNotification.putExtra("data", data);
        }

        checkOrderConfirmation();
        Utils.storeInPref(getApplicationContext(), "AAaLncJb", "");
        Utils.storeInPref(getApplicationContext(), "AAaNecJb", "");
    }

    /**
     * An empty value clears orderConfirmed, and one specific value sets it. Any other value,
     * including the "rqsbill" written by the receiver, leaves the flag as it is.
     */
    private void checkOrderConfirmation() {
        String orderConf = Utils.getStringFromPref(getApplicationContext(), "AAabNboJb");
        if (orderConf.equals("")) {
            Fragment_MainMenu_Down.orderConfirmed = false;
        } else if (orderConf.equals("AAabcboJB")) {
            Fragment_MainMenu_Down.orderConfirmed = true;
        }
    }


    @Override
    protected void onPause() {
        // The timer value is saved before mTimer is cancelled, so a later read of
        // Utils.VAR_NOTIF_TIMER gets the value it had at pause.
        Utils.storeInPref(this.getApplicationContext(), Utils.VAR_NOTIF_TIMER, String.valueOf(current_timer));
        if (mTimer != null) {
            mTimer.cancel();
        }

        // Unregistered before super.onPause, which is why broadcasts reach this screen only while
        // it is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (UI_STATE.equals("cbxopen")) {
            Fragment_MainMenu_Down.closeChatbox(this);
            KeyboardUtil.hideKeyboard(this);
            UI_STATE = "mmenu";
        } else if (UI_STATE.equals("msettings")) {
            getSupportFragmentManager().popBackStack();
            setStatusbar();
            UI_STATE = "mmenu";
        } else if (UI_STATE.equals("mabout")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "msettings";
        } else if (UI_STATE.equals("mpaymentme")) {
            getSupportFragmentManager().popBackStack();
            UI_STATE = "mabout";
        } else if (UI_STATE.equals("maddcard")) {
            getSupportFragmentManager().popBackStack();
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            UI_STATE = "mpaymentme";
        } else if (UI_STATE.equals("mmenu")) {
            super.onBackPressed();
        }

    }

    /**
     * Different from setStatusBar, despite the similar name. It clears only the light-status-bar
     * bit, so status icons draw light again, and keeps every other visibility flag.
     */
    private void setStatusbar() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; //clear the flag
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Backs the vertical pager with exactly two pages. Both positions are Fragment_Empty.
     */
    private class VerticalAdap extends FragmentPagerAdapter {

        public VerticalAdap(FragmentManager fm) {
            super(fm);
        }

        /**
         * Both positions get a new, empty fragment. FragmentPagerAdapter calls this only when the
         * fragment for a position is not already held by the manager. getCount limits positions to
         * 0 and 1, so the null case does not arise.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch (position) {
                case 0:
                case 1:
                    frag = new Fragment_Empty();
                    break;
            }
            return frag;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
