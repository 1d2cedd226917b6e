/*
 * Drives the app's map page under Robolectric as a user would and checks what it shows: the pager
 * between scanner and map, place cards and markers, search and category chips, directions, the
 * dishes-near-me list and a place's menu opened as a visitor. setUp gives each test a fresh start
 * and a device position through Host, and resets one static of Fragment_Nearby. Each test then
 * launches MainActivity and waits on the main looper with Host.idleUntil until the expected state
 * appears. Where the state is not public, the reflective field helper reads it: the map object's
 * markers and click listener, or a pager page's position. texts flattens a view tree into one
 * string, so checks can use contains.
 */
package co.garvirex;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.garvirex.fragments.Fragment_Explore_Mnd;
import co.garvirex.fragments.Fragment_Home;
import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.items.Utils;

import static co.garvirex.Host.touch;
import static co.garvirex.Host.nearby;
import static co.garvirex.Host.places;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The map page: scanner and map, places around, search, directions, dishes near me, a place's menu as a visitor. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * The Robolectric application, whose shadow records the activities the app starts; the
     * directions and menu tests read the next started Intent from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The nanosecond clock gives each test a distinct id, keeping one test's user apart from
        // the next. The device is then placed in Geneva near the seeded places, unless a test
        // moves it.
        Host.freshStart("map-" + System.nanoTime());
        Host.placeDevice(46.2044, 6.1432, "Geneva");
        // each test is a new start of the app, whose statics start afresh
        Field clicked = Fragment_Nearby.class.getDeclaredField("clickedmnd");
        // getDeclaredField finds the field whatever its access, but writing a non-public one needs
        // setAccessible first.
        clicked.setAccessible(true);
        // Passing null as the owner works only for a static field; it is set back to false before
        // any MainActivity is built.
        clicked.set(null, false);
    }

    @Test
    public void backFromTheMapShowsTheScannerAndExploreReturns() throws Exception {
        FragmentActivity main = openMap();
        // Page 1 of the main pager is the map and page 0 the scanner. Back on the map goes to the
        // scanner, and the scanner's swipe button leads back.
        assertEquals(1, MainActivity.mPager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, MainActivity.mPager.getCurrentItem());
        main.findViewById(R.id.cam_swipebtn).performClick();
        assertEquals(1, MainActivity.mPager.getCurrentItem());
        // UI_STATE must read mnrb again once the map page is back.
        assertEquals("mnrb", MainActivity.UI_STATE);
    }

    @Test
    public void tappingAMarkerShowsItsCardAndSheet() throws Exception {
        FragmentActivity main = openMap();
        ViewPager cards = places(main);
        // The seed holds three places, so there are three cards and, once plotted, three markers.
        assertEquals(3, cards.getAdapter().getCount());
        assertTrue(Host.idleUntil(() -> markers().size() == 3, 10000));
        // 46.2098 is the latitude of Hotel Belle Rive's marker; tapMarker compares with ==, so it
        // must equal the seeded double exactly.
        tapMarker(46.2098);
        assertTrue(texts(shownCard(cards)).contains("Hotel Belle Rive"));
        View sheet = main.findViewById(R.id.sg_viewexpanded);
        assertTrue(Host.idleUntil(() -> sheet.getVisibility() == View.VISIBLE, 3000));
        // texts puts a bar after each visible TextView, so these four values must appear in this
        // order as consecutive visible texts of the sheet.
        assertTrue(texts(sheet).contains("Rooms over the old town, room service all day.|240|+41 22 555 03 03|Rue du Rhone 2|"));
    }

    @Test
    public void aPlaceWithoutCoordinatesIsLeftOutAndOneWithoutPicturesHasItsCard() throws Exception {
        // Both edits must land before openMap so the first load sees them. Of three places, only
        // the one without a position drops out, leaving two cards.
        Host.backend("staff/place?cp_id=3&cp_lat=&cp_long="); // Hotel Belle Rive's position not given
        Host.backend("staff/place?cp_id=2&images="); // Sakura Sushi Bar without pictures
        FragmentActivity main = openMap();
        assertEquals(2, places(main).getAdapter().getCount());
        assertTrue(texts(places(main)).contains("Sakura Sushi Bar"));
        assertFalse(texts(places(main)).contains("Hotel Belle Rive"));
    }

    @Test
    public void searchByNameByChipAndWithoutMatch() throws Exception {
        FragmentActivity main = openMap();
        // The filters button opens the search field, its result list and the row of category
        // chips.
        touch(main.findViewById(R.id.nearby_filtersbtn));
        RecyclerView found = main.findViewById(R.id.nearby_searchlist);
        // The lowercase sakura must still find Sakura Sushi Bar, and only that one row.
        type(main, "sakura");
        assertEquals("Sakura Sushi Bar", ((TextView) row(found, 0).findViewById(R.id.itsearch_placename)).getText().toString());
        assertEquals(1, found.getAdapter().getItemCount());
        type(main, "zzz");
        assertEquals(0, found.getAdapter().getItemCount());
        RecyclerView chips = main.findViewById(R.id.nearby_filterlist);
        // There are six chips; the one at index 5 is the hotel chip, which cuts the cards to the
        // single hotel.
        assertEquals(6, chips.getAdapter().getItemCount());
        row(chips, 5).performClick();
        // A condition that never holds makes idleUntil just let 1200 ms of looper time pass.
        Host.idleUntil(() -> false, 1200);
        assertEquals(1, places(main).getAdapter().getCount());
        assertTrue(texts(places(main)).contains("Hotel Belle Rive"));
    }

    @Test
    public void directionsHandAMapsIntentToTheSystem() throws Exception {
        FragmentActivity main = openMap();
        // The first card's place is the destination, so its coordinates become daddr; saddr is the
        // device position from setUp.
        touch(places(main).getChildAt(0));
        touch(main.findViewById(R.id.vexp_nav_navbtn));
        // Directions go through a confirm dialog, and only its done button starts the maps
        // activity.
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.confirmdialog_donebtn));
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=46.2044,6.1432&daddr=46.2141,6.1523&mode=driving", maps.getDataString());
    }

    @Test
    public void dishesNearMeListThePlacesInRangeAndOpenADish() throws Exception {
        Host.placeDevice(46.2216, 6.1501, "Geneva"); // 850 m by road from Trattoria del Lago, 3.2 km from Sakura Sushi Bar
        FragmentActivity main = openMap();
        RecyclerView list = openDishes(main);
        // Two places fall in range from this point. Rows follow the route answers, hence the long
        // wait.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
        // The progress indicator must be hidden once the rows are in.
        assertFalse(main.findViewById(R.id.exploremnd_prg).isShown());
        View place = row(list, 0);
        TextView distance = place.findViewById(R.id.explace_pdist);
        // The road distance is filled in after the row is bound, so its text is polled rather than
        // read once.
        assertTrue(Host.idleUntil(() -> distance.getText().toString().equals("850 m"), 3000));
        // Tapping the row opens the dish dialog with the place's dish name and the same 850 m.
        place.findViewById(R.id.explace_holder).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.emndz_viewdialog).getVisibility());
        assertEquals("Lunch of the day", ((TextView) main.findViewById(R.id.emndz_itemname)).getText().toString());
        assertEquals("850 m", ((TextView) main.findViewById(R.id.emndz_itemdist)).getText().toString());
        View card = main.findViewById(R.id.emdnz_dialog);
        // The background helper takes the card's height after layout, so the two heights are
        // compared only once the card is taller than zero.
        assertTrue(Host.idleUntil(() -> card.getHeight() > 0 && main.findViewById(R.id.emndz_bghelper).getHeight() == card.getHeight(), 3000));
    }

    @Test
    public void withoutAnAddressForThePositionTheDishesStillOpen() throws Exception {
        // An empty geocoder answer means there is no address for the fix; the list must still fill
        // with both places.
        Host.DeviceGeocoder.here = Collections.emptyList(); // the geocoder knows no address there
        FragmentActivity main = openMap();
        RecyclerView list = openDishes(main);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
    }

    @Test
    public void theDishesButtonTappedBeforeAFixOpensTheDishesOnceOneCame() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Clearing every provider's last location leaves the app with no fix at launch.
        for (String provider : location.getAllProviders()) shadowOf(location).setLastKnownLocation(provider, null); // no fix yet
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the map fragment and its view; the next 1000 ms lets its startup work run
        // before the tap.
        assertTrue(Host.idleUntil(() -> nearby(main) != null && nearby(main).getView() != null, 30000));
        Host.idleUntil(() -> false, 1000);
        main.findViewById(R.id.nearby_mndbtn).performClick();
        Host.idleUntil(() -> false, 500);
        // With no fix, the tap must not open the dishes screen, so dishes finds no
        // Fragment_Explore_Mnd with a view.
        assertNull(dishes(main));
        // Once a fix is given, openDishes taps again and needs the screen within 5 s.
        Host.placeDevice(46.2044, 6.1432, "Geneva");
        Host.idleUntil(() -> false, 500);
        openDishes(main);
    }

    @Test
    public void navigatingFromADishesSheetWithoutAGpsFixStartsWhereTheListWasOpened() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is cleared; the network provider gets a fix at the setUp position.
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Location network = new Location(LocationManager.NETWORK_PROVIDER); // located by the network only
        network.setLatitude(46.2044);
        network.setLongitude(6.1432);
        network.setTime(System.currentTimeMillis());
        shadowOf(location).simulateLocation(network);
        FragmentActivity main = openMap();
        RecyclerView list = openDishes(main);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
        View trattoria = texts(row(list, 0)).contains("Trattoria del Lago") ? row(list, 0) : row(list, 1);
        touch(trattoria.findViewById(R.id.explace_explorebtn));
        // The sheet's navigate button starts directions at once, with no confirm dialog. saddr
        // must be the network fix, since there is no GPS one.
        touch(dishes(main).getView().findViewById(R.id.vexp_nav_navbtn));
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?saddr=46.2044,6.1432&daddr=46.2141,6.1523&mode=driving", maps.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void markersShowTheirPlacesAndPinchingOutClustersThem() throws Exception {
        // Native graphics mode makes bitmaps hold real pixels, which shows needs to tell a drawn
        // icon from a blank one.
        openMap();
        assertTrue(Host.idleUntil(() -> markers().size() == 3, 10000));
        for (Marker marker : markers()) assertTrue(shows(marker));
        // Zoom 10 and then 9 around the device must each merge the three markers into one cluster
        // marker, and that marker must still draw something.
        for (float zoom : new float[] {10f, 9f}) {
            Fragment_Nearby.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.2044, 6.1432), zoom));
            assertTrue(Host.idleUntil(() -> markers().size() == 1, 3000));
        }
        assertTrue(shows(markers().get(0)));
    }

    @Test
    public void leavingTheAppSoonAfterTheMapPageShowsKeepsItUp() throws Exception {
        // The controller is kept so the test can run the activity's lifecycle down to destroy.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the stored user id and the map fragment, then 700 ms more, so the screen is
        // torn down while the map page's work is still scheduled.
        assertTrue(Host.idleUntil(() -> !Utils.getStringFromPref(app, Utils.VAR_MY_USER_ID).equals("") && nearby(start.get()) != null, 30000));
        Host.idleUntil(() -> false, 700);
        start.pause().stop().destroy();
        // the map page's delayed plot of the places runs after the screen is gone
        Host.idleUntil(() -> false, 4000);
        // The test fails if running 4000 ms of looper time after destroy throws; the final check
        // only confirms the activity is destroyed.
        assertTrue(start.get().isDestroyed());
    }

    @Test
    public void aRangeOf1KmKeepsThePlaceAt850mAndDropsTheOneAt3_2km() throws Exception {
        Host.placeDevice(46.2216, 6.1501, "Geneva");
        FragmentActivity main = openMap();
        RecyclerView list = openDishes(main);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
        // The distance button opens a seek bar dialog. Progress 1 sets a 1 km range, which keeps
        // the place at 850 m and drops the one at 3.2 km, leaving one row.
        touch(main.findViewById(R.id.header_distancebtn));
        Dialog range = ShadowDialog.getLatestDialog();
        ((SeekBar) range.findViewById(R.id.sdialog_seekbar)).setProgress(1);
        touch(range.findViewById(R.id.sdialog_donebtn));
        Host.idleUntil(() -> false, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Trattoria del Lago", ((TextView) row(list, 0).findViewById(R.id.explace_pname)).getText().toString());
    }

    @Test
    public void aCategoryFilterPutsItsPlacesMarkersOnTheMapAtOnce() throws Exception {
        FragmentActivity main = openMap();
        // Three markers must be plotted first; the chip alone, with no camera move, must cut them
        // to one.
        assertTrue(Host.idleUntil(() -> markers().size() == 3, 10000));
        touch(main.findViewById(R.id.nearby_filtersbtn));
        row((RecyclerView) main.findViewById(R.id.nearby_filterlist), 5).performClick(); // the "hotel" chip
        assertTrue(Host.idleUntil(() -> markers().size() == 1, 3000));
    }

    @Test
    public void aMarkerTappedAfterAFilterShowsItsOwnCard() throws Exception {
        FragmentActivity main = openMap();
        assertTrue(Host.idleUntil(() -> markers().size() == 3, 10000));
        touch(main.findViewById(R.id.nearby_filtersbtn));
        type(main, "h"); // a part of the filters "sushi" and "hotel": the places whose keywords hold it
        // Two cards remain, Sakura Sushi Bar and Hotel Belle Rive.
        assertEquals(2, places(main).getAdapter().getCount());
        // the user moves the map, which puts the filtered places' markers on it
        Fragment_Nearby.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.2044, 6.1432), 15f));
        assertTrue(Host.idleUntil(() -> markers().size() == 2, 3000));
        // 46.1968 is Sakura Sushi Bar's latitude. The card shown must be that place's own, not the
        // card at the same index before filtering.
        tapMarker(46.1968);
        assertTrue(texts(shownCard(places(main))).contains("Sakura Sushi Bar"));
        Host.idleUntil(() -> false, 1500);
        // After 1500 ms the expanded sheet's title must name the same place.
        assertEquals("Sakura Sushi Bar", ((TextView) main.findViewById(R.id.vexp_placename)).getText().toString());
    }

    @Test
    public void aPlacesMenuAsAVisitorBrowsesWithoutOrdering() throws Exception {
        FragmentActivity main = openMap();
        RecyclerView list = openDishes(main);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
        // the rows come in the order the route answers arrive
        View trattoria = texts(row(list, 0)).contains("Trattoria del Lago") ? row(list, 0) : row(list, 1);
        // The menu button starts MenuActivity with visitor true; the test builds that activity
        // from the recorded Intent.
        touch(trattoria.findViewById(R.id.explace_menubtn));
        Intent visit = shadowOf(app).getNextStartedActivity();
        assertTrue(visit.getBooleanExtra("visitor", false));
        FragmentActivity menu = Robolectric.buildActivity(MenuActivity.class, visit).setup().get();
        ViewPager pages = menu.findViewById(R.id.menu_mainpager);
        assertTrue(Host.idleUntil(() -> pages.getAdapter().getCount() > 1, 10000));
        // Four menu tabs in this order; Pizza is page 1.
        assertEquals("Menu of The Day|Pizza|Pasta|Drinks|", texts(menu.findViewById(R.id.menu_pagertabs)));
        pages.setCurrentItem(1);
        RecyclerView items = null;
        // Pager pages are Fragment_Home instances told apart by their menu_name argument, and the
        // list of the Pizza page is picked.
        for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Home && "Pizza".equals(f.getArguments().getString("menu_name"))) items = f.getView().findViewById(R.id.menulist_mainlist);
        }
        RecyclerView pizzas = items;
        assertTrue(Host.idleUntil(() -> pizzas.getAdapter().getItemCount() >= 2, 10000));
        View margherita = row(pizzas, 0);
        assertEquals("Margherita", ((TextView) margherita.findViewById(R.id.item_menu_itemname)).getText().toString());
        // A visitor sees the order button dimmed to alpha 0.5. Tapping the item must add nothing
        // to the static order_array.
        assertEquals(0.5f, margherita.findViewById(R.id.item_btn_order).getAlpha(), 0);
        touch(margherita.findViewById(R.id.item_menu_btnhelper));
        Host.idleUntil(() -> false, 500);
        assertEquals(0, MenuActivity.order_array.length());
    }

    /** Launches the app (a user who accepted the terms before) and waits for the places around the device. */
    private FragmentActivity openMap() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30 s for the place pager to exist and hold at least one card.
        assertTrue(Host.idleUntil(() -> places(main) != null && places(main).getChildCount() > 0, 30000));
        return main;
    }

    /**
     * Taps the dishes button and returns the list of the screen it opens; fails if no screen
     * appears within 5 s.
     */
    private static RecyclerView openDishes(FragmentActivity main) throws Exception {
        main.findViewById(R.id.nearby_mndbtn).performClick();
        assertTrue(Host.idleUntil(() -> dishes(main) != null, 5000));
        return dishes(main).getView().findViewById(R.id.exploremnd_mainlist);
    }

    /**
     * Returns the first Fragment_Explore_Mnd that has a view, or null when none does, which the
     * no-fix test asserts.
     */
    private static Fragment_Explore_Mnd dishes(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Explore_Mnd && f.getView() != null) return (Fragment_Explore_Mnd) f;
        }
        return null;
    }

    /** Types into the search field and waits past the field's pause before it searches. */
    private static void type(FragmentActivity main, String text) throws Exception {
        ((EditText) main.findViewById(R.id.nearby_searchfield)).setText(text);
        Host.idleUntil(() -> false, 1200);
    }

    /** The list's row at a position, once the list has laid it out. */
    private static View row(RecyclerView list, int position) throws Exception {
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind rows
        // without a real screen. A position not laid out in that area gives no holder and fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no row " + position);
        return holder.itemView;
    }

    /** The card the pager shows: its page at the current item. */
    private static View shownCard(ViewPager cards) throws Exception {
        // ViewPager does not keep its children in page order, so each child's layout params are
        // read for their page position and matched to the current item.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if ((int) field(cards.getChildAt(i).getLayoutParams(), "position") == cards.getCurrentItem()) return cards.getChildAt(i);
        }
        throw new AssertionError("no card shown");
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers() {
        try {
            // Copies the map's marker list, so a caller's loop is not disturbed if the app changes
            // the markers meanwhile; reflection errors become AssertionError.
            return new ArrayList<>((List<Marker>) field(Fragment_Nearby.googleMap, "markers"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the marker's icon has a pixel that can be seen. */
    private static boolean shows(Marker marker) throws Exception {
        // Follows options, then icon, then bitmap, and scans every pixel for nonzero alpha; a
        // fully transparent icon gives false.
        Bitmap icon = (Bitmap) field(field(field(marker, "options"), "icon"), "bitmap");
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                if (android.graphics.Color.alpha(icon.getPixel(x, y)) > 0) return true;
            }
        }
        return false;
    }

    /** Taps the map's marker at a latitude, as the map hands a tap to its marker-click listener. */
    private static void tapMarker(double lat) throws Exception {
        for (Marker marker : markers()) {
            if (((MarkerOptions) field(marker, "options")).getPosition().latitude == lat) {
                ((GoogleMap.OnMarkerClickListener) field(Fragment_Nearby.googleMap, "onMarkerClickListener")).onMarkerClick(marker);
                // Idles the main looper so the work the listener posts runs before the caller
                // checks the card.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no marker at " + lat);
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only at the runtime class's own declared fields, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Walks the tree depth first, appending each visible TextView's text and a bar. Only the
        // view's own visibility is checked, so a visible TextView under a hidden parent still
        // counts; for example, two visible TextViews A and B give A|B|.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
