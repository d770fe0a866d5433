/*
 * Sends a checkout refresh for a fresh session whose cart is empty, and expects the server's rule
 * message on the delegate. The message reaches onListError as an ErrorMessage with the status 200
 * beside it, so a rule refusal is not reported as an HTTP error.
 */
package com.altario.access.webservice.s2g.apis;

import static com.altario.access.webservice.s2g.apis.S2gTestSupport.expect;
import static org.junit.Assert.assertEquals;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.apis.S2gTestSupport.Rec;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checkout refresh (S2G-27) answers shopping-rule messages whose Code is a string; the rule text reaches the delegate. */
@RunWith(RobolectricTestRunner.class)
public class WSManagerCheckoutApiTest {

    @Before
    public void setUp() throws Exception {
        S2gTestSupport.startServer();
    }

    @Test
    public void aShoppingRuleErrorReachesTheDelegateWithItsText() throws Exception {
        String token = S2gTestSupport.token();
        HashMap links = S2gTestSupport.links(token);
        Rec rec = new Rec();

        // No item was added first, so the cart is empty when the checkout is refreshed.
        WSManagerCheckoutApi.getInstance().putCheckout(rec.as(CheckoutDelegate.class), (String) links.get("checkout"), token, null,
                "application/vnd.altario.checkout+json");
        Object[] call = expect(rec, "onListError");
        assertEquals(200, call[2]);
        assertEquals("Your cart is empty.", ((ErrorMessage) call[1]).getMessage());
    }
}
