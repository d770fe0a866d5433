/*
 * Tests clipping digital coupons to a signed-in card through DigitalCouponManager against the
 * local server, and reading the card's coupon total. listed() loads the coupon list and picks one
 * coupon by SKU. The shared onUpdate delegate records the clipped coupon in updated[0] and fails
 * the test if the clip fails. The server keeps clips between tests, so the value test reads the
 * total before and after the clip and compares the difference, not a fixed amount.
 */
package com.altario.p2g.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.WSConstants;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.p2g.business.callbacks.CouponsRetrieveDelegate;
import com.altario.p2g.business.callbacks.CouponsTotalValueDelegate;
import com.altario.p2g.business.callbacks.CouponsUpdateDelegate;
import com.altario.util.DataUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Clipping coupons to Bob's card (coupons.json) and the card's coupon value; totals are read before and after, as the server keeps clips. */
@RunWith(RobolectricTestRunner.class)
public class DigitalCouponManagerTest {
    private static final String CARD = "498765432103";

    /**
     * A one-element array lets the anonymous delegate set it; null means no clip has finished yet.
     */
    private final Coupon[] updated = new Coupon[1];
    private final CouponsUpdateDelegate onUpdate = new CouponsUpdateDelegate() {
        public void onCouponUpdated(Coupon coupon) {
            updated[0] = coupon;
        }

        public void onCouponUpdateFailed() {
            throw new AssertionError("clip failed");
        }
    };

    @Before
    public void setUp() throws Exception {
        P2gTestSupport.setUp();
    }

    /**
     * Retrieves the coupons for the coupons menu, waits for the success callback, then scans the
     * displayed coupons for the SKU. A missing SKU throws, so a fixture mismatch fails at once.
     */
    private static Coupon listed(String sku) throws Exception {
        final boolean[] done = {false};
        DigitalCouponManager.getInstance().retrieveCoupons(new CouponsRetrieveDelegate() {
            public void onCouponsRetrieved() {
                done[0] = true;
            }

            public void onCouponsRetrieveFailed(String key) {
                throw new AssertionError("coupons failed: " + key);
            }
        }, MenuEnum.COUPONS_ITEM);
        P2gTestSupport.await(() -> done[0]);
        // Returns the first displayed coupon whose SKU matches.
        for (Coupon c : DigitalCouponManager.getInstance().getDisplayedCoupons()) if (sku.equals(c.getSku())) return c;
        throw new AssertionError("no coupon " + sku);
    }

    /** A clip reaches the card, marks the shown coupon added, is saved to the local list and settles pending coupon rows. */
    @Test
    public void aClippedCouponIsOnTheCardAndInTheLocalList() throws Exception {
        P2gTestSupport.signIn(P2gTestSupport.BOB, "bob@example.com", CARD);
        // Saves a dirty coupon-source row in the local list; the clip is expected to settle it, so
        // loadDirtyItems is later checked for null.
        CircularItem pending = new CircularItem();
        pending.setName("Turkey");
        pending.setSource("DigitalCoupons");
        pending.setQuantity(2);
        pending.setPackageCount(3);
        pending.setUnitCount(1);
        ApplicationDatabaseAdapter.getInstance().insertItem(pending);

        Coupon coupon = listed("C-2003");
        // The manager takes the delegate and the coupon in a single Object array, in that order.
        DigitalCouponManager.getInstance().addToShoppingList(new Object[]{onUpdate, coupon});
        P2gTestSupport.await(() -> updated[0] != null);

        // Reads the entry back through indexOf so the check is made on the manager's own list.
        assertEquals(WSConstants.COUPON_ADDED, DigitalCouponManager.getInstance().getDisplayedCoupons()
                .get(DigitalCouponManager.getInstance().getDisplayedCoupons().indexOf(coupon)).getDetails());
        assertNull(DigitalCouponManager.getInstance().getCurrentCoupon());
        // loadDirtyItems returns null, not an empty list, when nothing is dirty.
        assertNull(ApplicationDatabaseAdapter.getInstance().loadDirtyItems());
        boolean saved = false;
        // Coupon sections hold lists that may contain other kinds of item, hence the instanceof
        // check.
        for (Object section : ApplicationDatabaseAdapter.getInstance().loadCouponSections().values())
            for (Object item : (List) section) saved |= item instanceof Coupon && "C-2003".equals(((Coupon) item).getSku());
        assertTrue(saved);
        // A fresh retrieve shows the status the server now holds for the coupon.
        assertEquals("Clipped", listed("C-2003").getDetails());
    }

    /** A clip made signed out waits for sign-in, then runs and adds the coupon's value to the card's total; a failed total keeps the last one. */
    @Test
    public void aClipAfterSignInCountsInTheCardValue() throws Exception {
        // The user is not signed in yet, so this clip cannot go out.
        Coupon coupon = listed("C-2002");
        DigitalCouponManager.getInstance().addToShoppingList(new Object[]{onUpdate, coupon});
        // Instead of clipping, the manager broadcasts that sign-in is required, which is why
        // updated[0] is still null.
        P2gTestSupport.awaitBroadcast(BusinessConstants.ACTION_SIGN_IN_REQUIRED);
        assertNull(updated[0]);

        P2gTestSupport.signIn(P2gTestSupport.BOB, "bob@example.com", CARD);
        // The total is read after sign-in but before the waiting clip runs, so before does not
        // include this coupon.
        double before = total();
        // Runs the clip that was held back until sign-in.
        SignInManager.getInstance().runNextMethod();
        P2gTestSupport.await(() -> updated[0] != null);
        // C-2002 is worth 0.50 in the server data, so the total rises by exactly that; the 0.001
        // delta absorbs floating-point error.
        assertEquals(before + 0.50, total(), 0.001);

        // Makes /coupons/ answer 500 so the total request fails; the finally clears the fault so
        // later tests see a working service.
        StubServer.start(18080).fault("/coupons/", 500, "down");
        try {
            assertFalse(totalAnswer());
        } finally {
            StubServer.start(18080).clearFaults();
        }
        // After the failed request, getTotalValue still gives the last good total once its dollar
        // sign is stripped.
        assertEquals(before + 0.50, Double.parseDouble(DigitalCouponManager.getInstance().getTotalValue().replace("$", "")), 0.001);
    }

    private static double total() throws Exception {
        // Fails the test unless the server answered the total request.
        assertTrue(totalAnswer());
        return Double.parseDouble(DigitalCouponManager.getInstance().getTotalValue().replace("$", ""));
    }

    private static boolean totalAnswer() throws Exception {
        // A Boolean holder lets null mean no answer yet, so the wait can end on either outcome.
        final Boolean[] ok = {null};
        DigitalCouponManager.getInstance().retrieveTotalValue(new CouponsTotalValueDelegate() {
            public void onSuccess() {
                ok[0] = true;
            }

            public void onFailure() {
                ok[0] = false;
            }
        });
        P2gTestSupport.await(() -> ok[0] != null);
        return ok[0];
    }
}
