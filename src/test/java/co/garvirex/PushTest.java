/*
 * Drives push messages and connectivity changes through the running app under Robolectric and
 * checks what the screens show afterwards. Each test first changes the backend's state with get()
 * on its staff paths, then calls push(). push() finds the service the app declares for the
 * messaging action and runs one start command with the push's fields as extras. Views are then
 * polled with Host.idleUntil, which returns whether its condition held before the timeout. setUp
 * resets the backend for a fixed device id and registers it, and userId from that registration
 * feeds every later backend call.
 */
package co.garvirex;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;

import co.garvirex.fragments.Fragment_MainMenu_Down;
import co.garvirex.fragments.Fragment_Payment;
import co.garvirex.items.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes from the place and the connection banner: each push is delivered through the Firebase stand-in as the device would get it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * One order line in the backend's data array form; it is URL-encoded into the delivery and
     * preorder requests and handed to Host.seatAtTable as it stands.
     */
    private static final String ITEMS = "{\"data\":[{\"it_id\":\"100\",\"it_name\":\"Lunch of the day\",\"it_price\":\"18.50\",\"it_quantity\":\"1\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private String imei;
    private String userId;

    @Before
    public void setUp() throws Exception {
        // Every test uses the same id, so Host.freshStart is what keeps one test's records out of
        // the next.
        imei = "push-device";
        Host.freshStart(imei);
        // Registration comes after the reset; its answer's data[0].user_id is the id the staff and
        // order calls below take.
        userId = get("appscripts/sendImei.php?uniqueid=" + imei + "&token=t").getJSONArray("data").getJSONObject(0).getString("user_id");
    }

    @Test
    public void orderConfirmedStartsTheTableCountdown() throws Exception {
        Activity table = openTable();
        get("staff/state?user_id=" + userId + "&state=2");
        // The timer field "7" should start a 7:00 countdown, so within five seconds the view reads
        // 06 : 59 down to 06 : 50, all of which match the "06 : 5" prefix.
        push("action", "cnforder", "timer", "7", "message", "");
        TextView timer = table.findViewById(R.id.main_timer);
        assertTrue(Host.idleUntil(() -> timer.getText().toString().startsWith("06 : 5"), 5000));
    }

    @Test
    public void billReadyOpensThePaymentScreen() throws Exception {
        Activity table = openTable();
        get("staff/state?user_id=" + userId + "&state=4");
        push("action", "rcvbill");
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity below
        // still finds it.
        assertTrue(Host.idleUntil(() -> shadowOf(table).peekNextStartedActivity() != null, 5000));
        Intent next = shadowOf(table).getNextStartedActivity();
        assertEquals(Fragment_Payment.class.getName(), next.getComponent().getClassName());
        // Opening payment also finishes the table screen, so it does not stay behind it on the
        // back stack.
        assertTrue(table.isFinishing());
    }

    @Test
    public void deliveryChangeRefreshesItsBanner() throws Exception {
        String order = newOrder();
        get("appscripts/sendDelivery.php?cp_id=1&user_id=" + userId + "&order_nr=" + order + "&d_lat=46.2&d_long=6.14&et=1&app=2&address=Rue&phone=1&cash=1&user_order_array=" + URLEncoder.encode(ITEMS, "UTF-8"));
        // The stored order number is what makes MainActivity show the delivery banner when it
        // opens.
        Utils.storeInPref(app, Utils.VAR_MY_DELIVERY_UNIQUEID, order);
        Activity main = openMain();
        assertTrue(Host.idleUntil(() -> bannerTimer(main).startsWith("29 : "), 20000));
        get("staff/delivery?order_nr=" + order + "&b_seen=1&m=10");
        // This push has no timer field, so the 09 : reading below (10:00 less a few seconds) has
        // to come from the m=10 the backend holds.
        push("action", "AAaVrNboJb");
        assertTrue(Host.idleUntil(() -> bannerTimer(main).startsWith("09 : "), 10000));
        // the countdowns started before are stopped: none writes its time back
        assertFalse(Host.idleUntil(() -> !bannerTimer(main).startsWith("09 : "), 3000));
    }

    @Test
    public void theTrackingScreenReloadsItsLinesOnceAndEndsWithTheDelivery() throws Exception {
        String order = newOrder();
        get("appscripts/sendDelivery.php?cp_id=1&user_id=" + userId + "&order_nr=" + order + "&d_lat=46.2&d_long=6.14&et=1&app=2&address=Rue&phone=1&cash=1&user_order_array=" + URLEncoder.encode(ITEMS, "UTF-8"));
        Utils.storeInPref(app, Utils.VAR_MY_DELIVERY_UNIQUEID, order);
        // The controller is kept rather than only its activity, so the main screen can be paused
        // below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.idleUntil(() -> bannerTimer(main.get()).startsWith("29 : "), 20000));
        main.pause(); // the banner's tap brings the tracking screen to the front
        OrderHereActivity here = Robolectric.buildActivity(OrderHereActivity.class).setup().get();
        TextView timer = here.findViewById(R.id.orderhereact_timer);
        assertTrue(Host.idleUntil(() -> timer.getText().toString().startsWith("29 : "), 10000));
        get("staff/delivery?order_nr=" + order + "&b_seen=1&m=10");
        push("action", "AAaVrNboJb", "timer", "10");
        assertTrue(Host.idleUntil(() -> timer.getText().toString().startsWith("09 : "), 10000));
        RecyclerView lines = here.findViewById(R.id.orderhereact_mainlist);
        // ITEMS holds one line, so any count other than 1 within two seconds would mean the
        // refresh added or dropped lines.
        assertFalse(Host.idleUntil(() -> lines.getAdapter().getItemCount() != 1, 2000));
        // the place ends the delivery: its session push ends it on the tracking screen too
        get("staff/delivery?order_nr=" + order + "&b_seen=1&m=0");
        push("action", "AAafDelNboJb");
        // Clearing the stored delivery id to an empty string is how the end of the delivery shows
        // in preferences.
        assertTrue(Host.idleUntil(() -> Utils.getStringFromPref(app, Utils.VAR_MY_DELIVERY_UNIQUEID).equals(""), 5000));
    }

    @Test
    public void proposedChangeShowsAcceptOrDecline() throws Exception {
        String order = newOrder();
        get("appscripts/sendPreorder.php?cp_id=1&timer=20&user_id=" + userId + "&order_nr=" + order + "&preordertype=1&persons=2&cash=1&user_order_array=" + URLEncoder.encode(ITEMS, "UTF-8"));
        Utils.storeInPref(app, Utils.VAR_MY_ORDER_UNIQUEID, order);
        Activity main = openMain();
        // The condition is never true, so this only runs the main looper for a second before
        // checking the notification is still hidden.
        Host.idleUntil(() -> false, 1000);
        assertEquals(View.GONE, main.findViewById(R.id.main_preordernotif).getVisibility());
        get("staff/propose?order_nr=" + order + "&arrival_time=45&type=0");
        push("action", "AAaPOnaoJb", "title", "Trattoria del Lago", "timer", "45");
        TextView minutes = main.findViewById(R.id.preordernotif_timer);
        // "45 " matches the minutes sent in the push's timer field once the notification shows
        // them.
        assertTrue(Host.idleUntil(() -> minutes.getText().toString().startsWith("45 "), 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_preordernotif).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.preordernotif_accept).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.preordernotif_decline).getVisibility());

        Host.touch(main.findViewById(R.id.preordernotif_accept));
        // orders() throws AssertionError rather than a checked exception, which lets it be called
        // inside this polled lambda.
        assertTrue(Host.idleUntil(() -> "active".equals(orders().optJSONObject(order).optString("status")), 5000));
        push("action", "AAaVrnwboJb");
        TextView countdown = main.findViewById(R.id.enpreorder_timer);
        // The accepted 45 minutes start counting down, so the first ticks read 44 : 59 and onward.
        assertTrue(Host.idleUntil(() -> countdown.getText().toString().startsWith("44 : "), 10000));
        assertFalse(Host.idleUntil(() -> !countdown.getText().toString().startsWith("44 : "), 3000));
    }

    @Test
    public void theFirstStartRegistersThePushToken() throws Exception {
        openMain();
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID).equals(""), 10000));
        // The backend's user record for this device must carry a non-empty push token once the
        // first start has stored a user id.
        assertFalse(get("staff/data").getJSONObject("users").getJSONObject(imei).getString("token").isEmpty());
    }

    @Test
    public void networkLossShowsTheAlertUntilItComesBack() throws Exception {
        Activity main = openMain();
        View alert = main.findViewById(R.id.uis_container);
        TextView message = main.findViewById(R.id.uis_message);
        // With no active network, the broadcast makes the app show its no-internet text in the
        // alert.
        switchNetwork(false);
        assertTrue(Host.idleUntil(() -> alert.getVisibility() == View.VISIBLE && message.getText().toString().equals(main.getString(R.string.txt_nointernet)), 5000));
        switchNetwork(true);
        assertTrue(Host.idleUntil(() -> message.getText().toString().equals(main.getString(R.string.txt_internet)), 5000));
        // The text switches to the connected message first; the alert is then given up to ten
        // seconds to hide.
        assertTrue(Host.idleUntil(() -> alert.getVisibility() == View.GONE, 10000));
    }

    /** The device's side of a push: Firebase starts the service the app declares for MESSAGING_EVENT with the push's fields as extras. */
    private void push(String... fields) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Fields come in key/value pairs; an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            intent.putExtra(fields[i], fields[i + 1]);
        }
        // setPackage limits the lookup to this app's own services; if none is declared for the
        // action, resolveService returns null and this line throws.
        String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // create, one start command with startId 1, and destroy all run at once on the test
        // thread, so the service has handled the push when push() returns.
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1).destroy();
    }

    private static String bannerTimer(Activity main) {
        TextView timer = main.findViewById(R.id.endelivery_timer);
        // Returns an empty string while the banner's view is not there, so the startsWith checks
        // above stay false instead of throwing.
        return timer == null ? "" : timer.getText().toString();
    }

    private void switchNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection; the connected case is a Wi-Fi network in
        // the CONNECTED state.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow alone notifies nobody; the broadcast makes the app's receivers read
        // the network state again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private Activity openMain() {
        // setup() carries the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Seats the user at table 1 of place 1 with an order sent, as a scan and an order do, and opens the table screen. */
    private Activity openTable() throws Exception {
        Host.seatAtTable(imei, userId, ITEMS);
        Activity table = Robolectric.buildActivity(Fragment_MainMenu_Down.class).setup().get();
        // Runs the main looper for a second so the screen's first requests can finish before a
        // test goes on.
        Host.idleUntil(() -> false, 1000);
        return table;
    }

    private static JSONObject orders() {
        try {
            return get("staff/data").getJSONObject("orders");
        } catch (Exception e) {
            // Rethrows as an unchecked error so callers inside lambdas need no try block.
            throw new AssertionError(e);
        }
    }

    private String newOrder() throws Exception {
        // Asks the backend for a fresh order number for place 1, read from data[0].orderNr.
        return get("appscripts/getPreorderNr.php?cp_id=1").getJSONArray("data").getJSONObject(0).getString("orderNr");
    }

    private static JSONObject get(String path) throws Exception {
        // Host.backend returns the response body; a body that is not a JSON object makes this
        // throw JSONException.
        return new JSONObject(Host.backend(path));
    }
}
