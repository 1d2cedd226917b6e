// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid): the token is made on this
// device (a random UUID) and kept in SharedPreferences; when made, it is handed to the app's messaging
// service (the one declared for com.google.firebase.MESSAGING_EVENT) as a "token" extra.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
            context.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()).putExtra("token", token));
        }
        return token;
    }
}
