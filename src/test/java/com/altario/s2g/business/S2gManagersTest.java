/*
 * Runs the s2g managers against the S2gTestSupport server without any screens. setUp clears four
 * singletons, fetches a token, then loads the services entry for store C100, waiting for each
 * step's broadcast in turn. await idles the main looper and scans the application's broadcast
 * intents for the wanted action. One test expires the server's tokens to force a token refresh and
 * replay. The other adds one product twice and checks that the two adds merge into one line.
 */
package com.altario.s2g.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.s2g.apis.S2gTestSupport;
import com.altario.util.DataUtils;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AuthEndpoints;

/** The s2g managers against the replacement server; each result is awaited under the action its screen listens for. */
@RunWith(RobolectricTestRunner.class)
public class S2gManagersTest {

    @Before
    public void setUp() throws Exception {
        S2gTestSupport.startServer();
        // ConfigurationManager is reset here as well, so its state is rebuilt along with the
        // managers'.
        for (Class c : new Class[]{ConfigurationManager.class, ServicesApiEntryManager.class, CartManager.class, ProductManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
        await(BusinessConstants.ACTION_AUTHORIZATION_SUCCESS);
        Store store = new Store();
        store.setStoreId("C100");
        ServicesApiEntryManager.getInstance().loadServicesEntry(new Object[]{store, true});
        await(BusinessConstants.ACTION_REQUEST_CART_SUMMARY);
    }

    /**
     * Returns the first broadcast with the given action. It clears every recorded broadcast on a
     * match, so a later await cannot match this one again. Up to 1000 rounds with a 10 ms sleep
     * give the roughly 10 s timeout named in the failure.
     */
    private static Intent await(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    shadowOf(app).clearBroadcastIntents();
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " within 10 s");
    }

    /** A 401 fetches a new token and the queued call is replayed; its result reaches the menu's summary action. */
    @Test
    public void a401FetchesANewTokenAndReplaysTheQueuedCall() throws Exception {
        // The token stored under "authorization.token" before expiry, for comparison after the
        // replay.
        String stale = DataUtils.getAuthorizationToken("authorization.token");
        // After this the server rejects the issued tokens, so the next cart call gets a 401.
        AuthEndpoints.expireTokens(S2gTestSupport.server);

        CartManager.getInstance().requestCartSummary(new Object[]{false});
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        // A different stored token shows a new one was fetched, and the summary action arriving
        // shows the rejected call ran again.
        assertNotEquals(stale, DataUtils.getAuthorizationToken("authorization.token"));
        // No item was added in this test, so the reloaded cart's total quantity is "0".
        assertEquals("0", CartManager.getInstance().getCart().getSummary().getTotalQuantity());
    }

    /** A second add of the same item is merged by the server (205), and the whole cart is reloaded for the cart screen. */
    @Test
    public void anItemAddedTwiceIsMergedAndTheCartReloaded() throws Exception {
        ProductManager.getInstance().loadProducts(new Object[]{DataUtils.getServiceUrl("products.search") + "?q=milk", false});
        await(BusinessConstants.INTENT_PRODUCT_SEARCH_COMPLETED);
        Product product = ProductManager.getInstance().getPrimaryProducts().get(0);
        CartManager cart = CartManager.getInstance();

        // The pending count is raised before each add.
        cart.setPendingCount(cart.getPendingCount() + 1);
        cart.addItem(new Object[]{DataUtils.getServiceUrl("cart"), product, 1});
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        cart.setPendingCount(cart.getPendingCount() + 1);
        cart.addItem(new Object[]{DataUtils.getServiceUrl("cart"), product, 1});
        // The second add of the same product is merged by the server (205), and the manager
        // reloads the whole cart and broadcasts ACTION_CART_UPDATED instead of a summary.
        await(BusinessConstants.ACTION_CART_UPDATED);

        assertEquals(1, cart.getProductList().size());
        Product line = (Product) cart.getProductList().get(0);
        assertEquals(product.getCode(), line.getCode());
        // The two adds of 1 end as one line of quantity 2.
        assertEquals(2, line.getQuantity());
    }
}
