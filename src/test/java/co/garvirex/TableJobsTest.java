/*
 * Runs ordering at a place end to end through the app's own activities under Robolectric, and
 * checks both what the screens show and what the backend's staff/data report holds. Each test
 * starts from a fresh Host session placed in Geneva. The helpers chain: scan feeds a code to
 * MainActivity.onQRCodeRead and takes the intent it starts, openMenu builds MenuActivity from that
 * intent, and orderAtTable taps one item and sends it to reach the table screen. Views are found
 * by their shown text and tapped with synthetic touch events, dialogs are read from the latest
 * ShadowDialog, and waits go through Host.idleUntil.
 */
package co.garvirex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.stripe.android.Stripe;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Locale;

import co.garvirex.customviews.XCheckbox;
import co.garvirex.fragments.Fragment_AddCard;
import co.garvirex.fragments.Fragment_MainMenu;
import co.garvirex.fragments.Fragment_MainMenu_Down;
import co.garvirex.fragments.Fragment_Payment;
import co.garvirex.items.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Eating at a table: scan the table's code, browse the menu, order, follow it on the table screen, pay, rate. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {

    /**
     * The application whose shared prefs Utils reads; Robolectric runs the activities in this same
     * instance, so values they store are visible here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // System.nanoTime makes the session name differ for each test.
        Host.freshStart("table-" + System.nanoTime());
        Host.placeDevice(46.2044, 6.1432, "Geneva");
    }

    @Test
    public void scanningATableOpensItsMenu() throws Exception {
        MainActivity main = openMain();
        // Code tbl-1-1 is expected to belong to company 1. The backend's session for this user
        // must carry the same order number that the app stored in its prefs.
        Intent menu = scan(main, "{\"tkn\":\"tbl-1-1\"}");
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("1", Utils.getStringFromPref(app, Utils.VAR_MY_COMPANY_ID));
        JSONObject data = new JSONObject(Host.backend("staff/data"));
        String order = Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID);
        assertEquals(order, data.getJSONObject("sessions").getJSONObject(MainActivity.user_id).getString("order_nr"));
        // The menu intent carries the place's fee as a string extra, here "0.5".
        assertEquals("0.5", menu.getStringExtra("fee"));
    }

    @Test
    public void browsingTheMenu() throws Exception {
        MenuActivity menu = openMenu("tbl-1-1");
        View root = menu.getWindow().getDecorView();
        TabLayout tabs = menu.findViewById(R.id.menu_pagertabs);
        // Four tabs, with Pizza at index 1 and Drinks at index 3; the names at index 0 and 2 are
        // not checked.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Pizza", tabs.getTabAt(1).getText().toString());
        assertEquals("Drinks", tabs.getTabAt(3).getText().toString());
        assertTrue(text(root, menu.getString(R.string.txt_mndtitle)) != null);
        // The description must have a non-zero alpha, so a view left faded out fails here even
        // though it is in the tree.
        assertTrue(text(root, "Minestrone, lasagne and espresso").getAlpha() > 0);
        assertTrue(text(root, "18.50 CHF") != null);
        // Climbs from the item's name to its list container, so the tap lands on the whole row;
        // that tap opens the item dialog read below.
        View item = text(root, "Diavola");
        while (item.getId() != R.id.container_listitem) item = (View) item.getParent();
        tap(item);
        assertEquals("Diavola", ((TextView) dialogView(R.id.itemdialog_itemname)).getText().toString());
        assertEquals("Tomato, mozzarella, spicy salami", ((TextView) dialogView(R.id.itemdialog_itemdesc)).getText().toString());
        assertEquals("19.50 CHF", ((TextView) dialogView(R.id.itemdialog_itemprice)).getText().toString());
    }

    @Test
    public void buildingTheOrder() throws Exception {
        MenuActivity menu = openMenu("tbl-1-1");
        View root = menu.getWindow().getDecorView();
        tap(orderButton(root, "Diavola"));
        tap(orderButton(root, "Carbonara"));
        // Carbonara brings up a dialog closed with its done button. Margherita's dialog is
        // cancelled, and after that its options, Size and Extra toppings, are awaited in the menu
        // itself.
        tap(dialogView(R.id.simpledialog_donebtn));
        tap(orderButton(root, "Margherita"));
        tap(dialogView(R.id.simpledialog_cancel));
        assertTrue(Host.idleUntil(() -> text(root, "Size") != null, 5000));
        tap(row(text(root, "Size")));
        assertTrue(Host.idleUntil(() -> dialogText("Large") != null, 5000));
        tap(row(dialogText("Large")));
        tap(dialogView(R.id.dialog_customizable_done));
        tap(row(text(root, "Extra toppings")));
        assertTrue(Host.idleUntil(() -> dialogText("Olives") != null, 5000));
        tap(row(dialogText("Olives")));
        tap(dialogView(R.id.dialog_customizable_done));
        // performClick is used here, followed by 500 ms of idling, before the order panel's totals
        // are read.
        menu.findViewById(R.id.customizable_orderbtn).performClick();
        Host.idleUntil(() -> false, 500);
        TextView total = menu.findViewById(R.id.slideorder_price);
        TextView vat = menu.findViewById(R.id.slideorder_tvafee);
        // The total sums Diavola at 19.50, Carbonara and the customized Margherita. VAT is 8% of
        // it: 62.00 × 0.08 = 4.96.
        assertEquals("62.00 CHF", total.getText().toString());
        assertEquals("4.96 CHF", vat.getText().toString());
        RecyclerView lines = menu.findViewById(R.id.slideorder_list);
        // RecyclerView binds only rows near the visible range, so scrolling to position 2 brings
        // the third line, Margherita, into the tree before it can be found. Scrolling back to 0
        // does the same for Diavola.
        lines.scrollToPosition(2);
        assertTrue(Host.idleUntil(() -> text(lines, "Margherita") != null, 2000));
        lines.scrollToPosition(0);
        Host.idleUntil(() -> false, 300);
        tap(((View) text(lines, "Diavola").getParent()).findViewById(R.id.ordedialogitem_xbtn));
        // Removing Diavola takes 19.50 off: 62.00 − 19.50 = 42.50, and 42.50 × 0.08 = 3.40.
        assertEquals("42.50 CHF", total.getText().toString());
        assertEquals("3.40 CHF", vat.getText().toString());
    }

    @Test
    public void aSingleChoiceWithoutAPriceTakesTheEarlierSurchargeOff() throws Exception {
        // The second argument is the text openMenu waits for, in place of the default Diavola.
        MenuActivity menu = openMenu("room-3-102", "Continental breakfast");
        View root = menu.getWindow().getDecorView();
        tap(orderButton(root, "Continental breakfast"));
        tap(dialogView(R.id.simpledialog_cancel));
        assertTrue(Host.idleUntil(() -> text(root, "Hot drink") != null, 5000));
        tap(row(text(root, "Hot drink")));
        assertTrue(Host.idleUntil(() -> dialogText("Tea") != null, 5000));
        // Coffee is chosen last. The bar reading "+ CHF 0.00" afterwards means no surcharge from
        // Tea or Hot chocolate stayed in.
        for (String drink : new String[] {"Tea", "Hot chocolate", "Coffee"}) tap(row(dialogText(drink)));
        tap(dialogView(R.id.dialog_customizable_done));
        assertEquals("+ CHF 0.00", ((TextView) menu.findViewById(R.id.customizable_categorybar_totalpr)).getText().toString());
        menu.findViewById(R.id.customizable_orderbtn).performClick();
        Host.idleUntil(() -> false, 500);
        send(menu);
        JSONObject order = new JSONObject(Host.backend("staff/data")).getJSONObject("orders")
                .getJSONObject(Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID));
        // The sent line price is parsed as a double, hence the tiny tolerance.
        assertEquals(26.0, order.getJSONArray("lines").getJSONObject(0).getDouble("it_price"), 1e-9);
    }

    @Test
    public void aReusedOptionRowShowsOnlyItsOwnPriceAndChoice() throws Exception {
        MenuActivity menu = openMenu("tbl-1-1", "Margherita");
        View root = menu.getWindow().getDecorView();
        tap(orderButton(root, "Margherita"));
        tap(dialogView(R.id.simpledialog_cancel));
        assertTrue(Host.idleUntil(() -> text(root, "Size") != null, 5000));
        tap(row(text(root, "Size")));
        assertTrue(Host.idleUntil(() -> dialogText("Large") != null, 5000));
        // Binds the ViewHolder that shows Large to Normal's adapter position, as a list does on
        // scrolling. The row must then show Normal's empty price and not keep Large's.
        View reused = rebind(row(dialogText("Large")), row(dialogText("Normal")));
        assertEquals("", ((TextView) reused.findViewById(R.id.spinner_itemprice)).getText().toString());
        tap(dialogView(R.id.dialog_customizable_done));
        tap(row(text(root, "Extra toppings")));
        assertTrue(Host.idleUntil(() -> dialogText("Olives") != null, 5000));
        tap(row(dialogText("Olives")));
        reused = rebind(row(dialogText("Olives")), row(dialogText("Chili oil")));
        assertEquals("", ((TextView) reused.findViewById(R.id.spinner_itemprice)).getText().toString());
        // Olives was selected just before, so a checked box here would be selection state left
        // over from the row's previous option.
        assertFalse(((XCheckbox) reused.findViewById(R.id.spinner_item_selecticon)).isChecked());
    }

    @Test
    public void sendingTheOrderOpensTheTableScreen() throws Exception {
        Activity table = orderAtTable("tbl-1-1", "Diavola").get();
        TextView name = table.findViewById(R.id.main_placename);
        assertTrue(Host.idleUntil(() -> name.getText().toString().equals("Trattoria del Lago"), 5000));
        // Only the "14 : " prefix of the timer is checked, so the rest of it may vary.
        assertTrue(((TextView) table.findViewById(R.id.main_timer)).getText().toString().startsWith("14 : "));
        tap(table.findViewById(R.id.main_requestbtn));
        TextView total = table.findViewById(R.id.myorderdialog_price);
        assertTrue(Host.idleUntil(() -> total.getText().toString().equals("19.50 CHF"), 5000));
        assertEquals("1.56 CHF", ((TextView) table.findViewById(R.id.myorderdialog_tvafee)).getText().toString());
        // 19.50 + 1.09 = 20.59, the total payingByCard expects on the payment screen; the cash
        // payment screen shows the bare 19.50.
        assertEquals("1.09 CHF", ((TextView) table.findViewById(R.id.myorderdialog_trnfee)).getText().toString());
        tap(table.findViewById(R.id.main_orderbtn));
        // The order button starts MenuActivity again, and it is built from that intent so a second
        // round can be added.
        MenuActivity more = Robolectric.buildActivity(MenuActivity.class, shadowOf(table).getNextStartedActivity()).setup().get();
        assertTrue(Host.idleUntil(() -> text(more.getWindow().getDecorView(), "Tiramisu") != null, 10000));
        tap(orderButton(more.getWindow().getDecorView(), "Tiramisu"));
        send(more);
        JSONObject order = new JSONObject(Host.backend("staff/data")).getJSONObject("orders")
                .getJSONObject(Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID));
        assertEquals(2, order.getJSONArray("lines").length());
        assertEquals("Tiramisu", order.getJSONArray("lines").getJSONObject(1).getString("it_name"));
        // The second send must be recorded as round 2 on the same order number.
        assertEquals(2, order.getJSONArray("lines").getJSONObject(1).getInt("round"));
    }

    @Test
    public void theOrderSheetShowsTheLinesThatComeWhileItOpens() throws Exception {
        ActivityController<Fragment_MainMenu_Down> table = orderAtTable("tbl-1-1", "Diavola");
        // a second round reaches the place as the user opens the sheet
        Host.backend("appscripts/sendOrder.php?cp_id=1&tkn=tbl-1-1&room_id=0&user_id=" + Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID) + "&order_nr="
                + Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID) + "&user_order_array=" + URLEncoder.encode("{\"data\":[{\"it_id\":\"121\",\"it_name\":\"Tiramisu\",\"it_price\":\"9.00\",\"it_quantity\":\"1\"}]}", "UTF-8"));
        // press is used, not tap, so tap's 400 ms idle does not run. Only 50 ms pass before the
        // sheet is read, and it must still pick up the round posted above.
        press(table.get().findViewById(R.id.main_requestbtn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        TextView total = table.get().findViewById(R.id.myorderdialog_price);
        // 28.50 = Diavola 19.50 + Tiramisu 9.00. Only the prefix is matched, so the suffix after
        // the number is not checked.
        assertTrue(Host.idleUntil(() -> total.getText().toString().startsWith("28.50"), 5000));
        RecyclerView lines = table.get().findViewById(R.id.main_list);
        assertTrue(Host.idleUntil(() -> lines.getChildCount() == 2, 2000));
    }

    @Test
    public void aHotelRoomOrdersAndChecksOut() throws Exception {
        Activity room = orderAtTable("room-3-101", "Club sandwich").get();
        // The room code is expected to mark the place as a hotel, and the pay button's label then
        // reads as checkout.
        assertEquals(Utils.VAL_MY_PLACE_HOTEL, Utils.getStringFromPref(app, Utils.VAR_MY_PLACE_TYPE));
        assertEquals(room.getString(R.string.txt_checkout), ((TextView) room.findViewById(R.id.main_paybilltxt)).getText().toString());
        tap(room.findViewById(R.id.main_paybillbtn));
        // Waits for checkout to start an activity, which must be MainActivity; afterwards the
        // backend must hold no session.
        assertTrue(Host.idleUntil(() -> shadowOf(room).peekNextStartedActivity() != null, 5000));
        assertEquals(MainActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, new JSONObject(Host.backend("staff/data")).getJSONObject("sessions").length());
    }

    @Test
    public void checkingOutOpensTheRatingOnce() throws Exception {
        ActivityController<Fragment_MainMenu_Down> table = orderAtTable("tbl-1-1", "Diavola");
        // pause().resume() runs the screen's resume path, so it reads the state set on the backend
        // before the label is awaited.
        Host.backend("staff/state?user_id=" + Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID) + "&state=5");
        table.pause().resume();
        TextView pay = table.get().findViewById(R.id.main_paybilltxt);
        assertTrue(Host.idleUntil(() -> pay.getText().toString().equals(table.get().getString(R.string.txt_checkout)), 5000));
        tap(table.get().findViewById(R.id.main_paybillbtn));
        tap(table.get().findViewById(R.id.main_orderclosebtn));
        assertTrue(Host.idleUntil(() -> Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID).equals(""), 5000));
        // The first started activity must be RateActivity and the second poll must return null,
        // which shows the rating was started only once.
        assertEquals(RateActivity.class.getName(), shadowOf(table.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(table.get()).getNextStartedActivity());
    }

    @Test
    public void payingInCash() throws Exception {
        ActivityController<Fragment_MainMenu_Down> table = orderAtTable("tbl-1-1", "Diavola");
        tap(table.get().findViewById(R.id.main_paybillbtn));
        // This switch is the option the test takes as cash, and the method recorded below confirms
        // it. performClick toggles it without a touch.
        table.get().findViewById(R.id.paydialog_switchtwo).performClick();
        tap(table.get().findViewById(R.id.paydialog_donebtn));
        table.pause().resume();
        Activity payment = next(table.get(), Fragment_Payment.class);
        TextView total = payment.findViewById(R.id.orderdialog_price);
        // The cash total is the bare 19.50, without the 1.09 shown on the table screen.
        assertTrue(Host.idleUntil(() -> total.getText().toString().equals("19.50 CHF"), 5000));
        tap(payment.findViewById(R.id.payfrag_proceedbtn));
        next(payment, RateActivity.class);
        JSONObject data = new JSONObject(Host.backend("staff/data"));
        assertEquals(0, data.getJSONObject("sessions").length());
        // keys().next() takes the first order key, and this test made a single order, so it is
        // that one.
        assertEquals("cash", data.getJSONObject("orders").getJSONObject(data.getJSONObject("orders").keys().next())
                .getJSONArray("paid").getJSONObject(0).getString("method"));
    }

    @Test
    public void payingByCard() throws Exception {
        // A stored card template in which %s becomes the selected flag: "1" for the first card and
        // "0" for the second.
        String card = "{\"cardnr\":\"4242424242424242\",\"month\":\"12\",\"year\":\"2030\",\"cvv\":\"123\",\"cardholdername\":\"A B\",\"selected\":\"%s\"}";
        Utils.storeInPref(app, Utils.VAR_CRD_CARDPARCEL, "[" + String.format(card, "1") + "," + String.format(card, "0") + "]");
        ActivityController<Fragment_MainMenu_Down> table = orderAtTable("tbl-1-1", "Diavola");
        tap(table.get().findViewById(R.id.main_paybillbtn));
        tap(table.get().findViewById(R.id.paydialog_donebtn));
        Activity payment = next(table.get(), Fragment_Payment.class);
        TextView total = payment.findViewById(R.id.orderdialog_price);
        View container = payment.findViewById(R.id.payfrag_container);
        // Also waits for the container to be laid out, so the press below reaches a view that has
        // a size.
        assertTrue(Host.idleUntil(() -> total.getText().toString().equals("20.59 CHF") && container.getWidth() > 0, 5000));
        TextView title = payment.findViewById(R.id.bsimple_title);
        // press, not tap, so the wait for the error title starts without a fixed idle.
        press(payment.findViewById(R.id.payfrag_proceedbtn));
        // the billing stand-in answers unpaid: the app tries each stored card once, then says the payment failed
        assertTrue(Host.idleUntil(() -> title.getText().toString().equals(payment.getString(R.string.txt_transactionerrortitle)), 5000));
        Host.idleUntil(() -> false, 500);
        // Two entries under "Card Processing", one for each of the two stored cards.
        assertEquals(2, ShadowLog.getLogsForTag("Card Processing").size());
        assertEquals(0, new JSONObject(Host.backend("staff/data")).getJSONArray("payments").length());
        try {
            // The flag is static and outlives this test, so the finally sets it back and later
            // tests get unpaid answers again.
            Stripe.paidForTests = true;
            press(payment.findViewById(R.id.payfrag_proceedbtn));
            assertTrue(Host.idleUntil(() -> !ShadowLog.getLogsForTag("executing pay: ").isEmpty(), 5000));
        } finally {
            Stripe.paidForTests = false;
        }
        next(payment, RateActivity.class);
        JSONObject data = new JSONObject(Host.backend("staff/data"));
        // 20.59 = 19.50 + 1.09, the card total awaited above.
        assertEquals("20.59", data.getJSONArray("payments").getJSONObject(0).getString("amount"));
        // the place's 0.50 fee, in cents
        assertEquals("50", data.getJSONArray("payments").getJSONObject(0).getString("garvirex_fees"));
        assertEquals(0, data.getJSONObject("sessions").length());
    }

    @Test
    public void payingByCardWithoutACardOffersToAddOne() throws Exception {
        ActivityController<Fragment_MainMenu_Down> table = orderAtTable("tbl-1-1", "Diavola");
        tap(table.get().findViewById(R.id.main_paybillbtn));
        tap(table.get().findViewById(R.id.paydialog_donebtn));
        // With no card stored in the prefs, the done button shows the no-card dialog instead of
        // starting the payment screen.
        assertEquals(table.get().getString(R.string.txt_nocardtitle), ((TextView) table.get().findViewById(R.id.bsimple_title)).getText().toString());
        tap(table.get().findViewById(R.id.bsimple_bottombtn));
        // Its bottom button puts the add-card fragment into the upper container of the same
        // activity.
        assertTrue(table.get().getSupportFragmentManager().findFragmentById(R.id.mainup_container) instanceof Fragment_AddCard);
    }

    @Test
    public void ratingThePlace() throws Exception {
        // Stores a user and company 1 first; the backend record read below must carry both.
        String user = seatedUser();
        Activity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        View stars = rate.findViewById(R.id.payfrag_rating);
        assertTrue(Host.idleUntil(() -> stars.getWidth() > 0, 2000));
        // A touch at 80% of the bar's width must read as 4.0.
        press(stars, stars.getWidth() * 0.8f);
        assertEquals("4.0", ((TextView) rate.findViewById(R.id.payfrag_score)).getText().toString());
        tap(rate.findViewById(R.id.payfrag_ratebtn));
        ((TextView) dialogView(R.id.ratingboxdialog_message)).setText("Lovely");
        tap(dialogView(R.id.ratingboxdialog_donebtn));
        assertEquals(MainActivity.class.getName(), shadowOf(rate).getNextStartedActivity().getComponent().getClassName());
        // The backend call throws checked exceptions, which this lambda cannot, so any failure
        // counts as not yet and polling goes on for up to 5000 ms.
        assertTrue(Host.idleUntil(() -> {
            try {
                return new JSONObject(Host.backend("staff/data")).getJSONArray("ratings").length() == 1;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        JSONObject rating = new JSONObject(Host.backend("staff/data")).getJSONArray("ratings").getJSONObject(0);
        assertEquals("1", rating.getString("cp_id"));
        assertEquals(user, rating.getString("user_id"));
        assertEquals("4.0", rating.getString("score"));
        assertEquals("Lovely", rating.getString("message"));
    }

    @Test
    public void ratingWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale before = Locale.getDefault();
        // The German locale uses a comma as decimal separator, yet the score must still read "4.0"
        // with a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            seatedUser();
            Activity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
            View stars = rate.findViewById(R.id.payfrag_rating);
            assertTrue(Host.idleUntil(() -> stars.getWidth() > 0, 2000));
            press(stars, stars.getWidth() * 0.8f);
            // the score is what the rating sends
            assertEquals("4.0", ((TextView) rate.findViewById(R.id.payfrag_score)).getText().toString());
            assertEquals(rate.getString(R.string.txt_pvgood), ((TextView) rate.findViewById(R.id.payfrag_ratehint)).getText().toString());
        } finally {
            // The default locale is JVM-wide, so it is set back even when an assertion fails.
            Locale.setDefault(before);
        }
    }

    /** The older main menu: from the camera page, take a picture and share it to an installed app. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharingThePictureFromTheOlderMainMenu() throws Exception {
        // the app shared to is installed
        ResolveInfo twitter = new ResolveInfo();
        // Registers an activity for that package's launcher intent, so a launcher query for the
        // package finds it.
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.twitter.android"), twitter);
        // Seats the rater user with a one-item order before the older menu opens.
        Host.seatAtTable("rater", seatedUser(), "{\"data\":[{\"it_id\":\"100\",\"it_quantity\":\"1\"}]}");
        // the gallery the shared picture is put in
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
        // Built directly without a scan. Page 0 of its pager is the camera page, and the 400 ms
        // idle lets the page change settle before the capture.
        Activity menu = Robolectric.buildActivity(Fragment_MainMenu.class).setup().get();
        ((ViewPager) menu.findViewById(R.id.main_mainpager)).setCurrentItem(0);
        Host.idleUntil(() -> false, 400);
        tap(menu.findViewById(R.id.main_capturebtn));
        View share = menu.findViewById(R.id.main_sharebtn);
        // The share button is awaited until it is shown after the capture.
        assertTrue(Host.idleUntil(() -> share.isShown(), 2000));
        tap(share);
        tap(menu.findViewById(R.id.bottomshare_twt));
        // The share must start ACTION_SEND aimed at the registered package, with the picture in
        // EXTRA_STREAM.
        Intent sent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        assertTrue(sent.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void skippingTheRating() throws Exception {
        seatedUser();
        Activity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        tap(rate.findViewById(R.id.payfrag_skipbtn));
        assertEquals(MainActivity.class.getName(), shadowOf(rate).getNextStartedActivity().getComponent().getClassName());
        // Skipping returns to MainActivity and no rating reaches the backend.
        assertEquals(0, new JSONObject(Host.backend("staff/data")).getJSONArray("ratings").length());
    }

    @Test
    public void anEmptyOrUnknownCodeLetsScanningGoOn() throws Exception {
        MainActivity main = openMain();
        toCamera(main);
        // An empty token sets the state text to the not-suitable message, and after 3 s it must
        // read as the scanning prompt again.
        main.onQRCodeRead("{\"tkn\":\"\"}", new PointF[0]);
        TextView state = main.findViewById(R.id.cam_statetext);
        assertEquals(main.getString(R.string.txt_notinsuitcode), state.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(main.getString(R.string.main_scanning), state.getText().toString());
        // An unknown code starts nothing, so scan's wait runs out and it returns null. The state
        // text and the blur stay as they were while scanning.
        assertEquals(null, scan(main, "{\"tkn\":\"tbl-9-9\"}"));
        assertEquals(main.getString(R.string.main_scanning), state.getText().toString());
        assertEquals(0f, MainActivity.blur_holder.getAlpha(), 0f);
        // A second known code opens MenuActivity as usual.
        assertEquals(MenuActivity.class.getName(), scan(main, "{\"tkn\":\"tbl-2-1\"}").getComponent().getClassName());
        Utils.storeInPref(app, Utils.VAR_MY_ORDER_UNIQUEID, ""); // as leaving the menu does
        // Text that is not JSON starts nothing either.
        assertEquals(null, scan(main, "not a table code"));
    }

    @Test
    public void theSameItemTwiceIsOneLineAndRemovingCountsItDown() throws Exception {
        MenuActivity menu = openMenu("tbl-1-1");
        tap(orderButton(menu.getWindow().getDecorView(), "Diavola"));
        tap(orderButton(menu.getWindow().getDecorView(), "Diavola"));
        TextView total = menu.findViewById(R.id.slideorder_price);
        // 2 × 19.50 = 39.00 and 39.00 × 0.08 = 3.12, yet the adapter holds one line, so the second
        // tap raised that line's count.
        assertEquals("39.00 CHF", total.getText().toString());
        assertEquals("3.12 CHF", ((TextView) menu.findViewById(R.id.slideorder_tvafee)).getText().toString());
        RecyclerView lines = menu.findViewById(R.id.slideorder_list);
        assertEquals(1, lines.getAdapter().getItemCount());
        // Each tap on the x button removes one unit, from 39.00 to 19.50 and then 0.00, and the
        // row stays in place for the second tap.
        tap(lines.getChildAt(0).findViewById(R.id.ordedialogitem_xbtn));
        assertEquals("19.50 CHF", total.getText().toString());
        tap(lines.getChildAt(0).findViewById(R.id.ordedialogitem_xbtn));
        assertEquals("0.00 CHF", total.getText().toString());
    }

    @Test
    public void theTableScreenFollowsTheOrderState() throws Exception {
        ActivityController<Fragment_MainMenu_Down> table = orderAtTable("tbl-1-1", "Diavola");
        Activity screen = table.get();
        String user = Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID);
        // Each state is set on the backend and followed by pause().resume() so the screen reads
        // it: 3 shows the bill-requested message, 5 the checkout label, and 6 starts the rating.
        Host.backend("staff/state?user_id=" + user + "&state=3");
        table.pause().resume();
        TextView billRequested = screen.findViewById(R.id.bottomloading_message);
        assertTrue(Host.idleUntil(() -> billRequested.isShown(), 5000));
        assertEquals(screen.getString(R.string.txt_billrequested), billRequested.getText().toString());
        Host.backend("staff/state?user_id=" + user + "&state=5");
        table.pause().resume();
        TextView pay = screen.findViewById(R.id.main_paybilltxt);
        assertTrue(Host.idleUntil(() -> pay.getText().toString().equals(screen.getString(R.string.txt_checkout)), 5000));
        Host.backend("staff/state?user_id=" + user + "&state=6");
        table.pause().resume();
        next(screen, RateActivity.class);
    }

    /** What a closed table session leaves behind: the place and the user. */
    private String seatedUser() throws Exception {
        // Registers the device id "rater" with the backend and takes the user id from the first
        // entry of the data array it answers.
        String user = new JSONObject(Host.backend("appscripts/sendImei.php?uniqueid=rater&token=t")).getJSONArray("data").getJSONObject(0).getString("user_id");
        Utils.storeInPref(app, Utils.VAR_MY_USER_ID, user);
        // Company 1 is the one that tbl-1-1 belongs to in these tests.
        Utils.storeInPref(app, Utils.VAR_MY_COMPANY_ID, "1");
        return user;
    }

    /** Scans the table's code, orders one item from its menu and sends it: the table screen it opens. */
    private ActivityController<Fragment_MainMenu_Down> orderAtTable(String table, String item) throws Exception {
        MenuActivity menu = openMenu(table, item);
        tap(orderButton(menu.getWindow().getDecorView(), item));
        // The table screen is built from the intent send returns, then idled 500 ms before callers
        // read it.
        ActivityController<Fragment_MainMenu_Down> screen = Robolectric.buildActivity(Fragment_MainMenu_Down.class, send(menu)).setup();
        Host.idleUntil(() -> false, 500);
        return screen;
    }

    private static Intent send(MenuActivity menu) throws Exception {
        // Taps the order panel's send button; the intent it starts must open
        // Fragment_MainMenu_Down.
        tap(menu.findViewById(R.id.slideorder_orderbtn));
        return started(menu, Fragment_MainMenu_Down.class);
    }

    private static Intent started(Activity from, Class<? extends Activity> screen) throws Exception {
        // Waits up to 10 s. getNextStartedActivity then takes the intent off the queue, so a later
        // poll does not see it again.
        assertTrue(Host.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the activity to start the next screen and opens it as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    private MenuActivity openMenu(String table) throws Exception {
        // Diavola is the item whose shown text marks the menu as loaded.
        return openMenu(table, "Diavola");
    }

    private MenuActivity openMenu(String table, String item) throws Exception {
        // Each call opens a new MainActivity and scans through it, so the menu intent comes from a
        // fresh scan.
        Intent intent = scan(openMain(), "{\"tkn\":\"" + table + "\"}");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        // The menu counts as loaded once the item's text is shown, within 10 s.
        assertTrue(Host.idleUntil(() -> text(menu.getWindow().getDecorView(), item) != null, 10000));
        return menu;
    }

    private static View orderButton(View root, String item) {
        // Climbs the item text's ancestors until one contains the order button. findViewById
        // searches a view and its descendants, so the first match is the nearest enclosing row.
        View row = text(root, item);
        while (row.findViewById(R.id.item_menu_btnhelper) == null) row = (View) row.getParent();
        return row.findViewById(R.id.item_menu_btnhelper);
    }

    /** The list row a text is shown in. */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // The loop stops at the view whose parent is the RecyclerView, which is the row itself.
        return view;
    }

    /** Binds the row that showed one option to another option, as the list does with a row it reuses on scrolling. */
    private static View rebind(View from, View to) {
        // from must be a direct child of the list, as row returns. Binding its holder at to's
        // position shows to's data in from's views.
        RecyclerView list = (RecyclerView) from.getParent();
        list.getAdapter().bindViewHolder(list.getChildViewHolder(from), list.getChildAdapterPosition(to));
        return from;
    }

    private static View dialogView(int id) {
        // Only the newest dialog is searched, so a dialog still open beneath it is not seen.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static TextView dialogText(String text) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static TextView text(View view, String text) {
        // Searches depth-first and returns the first match in child order. Only shown views count,
        // and null means not found, which the waits treat as not yet.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger's tap on the view: down, then up, then the app's handlers and answers run. */
    private static void tap(View view) throws Exception {
        press(view, 1);
        // After the touch, 400 ms of idling let click handlers and backend answers run.
        Host.idleUntil(() -> false, 400);
    }

    private static void press(View view) {
        // x = 1 and y = 1 put the touch at the view's top-left corner.
        press(view, 1);
    }

    private static void press(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same point, with the up 50 ms later. Dispatching to the view
        // itself bypasses its parents' touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening MainActivity counts as done once a user id is stored in the prefs, within 10 s.
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID).equals(""), 10000));
        return main;
    }

    private static void toCamera(MainActivity main) throws Exception {
        // Page 0 of the static pager is the camera page; the wait lasts until its state text view
        // exists.
        MainActivity.mPager.setCurrentItem(0);
        assertTrue(Host.idleUntil(() -> main.findViewById(R.id.cam_statetext) != null, 5000));
    }

    /** The user swipes to the camera and holds a code in front of it: the QR view reports the text it read. */
    private Intent scan(MainActivity main, String code) throws Exception {
        toCamera(main);
        // Calls the read callback directly with an empty array of points, as if the camera had
        // decoded this text.
        main.onQRCodeRead(code, new PointF[0]);
        // Waits up to 2 s for a started activity; when none starts, the wait runs out and null is
        // returned.
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 2000);
        return shadowOf(main).getNextStartedActivity();
    }
}
