package co.garvirex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.Context;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.items.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the app's host does for a run: the backend replacement, the device's camera and permissions, the looper. */
public final class Host {

    private static Process backend;
    public static String base;

    /** Starts stubs/backend/server.py on a free loopback port (once per JVM) and points Utils at it. */
    public static synchronized void startBackend() throws Exception {
        if (backend != null) return;
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        backend = new ProcessBuilder("python3", "stubs/backend/server.py", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "garvirex-backend.log")).start();
        base = "http://127.0.0.1:" + port + "/";
        System.setProperty("garvirex.base", base);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "appscripts/getFilters.php?get=1").openConnection();
                if (c.getResponseCode() == 200) return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("backend replacement did not start");
    }

    /** Sends a request to the backend replacement (its staff paths, or a reset to the seed) and returns the answer. */
    public static String backend(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** A new start of the app on a new device with the given id: the backend back to its seed, camera and permissions. */
    public static void freshStart(String device) throws Exception {
        startBackend();
        backend("staff/reset");
        prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
    }

    /** Gives the emulated device a back camera and grants the permissions a user grants at the first start. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // frames come as the clock moves, so an endless animation can't keep the looper busy forever
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Places the emulated device at a position, as its GPS and Android's geocoder report it. */
    public static void placeDevice(double lat, double lng, String city) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Address address = new Address(Locale.getDefault());
        address.setLocality(city);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setAddressLine(0, "Rue du Rhone 1, " + city);
        DeviceGeocoder.here = Collections.singletonList(address);
    }

    /** Android's geocoder as the host answers it: the address of the device's position (robolectric.properties). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> here = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return here;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return here;
        }
    }

    /** Runs the main looper and its clock until the condition holds (server answers arrive on it), at most ms milliseconds. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + ms;
        while (last < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // the device's clock keeps up with the real one, however slowly the machine runs the frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** A finger's tap on the view: down, then up where it went down. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the card form that is open and saves it. */
    public static void addCard(Activity activity, String number, String month, String year, String name) throws Exception {
        ((TextView) activity.findViewById(R.id.addcard_cardnr)).setText(number);
        ((TextView) activity.findViewById(R.id.addcard_month)).setText(month);
        ((TextView) activity.findViewById(R.id.addcard_year)).setText(year);
        ((TextView) activity.findViewById(R.id.addcard_cvv)).setText("123");
        ((TextView) activity.findViewById(R.id.addcard_cardholdername)).setText(name);
        touch(activity.findViewById(R.id.addcard_savebtn));
        idleUntil(() -> false, 300);
    }

    /** Every text under the view, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Seats the user at table 1 of place 1 with the items ordered, as a scan and an order do. */
    public static void seatAtTable(String imei, String user, String items) throws Exception {
        String order = new org.json.JSONObject(backend("appscripts/getOrderUniqueId.php?tkn=tbl-1-1&preorder=&user_id=" + user)).getJSONArray("data").getJSONObject(0).getString("t_order_nr");
        backend("appscripts/sendOrder.php?cp_id=1&tkn=tbl-1-1&room_id=0&user_id=" + user + "&order_nr=" + order + "&user_order_array=" + URLEncoder.encode(items, "UTF-8"));
        Application app = RuntimeEnvironment.getApplication();
        Utils.storeInPref(app, Utils.VAR_MY_IMEI_ID, imei);
        Utils.storeInPref(app, Utils.VAR_MY_USER_ID, user);
        Utils.storeInPref(app, Utils.VAR_MY_COMPANY_ID, "1");
        Utils.storeInPref(app, Utils.VAR_MY_TABLE_ID, "tbl-1-1");
        Utils.storeInPref(app, Utils.VAR_MY_ORDER_UNIQUEID, order);
        Utils.storeInPref(app, Utils.VAR_MY_PLACE_TYPE, Utils.VAL_MY_PLACE_RES);
    }

    /** The place cards of the map page, once it has a view. */
    public static ViewPager places(FragmentActivity main) {
        Fragment_Nearby nearby = nearby(main);
        return nearby == null || nearby.getView() == null ? null : (ViewPager) nearby.getView().findViewById(R.id.nearby_mainpager);
    }

    /** Taps the place's card on the map page, which opens its sheet. */
    public static void openSheet(FragmentActivity main, String place) throws Exception {
        ViewPager pager = places(main);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(place)) {
                touch(pager.getChildAt(i));
                idleUntil(() -> false, 500);
                return;
            }
        }
        throw new AssertionError("no card for " + place + ": " + texts(pager));
    }

    /** MainActivity's map page. */
    public static Fragment_Nearby nearby(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Nearby) return (Fragment_Nearby) f;
        }
        return null;
    }
}
