/*
 * Walks the settings list and the pages it opens from three starting points: the camera page, the
 * map page and the table screen. It also covers payment cards and the wallet balance. Every test
 * starts from openMain, which waits until a user id is stored and both pages' settings buttons
 * exist. Navigation goes through tap(), which dispatches touch events and idles, and row(), which
 * scrolls the settings list to a position first. find() reports which fragments are attached after
 * each back press. Cards live as a JSON array in the Utils.VAR_CRD_CARDPARCEL preference, and
 * MainActivity.mPager is a static pager whose current item the tests read and set.
 */
package co.garvirex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.garvirex.fragments.Fragment_AboutGarvirex;
import co.garvirex.fragments.Fragment_AddCard;
import co.garvirex.fragments.Fragment_Licenses;
import co.garvirex.fragments.Fragment_MainMenu_Down;
import co.garvirex.fragments.Fragment_PaymentMethod;
import co.garvirex.fragments.Fragment_Settings;
import co.garvirex.fragments.Fragment_Transactions;
import co.garvirex.fragments.Fragment_WebView;
import co.garvirex.items.Utils;

import java.util.Calendar;

import static co.garvirex.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, their pages, payment cards and the wallet, as a user reaches them from the camera, the map and the table screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String imei;

    @Before
    public void setUp() throws Exception {
        // nanoTime gives each test a device id of its own.
        imei = "settings-" + System.nanoTime();
        Host.freshStart(imei);
        // Puts the device at these coordinates before the main screen opens.
        Host.placeDevice(46.2044, 6.1432, "Geneva");
    }

    @Test
    public void settingsFromTheCameraPage() throws Exception {
        FragmentActivity main = openMain();
        // The camera page is item 0 of the static pager; the back-press checks further down show
        // the map page is item 1.
        MainActivity.mPager.setCurrentItem(0);
        idle();
        tap(main.findViewById(R.id.cam_settingsbtn));
        tap(row(main, 1));
        // The share row starts a chooser, and the ACTION_SEND intent sits inside it as its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.txt_sharetext), share.getStringExtra(Intent.EXTRA_TEXT));

        tap(row(main, 3));
        WebView page = main.findViewById(R.id.wb_mainview);
        assertEquals(Utils.URL_TERMS, shadowOf(page).getLastLoadedUrl());
        // Stripping Host.base from the front turns the terms URL into a backend path; this only
        // holds while URL_TERMS starts with Host.base.
        assertTrue(Host.backend(Utils.URL_TERMS.substring(Host.base.length())).contains("<h1>Terms and conditions</h1>"));
        assertEquals(main.getString(R.string.txt_termsandcond), ((TextView) main.findViewById(R.id.wb_maintitle)).getText().toString());
        // The first back pops the web page and leaves settings; the second closes settings but
        // keeps the camera page and the activity.
        main.onBackPressed();
        idle();
        assertNull(find(main, Fragment_WebView.class));
        assertNotNull(find(main, Fragment_Settings.class));
        main.onBackPressed();
        idle();
        assertNull(find(main, Fragment_Settings.class));
        assertEquals(0, MainActivity.mPager.getCurrentItem());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aboutOpensAgainAsSoonAsItsButtonIsBack() throws Exception {
        FragmentActivity main = openMain();
        MainActivity.mPager.setCurrentItem(0);
        idle();
        View about = main.findViewById(R.id.cam_aboutbtn);
        Host.touch(about);
        // The dialog's close button only exists while the about dialog is shown, so its presence
        // shows the dialog opened.
        assertTrue(Host.idleUntil(() -> main.findViewById(R.id.aboutdialog_closebtn) != null, 2000));
        Host.touch(main.findViewById(R.id.aboutdialog_closebtn));
        // the user taps about again the moment the button is there
        assertTrue(Host.idleUntil(about::isShown, 2000));
        Host.touch(about);
        idle();
        // A second touch right after closing must open the dialog again rather than be lost.
        assertNotNull(main.findViewById(R.id.aboutdialog_closebtn));
    }

    @Test
    public void settingsFromTheMapPage() throws Exception {
        FragmentActivity main = openMain();
        tap(main.findViewById(R.id.nearby_settingsbtn));
        tap(row(main, 11));
        RecyclerView licences = main.findViewById(R.id.li_mainlist);
        // The licences row lists seven entries.
        assertEquals(7, licences.getAdapter().getItemCount());
        main.onBackPressed();
        idle();
        assertNull(find(main, Fragment_Licenses.class));
        assertNotNull(find(main, Fragment_Settings.class));
        main.onBackPressed();
        idle();
        assertNull(find(main, Fragment_Settings.class));
        // Closing settings opened from the map returns to the map page, item 1.
        assertEquals(1, MainActivity.mPager.getCurrentItem());

        tap(main.findViewById(R.id.nearby_settingsbtn));
        tap(row(main, 4));
        assertEquals(Utils.URL_PRIVACY, shadowOf((WebView) main.findViewById(R.id.wb_mainview)).getLastLoadedUrl());
        // The web page's own back button closes it just as a back press does.
        tap(main.findViewById(R.id.wb_backbtn));
        assertNull(find(main, Fragment_WebView.class));
        main.onBackPressed();
        idle();
        assertNull(find(main, Fragment_Settings.class));
        assertEquals(1, MainActivity.mPager.getCurrentItem());
        main.onBackPressed();
        idle();
        // With nothing open on the map page, back moves the pager to the camera page instead of
        // leaving the activity.
        assertEquals(0, MainActivity.mPager.getCurrentItem());
    }

    @Test
    public void settingsFromTheTableScreen() throws Exception {
        FragmentActivity table = openTable();
        tap(table.findViewById(R.id.main_settingsbtn));
        View translate = row(table, 9);
        // Tapping the switch turns translation on.
        tap(translate.findViewById(R.id.itse_switch));
        assertEquals(Utils.VAL_SET_TRANSLATE_ON, Utils.getStringFromPref(app, Utils.VAR_SET_TRANSLATE));
        tap(translate);
        // Tapping the same row again clears the preference to an empty string, and it opens no
        // page.
        assertEquals("", Utils.getStringFromPref(app, Utils.VAR_SET_TRANSLATE));
        assertNull(find(table, Fragment_WebView.class));

        tap(row(table, 10));
        assertEquals(Utils.URL_BLOG, shadowOf((WebView) table.findViewById(R.id.wb_mainview)).getLastLoadedUrl());
        table.onBackPressed();
        idle();
        tap(row(table, 12));
        // Row 12 attaches the about fragment; its view is taken now so its size can be polled.
        View about = find(table, Fragment_AboutGarvirex.class).getView();
        // the page covers the settings, as Licences and the web pages do
        assertTrue(Host.idleUntil(() -> about.getHeight() > 0 && about.getHeight() == ((View) about.getParent()).getHeight(), 2000));
        tap(table.findViewById(R.id.ab_backbtn));
        assertNull(find(table, Fragment_AboutGarvirex.class));
        table.onBackPressed();
        idle();
        assertNull(find(table, Fragment_Settings.class));
        // The first back closes settings without finishing the table screen; only a further back
        // finishes it.
        assertFalse(table.isFinishing());
        table.onBackPressed();
        assertTrue(table.isFinishing());
    }

    @Test
    public void translateOnShowsTheMenuThroughTheTranslator() throws Exception {
        MainActivity main = openMain();
        MainActivity.mPager.setCurrentItem(0);
        idle();
        tap(main.findViewById(R.id.cam_settingsbtn));
        tap(row(main, 9).findViewById(R.id.itse_switch));
        // Back closes settings before the scan, so the menu opens with translation on.
        main.onBackPressed();
        idle();
        MenuActivity menu = scanTable(main);
        TextView name = shown(menu.getWindow().getDecorView(), "Diavola");
        // shown() skips views with alpha 0, so only the translated view (alpha 1) can match while
        // the original beside it is faded to 0.
        assertEquals(R.id.item_menu_itemname_tl, name.getId());
        assertEquals(1f, name.getAlpha(), 0);
        assertEquals(0f, ((View) name.getParent()).findViewById(R.id.item_menu_itemname).getAlpha(), 0);
    }

    /** The zoomed item shows its translated views; the order's lines each show once in the translated toolbar. */
    @Test
    public void translateOnShowsTheZoomedItemAndEachOrderLineOnce() throws Exception {
        MainActivity main = openMain();
        // The preference is set directly here instead of through the settings switch.
        Utils.storeInPref(app, Utils.VAR_SET_TRANSLATE, Utils.VAL_SET_TRANSLATE_ON);
        MainActivity.mPager.setCurrentItem(0);
        idle();
        MenuActivity menu = scanTable(main);
        View row = shown(menu.getWindow().getDecorView(), "Diavola");
        while (row.getId() != R.id.container_listitem) row = (View) row.getParent();
        // Tapping the whole row, reached by climbing its parents to container_listitem, opens the
        // zoomed item dialog.
        tap(row);
        View zoomed = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(R.id.itemdialog_itemname_tl, shown(zoomed, "Diavola").getId());
        assertEquals(R.id.itemdialog_itemdesc_tl, shown(zoomed, "Tomato, mozzarella, spicy salami").getId());
        ShadowDialog.getLatestDialog().dismiss();
        // The helper buttons on the Diavola and Carbonara rows add each to the order; the dialog's
        // done button confirms.
        tap(row.findViewById(R.id.item_menu_btnhelper));
        tap(((View) shown(menu.getWindow().getDecorView(), "Carbonara").getParent()).findViewById(R.id.item_menu_btnhelper));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.simpledialog_donebtn));
        String lines = ((TextView) menu.findViewById(R.id.slide_orderview)).getText().toString();
        // Two dishes were added, so the toolbar's order text has two lines.
        assertEquals(2, lines.split("\n").length);
        TextView translated = menu.findViewById(R.id.slide_orderview_tl);
        // The actual translated text is the failure message; it must match the original lines
        // exactly, each line once.
        assertTrue(translated.getText().toString(), Host.idleUntil(() -> translated.getText().toString().equals(lines), 5000));
    }

    /** Scans table 1's code and opens the menu it starts, once its Diavola shows. */
    private static MenuActivity scanTable(MainActivity main) throws Exception {
        // The code carries the token as JSON; the empty point array gives no corner positions.
        main.onQRCodeRead("{\"tkn\":\"tbl-1-1\"}", new PointF[0]);
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        // The menu is built with the intent MainActivity started, so it gets the same extras.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(Host.idleUntil(() -> shown(menu.getWindow().getDecorView(), "Diavola") != null, 10000));
        return menu;
    }

    /** The text view that shows the text and is not faded out. */
    private static TextView shown(View view, String text) {
        // isShown checks visibility up through the ancestors, but alpha only on the view itself,
        // so a faded parent does not hide a match.
        if (view instanceof TextView && view.isShown() && view.getAlpha() > 0 && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order, so the first matching view in layout order is
                // returned; null when none matches.
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void paymentCardsFromTheMapPage() throws Exception {
        FragmentActivity main = openPaymentMethods();
        TextView action = main.findViewById(R.id.paymentme_cardbtn);
        assertEquals(main.getString(R.string.txt_addcard), action.getText().toString());
        tap(action);
        // The number is typed with spaces; the stored form at the end has none.
        Host.addCard(main, "4000 0566 5566 5556", "12", "39", "Ada Lovelace");
        ViewPager pager = main.findViewById(R.id.showcard_cardpager);
        assertEquals(View.VISIBLE, main.findViewById(R.id.paymentme_showview).getVisibility());
        assertEquals(1, pager.getAdapter().getCount());
        tap(main.findViewById(R.id.showcard_addcard));
        Host.addCard(main, "4242424242424242", "1", "40", "Alan Turing");
        assertEquals(2, pager.getAdapter().getCount());

        pager.setCurrentItem(1);
        idle();
        assertEquals("Alan Turing", ((TextView) main.findViewById(R.id.showcard_fullname)).getText().toString());
        // Selecting the second card sets its "selected" to "1" and the first's to "0".
        tap(main.findViewById(R.id.showcard_selectcontainer));
        JSONArray cards = storedCards();
        assertEquals("0", cards.getJSONObject(0).getString("selected"));
        assertEquals("1", cards.getJSONObject(1).getString("selected"));

        // Proceeding and then confirming the dialog removes the selected card, leaving only the
        // first one both in storage and in the pager.
        tap(main.findViewById(R.id.showcard_proceedbtn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.simpledialog_donebtn));
        assertEquals(1, storedCards().length());
        assertEquals("4000056655665556", storedCards().getJSONObject(0).getString("cardnr"));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.showcard_cardpager)).getAdapter().getCount());
    }

    @Test
    public void walletFromTheMapPage() throws Exception {
        FragmentActivity main = openPaymentMethods();
        TextView balance = main.findViewById(R.id.nocardsbalance_balance);
        // The wallet balance shows even with no card stored, and the card screen shows it again
        // once a card is added.
        assertTrue(Host.idleUntil(() -> balance.getText().toString().startsWith("100.00"), 5000));
        tap(main.findViewById(R.id.paymentme_cardbtn));
        Host.addCard(main, "4242424242424242", "1", "40", "Alan Turing");
        TextView cardBalance = main.findViewById(R.id.showcard_balance);
        assertTrue(Host.idleUntil(() -> cardBalance.getText().toString().startsWith("100.00"), 5000));

        View addFunds = main.findViewById(R.id.showcard_addfunds);
        // Host.texts gathers the texts under the view, so the title may sit in any child.
        assertTrue(texts(addFunds).contains(main.getString(R.string.txt_addfundstitle)));
        tap(addFunds);
        View field = main.findViewById(R.id.showcard_addfundsfield);
        assertEquals(View.VISIBLE, field.getVisibility());
        ((TextView) main.findViewById(R.id.showcard_addfield_amount)).setText("20");
        // The add button and the dialog's done button send the 20 as a deposit.
        tap(main.findViewById(R.id.showcard_addfield_addbtn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.simpledialog_donebtn));
        // billing answers the deposit unpaid: the app says so and the balance stays
        assertTrue(Host.idleUntil(() -> "There was a problem, please try again".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(cardBalance.getText().toString().startsWith("100.00"));
        tap(main.findViewById(R.id.showcard_addfield_cancelbtn));
        // Cancel hides the amount field and brings the add-funds button back.
        assertTrue(Host.idleUntil(() -> field.getVisibility() == View.GONE && addFunds.getVisibility() == View.VISIBLE, 2000));

        tap(main.findViewById(R.id.showcard_transactions));
        String page = shadowOf((WebView) find(main, Fragment_Transactions.class).getView().findViewById(R.id.wb_mainview)).getLastLoadedUrl();
        // The page URL is the main scripts base, a fixed query and this device's id as uniqueid.
        assertEquals(Utils.URL_MAIN_SCRIPTS + "fintech/getClientTransactions.php?getTransactions=93929395&uniqueid=" + imei, page);
        assertTrue(Host.backend(page.substring(Host.base.length())).contains("<h1>Transactions</h1>"));
        // Back and the page's own back button each close the transactions page. The further backs
        // then close payment methods, then settings, then move the pager to the camera page.
        main.onBackPressed();
        idle();
        assertNull(find(main, Fragment_Transactions.class));
        tap(main.findViewById(R.id.showcard_transactions));
        tap(find(main, Fragment_Transactions.class).getView().findViewById(R.id.wb_backbtn));
        assertNull(find(main, Fragment_Transactions.class));
        main.onBackPressed();
        idle();
        assertNull(find(main, Fragment_PaymentMethod.class));
        assertNotNull(find(main, Fragment_Settings.class));
        main.onBackPressed();
        idle();
        assertNull(find(main, Fragment_Settings.class));
        main.onBackPressed();
        idle();
        assertEquals(0, MainActivity.mPager.getCurrentItem());
    }

    @Test
    public void walletRefusalAfterLeavingThePaymentMethods() throws Exception {
        FragmentActivity main = openMain();
        // a device the wallet does not know: its balance is refused
        Utils.storeInPref(app, Utils.VAR_MY_IMEI_ID, "unknown-" + imei);
        tap(main.findViewById(R.id.nearby_settingsbtn));
        // Host.touch does not idle, so the back press comes before the refused balance answer
        // arrives; the toast must still show after the payment methods have gone.
        Host.touch(row(main, 7));
        main.onBackPressed();
        assertTrue(Host.idleUntil(() -> main.getString(R.string.txt_prbtext).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(find(main, Fragment_PaymentMethod.class));
    }

    @Test
    public void leavingThePaymentMethodsWhileTheirHintShows() throws Exception {
        // A stored card makes the payment methods open on the card view, where the hint runs.
        Utils.storeInPref(app, Utils.VAR_CRD_CARDPARCEL, "[" + card("4242424242424242", "1") + "]");
        FragmentActivity main = openPaymentMethods();
        View top = main.findViewById(R.id.paymentme_hinttop);
        assertTrue(Host.idleUntil(() -> top.getVisibility() == View.VISIBLE, 6000));
        // its top line has gone and the hint fades out
        assertTrue(Host.idleUntil(() -> top.getVisibility() == View.GONE, 6000));
        main.onBackPressed();
        Host.idleUntil(() -> false, 2000);
        // the hint has ended and is not shown again
        assertEquals("1", Utils.getStringFromPref(app, "AAaFtpaoJb"));
    }

    @Test
    public void cardFormRefusesABadNumberAndAPastMonth() throws Exception {
        FragmentActivity main = openPaymentMethods();
        tap(main.findViewById(R.id.paymentme_cardbtn));
        View refusal = main.findViewById(R.id.addcard_dialog);
        TextView message = main.findViewById(R.id.addcard_dialogmessage);
        // This number differs from the accepted 4242 4242 4242 4242 only in its last digit.
        Host.addCard(main, "4242 4242 4242 4241", "12", "40", "Ada Lovelace");
        assertEquals(View.VISIBLE, refusal.getVisibility());
        assertEquals(main.getString(R.string.txt_invalidcardnr), message.getText().toString());
        // Back dismisses the refusal box but stays on the card form.
        main.onBackPressed();
        idle();
        assertEquals(View.GONE, refusal.getVisibility());
        // The last two digits of the current year less one give a past year, so month 12 of it has
        // passed; in a year ending in 00 this yields "-1".
        Host.addCard(main, "4242 4242 4242 4242", "12", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 - 1), "Ada Lovelace");
        assertEquals(main.getString(R.string.txt_invalidexpiry), message.getText().toString());
        // Neither attempt stored a card, and the form is still open.
        assertEquals("", Utils.getStringFromPref(app, Utils.VAR_CRD_CARDPARCEL));
        assertNotNull(find(main, Fragment_AddCard.class));
    }

    @Test
    public void storedCardsShowGroupedAndTheFirstCanBecomeTheDefault() throws Exception {
        // Two stored cards with the second marked selected, so the first starts unselected.
        Utils.storeInPref(app, Utils.VAR_CRD_CARDPARCEL, "[" + card("4000056655665556", "0") + "," + card("4242424242424242", "1") + "]");
        FragmentActivity main = openPaymentMethods();
        ViewPager pager = main.findViewById(R.id.showcard_cardpager);
        assertEquals(2, pager.getAdapter().getCount());
        TextView number = pager.getChildAt(0).findViewById(R.id.showcarditemd_cardnr);
        Spanned digits = (Spanned) number.getText();
        ReplacementSpan[] gaps = digits.getSpans(0, digits.length(), ReplacementSpan.class);
        // Sixteen digits in groups of four have three gaps, each span ending at offset 4, 8 or 12.
        assertEquals(3, gaps.length);
        for (ReplacementSpan gap : gaps) assertEquals(0, (digits.getSpanEnd(gap)) % 4);

        TextView marker = main.findViewById(R.id.showcard_selecttxt);
        assertFalse(marker.getText().toString().equals(main.getString(R.string.txt_selected)));
        tap(main.findViewById(R.id.showcard_selectcontainer));
        assertEquals(main.getString(R.string.txt_selected), marker.getText().toString());
        JSONArray cards = storedCards();
        // Tapping select on the first card flips both stored flags.
        assertEquals("1", cards.getJSONObject(0).getString("selected"));
        assertEquals("0", cards.getJSONObject(1).getString("selected"));
    }

    private static String card(String number, String selected) {
        return "{\"cardnr\":\"" + number + "\",\"month\":\"1\",\"year\":\"40\",\"cvv\":\"123\",\"cardholdername\":\"Ada\",\"selected\":\""
                + selected + "\",\"country\":\"Switzerland\",\"countryimg\":\"0\",\"cardtypewhite\":\"" + R.drawable.ic_card + "\"}";
    }

    private FragmentActivity openPaymentMethods() throws Exception {
        FragmentActivity main = openMain();
        tap(main.findViewById(R.id.nearby_settingsbtn));
        // Row 7 of the map page's settings opens the payment methods.
        tap(row(main, 7));
        assertNotNull(find(main, Fragment_PaymentMethod.class));
        return main;
    }

    private JSONArray storedCards() throws Exception {
        // An empty preference is not a JSON array, so this throws when no card was ever stored.
        return new JSONArray(Utils.getStringFromPref(app, Utils.VAR_CRD_CARDPARCEL));
    }

    private MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 15 seconds for registration to store a user id and for both settings buttons
        // to exist.
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(main, Utils.VAR_MY_USER_ID).equals("")
                && main.findViewById(R.id.nearby_settingsbtn) != null && main.findViewById(R.id.cam_settingsbtn) != null, 15000));
        return main;
    }

    /** Seats the user at table 1 of place 1, as a scan does, and opens the table screen. */
    private FragmentActivity openTable() throws Exception {
        // The device registers first; its user id is needed to seat it.
        String user = new org.json.JSONObject(Host.backend("appscripts/sendImei.php?uniqueid=" + imei + "&token=t")).getJSONArray("data").getJSONObject(0).getString("user_id");
        Host.seatAtTable(imei, user, "{\"data\":[{\"it_id\":\"100\",\"it_quantity\":\"1\"}]}");
        FragmentActivity table = Robolectric.buildActivity(Fragment_MainMenu_Down.class).setup().get();
        idle();
        // If the table screen finished at once, the message shows the intent it started instead.
        assertFalse(String.valueOf(shadowOf(table).getNextStartedActivity()), table.isFinishing());
        return table;
    }

    /** The settings list's row at a position, scrolled into view. */
    private static View row(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.se_mainlist);
        list.scrollToPosition(position);
        // Idling lets the list lay out after scrolling; without it
        // findViewHolderForAdapterPosition returns null and the next line throws.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger down and up on the view, as its touch listener gets it. */
    private static void tap(View view) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Down and up at (1, 1), 50 ms apart, through dispatchTouchEvent, so touch listeners get
        // the events as well as click handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static Fragment find(FragmentActivity activity, Class<? extends Fragment> type) {
        // Only fragments attached directly to the activity are searched, not child fragments; the
        // first of the type wins, and null means none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }

    private static void idle() throws Exception {
        // The condition is never true, so this runs the looper for 300 ms.
        Host.idleUntil(() -> false, 300);
    }
}
