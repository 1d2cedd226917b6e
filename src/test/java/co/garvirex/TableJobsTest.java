package co.garvirex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowDialog;

import co.garvirex.items.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Eating at a table: scan the table's code, browse the menu, order, follow it on the table screen, pay, rate. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startBackend();
        Host.backend("staff/reset");
        Host.prepareDevice();
        Host.placeDevice(46.2044, 6.1432, "Geneva");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("table-" + System.nanoTime());
    }

    @Test
    public void scanningATableOpensItsMenu() throws Exception {
        MainActivity main = openMain();
        Intent menu = scan(main, "{\"tkn\":\"tbl-1-1\"}");
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("1", Utils.getStringFromPref(app, Utils.VAR_MY_COMPANY_ID));
        JSONObject data = new JSONObject(Host.backend("staff/data"));
        String order = Utils.getStringFromPref(app, Utils.VAR_MY_ORDER_UNIQUEID);
        assertEquals(order, data.getJSONObject("sessions").getJSONObject(MainActivity.user_id).getString("order_nr"));
        assertEquals("0.5", menu.getStringExtra("fee"));
    }

    @Test
    public void buildingTheOrder() throws Exception {
        MenuActivity menu = openMenu("tbl-1-1");
        View root = menu.getWindow().getDecorView();
        tap(orderButton(root, "Diavola"));
        tap(orderButton(root, "Carbonara"));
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
        menu.findViewById(R.id.customizable_orderbtn).performClick();
        Host.idleUntil(() -> false, 500);
        TextView total = menu.findViewById(R.id.slideorder_price);
        TextView vat = menu.findViewById(R.id.slideorder_tvafee);
        assertEquals("62.00 CHF", total.getText().toString());
        assertEquals("4.96 CHF", vat.getText().toString());
        View lines = menu.findViewById(R.id.slideorder_list);
        assertTrue(text(lines, "Margherita") != null);
        tap(((View) text(lines, "Diavola").getParent()).findViewById(R.id.ordedialogitem_xbtn));
        assertEquals("42.50 CHF", total.getText().toString());
        assertEquals("3.40 CHF", vat.getText().toString());
    }

    private MenuActivity openMenu(String table) throws Exception {
        Intent intent = scan(openMain(), "{\"tkn\":\"" + table + "\"}");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        assertTrue(Host.idleUntil(() -> text(menu.getWindow().getDecorView(), "Diavola") != null, 10000));
        return menu;
    }

    private static View orderButton(View root, String item) {
        View row = text(root, item);
        while (row.findViewById(R.id.item_menu_btnhelper) == null) row = (View) row.getParent();
        return row.findViewById(R.id.item_menu_btnhelper);
    }

    /** The list row a text is shown in. */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static TextView dialogText(String text) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static TextView text(View view, String text) {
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
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idleUntil(() -> false, 400);
    }

    private MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID).equals(""), 10000));
        return main;
    }

    /** The user swipes to the camera and holds a code in front of it: the QR view reports the text it read. */
    private Intent scan(MainActivity main, String code) throws Exception {
        MainActivity.mPager.setCurrentItem(0);
        main.onQRCodeRead(code, new PointF[0]);
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        return shadowOf(main).getNextStartedActivity();
    }
}
