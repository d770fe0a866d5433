/*
 * Looks up scanned codes for store "1" with an anonymous session token. setUp starts the server,
 * requests the token through Rec as an AnonymousSessionTokenDelegate, and takes
 * authorization_token from the map that the onSessionToken call passed. The test reads each
 * onComplete call's recorded arguments, with index 1 as the product and index 2 as the error.
 */
package com.altario.scan.access.managers;

import static com.altario.access.webservice.s2g.apis.S2gTestSupport.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altario.access.webservice.s2g.apis.S2gTestSupport;
import com.altario.access.webservice.s2g.apis.S2gTestSupport.Rec;
import com.altario.access.webservice.s2g.callback.AnonymousSessionTokenDelegate;
import com.altario.access.webservice.s2g.apis.WSManagerAuthorizationApi;
import com.altario.scan.access.WebServiceCompletionHandler;
import com.altario.scan.access.WebServiceError;
import com.altario.scan.model.Product;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scanned code looked up for the store with the anonymous session token (AUTH-4, SCAN-1). */
@RunWith(RobolectricTestRunner.class)
public class WebServiceManagerProductApiTest {

    private String token;
    /**
     * Rec records calls made on the interfaces that as() gives, and expect returns the arguments
     * recorded for the named call.
     */
    private final Rec rec = new Rec();

    @Before
    public void setUp() throws Exception {
        S2gTestSupport.startServer();
        WSManagerAuthorizationApi.getInstance().requestAnonymousSessionToken(rec.as(AnonymousSessionTokenDelegate.class));
        token = (String) ((Map) expect(rec, "onSessionToken")[1]).get("authorization_token");
    }

    @Test
    public void aKnownCodeGivesTheProductAndAnUnknownOneIs204() throws Exception {
        WebServiceManagerProductApi.INSTANCE.getProduct("1", "041234500011", token, rec.as(WebServiceCompletionHandler.class));
        Object[] found = expect(rec, "onComplete");
        // A known code completes with no error.
        assertNull(found[2]);
        Product product = (Product) found[1];
        assertEquals("Honeycrisp Apples", product.getProductName());
        assertEquals("5.99", product.getPrice());
        assertEquals("Large", product.getImageLinks().get(0).getType());

        // A code the server does not know gives no product and a WebServiceError whose code is
        // 204.
        WebServiceManagerProductApi.INSTANCE.getProduct("1", "000000000000", token, rec.as(WebServiceCompletionHandler.class));
        Object[] missing = expect(rec, "onComplete");
        assertNull(missing[1]);
        assertEquals(204, ((WebServiceError) missing[2]).getCode());
    }
}
