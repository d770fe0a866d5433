/*
 * Walks one order from cart to cancellation. An item is added, and the pickup options lead to a
 * store, its dates and a time slot; the slot is put on the checkout, the order is placed, and it
 * is then found in the history and cancelled there. Each step feeds a URL or value from one answer
 * into the next call. All delegates share one Rec, so callbacks are read in the order the calls
 * were made.
 */
package com.altario.access.webservice.s2g.apis;

import static com.altario.access.webservice.s2g.apis.S2gTestSupport.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altario.CircularData.s2g.data.Checkout;
import com.altario.CircularData.s2g.data.DistrictOption;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Fulfillment;
import com.altario.CircularData.s2g.data.FulfillmentDate;
import com.altario.CircularData.s2g.data.FulfillmentTime;
import com.altario.CircularData.s2g.data.Order;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.s2g.apis.S2gTestSupport.Rec;
import com.altario.access.webservice.s2g.callback.CartDelegate;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;
import com.altario.access.webservice.s2g.callback.OrderDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A pickup slot picked, the order placed, found in the history and cancelled (once). */
@RunWith(RobolectricTestRunner.class)
public class WSManagerOrderApiTest {

    private String token;
    private HashMap links;
    private final Rec rec = new Rec();

    @Before
    public void setUp() throws Exception {
        S2gTestSupport.startServer();
        token = S2gTestSupport.token();
        links = S2gTestSupport.links(token);
    }

    /** The order history (S2G-32, Volley): status to orders. */
    private Map history() throws Exception {
        // A separate recorder keeps the history callback apart from the delegate calls recorded in
        // rec.
        Rec done = new Rec();
        WSManagerOrderApi.getInstance().fetchOrders((String) links.get("orders"), token, "application/vnd.altario.orders+json",
                done.as(WSCompletionHandler.class));
        Object[] call = expect(done, "onComplete");
        // The third entry, the handler's second argument, is null when the call succeeded. The
        // first argument is the map from status to orders.
        assertNull(call[2]);
        return (Map) call[1];
    }

    /**
     * Looks in the list for one status only. It returns null when that status has no list or the
     * id is not in it.
     */
    private static Order find(Map history, String status, String id) {
        List orders = (List) history.get(status);
        if (orders != null) for (Object o : orders) if (id.equals(((Order) o).getOrderId())) return (Order) o;
        return null;
    }

    @Test
    public void aSlotPickedAndAnOrderPlacedIsInTheHistoryAndCanBeCancelled() throws Exception {
        String item = "application/vnd.altario.grocery-item+json";
        // Two apples go in first, so the checkout has something to order.
        WSManagerCartApi.getInstance().addOrUpdateProduct(rec.as(CartDelegate.class),
                new Object[]{links.get("cart"), S2gTestSupport.product(links, token, "apples"), 2}, token, item, item);
        assertEquals(201, expect(rec, "onProductAdded")[3]);

        CheckoutDelegate checkout = rec.as(CheckoutDelegate.class);
        WSManagerCheckoutApi api = WSManagerCheckoutApi.getInstance();
        api.fetchFulfillmentOptions(checkout, new Object[]{links.get("fulfillments")}, token, "application/json");
        Map options = (Map) expect(rec, "onHashMap")[1];
        // The options map is keyed by kind. The pickup URL gives the Fulfillment whose first
        // district option is the store used below.
        api.fetchFulfillment(checkout, new Object[]{options.get("pickup")}, token, "application/vnd.altario.fulfillment-info+json");
        DistrictOption store = (DistrictOption) ((Fulfillment) expect(rec, "onFulfillment")[1]).getDates().get(0);
        api.fetchFulfillmentDates(checkout, store.getDatesAvailableUri(), token, "application/vnd.altario.fulfillment-dates+json");
        List dates = (List) expect(rec, "onItemList")[1];
        // The last available date is used, and its label is what fetchFulfillmentTimes is given.
        // The first time of that day becomes the slot.
        api.fetchFulfillmentTimes(checkout, ((FulfillmentDate) dates.get(dates.size() - 1)).getLabel(), token,
                "application/vnd.altario.fulfillment-times+json");
        FulfillmentTime slot = (FulfillmentTime) ((List) expect(rec, "onFulfillmentDates")[1]).get(0);

        api.fetchCheckout(checkout, (String) links.get("checkout"), token, "application/vnd.altario.checkout+json");
        // The checkout's totals map carries the links the next steps use: fulfillment for the slot
        // and order for placing the order.
        Map workflow = ((Checkout) expect(rec, "onCheckout")[1]).getTotals();
        api.putFulfillmentTime(checkout, (String) workflow.get("fulfillment"), token, "application/vnd.altario.fulfillment-slot+json",
                slot.getTimestamp(), slot.getLabel());
        // The reservation confirmation arrives through onAddressError with status 200, and only
        // its message tells it apart from a failure.
        Object[] reserved = expect(rec, "onAddressError");
        assertEquals(200, reserved[2]);
        assertTrue(((ErrorMessage) reserved[1]).getMessage().startsWith("Your time slot is reserved"));

        OrderDelegate orders = rec.as(OrderDelegate.class);
        WSManagerOrderApi.getInstance().putOrder(orders, (String) workflow.get("order"), token, "application/vnd.altario.order-summary+json");
        Object[] placed = expect(rec, "onOrder");
        assertEquals(201, placed[3]);
        String id = ((Order) placed[1]).getOrderId();

        // The order's self link sits in its pricing map, and the cancel is sent to that URL.
        String self = (String) find(history(), "Submitted", id).getPricing().get("self");
        WSManagerOrderApi.getInstance().cancelOrder(orders, self, token, "application/json");
        assertEquals(204, expect(rec, "onCancel")[3]);
        Map after = history();
        assertNull(find(after, "Submitted", id));
        assertEquals(id, find(after, "Cancelled", id).getOrderId());

        // A second cancel of the same order answers 409, with the server's message passed as a
        // string in the first argument.
        WSManagerOrderApi.getInstance().cancelOrder(orders, self, token, "application/json");
        Object[] again = expect(rec, "onCancel");
        assertEquals(409, again[3]);
        assertEquals("This order can no longer be cancelled.", again[1]);
    }
}
