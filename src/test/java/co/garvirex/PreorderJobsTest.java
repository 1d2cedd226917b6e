/*
 * Drives pre-ordering end to end under Robolectric. The place sheet on the map opens
 * Fragment_Ordernow, which gets a pre-order number and starts MenuActivity with pre-order extras,
 * where the user orders and pays; the server state is then read back through Host.backend of
 * staff/data. The place's answers, such as a proposal, a takeaway ready or a taken table, are set
 * with staff-side backend calls before the app reads them. register puts a user id and pre-order
 * number on the server and in preferences, and sets the userId and orderNr fields that order()
 * searches by. Static app state, Fragment_Nearby.hasPreordered and Stripe.paidForTests, is reset
 * for each test.
 */
package co.garvirex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

import co.garvirex.fragments.Fragment_MainMenu_Down;
import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.fragments.Fragment_Ordernow;
import co.garvirex.fragments.Fragment_Tables;
import co.garvirex.items.Utils;

import static co.garvirex.Host.texts;
import static co.garvirex.Host.touch;
import static co.garvirex.Host.nearby;
import static co.garvirex.Host.openSheet;
import static co.garvirex.Host.places;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pre-ordering at a place, from its sheet on the map to the table, and the place's answers. */
@RunWith(RobolectricTestRunner.class)
public class PreorderJobsTest {

    /**
     * One item, Lunch of the day at 18.50 with 8 % VAT and quantity 1, in the shape sendPreorder
     * takes as user_order_array.
     */
    private static final String LUNCH = "{\"data\":[{\"it_id\":\"100\",\"it_name\":\"Lunch of the day\",\"it_price\":\"18.50\",\"vat_percentage\":\"8\",\"it_quantity\":\"1\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private String imei;
    private String userId;
    /**
     * Empty until register sets it; order() then falls back to the number the app stored in
     * preferences.
     */
    private String orderNr = "";

    @Before
    public void setUp() throws Exception {
        // The nanosecond clock makes a new device id for each test, so each test registers a new
        // user.
        imei = "pre-" + System.nanoTime();
        Host.freshStart(imei);
        Host.placeDevice(46.2044, 6.1432, "Geneva");
        Fragment_Nearby.hasPreordered = false; // a new start of the app
    }

