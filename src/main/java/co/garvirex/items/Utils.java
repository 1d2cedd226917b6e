/*
 * Central constants for the app's server endpoints, the shared-preference keys and the values
 * stored under them, plus small helpers to read and write those preferences and show a toast.
 * Every endpoint is built by concatenation from one base. Most endpoints are String.format
 * templates whose %s slots callers fill in the order the query names them. The preference helpers
 * all open one private file, so a key written with storeInPref is read back by getStringFromPref
 * anywhere in the app.
 */
package co.garvirex.items;

import android.content.Context;
import android.widget.Toast;

import co.garvirex.GarviRex;

public class Utils {

    // One base URL for every endpoint; the system property points runs and tests at the backend replacement.
    public static final String URL_BASE = System.getProperty("garvirex.base", "http://127.0.0.1:8080/");
    public static final String URL_MAIN_SCRIPTS = URL_BASE + "appscripts/";
    /**
     * Images sit directly under the base, beside the scripts directory, not under appscripts.
     */
    public static final String URL_MAIN_IMG = URL_BASE + "img/";

    /**
     * String.format fills each %s in the order shown and puts the arguments in unchanged, so the
     * caller has to URL-encode any value holding a space or an ampersand; for example, device
     * del-1 and token t give appscripts/sendImei.php?uniqueid=del-1&token=t.
     */
    public static final String URL_SEND_IMEI = URL_MAIN_SCRIPTS + "sendImei.php?uniqueid=%s&token=%s";
    public static final String URL_CHECK_SESSION = URL_MAIN_SCRIPTS + "checkSession.php?check=%s&uniqueid=%s";
    public static final String URL_GET_ORDER_UNIQUEID = URL_MAIN_SCRIPTS + "getOrderUniqueId.php?tkn=%s&preorder=%s&user_id=%s";
    public static final String URL_GET_DELIVERY = URL_MAIN_SCRIPTS + "getDelivery.php?order_nr=%s";
    public static final String URL_GET_PRE_ORDERACTIVITY = URL_MAIN_SCRIPTS + "getPreorderActivity.php?order_nr=%s";
    public static final String URL_GET_PRE_ORDERNOTIF = URL_MAIN_SCRIPTS + "getPreorderNotif.php?get=%s&order_nr=%s";
    public static final String URL_ACCEPT_EXTRAPREORDER = URL_MAIN_SCRIPTS + "acceptExtraPreorder.php?accept=%s&order_nr=%s&user_id=%s";
    public static final String URL_DECLINE_EXTRAPREORDER = URL_MAIN_SCRIPTS + "declineExtraPreorder.php?decline=%s&order_nr=%s&user_id=%s";
    public static final String URL_CLOSE_INSTANORDERNOTIF = URL_MAIN_SCRIPTS + "closeInstantOrderNotif.php?close=%s&user_id=%s";
    public static final String URL_CLOSE_DELIVERY = URL_MAIN_SCRIPTS + "closeDelivery.php?close=%s&user_id=%s";
    public static final String URL_GET_MENU = URL_MAIN_SCRIPTS + "getMenu.php?cp_id=%s";
    public static final String URL_GET_ITEMS = URL_MAIN_SCRIPTS + "getItems.php?menu_id=%s";
    public static final String URL_GET_CUSTOMIZABLE = URL_MAIN_SCRIPTS + "getCustomizable.php?it_id=%s";
    public static final String URL_GET_CUSTOM_OPTIONS = URL_MAIN_SCRIPTS + "getCustomOptions.php?cst_id=%s";
    public static final String URL_SEND_ORDER = URL_MAIN_SCRIPTS + "sendOrder.php?cp_id=%s&tkn=%s&room_id=%s&user_id=%s&order_nr=%s";
    public static final String URL_SEND_PREORDER = URL_MAIN_SCRIPTS + "sendPreorder.php?cp_id=%s&timer=%s&user_id=%s&order_nr=%s&preordertype=%s&persons=%s&cash=%s";
    /**
     * Ten positional slots: place, user, order number, latitude, longitude, then et, app, address,
     * phone and the cash flag, which the tests send as 1 for cash and read back as 0 for card.
     */
    public static final String URL_SEND_DELIVERY = URL_MAIN_SCRIPTS + "sendDelivery.php?cp_id=%s&user_id=%s&order_nr=%s&d_lat=%s&d_long=%s&et=%s&app=%s&address=%s&phone=%s&cash=%s";
    public static final String URL_GET_PRE_ORDERNR = URL_MAIN_SCRIPTS + "getPreorderNr.php?cp_id=%s";
    public static final String URL_SEND_PROFILE = URL_MAIN_SCRIPTS + "sendProfile.php?step=%s&uniqueid=%s";
    public static final String URL_GET_MAIN_MENU = URL_MAIN_SCRIPTS + "getMainMenu.php?cp_id=%s&order_nr=%s";
    public static final String URL_CHECKSTATE = URL_MAIN_SCRIPTS + "checkState.php?check=%s&user_id=%s";
    public static final String URL_GET_MYORDER = URL_MAIN_SCRIPTS + "getMyOrder.php?get=%s&order_nr=%s&user_id=%s";
    public static final String URL_CHECKOUT_SESSION = URL_MAIN_SCRIPTS + "checkoutSession.php?checkout=%s&user_id=%s&order_nr=%s&tkn=%s&cp_id=%s";
    public static final String URL_CHECKOUT = URL_MAIN_SCRIPTS + "checkout.php?checkout=%s&user_id=%s";
    /**
     * Nine slots, with the order number appearing twice (order_nr and order_nr2); a format call
     * with fewer arguments than slots throws MissingFormatArgumentException.
     */
    public static final String URL_SEND_GETBILLREQUEST = URL_MAIN_SCRIPTS + "billRequest.php?rq=%s&tkn=%s&user_id=%s&cp_id=%s&order_nr=%s&inv=%s&csh=%s&grp=%s&order_nr2=%s";
    public static final String URL_SEND_TXTREQ = URL_MAIN_SCRIPTS + "textRequest.php?txt=%s&tkn=%s&message=%s";
    public static final String URL_GET_PAYMENT = URL_MAIN_SCRIPTS + "getPayment.php?get=%s&user_id=%s&order_nr=%s&grp=%s";
    public static final String URL_GET_CARD_DATA = URL_MAIN_SCRIPTS + "getCardData.php?key=%s";
    public static final String URL_CLOSE_PROCEED = URL_MAIN_SCRIPTS + "closeProceed.php?close=%s&user_id=%s&order_nr=%s";
    public static final String URL_TERMINATE_SESSION = URL_MAIN_SCRIPTS + "terminateSession.php?terminate=%s&order_nr=%s&tkn=%s&cp_id=%s&vat=%s&user_id=%s&grp=%s";
    public static final String URL_RATE_COMPANY = URL_MAIN_SCRIPTS + "rateCompany.php?rate=%s&cp_id=%s&user_id=%s&score=%s&message=%s";
    public static final String URL_GET_PLACES = URL_MAIN_SCRIPTS + "getPlaces.php?get=%s&city=%s";
    public static final String URL_GET_FILTERS = URL_MAIN_SCRIPTS + "getFilters.php?get=%s";
    public static final String URL_GET_MND = URL_MAIN_SCRIPTS + "getMnd.php?get=%s&city=%s";
    public static final String URL_GET_TABLES = URL_MAIN_SCRIPTS + "getTables.php?get=%s&cp_id=%s";
    public static final String URL_GET_BALANCE = URL_MAIN_SCRIPTS + "fintech/getBalance.php?key=%s";
    public static final String URL_ADD_FUNDS = URL_MAIN_SCRIPTS + "fintech/addFunds.php?key=%s";
    /**
     * The static pages take no parameters, so they are plain URLs rather than format templates.
     */
    public static final String URL_TERMS = URL_BASE + "pages/terms.html";
    public static final String URL_PRIVACY = URL_BASE + "pages/privacy.html";
    public static final String URL_HELP = URL_BASE + "pages/help.html";
    public static final String URL_BLOG = URL_BASE + "pages/blog.html";

