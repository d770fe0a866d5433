/*
 * Tests the store locator against the stub server while Robolectric's LocationManager reports a
 * fixed GPS fix. It covers the nearby list, choosing a store, delivery to a postal code,
 * directions and typed searches. setUp resets the listed classes, turns ButterKnife's shared
 * debounce flag back on and simulates the location; open then builds the locator screen. listed
 * waits for store rows and returns them, openFirstStore clicks the top store and waits for its
 * details, and search submits text as the keyboard's Go action.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Store;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerStoreApi;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.activities.StoreLocatorActivity;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Section B: the store locator screens, from the user's location or typed text, to the chosen store. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /**
     * The locator screen built by open; every helper reads it, so open must run first.
     */
    private StoreLocatorActivity screen;

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, ApplicationDatabaseAdapter.class, StoreManager.class, SignInManager.class,
                WSManagerStoreApi.class, WebServiceManager.class, ServicesApiEntryManager.class, CheckoutManager.class, CartManager.class);
        // a click on a ButterKnife-bound view in an earlier test may have left its debounce switched off
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        // The field is static, so null is passed as the target object.
        debounce.set(null, true);
        // the device is in Springfield, PA
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9307);
        here.setLongitude(-75.3202);
        // The fix gets a current timestamp alongside its coordinates.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // These coordinates are also the saddr the directions test expects.
        shadowOf(lm).simulateLocation(here);
    }

    private void open() {
        // The fromNotification extra is put in the intent, as for the other screens these tests
        // open.
        screen = Robolectric.buildActivity(StoreLocatorActivity.class, new Intent().putExtra("fromNotification", true)).setup().get();
    }

    private List<String> listed() throws Exception {
        final ListView list = (ListView) screen.findViewById(R.id.store_locator_list);
        // Waits for an adapter with at least one row beyond the headers; inside another wait's
        // condition it is simply evaluated again on each poll.
        WsTestSupport.idleUntil(() -> list.getAdapter() != null && list.getCount() > list.getHeaderViewsCount());
        List<String> ids = new ArrayList<>();
        // Positions start after the headers, and each row's value is read with getCity, in list
        // order.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) ids.add(((Store) list.getItemAtPosition(i)).getCity());
        return ids;
    }

    /** The stores near the device are listed nearest first; one opens its details and becomes my store. */
    @Test
    public void aNearbyStoreIsChosenFromTheList() throws Exception {
        open();
        // With the nearest store first, the list's first entry reads "101".
        assertEquals("101", listed().get(0));
        ListView list = (ListView) screen.findViewById(R.id.store_locator_list);
        // getChildAt counts visible children while positions count the whole list; with one header
        // and nothing scrolled, position 1 is child 1 - 0 = 1.
        View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertTrue(WsTestSupport.seen(row.findViewById(R.id.storeRow_storeName)));
        assertTrue(WsTestSupport.seen(row.findViewById(R.id.storeLocator_setAsMyStore_button)));

        openFirstStore();
        // Setting the preferred store saves its ids and starts HomeActivity.
        screen.findViewById(R.id.storeLocator_preferredStore_button).performClick();
        WsTestSupport.idleUntil(() -> true);
        assertEquals("101", DataUtils.getAppPreferences().getString("StoreId", ""));
        // The pseudo store id is saved next to the store id.
        assertEquals("PS101", DataUtils.getAppPreferences().getString("PseudoStoreId", ""));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private void openFirstStore() throws Exception {
        openFirstStore("Springfield Market");
    }

    private void openFirstStore(String name) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.store_locator_list);
        // Same position-to-child arithmetic as in the test above, for the first store row.
        list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performClick();
        // The details are loaded once the street address begins with the expected store name.
        WsTestSupport.idleUntil(() -> {
            TextView address = (TextView) screen.findViewById(R.id.store_details_address_street_tv);
            return address != null && address.getText().toString().startsWith(name);
        });
    }

    /** Signed in: an online-shopping store's details say whether it delivers to my postal code. */
    @Test
    public void aSignedInUserSeesWhetherAStoreDeliversToMe() throws Exception {
        // A signed-in user with postal code 08002, the code the delivery answer is about.
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001")
                .putString("UserEmail", "alice@example.com").putString("UserZipcode", "08002").commit();
        open();
        // Waits for the nearby list first, so the search wait below can only be met by the
        // search's results.
        listed();
        search("08002");
        // The search is done once the first entry changes to "104".
        WsTestSupport.idleUntil(() -> listed().get(0).equals("104"));
        openFirstStore("Cherry Hill Market");
        TextView range = (TextView) screen.findViewById(R.id.store_details_delivery_range_response_tv);
        // The delivery answer arrives after the details, so the text is polled until it is
        // non-empty.
        WsTestSupport.idleUntil(() -> range.getText().length() > 0);
        assertEquals(screen.getString(R.string.storeDetails_deliversToZip), range.getText().toString());
    }

    /** The store's address opens the directions screen, whose button hands the route from here to the store to the maps app. */
    @Test
    public void directionsRunFromHereToTheStore() throws Exception {
        open();
        listed();
        openFirstStore();
        screen.findViewById(R.id.storeLocator_details_address_relativeLayout).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.storeLocator_direction_button) != null);
        screen.findViewById(R.id.storeLocator_direction_button).performClick();

        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The route runs from the simulated fix to the store's coordinates; startsWith leaves any
        // parameters after them free.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("http://maps.google.com/maps?saddr=39.9307,-75.3202&daddr=39.9281,-75.3265"));
    }

    private void search(String text) {
        EditText field = (EditText) screen.findViewById(R.id.storeLocator_enterZip_editText);
        field.setText(text);
        // onEditorAction with IME_ACTION_GO fires the field's editor action listener as the
        // keyboard's Go key would.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** A postal code or "City, ST" typed in the search box lists the stores around that place. */
    @Test
    public void typedPlacesFindTheirStores() throws Exception {
        open();
        listed();
        search("08002");
        WsTestSupport.idleUntil(() -> listed().get(0).equals("104"));
        search("Allentown, PA");
        // Each search replaces the list, and this wait needs a different first entry, so results
        // left from the first search cannot meet it.
        WsTestSupport.idleUntil(() -> listed().get(0).equals("105"));
    }
}
