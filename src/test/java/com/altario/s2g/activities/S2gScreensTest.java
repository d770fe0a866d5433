/*
 * Runs the online-shopping screens against the server that S2gTestSupport starts. setUp clears
 * several managers' singletons and selects store C100. It then fetches a token, loads the services
 * entry, searches for milk and adds three to the cart, waiting for each step's broadcast before
 * starting the next. tapAndFollow clicks a view, idles until the click starts an activity, and
 * builds that activity from the started intent. toPayment chains it from the cart through pickup
 * and a date to payment. One test places, lists, opens and cancels an order, and the other browses
 * categories to a product listing.
 */
package com.altario.s2g.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.FulfillmentTime;
import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.s2g.apis.S2gTestSupport;
import com.altario.common.MWGApp;
import com.altario.jobs.S2gJobsTest;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.OrderManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.util.DataUtils;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The online-shopping screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class S2gScreensTest {

    @Before
    public void setUp() throws Exception {
        S2gTestSupport.startServer();
        // the splash has run (MWGApp's flag, see BaseActivity.showSplashIfNeeded)
        ((MWGApp) RuntimeEnvironment.getApplication()).setDebug(false);
        // Nulling each class's static instance field makes the next getInstance() build a fresh
        // manager, so no cart, token or order carries over from an earlier test.
        for (Class c : new Class[]{ServicesApiEntryManager.class, CartManager.class, ProductManager.class, CheckoutManager.class,
                OrderManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // This store is selected in StoreManager and is also passed to loadServicesEntry below.
        Store store = new Store();
        store.setStoreId("C100");
        store.setName("Main Street");
        store.setHours("8-22");
        store.setOpen(true);
        StoreManager.getInstance().selectStore(store);
        // The token's success broadcast is awaited before the services entry is requested.
        ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
        await(BusinessConstants.ACTION_AUTHORIZATION_SUCCESS);
        ServicesApiEntryManager.getInstance().loadServicesEntry(new Object[]{store, true});
        // Loading the services entry is awaited through the cart-summary request action it
        // broadcasts.
        await(BusinessConstants.ACTION_REQUEST_CART_SUMMARY);
        // three gallons of milk are over the minimum order (as the details page adds them)
        ProductManager.getInstance().loadProducts(new Object[]{DataUtils.getServiceUrl("products.search") + "?q=milk", false});
        await(BusinessConstants.ACTION_PRODUCTS_LOADED);
        Product milk = ProductManager.getInstance().getPrimaryProducts().get(0);
        // One add is marked as pending before the single addItem call, as S2gManagersTest does
        // before each add.
        CartManager.getInstance().setPendingCount(1);
        CartManager.getInstance().addItem(new Object[]{DataUtils.getServiceUrl("cart"), milk, 3});
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
    }

    /**
     * Both waits delegate to S2gJobsTest, so this class idles and awaits broadcasts the same way
     * as that one.
     */
    private static void idle(int ms) throws Exception {
        S2gJobsTest.idle(ms);
    }

    private static void await(String action) throws Exception {
        S2gJobsTest.await(action);
    }

    /** Taps the view and returns the screen that the tap (and the answers it waits for) opens; the tapped screen is left. */
    private static ActivityController tapAndFollow(ActivityController from, int viewId, Class expected) throws Exception {
        ((Activity) from.get()).findViewById(viewId).performClick();
        // Up to 1000 rounds of idling the main looper with a 10 ms sleep between them, about 10 s
        // plus idle time. This lets server answers posted back to the main thread start the next
        // screen.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // A screen other than the expected one fails here rather than being followed.
                assertEquals(expected.getName(), next.getComponent().getClassName());
                // The old screen is paused and stopped before the next is built, as leaving it in
                // the app would do.
                from.pause().stop();
                ActivityController to = Robolectric.buildActivity(expected, next).setup();
                // The new screen is given 3 s to finish the loads it starts in setup before the
                // caller taps on it.
                idle(3000);
                return to;
            }
            Thread.sleep(10);
        }
        // Reached only if no activity was started in any of the 1000 rounds.
        throw new AssertionError(expected.getSimpleName() + " was not opened");
    }

    private static ActivityController toPayment() throws Exception {
        ActivityController cart = Robolectric.buildActivity(Cart.class).setup();
        idle(3000);
        // The three gallons added in setUp form one line item, so a different count means setUp's
        // cart is not what the flow expects.
        assertEquals(1, CartManager.getInstance().getCart().getLineItems().size());
        ActivityController options = tapAndFollow(cart, R.id.cart_proceed_checkout_btn, CheckoutFulfillmentOptions.class);
        ActivityController pickup = tapAndFollow(options, R.id.fulfillment_options_pickup_btn, FulfillmentInformation.class);
        ActivityController date = tapAndFollow(pickup, R.id.checkout_continue_btn, CheckoutDate.class);
        ((Activity) date.get()).findViewById(R.id.checkout_date_current_date_btn).performClick();
        idle(3000);
        ((Activity) date.get()).findViewById(R.id.checkout_calendar_date_ok_btn).performClick();
        idle(3000);
        // the time dialog's choice
        CheckoutManager.getInstance().setTime((FulfillmentTime) CheckoutManager.getInstance().getTimeSlots().get(0));
        return tapAndFollow(date, R.id.checkout_continue_btn, CheckoutPayment.class);
    }

    @Test
    public void aCartGoesThroughPickupAndASlotToAnOrderThatIsListedAndCancelled() throws Exception {
        toPayment();
        // Choosing the pickup button is expected to leave "pickup" as the checkout's slot id.
        assertEquals("pickup", CheckoutManager.getInstance().getSlotId());
        assertNotNull(CheckoutManager.getInstance().getCheckout());

        // Review is built without an intent, and its continue button places the order and opens
        // the confirmation screen.
        ActivityController review = Robolectric.buildActivity(CheckoutOrderReview.class).setup();
        tapAndFollow(review, R.id.checkout_continue_btn, CheckoutOrderConfirmation.class);
        // The placed order's id is kept so the details screen can be checked against it.
        String orderId = OrderManager.getInstance().getOrder().getOrderId();

        Activity listing = Robolectric.buildActivity(OrderListing.class).setup().get();
        idle(3000);
        ListView list = (ListView) listing.findViewById(R.id.order_listing_list);
        // its status section's header, then the order
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the order, since position 0 is the section header counted above.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity details = (Activity) Robolectric.buildActivity(OrderDetails.class, next).setup().get();
        idle(3000);
        // Opening the details loads the tapped order into OrderManager, so its id must match the
        // one just placed.
        assertEquals(orderId, OrderManager.getInstance().getOrder().getOrderId());

        details.findViewById(R.id.order_details_cancel_order_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the cancel dialog confirms the cancel, and the test passes once
        // ORDER_CANCELED is broadcast.
        await(BusinessConstants.ORDER_CANCELED);
    }

    /** The categories are browsed down to a leaf, whose products the listing shows. */
    @Test
    public void categoriesAreBrowsedDownToAProductListing() throws Exception {
        // The browse screen is told by its ActivityContent extra to show categories.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesBrowse.class).putExtra("ActivityContent", "Categories");
        ActivityController browse = Robolectric.buildActivity(CategoriesBrowse.class, intent).setup();
        idle(3000);
        ListView list = (ListView) ((Activity) browse.get()).findViewById(R.id.browse_categories_category_list);
        // Descends at most three levels. Each level must list as many rows as CategoryManager
        // holds. A first category whose image URL is "Products" (any case) ends the descent;
        // otherwise row 0 is tapped. For example, if only the second level starts with "Products",
        // one tap is made here and the tap below opens the listing.
        for (int depth = 0; depth < 3; depth++) {
            assertEquals(CategoryManager.getInstance().getCategories().size(), list.getAdapter().getCount());
            if (((Category) CategoryManager.getInstance().getCategories().get(0)).getImageUrl().equalsIgnoreCase("Products")) {
                break;
            }
            list.performItemClick(null, 0, 0);
            idle(3000);
        }
        // Tapping row 0 at the last level reached must start ProductListing, not another browse
        // level.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductListing.class.getName(), next.getComponent().getClassName());
        browse.pause().stop();
        Robolectric.buildActivity(ProductListing.class, next).setup();
        idle(3000);
        // The listing must hold as many products as the chosen category's product count says.
        assertEquals(((Category) CategoryManager.getInstance().getCategory()).getProductCount(),
                ProductManager.getInstance().getPrimaryProducts().size());
    }
}
