/*
 * Opens the coupon listing, waits for its coupons, then applies the "Pantry" row of the refine
 * panel. The expected result is the number of coupons in DigitalCouponManager whose getId() is 15.
 * That count is taken before filtering, from the same manager the list shows. After applying, the
 * list must shrink to exactly that count, every displayed coupon must have id 15, and one view
 * must appear in the selected-filter bar.
 */
package com.altario.p2g.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerCouponsApi;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.activities.CouponListingActivity;
import com.altario.p2g.business.DigitalCouponManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterFragmentTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerCouponsApi.class, DigitalCouponManager.class);
        Robolectric.buildActivity(SplashActivity.class).create(); // the app starts from its splash screen
    }

    /** Picking a category in the refine panel and applying it leaves only that category's coupons in the list. */
    @Test
    public void appliedCategoryFiltersTheCouponList() throws Exception {
        CouponListingActivity activity = Robolectric.buildActivity(CouponListingActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.coupons_list_view);
        // The adapter is set and filled only after the coupons arrive, so both null and zero count
        // are waited out.
        WsTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int all = list.getAdapter().getCount();
        int pantry = 0;
        for (Object coupon : DigitalCouponManager.getInstance().getCoupons())
            if (((Coupon) coupon).getId() == 15) pantry++;
        // pantry changes inside the loop and cannot be captured by the lambda below, so its final
        // value is copied into a final local.
        final int expected = pantry;

        // Tapping the refine area opens the filter panel, whose apply button only exists after it
        // has shown.
        activity.findViewById(R.id.title_bar_refine_layout).performClick();
        WsTestSupport.idleUntil(() -> activity.findViewById(R.id.refine_view_apply_btn) != null);
        ListView facets = (ListView) activity.findViewById(R.id.refine_view_filter_list);
        for (int i = 0; i < facets.getAdapter().getCount(); i++) {
            // Each row is built through the adapter's getView, and the one labelled "Pantry" is
            // ticked.
            CheckBox row = (CheckBox) facets.getAdapter().getView(i, null, facets).findViewById(R.id.checkBox);
            if (row.getText().toString().equals("Pantry"))
                row.setChecked(true);
        }
        activity.findViewById(R.id.refine_view_apply_btn).performClick();
        WsTestSupport.idleUntil(() -> list.getAdapter().getCount() == expected);
        // Requiring more than zero and fewer than all coupons makes the test fail if the filter
        // kept everything or the data held no Pantry coupons.
        assertTrue(expected > 0 && expected < all);

        for (Object coupon : DigitalCouponManager.getInstance().getDisplayedCoupons())
            assertEquals(15, ((Coupon) coupon).getId());
        // One category was applied, so one view is expected in the selected-filter bar.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.selected_filter_layout_view)).getChildCount());
    }
}
