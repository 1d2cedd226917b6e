package co.garvirex.items;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the pushes of the place. The token is kept in VAR_MY_TOKEN_ID. A push of the table
 * session ("cnforder", "rqsbill", "rcvbill") is kept in "AAaLncJb"/"AAaNecJb" for the screens to
 * replay and sent under its broadcast action; any other push names its broadcast action itself.
 * Every field of the push goes on as an extra.
 */
public class GarviRexMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_TOKEN_ID, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String action = data.get("action");
        if (action == null) {
            return;
        }
        Intent pushNotification = new Intent(action);
        if (action.equals("cnforder")) {
            pushNotification.setAction("AAaCcNonJb");
            Utils.storeInPref(getApplicationContext(), "AAabNboJb", "AAabcboJB");
        } else if (action.equals("rqsbill")) {
            pushNotification.setAction("AAaCrNboJb");
        } else if (action.equals("rcvbill")) {
            pushNotification.setAction("AAaVrNboJb");
        }
        if (!pushNotification.getAction().equals(action)) {
            Utils.storeInPref(getApplicationContext(), "AAaLncJb", action);
            Utils.storeInPref(getApplicationContext(), "AAaNecJb", action.equals("rcvbill") ? data.get("data") : data.get("timer"));
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            pushNotification.putExtra(entry.getKey(), entry.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }
}
