/*
 * Calls WSManagerAdApi.fetchAdProducts against the stub server and reads the answer through an
 * AdsDelegate that stores the list and the status in fields. The test runs the main looper until
 * the status is set, then asserts. The same ad is asked for two stores in turn.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.callback.AdsDelegate;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AD-1 through the legacy (Apache client) path and the SAX parser. */
@RunWith(RobolectricTestRunner.class)
public class WSManagerAdApiTest {

    private ArrayList products;
    /**
     * Null until the delegate is called; the wait loops on it.
     */
    private Integer status;

    private final AdsDelegate delegate = new AdsDelegate() {
        @Override
        public void onProductsLoaded(ArrayList loaded, int statusCode, boolean notifyUI) {
            products = loaded;
            status = statusCode;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Resets the configuration and web service singletons and starts the stub server.
        WsTestSupport.setUp(ConfigurationManager.class, WebServiceManager.class);
    }

    /** The ad's products for a store it runs in; a store it does not run in answers 404 with no products. */
    @Test
    public void adProductsForAStore() throws Exception {
        WSManagerAdApi.getInstance().fetchAdProducts(delegate, "HOLIDAY1", "101");
        WsTestSupport.idleUntil(() -> status != null);
        assertEquals(200, (int) status);
        assertEquals(2, products.size());
        assertEquals("Whole Turkey", ((FeaturedProduct) products.get(0)).getName());

        // Cleared so the second wait ends on the second answer, not on the first 200.
        status = null;
        WSManagerAdApi.getInstance().fetchAdProducts(delegate, "HOLIDAY1", "102");
        WsTestSupport.idleUntil(() -> status != null);
        assertEquals(404, (int) status);
        // The 404 reaches the delegate with a null list.
        assertNull(products);
    }
}