    @Test
    public void setUpAPreorderOpensTheMenuWithItsNumber() throws Exception {
        FragmentActivity main = openMap();
        Fragment_Ordernow ordernow = openOrdernow(main, "Trattoria del Lago");
        // The screen stores the pre-order number in preferences when it comes; the next test shows
        // that proceeding before that starts no menu.
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID).equals(""), 10000));
        touch(ordernow.getView().findViewById(R.id.ordernow_proceedbtn));
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // By default the pre-order is in place, sent as preordertype 1, with the place's fee of
        // 0.5.
        assertEquals("ordernow", menu.getStringExtra("ordernow"));
        assertEquals("1", menu.getStringExtra("preordertype"));
        assertEquals("0.5", menu.getStringExtra("fee"));
    }

    @Test
    public void orderTappedBeforeTheNumberHasComeShowsTheProblemBanner() throws Exception {
        FragmentActivity main = openMap();
        Fragment_Ordernow ordernow = openOrdernow(main, "Trattoria del Lago");
        View proceed = ordernow.getView().findViewById(R.id.ordernow_proceedbtn);
        // tapped at once, before the place's answer with the pre-order number is in
        touch(proceed);
        // No activity was started and the screen's message view shows the problem text. Once the
        // number is stored, the same button opens MenuActivity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.txt_therewasaprb), ((TextView) ordernow.getView().findViewById(R.id.uis_message)).getText().toString());
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID).equals(""), 10000));
        touch(proceed);
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orderAndConfirmPaysCashThroughTheConfirmDialog() throws Exception {
        // Timer 20, in place, 2 persons. The dialog the tbtn button opens must show 0.00 and is
        // closed, and then cash is chosen.
        Activity menu = openMenu("20", "1", "2");
        addLunch(menu);
        touch(menu.findViewById(R.id.slideorder_tbtn));
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("0.00"));
        ShadowDialog.getLatestDialog().dismiss();
        touch(menu.findViewById(R.id.slideorder_pcash));
        touch(menu.findViewById(R.id.slideorder_orderbtn));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Waits until the confirm dialog's text holds 00 : 5 before done is tapped.
        assertTrue(Host.idleUntil(() -> text(confirm).contains("00 : 5"), 3000));
        touch(confirm.findViewById(R.id.stimer_donebtn));
        // Done sends the order; the server must mark it active, paid in cash, with the lunch's
        // price on its first line.
        assertTrue(Host.idleUntil(() -> "active".equals(order().optString("status")), 10000));
        assertEquals("1", order().optString("cash"));
        assertEquals("18.50", order().getJSONArray("lines").getJSONObject(0).optString("it_price"));
        Host.idleUntil(() -> menu.isFinishing(), 3000);
        // The finishing menu starts its next screen with fromorder 1.
        assertEquals("1", shadowOf(menu).getNextStartedActivity().getStringExtra("fromorder"));
    }

    @Test
    public void cardUnpaidTriesEachCardOnceThenPaysOnTheNextTry() throws Exception {
        // Two stored cards, the first one selected.
        Utils.storeInPref(app, Utils.VAR_CRD_CARDPARCEL, "[{\"cardnr\":\"4000000000000002\",\"month\":\"12\",\"year\":\"2030\",\"cvv\":\"123\",\"cardholdername\":\"A\",\"selected\":\"1\"},"
                + "{\"cardnr\":\"4242424242424242\",\"month\":\"11\",\"year\":\"2031\",\"cvv\":\"456\",\"cardholdername\":\"B\",\"selected\":\"0\"}]");
        Activity menu = openMenu("30", "1", "1");
        addLunch(menu);
        touch(menu.findViewById(R.id.slideorder_pcard));
        touch(menu.findViewById(R.id.slideorder_orderbtn));
        View done = ShadowDialog.getLatestDialog().findViewById(R.id.stimer_donebtn);
        long now = SystemClock.uptimeMillis();
        // Delivers only an up event to the done button; the work that follows is run by step
        // rather than all at once.
        done.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // each unpaid answer makes the app try its next stored card at once, so the looper is stepped task by task
        step(200);
        // each stored card was tried once; the app says the payment failed and lets the order be sent again
        assertEquals(2, ShadowLog.getLogsForTag("Stripe").size());
        // After both cards, the banner shows the transaction error, the order stays new and no
        // payment is recorded.
        assertEquals(menu.getString(R.string.txt_transactionerrortitle), ((TextView) menu.findViewById(R.id.bsimple_title)).getText().toString());
        assertEquals("new", order().optString("status"));
        assertEquals(0, data().getJSONArray("payments").length());
        try {
            // With the switch on, the next charge succeeds. finally turns it off again, because it
            // is static and would carry into later tests.
            Stripe.paidForTests = true;
            Host.idleUntil(() -> false, 2000);
            touch(menu.findViewById(R.id.slideorder_orderbtn));
            touch(ShadowDialog.getLatestDialog().findViewById(R.id.stimer_donebtn));
            assertTrue(Host.idleUntil(() -> "active".equals(order().optString("status")), 15000));
        } finally {
            Stripe.paidForTests = false;
        }
        assertEquals("0", order().optString("cash"));
        JSONObject payment = data().getJSONArray("payments").getJSONObject(0);
        assertEquals("PRE_ORDER", payment.optString("type"));
        // 19.58 is 18.50 plus 1 person times 0.50, plus 0.30, plus 1.5 % of 18.50 (0.2775): 18.50
        // + 1.0775 rounds to 19.58.
        assertEquals("19.58", payment.optString("amount"));
        // the 0.50 fee, in cents
        assertEquals("50", payment.optString("garvirex_fees"));
    }

    @Test
    public void preorderBannerOnTheMapOpensItsScreen() throws Exception {
        placePreorder("1");
        FragmentActivity main = openMap();
        View banner = nearby(main).getView().findViewById(R.id.enpreorder_container);
        TextView total = banner.findViewById(R.id.enpreorder_total);
        // The banner and its total appear only after the app loads the pre-order, hence polling
        // both.
        assertTrue(Host.idleUntil(() -> banner.getVisibility() == View.VISIBLE && total.getText().length() > 0, 10000));
        assertTrue(texts(banner).contains("Trattoria del Lago"));
        assertTrue(total.getText().toString().startsWith("19.58"));
        touch(banner);
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderNowActivity.class.getName(), screen.getComponent().getClassName());
        // Builds the started screen from its Intent to check that it loads the same place.
        Activity now = Robolectric.buildActivity(OrderNowActivity.class, screen).setup().get();
        TextView place = now.findViewById(R.id.ordernowact_placename);
        assertTrue(Host.idleUntil(() -> place.getText().toString().contains("Trattoria del Lago"), 10000));
        // paid in cash: no card fees
        assertTrue(((TextView) now.findViewById(R.id.ordernowact_price)).getText().toString().startsWith("18.50 "));
        // With a pre-order running, the place sheet's order button opens OrderNowActivity instead
        // of the pre-order screen.
        openSheet(main, "Trattoria del Lago");
        Host.idleUntil(() -> false, 1000);
        touch(nearby(main).getView().findViewById(R.id.vexp_ordernowbtn));
        assertEquals(OrderNowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proposalAcceptedHidesItsBanner() throws Exception {
        String order = placePreorder("1");
        // The place proposes an arrival in 45 minutes before MainActivity starts, so the app finds
        // the proposal when it loads.
        Host.backend("staff/propose?order_nr=" + order + "&arrival_time=45&type=0");
        Activity main = openMain();
        View banner = main.findViewById(R.id.main_preordernotif);
        assertTrue(Host.idleUntil(() -> banner.getVisibility() == View.VISIBLE, 10000));
        assertTrue(texts(banner).contains("Trattoria del Lago"));
        // Accepting must make the order active with the proposed 45 as its timer, and hide the
        // banner.
        touch(main.findViewById(R.id.preordernotif_accept));
        assertTrue(Host.idleUntil(() -> banner.getVisibility() == View.GONE, 10000));
        assertEquals("active", order().optString("status"));
        assertEquals("45", order().optString("timer"));
    }

    @Test
    public void arrivingScansATableOfThePlace() throws Exception {
        placePreorder("1");
        MainActivity main = openMain();
        // Page 0 of the main pager is the scanner; 1000 ms lets it settle before codes are fed in.
        MainActivity.mPager.setCurrentItem(0);
        Host.idleUntil(() -> false, 1000);
        TextView state = main.findViewById(R.id.cam_statetext);
        // Codes are fed straight to onQRCodeRead as JSON with a tkn. This table is rejected as not
        // from this place, and the state text then returns to scanning.
        main.onQRCodeRead("{\"tkn\":\"tbl-2-1\"}", null);
        assertTrue(state.getText().toString(), Host.idleUntil(() -> state.getText().toString().equals(main.getString(R.string.txt_notfromthisplace)), 10000));
        assertTrue(Host.idleUntil(() -> state.getText().toString().equals(main.getString(R.string.main_scanning)), 5000));
        // A table of the pre-ordered place closes MainActivity and starts Fragment_MainMenu_Down.
        // The server records the user's session with that token, keyed by the userId that register
        // set.
        main.onQRCodeRead("{\"tkn\":\"tbl-1-2\"}", null);
        assertTrue(Host.idleUntil(() -> main.isFinishing(), 10000));
        assertEquals(Fragment_MainMenu_Down.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("tbl-1-2", data().getJSONObject("sessions").getJSONObject(userId).optString("tkn"));
    }

    /** The place's tables: a free one is reserved for the time chosen, a busy one says so. */
    @Test
    public void aFreeTableIsReservedForTheTimeChosenAndABusyOneSaysSo() throws Exception {
        // Gives tbl-1-1 to another user id, 99, before the tables load; the test then expects the
        // first row to be busy.
        Host.backend("appscripts/getOrderUniqueId.php?tkn=tbl-1-1&preorder=&user_id=99");
        MainActivity main = openMain();
        Fragment_Tables tables = new Fragment_Tables();
        Bundle args = new Bundle();
        args.putString("cpid", "1");
        tables.setArguments(args);
        // commitNow runs the transaction at once, so the fragment's view exists when the call
        // returns.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tables).commitNow();
        RecyclerView list = tables.getView().findViewById(R.id.tb_mainlist);
        // Place 1 has three tables.
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 3, 10000));
        touch(list.getChildAt(1).findViewById(R.id.tb_it_tbview));
        Dialog times = ShadowDialog.getLatestDialog();
        // Continuing with no time chosen keeps the dialog open and shows no toast; only after
        // thirty is picked does continuing reserve.
        touch(times.findViewById(R.id.tdialog_continuebtn));
        assertTrue(times.isShowing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        touch(times.findViewById(R.id.tdialog_thirty));
        touch(times.findViewById(R.id.tdialog_continuebtn));
        assertEquals("Your table is reserved, you should arrive after 30 minutes", ShadowToast.getTextOfLatestToast());
        touch(list.getChildAt(0).findViewById(R.id.tb_it_tbview));
        assertEquals("Table is busy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declineEndsThePreorderAndTakeawayReadyIsDismissed() throws Exception {
        String order = placePreorder("0");
        // A proposal for a takeaway pre-order. Declining must cancel the order, hide the banner,
        // clear the stored number and reset hasPreordered.
        Host.backend("staff/propose?order_nr=" + order + "&arrival_time=40&type=1");
        Activity main = openMain();
        View banner = main.findViewById(R.id.main_preordernotif);
        assertTrue(Host.idleUntil(() -> banner.getVisibility() == View.VISIBLE, 10000));
        touch(main.findViewById(R.id.preordernotif_decline));
        assertTrue(Host.idleUntil(() -> "cancelled".equals(order().optString("status")), 10000));
        assertTrue(Host.idleUntil(() -> banner.getVisibility() == View.GONE, 10000));
        assertTrue(Host.idleUntil(() -> !Fragment_Nearby.hasPreordered && Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID).equals(""), 10000));

        // A second takeaway pre-order, now reported ready. orderNr, and so order(), follow this
        // second number.
        String second = placePreorder("0");
        Host.backend("staff/takeaway_ready?order_nr=" + second);
        FragmentActivity again = openMap();
        View ready = again.findViewById(R.id.main_preordernotiftk);
        assertTrue(Host.idleUntil(() -> ready.getVisibility() == View.VISIBLE, 10000));
        // the place's sheet asks for the sessions too: a takeaway ready is still open there
        openSheet(again, "Trattoria del Lago");
        Host.idleUntil(() -> false, 1500);
        // The sheet's session check must keep the stored number and hasPreordered while the
        // takeaway is ready.
        assertEquals(second, Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID));
        assertTrue(Fragment_Nearby.hasPreordered);
        // Declining the ready banner closes the order as done.
        touch(again.findViewById(R.id.preordernotiftk_decline));
        assertTrue(Host.idleUntil(() -> "done".equals(order().optString("status")), 10000));
    }

    @Test
    public void aTakeawayPreorderOffersTheMenuOfTheDay() throws Exception {
        // A takeaway pre-order still offers the menu of the day: one item lands in order_array.
        addLunch(openMenu("20", "0", "1"));
        assertEquals(1, MenuActivity.order_array.length());
    }

    @Test
    public void feeAndTotalFollowPersonsAndGatewayPercentage() throws Exception {
        Activity menu = openMenu("0", "1", "2");
        addLunch(menu);
        TextView fee = menu.findViewById(R.id.slideorder_trnfee);
        TextView total = menu.findViewById(R.id.slideorder_price);
        assertTrue(total.getText().toString().startsWith("18.50"));
        touch(menu.findViewById(R.id.slideorder_pcard));
        // 2 persons x 0.50 + 0.30 + 1.5 % of 18.50
        assertTrue(fee.getText().toString().startsWith("1.58"));
        // 1.00 + 0.30 + 0.2775 = 1.5775, shown as 1.58, and 18.50 + 1.58 = 20.08; choosing cash
        // takes the fee off again.
        assertTrue(total.getText().toString().startsWith("20.08"));
        touch(menu.findViewById(R.id.slideorder_pcash));
        assertTrue(total.getText().toString().startsWith("18.50"));
    }

    /** Cash last chosen on a pre-order, then a table's menu (which adds no fee): the total keeps every item. */
    @Test
    public void aTableOrderAfterACashPreorderTakesNoFeeOff() throws Exception {
        ActivityController<MenuActivity> preorder = preorderMenu("20", "1", "2");
        addLunch(preorder.get());
        // Card, then cash, makes cash the last choice after a fee was shown; the activity is then
        // destroyed.
        touch(preorder.get().findViewById(R.id.slideorder_pcard));
        touch(preorder.get().findViewById(R.id.slideorder_pcash));
        preorder.pause().stop().destroy();
        // A table order: empty timer and ordernow, fee 0.5, and no persons or gateway extras.
        Intent table = new Intent(app, MenuActivity.class).putExtra("timer", "").putExtra("delivery", "").putExtra("ordernow", "").putExtra("fee", "0.5");
        Activity menu = Robolectric.buildActivity(MenuActivity.class, table).setup().get();
        addLunch(menu);
        // The total must still be the full 18.50.
        assertTrue(((TextView) menu.findViewById(R.id.slideorder_price)).getText().toString().startsWith("18.50"));
    }

    @Test
    public void personsAndPlaceChoicesReachTheServer() throws Exception {
        FragmentActivity main = openMap();
        Fragment_Ordernow ordernow = openOrdernow(main, "Trattoria del Lago");
        View screen = ordernow.getView();
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID).equals(""), 10000));
        // The hint toggles the place choice: one tap sends preordertype 0, and a second tap turns
        // it back to 1.
        touch(screen.findViewById(R.id.ordernow_hint));
        touch(screen.findViewById(R.id.ordernow_proceedbtn));
        assertEquals("0", shadowOf(main).getNextStartedActivity().getStringExtra("preordertype"));
        touch(screen.findViewById(R.id.ordernow_hint));
        // Picking 4 and then 1 checks that the count shown follows the seek bar and that the last
        // choice, 1, is the one sent.
        choosePersons(screen, 4);
        assertEquals("4", ((TextView) screen.findViewById(R.id.ordernow_persnumber)).getText().toString());
        choosePersons(screen, 1);
        touch(screen.findViewById(R.id.ordernow_proceedbtn));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("preordertype"));
        assertEquals("1", intent.getStringExtra("persons"));
        Activity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        addLunch(menu);
        touch(menu.findViewById(R.id.slideorder_orderbtn));
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.stimer_donebtn));
        assertTrue(Host.idleUntil(() -> "active".equals(order().optString("status")), 10000));
        // The server order must carry the screen's choices: preordertype 1 and people 1.
        assertEquals("1", order().optString("preordertype"));
        assertEquals("1", order().optString("people"));
    }

    private static void step(int tasks) throws InterruptedException {
        // Runs at most tasks steps. Each step runs one queued task, or, when the looper is idle,
        // lets 20 ms of real and system time pass. The count only bounds the loop; it waits for no
        // condition.
        for (int i = 0; i < tasks; i++) {
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                // an answer posted from the payment's background thread waits for the clock to move on
                Thread.sleep(20);
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            }
            else shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
    }

    private void choosePersons(View screen, int persons) {
        // The persons count is set as the progress of the seek bar in the dialog the add button
        // opens, then confirmed.
        touch(screen.findViewById(R.id.ordernow_addpers));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sdialog_seekbar)).setProgress(persons);
        touch(dialog.findViewById(R.id.sdialog_donebtn));
    }

    /** The user's device as the server knows it, with a pre-order number of place 1 stored as Fragment_Ordernow stores it. */
    private String register() throws Exception {
        // sendImei answers with the device's user id in data[0].user_id.
        userId = new JSONObject(Host.backend("appscripts/sendImei.php?uniqueid=" + imei + "&token=t")).getJSONArray("data").getJSONObject(0).getString("user_id");
        // A new pre-order number for place 1, from data[0].orderNr.
        orderNr = new JSONObject(Host.backend("appscripts/getPreorderNr.php?cp_id=1")).getJSONArray("data").getJSONObject(0).getString("orderNr");
        // Stored under the keys the app reads, with company 1 being the place the number belongs
        // to.
        Utils.storeInPref(app, Utils.VAR_MY_IMEI_ID, imei);
        Utils.storeInPref(app, Utils.VAR_MY_USER_ID, userId);
        Utils.storeInPref(app, Utils.VAR_MY_COMPANY_ID, "1");
        Utils.storeInPref(app, Utils.VAR_MY_ORDER_UNIQUEID, orderNr);
        return orderNr;
    }

    /** A pre-order of one lunch for 1 person placed at place 1 (as a job before has placed it). */
    private String placePreorder(String inPlace) throws Exception {
        register();
        // inPlace is sent as preordertype: 1 in place, 0 takeaway, as the tests use it. One
        // person, cash 1 and timer 20.
        Host.backend("appscripts/sendPreorder.php?cp_id=1&timer=20&user_id=" + userId + "&order_nr=" + orderNr + "&preordertype=" + inPlace
                + "&persons=1&cash=1&user_order_array=" + URLEncoder.encode(LUNCH, "UTF-8"));
        return orderNr;
    }

    /** MenuActivity in pre-order mode, with the extras Fragment_Ordernow sends and the seed's fees. */
    private Activity openMenu(String timer, String inPlace, String persons) throws Exception {
        return preorderMenu(timer, inPlace, persons).get();
    }

    private ActivityController<MenuActivity> preorderMenu(String timer, String inPlace, String persons) throws Exception {
        // register runs first, so the menu has a user and a pre-order number.
        register();
        // pfee 0.3 and pperc 1.5 are the fixed amount and percentage that, with fee per person,
        // make the card fee in the fee test; ccash 0.0 is sent as well.
        Intent intent = new Intent(app, MenuActivity.class).putExtra("timer", timer).putExtra("preordertype", inPlace).putExtra("persons", persons)
                .putExtra("delivery", "").putExtra("ordernow", "ordernow").putExtra("fee", "0.5").putExtra("ccash", "0.0")
                .putExtra("pfee", "0.3").putExtra("pperc", "1.5");
        // Returning the controller lets a caller drive the lifecycle, as the table-order test does
        // to destroy the pre-order menu.
        return Robolectric.buildActivity(MenuActivity.class, intent).setup();
    }

    /** Orders the menu of the day from its page once the menu has loaded. */
    private void addLunch(Activity menu) throws Exception {
        // The menu of the day page is ready once its title has text; 15 s covers the menu load.
        assertTrue(Host.idleUntil(() -> {
            TextView title = menu.findViewById(R.id.menulistmnd_title);
            return title != null && title.getText().length() > 0;
        }, 15000));
        touch(menu.findViewById(R.id.menulistmnd_orderbtn));
        // 300 ms lets the tap's effect on the order settle.
        Host.idleUntil(() -> false, 300);
    }

    private JSONObject data() throws Exception {
        // The whole server state as JSON, holding orders, payments and sessions.
        return new JSONObject(Host.backend("staff/data"));
    }

    private JSONObject order() {
        try {
            JSONObject orders = data().getJSONObject("orders");
            // orderNr is empty when register never ran, as when the app got its own number in the
            // ordernow screen; the number in preferences is then used. Any failure becomes an
            // AssertionError.
            return orders.getJSONObject(orders.has(orderNr) ? orderNr : Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MainActivity openMain() {
        // Sets up without waiting; callers poll for what they need.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Dialog dialog) {
        // Reads every visible text of the dialog's whole window.
        return texts(dialog.getWindow().getDecorView());
    }

    /** Launches the app, waits for its user id and the places near the device. */
    private FragmentActivity openMap() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30 s for both the stored user id and at least one card.
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID).equals("") && places(main) != null
                && places(main).getChildCount() > 0, 30000));
        return main;
    }

    /** Taps the place's card on the map page, then its pre-order button. */
    private Fragment_Ordernow openOrdernow(FragmentActivity main, String place) throws Exception {
        openSheet(main, place);
        TextView button = nearby(main).getView().findViewById(R.id.vexp_ordernowtxt);
        // Waits for the sheet button to show the pre-order label before tapping it.
        assertTrue(Host.idleUntil(() -> button.getText().toString().equals(main.getString(R.string.txt_preorder_btn)), 5000));
        touch(nearby(main).getView().findViewById(R.id.vexp_ordernowbtn));
        // Idles the looper so the fragment transaction has run before the fragments are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Ordernow) return (Fragment_Ordernow) f;
        }
        throw new AssertionError("no pre-order screen");
    }
}
