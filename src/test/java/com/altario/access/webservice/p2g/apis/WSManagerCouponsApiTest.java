/*
 * Lists coupons from the stub server through WSManagerCouponsApi, clips one to the card, lists
 * them again and asks for the card's total. The card number is in the preferences before any call.
 * Each find fetches the whole list again, so it reflects the server's state after the clip.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;
import com.altario.util.DataUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSManagerCouponsApiTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerCouponsApi.class);
        // Stored before any call, for the coupon calls to use as the card.
        DataUtils.getAppPreferences().edit().putString("UserFSN", "412345678903").commit();
    }

    private static Coupon find(String id) throws Exception {
        Done list = new Done();
        WSManagerCouponsApi.getInstance().fetchCoupons(list, true, MenuEnum.COUPONS_ITEM);
        list.await();
        assertNull(list.error);
        for (Object o : (List) list.result) {
            if (id.equals(((Coupon) o).getSku())) return (Coupon) o;
        }
        // Fails with the missing id rather than returning null.
        throw new AssertionError("no coupon " + id);
    }

    /** A coupon clipped to the card is listed as clipped for that card afterwards, and counts in the card's value. */
    @Test
    public void clippedCouponStaysOnTheCard() throws Exception {
        Coupon coupon = find("C-2002");
        // Not yet clipped.
        assertEquals("Available", coupon.getDetails());

        Done clip = new Done();
        WSManagerCouponsApi.getInstance().putCouponToCard(clip, coupon);
        clip.await();
        assertNull(clip.error);

        assertEquals("Clipped", find("C-2002").getDetails());
        Done total = new Done();
        WSManagerCouponsApi.getInstance().fetchCouponsTotal(total);
        total.await();
        // The total now includes the clipped coupon.
        assertEquals("$0.50", total.result);
    }
}
