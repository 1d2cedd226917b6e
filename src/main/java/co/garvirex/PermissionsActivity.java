/*
 * Checks both entries of PERMISSIONS at start and again each time the button is released. If all
 * are granted, it opens MainActivity as the root of a fresh task and finishes; otherwise it shows
 * the system request. The result is not read from grantResults but checked again with
 * hasPermissions, so the screen moves on only when both permissions are held and stays put after
 * any refusal.
 */
package co.garvirex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import co.garvirex.items.MyCustomBounceInterpolator;

/**
 * Asks for the camera and phone state permissions MainActivity needs, and goes back to
 * MainActivity once both are granted. The button asks again after a refusal.
 */
public class PermissionsActivity extends Activity {

    /**
     * onRequestPermissionsResult matches this code to tell this request's result from any other.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    TextView btn_allow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        btn_allow = (TextView) findViewById(R.id.permissions_allowbtn);
        btn_allow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(PermissionsActivity.this, R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        btn_allow.startAnimation(anim);
                        break;
                    // The bounce plays on press and the request on release, wherever the finger
                    // lifts, since the listener consumes the whole gesture.
                    case MotionEvent.ACTION_UP:
                        askPermissions();
                        break;
                }
                return true;
            }
        });
        askPermissions();
    }

    private void askPermissions() {
        if (hasPermissions()) {
            openMain();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    private boolean hasPermissions() {
        // Returns false at the first permission not granted, and true only when every entry is
        // granted.
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS && hasPermissions()) {
            openMain();
        }
    }

    private void openMain() {
        Intent i = new Intent(PermissionsActivity.this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // CLEAR_TASK together with NEW_TASK removes this screen and everything under it, so Back
        // from MainActivity does not come back here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
