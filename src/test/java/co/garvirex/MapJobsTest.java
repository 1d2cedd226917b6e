package co.garvirex;

import android.app.Application;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.garvirex.fragments.Fragment_Nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map page: scanner and map, places around, search, directions, dishes near me, a place's menu as a visitor. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startBackend();
        Host.backend("staff/reset");
        Host.prepareDevice();
        Host.placeDevice(46.2044, 6.1432, "Geneva");
    }

    @Test
    public void backFromTheMapShowsTheScannerAndExploreReturns() throws Exception {
        FragmentActivity main = openMap();
        assertEquals(1, MainActivity.mPager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, MainActivity.mPager.getCurrentItem());
        main.findViewById(R.id.cam_swipebtn).performClick();
        assertEquals(1, MainActivity.mPager.getCurrentItem());
        assertEquals("mnrb", MainActivity.UI_STATE);
    }

    @Test
    public void placesAroundShowMarkersAndCards() throws Exception {
        FragmentActivity main = openMap();
        ViewPager cards = cards(main);
        assertEquals(3, cards.getAdapter().getCount());
        System.out.println(texts(cards));
    }

    /** Launches the app (a user who accepted the terms before) and waits for the places around the device. */
    private FragmentActivity openMap() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean ok = Host.idleUntil(() -> cards(main) != null && cards(main).getChildCount() > 0, 15000);
        if (!ok) for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) System.out.println("LOG " + item.tag + ": " + item.msg + " " + item.throwable);
        assertTrue(ok);
        return main;
    }

    private static Fragment_Nearby nearby(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Nearby) return (Fragment_Nearby) f;
        }
        return null;
    }

    private static ViewPager cards(FragmentActivity main) {
        Fragment_Nearby nearby = nearby(main);
        return nearby == null || nearby.getView() == null ? null : (ViewPager) nearby.getView().findViewById(R.id.nearby_mainpager);
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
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
