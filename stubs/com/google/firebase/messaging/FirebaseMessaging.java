// Stand-in for Firebase's FirebaseMessaging (com.google.firebase:firebase-messaging): records the topics
// subscribed to in SharedPreferences ("com.google.firebase.messaging", string set "topics"). Like the real
// one's auto-init, getting it makes the device's token if there is none yet.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        FirebaseInstanceId.getInstance().getToken();
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(preferences.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet("topics", topics).apply();
    }
}
