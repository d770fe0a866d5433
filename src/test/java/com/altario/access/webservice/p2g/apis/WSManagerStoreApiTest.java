/*
 * Checks the store search and details calls of the store API against the served stores 101 and
 * 102. Each search passes a place, a radius with its unit, a count of 1 and a service name, and
 * answers a list of Store through a Done. The stores helper waits on that Done, fails on any error
 * and casts the result.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.MwgService;
import com.altario.CircularData.p2g.data.Store;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSManagerStoreApiTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerStoreApi.class);
    }

    private static List<Store> stores(Done done) throws Exception {
        done.await();
        assertNull(done.error);
        return (List<Store>) done.result;
    }

    /** Each search kind finds the stores near the place, nearest first (the store id travels in "city"). */
    @Test
    public void searchesByPlaceFindTheNearbyStoresNearestFirst() throws Exception {
        Done byLatLong = new Done();
        // Searches by coordinates with a 5 mi radius. Store 102 must come first, and the first
        // store's distance must not exceed the last one's.
        WSManagerStoreApi.getInstance().findStoresByLatLong(39.9168, -75.3877, "5", "mi", 1, "Uma", byLatLong);
        List<Store> near = stores(byLatLong);
        assertEquals("102", near.get(0).getCity());
        assertEquals("Media Market", near.get(0).getName());
        assertTrue(near.get(0).getDistance() <= near.get(near.size() - 1).getDistance());

        Done byZip = new Done();
        // Within 2 mi of zip 19064 only store 101 qualifies, so the test checks the list length
        // and not just its head.
        WSManagerStoreApi.getInstance().findStoresByPostalCode("19064", "2", "mi", 1, "Uma", byZip);
        List<Store> springfield = stores(byZip);
        assertEquals(1, springfield.size());
        assertEquals("101", springfield.get(0).getCity());
        assertTrue(springfield.get(0).isS2GEnabled());

        Done byCity = new Done();
        // City and state with a 1 mi radius, the tightest of the three searches, still finds 102
        // first.
        WSManagerStoreApi.getInstance().findStoresByCity("Media", "PA", "1", "mi", 1, "Uma", byCity);
        assertEquals("102", stores(byCity).get(0).getCity());
    }

    /** A service no store offers near the place answers 404, which reaches the handler as the error code. */
    @Test
    public void noStoreForTheServiceIsA404() throws Exception {
        Done done = new Done();
        // Zip 18101 with the service Shop2Gro has no match, so the Done carries no result and an
        // error whose code is 404.
        WSManagerStoreApi.getInstance().findStoresByPostalCode("18101", "1", "mi", 1, "Shop2Gro", done);
        done.await();
        assertNull(done.result);
        assertEquals(404, done.error.getCode());
    }

    /** A store without online shopping names its sister store; that store's details come from its own URL. */
    @Test
    public void storeDetailsLeadToTheSisterStore() throws Exception {
        Done done = new Done();
        WSManagerStoreApi.getInstance().getStoreDetails("102", done);
        done.await();
        Store media = (Store) done.result;
        assertEquals("102", media.getCity());
        assertTrue(media.getPickupAvailable());
        String sisterUri = null;
        // Walks the department entries as MwgService and keeps the URI of the last one named
        // S2GSisterStore. If none has that name, sisterUri stays null and the substring below
        // throws.
        for (Object o : media.getDepartments()) {
            MwgService service = (MwgService) o;
            if ("S2GSisterStore".equals(service.getName())) sisterUri = service.getUri();
        }
        // The 9 added to the index skips the nine characters of "/storeid/", and the id runs up to
        // the first '?'. For a URI of the form .../storeid/101?..., the id is 101.
        String sisterId = sisterUri.substring(sisterUri.indexOf("/storeid/") + 9, sisterUri.indexOf('?'));

        Done sister = new Done();
        WSManagerStoreApi.getInstance().getStoreDetails(sisterId, sister);
        sister.await();
        assertEquals("101", ((Store) sister.result).getCity());
        assertEquals("Springfield Market", ((Store) sister.result).getName());
    }
}
