/*
 * Application subclass that stores itself in a static field during onCreate, so getInstance and
 * getContext (both return that same object) reach the app anywhere, and registers a
 * ConnectivityReceiver for connectivity-change broadcasts. Both accessors return null until
 * onCreate has run.
 */
package co.garvirex;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import co.garvirex.items.ConnectivityReceiver;

public class GarviRex extends Application {

    private static GarviRex instance;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static GarviRex getInstance() {

        return instance;
    }

    public static GarviRex getContext() {

        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate and the receiver registration, so the static accessors already
        // work while they run.
        instance = this;
        super.onCreate();
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
