/*
 * Asks WSManagerAppConfigApi for an app configuration by name on the stub server, and waits on a
 * Done handler for either the map of settings or the error.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSManagerAppConfigApiTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerAppConfigApi.class);
    }

    /** The configured app-config name answers with Key/Data pairs that name the services. */
    @Test
    public void appConfigNamesTheServices() throws Exception {
        Done done = new Done();
        // The name comes from the bundled retailer settings.
        WSManagerAppConfigApi.getInstance().fetchAppConfig(ConfigurationManager.getInstance().getRetailerSetting("AppConfigName"), done);
        done.await();
        assertNull(done.error);
        // The result is a map from each Key to its Data.
        Map settings = (Map) done.result;
        assertEquals("http://localhost:18080/stores/", settings.get("StoreLocatorServiceURL"));
        assertEquals("http://localhost:18080/coupons/", settings.get("CouponsServiceURL"));
    }

    /** An unknown config name is a 404 that reaches the handler as the error's code, with no result. */
    @Test
    public void unknownConfigNameIs404() throws Exception {
        Done done = new Done();
        WSManagerAppConfigApi.getInstance().fetchAppConfig("no_such_app", done);
        done.await();
        // No result comes with the error.
        assertNull(done.result);
        assertEquals(404, done.error.getCode());
    }
}
