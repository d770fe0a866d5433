package com.altario.p2g.business;

import static org.junit.Assert.assertEquals;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Store;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;
import com.altario.p2g.business.callbacks.StoresRetrieveDelegate;
import com.altario.util.DataUtils;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store locator's rules against the replacement server (stores.json: 102 is closed and picks up at its sister 101). */
@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {

    @Before
    public void setUp() throws Exception {
        P2gTestSupport.setUp();
    }

    /** The details of a closed store with S2GSisterStore pickup bring its sister (strid C100101 less its first token), which is recorded on the chosen store. */
    @Test
    public void aClosedStoreGetsItsSisterStore() throws Exception {
        final Store[] loaded = new Store[1];
        StoreManager.getInstance().fetchStoreDetails("102", new StoreDetailsDelegate() {
            public void onStoreDetailsLoaded(Store store) {
                loaded[0] = store;
            }

            public void onStoreDetailsFailed() {
                throw new AssertionError("store details failed");
            }
        });
        P2gTestSupport.await(() -> loaded[0] != null);
        // every request the lookup sent has answered
        final long until = System.currentTimeMillis() + 1500;
        P2gTestSupport.await(() -> System.currentTimeMillis() > until);

        assertEquals("101", loaded[0].getCity());
        StoreManager manager = StoreManager.getInstance();
        assertEquals("102", manager.getCurrentStore().getCity());
        assertEquals("102", DataUtils.getAppPreferences().getString("StoreId", ""));
        assertEquals("PS101", manager.getCurrentStore().getImageUrl());
        Store stored = ApplicationDatabaseAdapter.getInstance().findStoreByStoreId("102");
        assertEquals("PS101", stored.getImageUrl());
        assertEquals("101", stored.getDescription());
    }

    /** A location search answers the delegate with the stores of every service within the radius; setRadius is kept and narrows the next search. */
    @Test
    public void theRadiusIsKeptAndBoundsTheSearch() throws Exception {
        assertEquals(new TreeSet<>(java.util.Arrays.asList("101", "102", "103", "104")), searchNearSpringfield());

        StoreManager.getInstance().setRadius("2");
        for (Class c : new Class[]{StoreManager.class, ConfigurationManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        assertEquals("2", StoreManager.getInstance().getRadius());
        assertEquals(new TreeSet<>(java.util.Collections.singleton("101")), searchNearSpringfield());
    }

    private static Set<String> searchNearSpringfield() throws Exception {
        final int[] outcome = {0};
        StoreManager.getInstance().searchStoresByLocation(39.9307, -75.3202, new StoresRetrieveDelegate() {
            // the scrambled names: onError() reports the stores found, onStoresCountLoaded(code) a failure
            public void onError() {
                outcome[0] = 200;
            }

            public void onStoresCountLoaded(int code) {
                outcome[0] = code;
            }
        });
        P2gTestSupport.await(() -> outcome[0] != 0);
        assertEquals(200, outcome[0]);
        Set<String> ids = new TreeSet<>();
        for (Object o : StoreManager.getInstance().getStoreResults()) ids.add(((Store) o).getCity());
        return ids;
    }
}
