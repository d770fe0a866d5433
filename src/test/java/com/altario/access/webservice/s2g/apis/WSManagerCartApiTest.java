/*
 * Adds, reads and removes cart items through the cart API, and checks a refused add. Each test
 * gets a fresh token and the services links in setUp. Every callback lands in the one Rec behind
 * delegate, and expect reads them in order; index 1 is the first argument and index 3 the status.
 * The summary helper reads the cart summary and requires status 200.
 */
package com.altario.access.webservice.s2g.apis;

import static com.altario.access.webservice.s2g.apis.S2gTestSupport.expect;
import static org.junit.Assert.assertEquals;

import com.altario.CircularData.s2g.data.CartSummary;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.ShoppingCart;
import com.altario.access.webservice.s2g.apis.S2gTestSupport.Rec;
import com.altario.access.webservice.s2g.callback.CartDelegate;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart through WSManagerCartApi against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class WSManagerCartApiTest {

    private static final String ITEM = "application/vnd.altario.grocery-item+json";

    private String token;
    private HashMap links;
    private final Rec rec = new Rec();
    private final CartDelegate delegate = rec.as(CartDelegate.class);

    @Before
    public void setUp() throws Exception {
        S2gTestSupport.startServer();
        token = S2gTestSupport.token();
        links = S2gTestSupport.links(token);
    }

    private CartSummary summary() throws Exception {
        WSManagerCartApi.getInstance().getCartSummary(delegate, (String) links.get("cart"), token,
                "application/vnd.altario.grocery-list-summary+json", false);
        Object[] call = expect(rec, "onCartSummaryResult");
        assertEquals(200, call[3]);
        return (CartSummary) call[1];
    }

    @Test
    public void anItemAddedChangesTheSummaryAndARemovedOneLeavesIt() throws Exception {
        Product apples = S2gTestSupport.product(links, token, "apples");

        // The argument array holds the cart URL, the product and the quantity 3.
        WSManagerCartApi.getInstance().addOrUpdateProduct(delegate, new Object[]{links.get("cart"), apples, 3}, token, ITEM, ITEM);
        assertEquals(201, expect(rec, "onProductAdded")[3]);
        CartSummary summary = summary();
        assertEquals("3", summary.getTotalQuantity());
        // Three apples at 5.99 each give 17.97, so the searched product is served at 5.99.
        assertEquals("$17.97", summary.getTotal());

        WSManagerCartApi.getInstance().getCart(delegate, (String) links.get("cart"), token, "application/vnd.altario.grocery-list+json", false);
        ShoppingCart cart = (ShoppingCart) expect(rec, "onCartLoaded")[1];
        // Takes the first product of the first line-item group. With one product added, that is
        // the apples line.
        Product line = (Product) ((List) cart.getLineItems().values().iterator().next()).get(0);
        assertEquals(3, line.getQuantity());

        // The delete takes the line's own self link from its extras together with the line. It
        // answers 204 through onProductAddResult rather than onProductAdded.
        WSManagerCartApi.getInstance().deleteProduct(delegate, new Object[]{line.getExtras().get("self"), line}, token);
        assertEquals(204, expect(rec, "onProductAddResult")[3]);
        assertEquals("0", summary().getTotalQuantity());
    }

    @Test
    public void anItemThatIsGoneIsRefusedWithTheServersMessage() throws Exception {
        Product apples = S2gTestSupport.product(links, token, "apples");
        // Changing the code to one the server does not know makes the add answer 404.
        apples.setCode("no-such-item");

        WSManagerCartApi.getInstance().addOrUpdateProduct(delegate, new Object[]{links.get("cart"), apples, 1}, token, ITEM, ITEM);
        Object[] call = expect(rec, "onProductAdded");
        assertEquals(404, call[3]);
        assertEquals("This item is no longer available.", ((ErrorMessage) call[2]).getMessage());
        // The refused add leaves the cart empty.
        assertEquals("0", summary().getTotalQuantity());
    }
}
