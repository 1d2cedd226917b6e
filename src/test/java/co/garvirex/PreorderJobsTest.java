package co.garvirex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.fragments.Fragment_Ordernow;
import co.garvirex.items.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pre-ordering at a place, from its sheet on the map to the table, and the place's answers. */
@RunWith(RobolectricTestRunner.class)
public class PreorderJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String imei;

    @Before
    public void setUp() throws Exception {
        Host.startBackend();
        Host.backend("staff/reset");
        Host.prepareDevice();
        Host.placeDevice(46.2044, 6.1432, "Geneva");
        imei = "pre-" + System.nanoTime();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    @Test
    public void setUpAPreorderOpensTheMenuWithItsNumber() throws Exception {
        FragmentActivity main = openMap();
        Fragment_Ordernow ordernow = openOrdernow(main, "Trattoria del Lago");
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID).equals(""), 10000));
        touch(ordernow.getView().findViewById(R.id.ordernow_proceedbtn));
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("ordernow", menu.getStringExtra("ordernow"));
        assertEquals("1", menu.getStringExtra("preordertype"));
        assertEquals("0.5", menu.getStringExtra("fee"));
    }

    /** Launches the app, waits for its user id and the places near the device. */
    private FragmentActivity openMap() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean ok = Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID).equals("") && places(main) != null
                && places(main).getChildCount() > 0, 15000);
        if (!ok) {
            System.out.println("DBG uid=" + Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID) + " nearby=" + nearby(main) + " pager=" + places(main) + " frags=" + main.getSupportFragmentManager().getFragments());
            for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
                if (item.type >= 5 || item.throwable != null) System.out.println("DBG " + item.tag + ": " + item.msg + " " + item.throwable);
            }
        }
        assertTrue(ok);
        return main;
    }

    private static ViewPager places(FragmentActivity main) {
        Fragment_Nearby nearby = nearby(main);
        return nearby == null || nearby.getView() == null ? null : (ViewPager) nearby.getView().findViewById(R.id.nearby_mainpager);
    }

    private static Fragment_Nearby nearby(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Nearby) return (Fragment_Nearby) f;
        }
        return null;
    }

    /** Taps the place's card on the map page, then its pre-order button. */
    private Fragment_Ordernow openOrdernow(FragmentActivity main, String place) throws Exception {
        openSheet(main, place);
        touch(nearby(main).getView().findViewById(R.id.vexp_ordernowbtn));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Ordernow) return (Fragment_Ordernow) f;
        }
        throw new AssertionError("no pre-order screen");
    }

    private void openSheet(FragmentActivity main, String place) throws Exception {
        ViewPager pager = places(main);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(place)) {
                touch(pager.getChildAt(i));
                Host.idleUntil(() -> false, 500);
                return;
            }
        }
        throw new AssertionError("no card for " + place + ": " + texts(pager));
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
