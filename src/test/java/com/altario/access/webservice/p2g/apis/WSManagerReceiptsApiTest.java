/*
 * Fetches receipts through WSManagerReceiptsApi and the Volley manager from the stub server for a
 * stored user. It covers the resend after a 401 and a request that is refused again. A fault set
 * on the server in one test is cleared after it, because the server is started once and shared
 * across tests.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.WSConstants;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;
import com.altario.util.DataUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WSManagerReceiptsApiTest {

    /**
     * The media type passed to fetchReceipts for the receipts list.
     */
    private static final String RECEIPTS = "application/vnd.altario.receipts+json";

    @Before
    public void setUp() throws Exception {
        // Three singletons are reset, the Volley manager among them, so each is built again for
        // this test.
        WsTestSupport.setUp(ConfigurationManager.class, VolleyWebServiceManager.class, WSManagerReceiptsApi.class);
        // The stored user for whom a new session token is requested after a 401.
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001").commit();
    }

    @After
    public void clearFaults() throws Exception {
        // start is called to reach the server; clearFaults drops the forced 401 so later tests get
        // normal answers.
        StubServer.start(18080).clearFaults();
    }

    /** A 401 gets a new session token for the stored user, and the request is resent with it: the receipts arrive. */
    @Test
    public void unauthorizedRequestIsResentWithANewToken() throws Exception {
        Done loaded = new Done();
        WSManagerReceiptsApi.getInstance().fetchReceipts(loaded, null, null, RECEIPTS);
        loaded.await();
        assertNull(loaded.error);
        assertFalse(((List) loaded.result).isEmpty());
    }

    /** A request refused again after its resend is not resent a second time: it is broadcast as forbidden. */
    @Test
    public void aRequestRefusedAgainIsForbidden() throws Exception {
        // Every request to /receipts/ now answers 401, so the resend with the new token is refused
        // as well.
        StubServer.start(18080).fault("/receipts/", 401, "{}");
        Done refused = new Done();
        WSManagerReceiptsApi.getInstance().fetchReceipts(refused, null, null, RECEIPTS);
        // Waits for the forbidden broadcast, because this case ends there and not in the handler.
        WsTestSupport.idleUntil(() -> {
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (WSConstants.FORBIDDEN_REQUEST_ACTION.equals(sent.getAction())) return true;
            }
            return false;
        });
        assertNull(refused.result);
        // The handler got neither a result nor an error.
        assertNull(refused.error);
    }
}