    /**
     * Keys into the preferences file, passed as the key argument to storeInPref and
     * getStringFromPref.
     */
    public static final String VAR_MY_COMPANY_CURRENCY = "UaCcy";
    public static final String VAR_MY_ORDER_UNIQUEID = "UaOrd";
    public static final String VAR_MY_USER_ID = "UaUsr";
    public static final String VAR_MY_COMPANY_ID = "UaCmp";
    public static final String VAR_MY_IMEI_ID = "UaImi";
    public static final String VAR_MY_DELIVERY_UNIQUEID = "UaDlv";
    public static final String VAR_CRD_CARDPARCEL = "UaCrd";
    public static final String VAR_MY_STATUS_ID = "UaSts";
    public static final String VAR_SET_TRANSLATE = "UaTrl";
    public static final String VAR_MY_PLACE_TYPE = "UaPlt";
    public static final String VAR_MY_TABLE_ID = "UaTbl";
    public static final String VAR_INTERNET_STATE = "co.garvirex.INTERNET_STATE";
    public static final String VAR_MY_PAY_GRP = "UaGrp";
    public static final String VAR_MY_ETAJ = "UaEtj";
    public static final String VAR_MY_APP = "UaApp";
    public static final String VAR_MY_PN = "UaPhn";
    public static final String VAR_MY_PREORDER_CHOICE = "UaPoc";
    public static final String VAR_MY_TOKEN_ID = "UaTkn";
    public static final String VAR_MY_EMAIL = "UaEml";
    public static final String VAR_MY_ROOM_ID = "UaRoom";
    public static final String VAR_NOTIF_TIMER = "UaNtm";
    public static final String VAR_INTENT_TIME = "UaItm";
    public static final String VAR_INTENT_URL = "UaIurl";
    public static final String VAR_INTENT_TYPE = "UaItp";

    /**
     * Stored values are strings that the reader compares; several flags share "1" and "0", so only
     * the key tells a translate flag from a status or internet flag.
     */
    public static final String VAL_SET_TRANSLATE_ON = "1";
    public static final String VAL_MY_PLACE_RES = "res";
    public static final String VAL_MY_PLACE_HOTEL = "hotel";
    public static final String VAL_STATUS_ACTIVE = "1";
    public static final String VAL_STATUS_NOT_ACTIVE = "0";
    public static final String VAL_INTERNET_STATE_ACTIVE = "1";
    public static final String VAL_INTERNET_STATE_NOTACTIVE = "0";
    public static final String VAL_INTENT_TYPE_SEND = "send";
    public static final String VAL_INTENT_TYPE_CANCEL = "cancel";

    /**
     * One file holds every key and is opened in private mode, so it belongs to this app alone.
     */
    private static final String PREFS_NAME = "garvirex_prefs";

    /**
     * Returns the empty string rather than null for a key never stored, so callers test for
     * absence with equals(""), as the delivery tests do with the delivery number.
     */
    public static String getStringFromPref(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void storeInPref(Context context, String key, String value) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a getStringFromPref right after sees the new value; a failed write is not reported to
        // the caller.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Takes no Context from the caller; it uses whatever GarviRex.getContext returns and shows the
     * text for the short duration.
     */
    public static void showToast(String message) {
        Toast.makeText(GarviRex.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
