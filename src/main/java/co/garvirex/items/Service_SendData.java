/*
 * Shows an ongoing notification while an order waits, then posts the order to a server after a
 * delay unless it is canceled. onCreate posts the non-clearable notification 7891 and starts a
 * background HandlerThread, keeping its looper; onDestroy removes the notification. ServiceHandler
 * reads a delay, a URL and an action from its intent. A send action schedules mainWorker, which
 * calls sendData with the data field and stops the service. A cancel action removes that pending
 * runnable and stops the service. sendData makes one Volley POST carrying the order JSON as a form
 * field.
 */
package co.garvirex.items;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Service_SendData extends Service {
    /**
     * Clients that bind from the same process receive this binder and reach the service directly
     * through getService.
     */
    private final LocalBinder mBinder = new LocalBinder();
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * This is the order payload that mainWorker passes to sendData. getParams calls toString on
     * it, so it needs a value before the delayed send fires.
     */
    JSONObject data;
    protected Handler handler;
    /**
     * A new runnable replaces this on every send action, so a cancel can remove only the latest
     * scheduled send.
     */
    protected Runnable mainWorker;

    protected Toast mToast;

    public class LocalBinder extends Binder {
        public Service_SendData getService() {
            // Return this instance so clients can call public methods
            return Service_SendData.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager notifyMgr = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // setUsesChronometer together with setWhen at creation shows the time elapsed since the
        // service started.
        Notification notif = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_otl_black)
                .setContentTitle("Order in progress")
                .setContentText("Your order will be processed in 3 minutes if not canceled ")
                .setUsesChronometer(true)
                .setWhen(System.currentTimeMillis())
                .setLocalOnly(true)
                .build();

        // FLAG_NO_CLEAR keeps a clear-all from dismissing the notification, so it stays until
        // onDestroy cancels id 7891.
        notif.flags |= Notification.FLAG_NO_CLEAR;
        // The id allows updating the notification later on.
        notifyMgr.notify(7891, notif);

        // Background priority keeps this thread from competing with the UI thread.
        HandlerThread thread = new HandlerThread("SendDataService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Keep the HandlerThread's Looper
        mServiceLooper = thread.getLooper();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(7891);
        Log.e("Service enabled", "stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Start Sticky", "STARTED");
        // START_STICKY asks the system to recreate the service after killing it, then call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    private void sendData(String url, final JSONObject dataobj) {

        StringRequest jsonRequest = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Service preorder r", response);

                        try {
                            // A reply that is not a JSON object throws JSONException, which is
                            // only printed.
                            JSONObject obj = new JSONObject(response);
                            obj.optString("response").equals("true");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts end here and are only printed, and the order is not
                // sent again.
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The whole order is serialized into a single form field, and Volley encodes this
                // map as the POST body.
                params.put("user_order_array", dataobj.toString());
                return params;
            }
        };

        // A 10-second timeout, zero retries and a backoff multiplier of 1 mean the request is
        // tried exactly once.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1f
        ));
        // Queuing returns at once, and the listeners above run when the request completes.
        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);
    }


    private final class ServiceHandler extends Handler {
        Intent intenter;
        long limit;
        String url;
        String action;

        /**
         * Keeps the intent whose extras handleMessage reads, since the message itself carries no
         * arguments.
         */
        public ServiceHandler(Looper looper,Intent intent) {
            super(looper);
            this.intenter = intent;

        }

        /**
         * The time extra is parsed as milliseconds for postDelayed; for example, "180000" gives a
         * three-minute wait. Long.parseLong throws NumberFormatException if that extra is absent
         * or is not a whole number.
         */
        @Override
        public void handleMessage(Message msg) {

            //get arguments from intent
            limit = Long.parseLong(intenter.getStringExtra(Utils.VAR_INTENT_TIME));
            url = intenter.getStringExtra(Utils.VAR_INTENT_URL);
            // action is compared with equals, so a missing type extra throws NullPointerException.
            // A type that matches neither action does nothing.
            action = intenter.getStringExtra(Utils.VAR_INTENT_TYPE);
            // A Handler built with no argument binds to the looper of the thread running
            // handleMessage, so the delayed send runs there. A cancel keeps the handler and
            // runnable of the pending send, so removeCallbacks finds it.
            if (handler == null) handler = new Handler();

              if (action.equals(Utils.VAL_INTENT_TYPE_SEND)) mainWorker = new Runnable() {
                @Override
                public void run() {
                    sendData(url,data);
                    // The order is handed on, so the service ends and onDestroy clears the
                    // notification.
                    stopSelf();
                }
            };

            if (action.equals(Utils.VAL_INTENT_TYPE_SEND)) {
                // postDelayed counts uptime, so time the device spends in deep sleep lengthens the
                // wait.
                handler.postDelayed(mainWorker, limit);
            } else if (action.equals(Utils.VAL_INTENT_TYPE_CANCEL)) {
                handler.removeCallbacks(mainWorker);
                // The service stops whether or not a send was pending, and onDestroy then removes
                // the notification.
                stopSelf();
            }

        }
    }


}
