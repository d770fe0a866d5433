/*
 * Shows a session token going stale on the server and a new token letting the same cart call
 * through. The test takes a token and the services links, then expires the server's tokens. It
 * reads the cart summary first with the old token and then with a fresh one, both through one
 * recording delegate whose callbacks are read in order.
 */
package com.altario.access.webservice.s2g.apis;

import static com.altario.access.webservice.s2g.apis.S2gTestSupport.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.altario.CircularData.s2g.data.CartSummary;
import com.altario.access.webservice.s2g.apis.S2gTestSupport.Rec;
import com.altario.access.webservice.s2g.callback.CartDelegate;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AuthEndpoints;

/**
 * At the API level: a stale token is answered 401 and reported with that code, a new token from
 * authorizeUser lets the same call through. (Replaying the pending call is ServicesApiEntryManager's.)
 */
@RunWith(RobolectricTestRunner.class)
public class WSManagerAuthorizationApiTest {

    @Before
    public void setUp() throws Exception {
        S2gTestSupport.startServer();
    }

    @Test
    public void aStaleTokenIsReported401AndANewTokenLetsTheCallThrough() throws Exception {
        String stale = S2gTestSupport.token();
        HashMap links = S2gTestSupport.links(stale);
        // Tokens are expired only after the links are read, so the services entry call itself used
        // a valid token.
        AuthEndpoints.expireTokens(S2gTestSupport.server);

        Rec rec = new Rec();
        CartDelegate delegate = rec.as(CartDelegate.class);
        String summary = "application/vnd.altario.grocery-list-summary+json";
        WSManagerCartApi.getInstance().getCartSummary(delegate, (String) links.get("cart"), stale, summary, false);
        // Index 3 of the recorded call is the delegate's third argument, the HTTP status.
        assertEquals(401, expect(rec, "onCartSummaryResult")[3]);

        String fresh = S2gTestSupport.token();
        assertNotEquals(stale, fresh);
        WSManagerCartApi.getInstance().getCartSummary(delegate, (String) links.get("cart"), fresh, summary, false);
        Object[] call = expect(rec, "onCartSummaryResult");
        assertEquals(200, call[3]);
        // With the fresh token the cart is empty, so its total quantity is "0".
        assertEquals("0", ((CartSummary) call[1]).getTotalQuantity());
    }
}
