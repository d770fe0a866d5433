/*
 * Checks the coupon listing, coupon details and clipped-coupons screens against the stub server on
 * port 18080. Each test registers a new user through the server's state and stores that user's
 * GUID, email and card number in the app preferences, so the screens act for that card holder. The
 * tests read rows through the screens' list adapters, click the clip buttons, and then wait until
 * the server's clippedFor(card) set holds the coupon's SKU. setUp resets the configuration,
 * database, coupon API and coupon and sign-in managers before each test.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerCouponsApi;
import com.altario.p2g.activities.ClippedCouponsActivity;
import com.altario.p2g.activities.CouponListingActivity;
import com.altario.p2g.activities.CouponsDetailActivity;
import com.altario.p2g.business.DigitalCouponManager;
import com.altario.p2g.business.SignInManager;
import com.altario.util.DataUtils;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/** Section D: the coupon screens against the replacement server (coupons.json: three current coupons, one expired). */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, ApplicationDatabaseAdapter.class, WSManagerCouponsApi.class,
                DigitalCouponManager.class, SignInManager.class);
    }

    /**
     * The helper is package-private and static, so other tests in this package can call it.
     */
    static <T> T open(Class<T> screen, Intent intent) {
        // opened from inside the app (not a cold start, which BaseActivity sends back to the splash)
        return (T) Robolectric.buildActivity((Class) screen, intent.putExtra("fromNotification", true)).setup().get();
    }

    private static String text(View row, int id) {
        // This assumes the row holds a TextView with that id; a missing view throws instead of
        // returning empty text.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Signs in a new card holder; returns the card. */
    private static String signInCardHolder(StubServer server) {
        // The random address gives each test its own card, so clips from other tests do not show
        // up in its clippedFor set.
        State.User user = server.state().register(UUID.randomUUID() + "@example.com", "pear789", "Pat", "Lee");
        DataUtils.getAppPreferences().edit().putString("UserGuid", user.guid).putString("UserEmail", user.email)
                .putString("UserFSN", user.fsn).commit();
        // The server keeps clips under this card number, so the tests look them up with it.
        return user.fsn;
    }

    /** All current coupons are listed with brand and description; a tapped one opens its details page, whose button clips it. */
    @Test
    public void couponsAreListedAndATappedOneShowsItsDetails() throws Exception {
        final StubServer server = StubServer.start(18080);
        final String card = signInCardHolder(server);
        CouponListingActivity screen = open(CouponListingActivity.class, new Intent());
        final ListView list = (ListView) screen.findViewById(R.id.coupons_list_view);
        // Three rows are the current coupons; the expired one is not listed.
        WsTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        int row = -1;
        // The row is found by SKU because the adapter's order is not assumed; row stays -1 if
        // C-2002 is absent.
        for (int i = 0; i < 3; i++)
            if ("C-2002".equals(((Coupon) list.getAdapter().getItem(i)).getSku())) row = i;
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("Dairy Glen", text(view, R.id.coupon_row_brand_tag));
        assertEquals("Any 8 oz block or slices", text(view, R.id.coupon_row_description_tag));

        view.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CouponsDetailActivity.class.getName(), next.getComponent().getClassName());

        // The details screen is built from the started intent, so it receives the coupon the list
        // passed on.
        CouponsDetailActivity details = open(CouponsDetailActivity.class, next);
        WsTestSupport.idleUntil(() -> details.findViewById(R.id.coupon_detail_disclaimer) != null);
        assertEquals("Limit two.", ((TextView) details.findViewById(R.id.coupon_detail_disclaimer)).getText().toString());
        assertEquals("Dairy Glen", ((TextView) details.findViewById(R.id.coupon_detail_brand)).getText().toString());
        View clip = details.findViewById(R.id.couponsDetail_clipCoupon_button);
        assertTrue(WsTestSupport.seen(clip));
        clip.performClick();
        // The clip counts as done only once the server's set for this card contains the SKU.
        WsTestSupport.idleUntil(() -> server.state().clippedFor(card).contains("C-2002"));
    }

    /** A card holder sees the coupons still available to clip and the card's clipped total; a clip goes on the card. */
    @Test
    public void aCardHolderSeesAvailableCouponsAndTheCardTotalAndClipsOne() throws Exception {
        final StubServer server = StubServer.start(18080);
        final String card = signInCardHolder(server);
        // With C-2003 already on the card, two of the three current coupons remain to clip, and
        // the card's total starts at that coupon's $2.00.
        server.state().clippedFor(card).add("C-2003"); // $2.00, clipped on another device

        ClippedCouponsActivity screen = open(ClippedCouponsActivity.class, new Intent());
        final ListView list = (ListView) screen.findViewById(R.id.coupons_list_view);
        final GridView header = (GridView) screen.findViewById(R.id.gridView);
        // The wait needs both conditions, which show that the list and the header total have both
        // loaded.
        WsTestSupport.idleUntil(() -> list.getCount() == list.getHeaderViewsCount() + 2 + list.getFooterViewsCount()
                && "$2.00".equals(text(header.getAdapter().getView(0, null, header), R.id.grid_item_value)));

        // ListView positions include header rows, so the first coupon sits just after them.
        int first = list.getHeaderViewsCount();
        final Coupon coupon = (Coupon) list.getItemAtPosition(first);
        // With headers present, getAdapter returns the header-wrapping adapter, so the same
        // position reaches the same coupon's row.
        list.getAdapter().getView(first, null, list).findViewById(R.id.coupons_clipCoupon_button).performClick();
        WsTestSupport.idleUntil(() -> server.state().clippedFor(card).contains(coupon.getSku()));
        // A freshly built row shows the taken text only after the screen has recorded the clip.
        WsTestSupport.idleUntil(() -> screen.getString(R.string.couponsScreen_couponButton_taken_text)
                .equals(text(list.getAdapter().getView(first, null, list), R.id.coupons_clipCoupon_button)));
    }
}
