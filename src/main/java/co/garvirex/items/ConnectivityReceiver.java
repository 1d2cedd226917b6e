package co.garvirex.items;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Registered at run time by GarviRex for CONNECTIVITY_ACTION. On each change of network it tells
 * the open screens through the local broadcast VAR_INTERNET_STATE whether the device is online.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Intent internetState = new Intent(Utils.VAR_INTERNET_STATE);
        internetState.putExtra("action", networkInfo != null && networkInfo.isConnected() ? Utils.VAL_INTERNET_STATE_ACTIVE : Utils.VAL_INTERNET_STATE_NOTACTIVE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(internetState);
    }
}
