package co.garvirex.networks;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole process, built on the application context so that an
 * Activity passed in is not kept alive.
 */
public class VolleyRequestQue {

    private static VolleyRequestQue mInstance;
    private final RequestQueue mRequestQueue;

    private VolleyRequestQue(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyRequestQue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyRequestQue(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
