/*
 * Robolectric tests that walk a delivery order through the app's screens against the HTTP server
 * Host starts, then read the server's state back to check what was sent. setUp gives each test a
 * fresh device id, a reset server, and a GPS fix and geocoder answer at a Geneva position. The
 * helpers newDelivery and placeDelivery seed a user and a delivery number by calling the server
 * directly and writing the same preference keys the screens write. That lets a test open
 * MenuActivity or the tracking screen without passing through the earlier screens. Every wait goes
 * through Host.idleUntil, which advances the main looper so server answers get delivered.
 */
package co.garvirex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.stripe.android.Stripe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import co.garvirex.customviews.GeocodingAutoComplete;
import co.garvirex.fragments.Fragment_Orderhere;
import co.garvirex.items.GeoSearchResult;
import co.garvirex.items.Utils;

import static co.garvirex.Host.texts;
import static co.garvirex.Host.touch;
import static co.garvirex.Host.nearby;
import static co.garvirex.Host.openSheet;
import static co.garvirex.Host.places;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering a delivery: where to, the order from the place's menu, and following it. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryJobsTest {

    /**
     * Equals the address line Host.placeDevice builds, "Rue du Rhone 1, " plus the city Geneva, so
     * this is the text the screens show and send.
     */
    private static final String ADDRESS = "Rue du Rhone 1, Geneva";
    private final Application app = RuntimeEnvironment.getApplication();
    private String imei;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix makes each test's device id distinct; freshStart hands it to the
        // TelephonyManager, and newDelivery registers it as uniqueid.
        imei = "del-" + System.nanoTime();
        // Runs first because freshStart starts the server and sets the base property, which Utils
        // reads only once.
        Host.freshStart(imei);
        // These coordinates are the ones later checked in the menu's lat and lng extras.
        Host.placeDevice(46.2044, 6.1432, "Geneva");
    }

    @After
    public void tearDown() {
        // The card tests set this static flag; clearing it keeps it from carrying into the next
        // test in the same JVM.
        Stripe.paidForTests = false;
    }

    @Test
    public void chooseWhereTakesTheAddressAndTheDetails() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The place cards come from the server, hence the long wait; the place's sheet can only be
        // opened once a card exists.
        assertTrue(Host.idleUntil(() -> places(main) != null && places(main).getChildCount() > 0, 15000));
        openSheet(main, "Trattoria del Lago");
        // The tables button on the sheet starts the address screen, as the next assertion checks.
        touch(nearby(main).getView().findViewById(R.id.vexp_tablesbtn));
        Intent where = shadowOf(main).getNextStartedActivity();
        assertEquals(Fragment_Orderhere.class.getName(), where.getComponent().getClassName());

        Fragment_Orderhere here = Robolectric.buildActivity(Fragment_Orderhere.class, where).setup().get();
        TextView proceed = here.findViewById(R.id.orderhere_proceedbtn);
        GeocodingAutoComplete field = here.findViewById(R.id.orderhere_locationfield);
        // Both conditions must hold: the screen stores its own delivery number from the server,
        // and proceed is enabled only once an address is known.
        assertTrue(Host.idleUntil(() -> proceed.isEnabled() && !Utils.getStringFromPref(app, Utils.VAR_MY_DELIVERY_UNIQUEID).equals(""), 5000));
        assertEquals(ADDRESS, field.getText().toString());
        // A partial text asks the geocoder by name; DeviceGeocoder answers getFromLocationName
        // with the same list as the reverse lookup, so the first suggestion is ADDRESS again.
        field.setText("Rue du Rh");
        assertTrue(Host.idleUntil(() -> field.getAdapter().getCount() > 0, 5000));
        assertEquals(ADDRESS, ((GeoSearchResult) field.getAdapter().getItem(0)).getAddress());

        // Proceed opens the details dialog; the values typed here (3, 12 and the phone number) are
        // checked below in the user's record on the server.
        touch(proceed);
        Dialog details = ShadowDialog.getLatestDialog();
        ((EditText) details.findViewById(R.id.sendialog_etaj)).setText("3");
        ((EditText) details.findViewById(R.id.sendialog_app)).setText("12");
        ((EditText) details.findViewById(R.id.sendialog_pn)).setText("+41 79 555 00 00");
        touch(details.findViewById(R.id.sendialog_donebtn));
        Intent menu = shadowOf(here).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // The 20.00 minimum and the 3.00 fee are passed to MenuActivity as strings, and openMenu
        // reproduces them when a test starts at the menu.
        assertEquals("delivery", menu.getStringExtra("delivery"));
        assertEquals("20.00", menu.getStringExtra("minAmount"));
        assertEquals("3.00", menu.getStringExtra("deliveryAmount"));
        assertEquals(46.2044, menu.getDoubleExtra("lat", 0), 1e-9);
        // The profile is saved by a server call, so the test waits for the phone to appear under
        // this device's id before reading the other two fields.
        assertTrue(Host.idleUntil(() -> "+41 79 555 00 00".equals(user().optString("phone")), 5000));
        assertEquals("3", user().optString("etaj"));
        assertEquals("12", user().optString("app"));
    }

    /** The geocoder names no address at first (no backend), then one that it can't find back by name. */
    @Test
    public void aDeliveryPointTheGeocoderCantNameOrFindBack() throws Exception {
        // The list is saved so it can be restored; null makes the reverse lookup name nothing at
        // start-up.
        List<Address> here = Host.DeviceGeocoder.here;
        Host.DeviceGeocoder.here = null;
        Intent where = new Intent(app, Fragment_Orderhere.class).putExtra("cpid", "1").putExtra("minAmount", "20.00").putExtra("deliveryAmount", "3.00");
        Fragment_Orderhere screen = Robolectric.buildActivity(Fragment_Orderhere.class, where).setup().get();
        TextView proceed = screen.findViewById(R.id.orderhere_proceedbtn);
        // A condition that never holds turns idleUntil into a plain 1.5 s run of the looper, which
        // gives the screen time to attempt its lookup.
        Host.idleUntil(() -> false, 1500);
        assertFalse(proceed.isEnabled());
        // With the list back, the my-location button repeats the lookup, and proceed becomes
        // enabled.
        Host.DeviceGeocoder.here = here;
        touch(screen.findViewById(R.id.orderhere_mylocbtn));
        assertTrue(Host.idleUntil(proceed::isEnabled, 5000));
        // With an empty list the address cannot be found back by name, yet done still starts the
        // menu, carrying the GPS fix's coordinates.
        Host.DeviceGeocoder.here = Collections.emptyList();
        touch(proceed);
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.sendialog_donebtn));
        Intent menu = shadowOf(screen).getNextStartedActivity();
        assertEquals(46.2044, menu.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(6.1432, menu.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void orderInCashPlacesTheDelivery() throws Exception {
        String order = newDelivery();
        MenuActivity menu = openMenu();
        tapItem(menu, "Diavola");
        TextView send = menu.findViewById(R.id.slideorder_orderbtn);
        // Diavola at 19.50 plus the 3.00 delivery fee is 22.50, above the 20.00 minimum, so the
        // button is enabled.
        assertTrue(send.isEnabled());
        orderAndConfirm(menu);
        assertTrue(Host.idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 5000));
        assertEquals("1", shadowOf(menu).getNextStartedActivity().getStringExtra("fromorder"));
        // The server keeps orders keyed by number; with no card chosen, cash is 1, and the address
        // and phone come from openMenu's extras.
        JSONObject placed = data().getJSONObject("orders").getJSONObject(order);
        assertEquals("D", placed.getString("kind"));
        assertEquals("1", placed.getString("cash"));
        assertEquals(ADDRESS, placed.getString("address"));
        assertEquals("+41 79 555 00 00", placed.getString("phone"));
        assertEquals("Diavola", placed.getJSONArray("lines").getJSONObject(0).getString("it_name"));
    }

    /** An address the geocoder can't place comes with no point: no order goes, and the button stays. */
    @Test
    public void aDeliveryWithoutAPointKeepsItsOrderButton() throws Exception {
        newDelivery();
        // With lat and lng both 0 the menu has no delivery point, so the order tap sends nothing
        // and no confirm dialog appears to tap.
        MenuActivity menu = openMenu(0, 0);
        tapItem(menu, "Diavola");
        touch(menu.findViewById(R.id.slideorder_orderbtn));
        assertTrue(menu.findViewById(R.id.slideorder_orderbtn).isEnabled());
    }

    /** West of Greenwich the longitude is negative. */
    @Test
    public void aDeliveryWestOfGreenwichIsPlaced() throws Exception {
        String order = newDelivery();
        // Greenwich lies at longitude 0; -0.0015 checks that the minus sign reaches the server's
        // d_long unchanged.
        MenuActivity menu = openMenu(51.4779, -0.0015);
        tapItem(menu, "Diavola");
        orderAndConfirm(menu);
        assertTrue(Host.idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 5000));
        assertEquals("-0.0015", data().getJSONObject("orders").getJSONObject(order).getString("d_long"));
    }

    @Test
    public void followTheDeliveryFromTheMapBanner() throws Exception {
        // Two Diavolas at 19.50 give the 39.00 in the place line below, and a single list row,
        // since both are one order line.
        placeDelivery("2");
        // A plain launch intent: the map page finds the stored delivery number itself and shows
        // the banner.
        OrderHereActivity here = follow(new Intent(app, MainActivity.class), "29 : ");
        TextView timer = here.findViewById(R.id.orderhereact_timer);
        assertTrue(Host.idleUntil(() -> timer.getText().toString().startsWith("29 : "), 10000));
        assertEquals(here.getString(R.string.txt_orderconfirmed), text(here, R.id.orderhereact_title));
        assertEquals(1, ((android.support.v7.widget.RecyclerView) here.findViewById(R.id.orderhereact_mainlist)).getAdapter().getItemCount());
        // The VAT line is 8 % of 39.00, that is 3.12, from the vat_percentage sent in
        // placeDelivery; a cash order carries no payment fees, hence 0.00.
        assertEquals("3.12 CHF", text(here, R.id.orderhereact_tvafee));
        assertEquals("0.00 CHF", text(here, R.id.orderhereact_trnfee));
        assertEquals("Trattoria del Lago - 39.00 CHF", text(here, R.id.orderhereact_placename));
        // The place's image loads asynchronously, hence the long wait for a drawable.
        assertTrue(Host.idleUntil(() -> ((android.widget.ImageView) here.findViewById(R.id.orderhereact_bgimg)).getDrawable() != null, 10000));

        // The fee button can only be reached with the bill panel expanded.
        openBill(here);
        touch(here.findViewById(R.id.orderhereact_tbtn));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLineWithoutAPriceCountsForNothing() throws Exception {
        String order = newDelivery();
        // Sent straight to the server; the second line, Bread, has an empty price and no quantity.
        Host.backend("appscripts/sendDelivery.php?cp_id=1&user_id=" + Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID) + "&order_nr=" + order
                + "&d_lat=46.2044&d_long=6.1432&et=3&app=12&address=Rue&phone=1&cash=1&user_order_array=" + URLEncoder.encode("{\"data\":["
                + "{\"it_id\":\"111\",\"it_name\":\"Diavola\",\"it_price\":\"19.50\",\"it_quantity\":\"1\"},{\"it_id\":\"0\",\"it_name\":\"Bread\",\"it_price\":\"\"}]}", "UTF-8"));
        Utils.storeInPref(app, Utils.VAR_MY_COMPANY_CURRENCY, "CHF");
        OrderHereActivity here = follow(new Intent(app, MainActivity.class), "29 : ");
        // The total stays at 19.50 CHF, since the empty price adds nothing, while both lines still
        // show in the list.
        assertTrue(Host.idleUntil(() -> text(here, R.id.orderhereact_price).equals("19.50 CHF"), 5000));
        assertEquals(2, ((android.support.v7.widget.RecyclerView) here.findViewById(R.id.orderhereact_mainlist)).getAdapter().getItemCount());
    }

    /** A card order: the charge, the tracking screen's fee line, its fee dialog and its total all carry the fees once. */
    @Test
    public void cardDeliveryChargesAndShowsTheFeesOnce() throws Exception {
        String order = newDelivery();
        // One saved card is marked selected, so paying by card goes straight to the charge instead
        // of the no-card sheet.
        Utils.storeInPref(app, Utils.VAR_CRD_CARDPARCEL, "[{\"cardnr\":\"4242424242424242\",\"month\":\"12\",\"year\":\"2030\",\"cvv\":\"123\",\"cardholdername\":\"A\",\"selected\":\"1\"}]");
        Stripe.paidForTests = true;
        MenuActivity menu = openMenu();
        tapItem(menu, "Diavola");
        // Switches the payment from cash to card before ordering.
        touch(menu.findViewById(R.id.slideorder_pcard));
        orderAndConfirm(menu);
        assertTrue(Host.idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 10000));
        // 19.50 + service 1.00 + gateway 0.30 + 1.5 % (0.29) + delivery 3.00
        assertEquals("24.09", data().getJSONArray("payments").getJSONObject(0).getString("amount"));
        assertEquals("0", data().getJSONObject("orders").getJSONObject(order).getString("cash"));

        OrderHereActivity here = follow(shadowOf(menu).getNextStartedActivity(), "29 : ");
        assertTrue(Host.idleUntil(() -> text(here, R.id.orderhereact_price).equals("24.09 CHF"), 5000));
        // The fee line holds everything above the dish: 1.00 + 0.30 + 0.29 + 3.00 = 4.59. VAT 1.56
        // is 8 % of 19.50. The total of 24.09 matches the charged amount, so the fees are not
        // counted twice.
        assertEquals("4.59 CHF", text(here, R.id.orderhereact_trnfee));
        assertEquals("1.56 CHF", text(here, R.id.orderhereact_tvafee));
        openBill(here);
        touch(here.findViewById(R.id.orderhereact_tbtn));
        assertEquals("Fees VAT 1.56 CHF Delivery fees 4.59 CHF", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.feesdialog_message)).getText().toString());
    }

    @Test
    public void orderUnderTheMinimumIsRefused() throws Exception {
        String order = newDelivery();
        MenuActivity menu = openMenu();
        tapItem(menu, "Tiramisu");
        TextView send = menu.findViewById(R.id.slideorder_orderbtn);
        // 9.00 with the 3.00 delivery fee is under the place's 20.00
        assertFalse(send.isEnabled());
        // While disabled, the button shows the minimum in place of its order label.
        assertEquals(menu.getString(R.string.txt_minfee) + " 20.00 CHF", send.getText().toString());
        // Opening and then dismissing the fee dialog must leave the button disabled.
        touch(menu.findViewById(R.id.slideorder_tbtn));
        ShadowDialog.getLatestDialog().dismiss();
        Host.idleUntil(() -> false, 300);
        assertFalse(send.isEnabled());
        // A tap on the disabled button places no order, so the server's status stays new.
        touch(send);
        Host.idleUntil(() -> false, 500);
        assertEquals("new", data().getJSONObject("orders").getJSONObject(order).getString("status"));
    }

    @Test
    public void aCardAddedFromTheNoCardSheetPays() throws Exception {
        newDelivery();
        MenuActivity menu = openMenu();
        tapItem(menu, "Diavola");
        touch(menu.findViewById(R.id.slideorder_pcard));
        orderAndConfirm(menu);
        // With no card stored, ordering by card brings up the no-card sheet, whose bottom button
        // opens the card form.
        assertTrue(Host.idleUntil(() -> text(menu, R.id.bsimple_title).equals(menu.getString(R.string.txt_nocardtitle)), 3000));
        touch(menu.findViewById(R.id.bsimple_bottombtn));
        assertTrue(Host.idleUntil(() -> menu.findViewById(R.id.addcard_savebtn) != null, 3000));
        // The year is typed as two digits, and addCard always types the security code 123.
        Host.addCard(menu, "4242424242424242", "12", "40", "Ada Lovelace");
        // the card is kept without its security code
        assertEquals("", new JSONArray(Utils.getStringFromPref(app, Utils.VAR_CRD_CARDPARCEL)).getJSONObject(0).getString("cvv"));
        // Back closes the card form and returns to the no-card sheet, whose cancel button is
        // tapped next.
        menu.onBackPressed();
        touch(menu.findViewById(R.id.bsimple_bottomcancel));
        // cancelling the sheet gives the order button back
        assertTrue(menu.findViewById(R.id.slideorder_orderbtn).isEnabled());
        assertEquals(View.GONE, menu.findViewById(R.id.slideorder_orderloading).getVisibility());
        // Ordering again now charges the added card, and the server holds exactly one payment.
        Stripe.paidForTests = true;
        orderAndConfirm(menu);
        assertTrue(Host.idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 10000));
        assertEquals(1, data().getJSONArray("payments").length());
    }

    @Test
    public void pendingDeliveryWithNoTimeYetSaysPending() throws Exception {
        String order = placeDelivery("1");
        // b_seen=0 is set for this order through the server's staff path, so no time is shown yet
        // and the banner reads pending.
        Host.backend("staff/delivery?order_nr=" + order + "&b_seen=0");
        OrderHereActivity here = follow(new Intent(app, MainActivity.class), "pending");
        assertTrue(Host.idleUntil(() -> text(here, R.id.orderhereact_timer).equals(here.getString(R.string.txt_pendingtxt)), 5000));
        assertEquals("19.50 CHF", text(here, R.id.orderhereact_price));
        // Following the delivery leaves the stored delivery number in place.
        assertEquals(order, Utils.getStringFromPref(app, Utils.VAR_MY_DELIVERY_UNIQUEID));
    }

    /** The map page, with the delivery banner once its timer shows the text wanted; a tap on the banner opens the tracking screen. */
    private OrderHereActivity follow(Intent launch, String bannerTimer) throws Exception {
        // The launch intent is either a plain one or the one MenuActivity started, so the map page
        // receives what the app itself would pass.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Waits up to 10 s for the banner view to exist and for its timer text to start with the
        // wanted prefix.
        assertTrue(Host.idleUntil(() -> main.findViewById(R.id.endelivery_timer) != null && text(main, R.id.endelivery_timer).startsWith(bannerTimer), 10000));
        touch(main.findViewById(R.id.endelivery_container));
        Intent follow = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderHereActivity.class.getName(), follow.getComponent().getClassName());
        return Robolectric.buildActivity(OrderHereActivity.class, follow).setup().get();
    }

    private static void orderAndConfirm(MenuActivity menu) {
        touch(menu.findViewById(R.id.slideorder_orderbtn));
        // The done button belongs to the timer dialog that the order button opens; cash and card
        // orders both pass through it.
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.stimer_donebtn));
    }

    /** Slides the bill panel up, a frame at a time, until its fee button is there to tap. */
    private static void openBill(Activity here) throws Exception {
        SlidingUpPanelLayout bill = here.findViewById(R.id.orderhereact_slidepanel);
        // Host pauses the Choreographer, so the slide advances only when computeScroll runs; each
        // poll calls it until the fee button is enabled.
        bill.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        assertTrue(Host.idleUntil(() -> {
            bill.computeScroll();
            return here.findViewById(R.id.orderhereact_tbtn).isEnabled();
        }, 3000));
    }

    /** A delivery of Diavola placed as the menu places it (cash), its number and the place's currency stored as the menu leaves them. */
    private String placeDelivery(String quantity) throws Exception {
        String order = newDelivery();
        // Bypasses the menu by calling sendDelivery with the URL-encoded order lines in
        // user_order_array, including the vat_percentage of 8 that the VAT lines are computed
        // from.
        Host.backend("appscripts/sendDelivery.php?cp_id=1&user_id=" + Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID) + "&order_nr=" + order
                + "&d_lat=46.2044&d_long=6.1432&et=3&app=12&address=Rue&phone=1&cash=1&user_order_array=" + URLEncoder.encode(
                "{\"data\":[{\"it_id\":\"111\",\"it_name\":\"Diavola\",\"it_price\":\"19.50\",\"vat_percentage\":\"8\",\"it_quantity\":\"" + quantity + "\"}]}", "UTF-8"));
        // The tracking screens format amounts with this currency, as in 19.50 CHF.
        Utils.storeInPref(app, Utils.VAR_MY_COMPANY_CURRENCY, "CHF");
        return order;
    }

    /** A device known to the server, with a delivery number from the place, as the map and Fragment_Orderhere leave them. */
    private String newDelivery() throws Exception {
        // Registers the device and takes the user_id from data[0]; the delivery number comes from
        // getPreorderNr for place 1.
        String user = new JSONObject(Host.backend("appscripts/sendImei.php?uniqueid=" + imei + "&token=t")).getJSONArray("data").getJSONObject(0).getString("user_id");
        String order = new JSONObject(Host.backend("appscripts/getPreorderNr.php?cp_id=1")).getJSONArray("data").getJSONObject(0).getString("orderNr");
        // These four keys are the state the map page and the address screen would leave behind.
        Utils.storeInPref(app, Utils.VAR_MY_IMEI_ID, imei);
        Utils.storeInPref(app, Utils.VAR_MY_USER_ID, user);
        Utils.storeInPref(app, Utils.VAR_MY_COMPANY_ID, "1");
        Utils.storeInPref(app, Utils.VAR_MY_DELIVERY_UNIQUEID, order);
        return order;
    }

    /** The menu in delivery mode, with the extras Fragment_Orderhere sends it. */
    private MenuActivity openMenu() throws Exception {
        return openMenu(46.2044, 6.1432);
    }

    private MenuActivity openMenu(double lat, double lng) throws Exception {
        // fee 1.0, pfee 0.3 and pperc 1.5 yield the card test's service 1.00, gateway 0.30 and 1.5
        // % of 19.50 (0.29); ordernow and timer are left empty.
        Intent intent = new Intent(app, MenuActivity.class).putExtra("delivery", "delivery").putExtra("minAmount", "20.00")
                .putExtra("deliveryAmount", "3.00").putExtra("ordernow", "").putExtra("timer", "").putExtra("fee", "1.0")
                .putExtra("lat", lat).putExtra("lng", lng).putExtra("et", "3").putExtra("app", "12").putExtra("add", ADDRESS)
                .putExtra("pn", "+41 79 555 00 00").putExtra("pfee", "0.3").putExtra("pperc", "1.5");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        // Tiramisu is on the menu, so its row appearing means the items have loaded.
        assertTrue(Host.idleUntil(() -> row(menu.getWindow().getDecorView(), "Tiramisu") != null, 10000));
        return menu;
    }

    private static void tapItem(Activity menu, String name) {
        touch(row(menu.getWindow().getDecorView(), name).findViewById(R.id.item_menu_btnhelper));
    }

    /**
     * Depth-first search for a menu row: a group that holds the item button, sits directly in a
     * RecyclerView, and whose texts contain the name followed by '|'. The bar means a match only
     * where a text ends with the name, as in Diavola|19.50|. Returns the first such row in child
     * order, or null.
     */
    private static View row(View view, String name) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group.findViewById(R.id.item_menu_btnhelper) != null && group.getParent() instanceof android.support.v7.widget.RecyclerView
                    && texts(group).contains(name + "|")) return group;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private JSONObject user() {
        // The server keeps users keyed by device id, so the stored IMEI preference selects this
        // test's record.
        return data().optJSONObject("users").optJSONObject(Utils.getStringFromPref(app, Utils.VAR_MY_IMEI_ID));
    }

    private static JSONObject data() {
        // Wraps the checked exception so that data() can be called inside the BooleanSupplier
        // lambdas idleUntil takes.
        try {
            return new JSONObject(Host.backend("staff/data"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
