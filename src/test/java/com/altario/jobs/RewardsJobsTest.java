/*
 * Checks a signed-in user's receipts, list additions from a receipt, the MyMixx dashboard and the
 * loyalty-card barcode against the StubServer. setUp prepares the listed classes, creates
 * SplashActivity and writes the user's e-mail and guid. It then asks VolleyWebServiceManager for
 * authorization and waits for a token in the authorization.token preferences, so every test starts
 * with one. openFirstReceipt() serves the first two tests: it taps the first receipt and waits
 * until its details show item groups. Each test waits with WsTestSupport.idleUntil for its screen
 * to fill before asserting.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.MyMixxSummaryItem;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerReceiptsApi;
import com.altario.access.webservice.p2g.apis.WSManagerRewardsApi;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import com.altario.p2g.activities.FsnBarcodeActivity;
import com.altario.p2g.activities.MyMixxActivity;
import com.altario.p2g.activities.ReceiptDetailsActivity;
import com.altario.p2g.activities.ReceiptListingActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.p2g.activities.SplashActivity;
import com.altario.p2g.business.FuelRewardsManager;
import com.altario.p2g.business.ReceiptsManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.util.DataUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;
import stubserver.StubServer;

/** Section G: a signed-in user's receipts, savings and fuel rewards. */
@RunWith(RobolectricTestRunner.class)
public class RewardsJobsTest {
    /**
     * Loyalty card number that the barcode test writes to the preferences and then expects on the
     * card screen.
     */
    private static final String FSN = "412345678903";

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, VolleyWebServiceManager.class, WebServiceManager.class,
                WSManagerReceiptsApi.class, WSManagerRewardsApi.class, ReceiptsManager.class, FuelRewardsManager.class,
                ApplicationDatabaseAdapter.class, WSManagerShoppingListApi.class, ShoppingListManager.class, SignInManager.class);
        // Only create() runs on the splash screen, not start or resume.
        Robolectric.buildActivity(SplashActivity.class).create();
        DataUtils.getAppPreferences().edit().putString("UserEmail", "alice@example.com")
                .putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001").commit();
        final SharedPreferences tokens = RuntimeEnvironment.getApplication()
                .getSharedPreferences("authorization.token.preferences", Context.MODE_PRIVATE);
        // The argument is null; the request is known to have finished once the token preference
        // below is written.
        VolleyWebServiceManager.getInstance().refreshAuthorization(null);
        WsTestSupport.idleUntil(() -> tokens.getString("authorization.token", null) != null);
    }

    private ReceiptDetailsActivity openFirstReceipt() throws Exception {
        ReceiptListingActivity listing = Robolectric.buildActivity(ReceiptListingActivity.class).setup().get();
        final ListView list = (ListView) listing.findViewById(R.id.receipts_list_view);
        WsTestSupport.idleUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        // Clicks the first child at position 0, which fires the item click listener; the details
        // screen must be the activity it starts.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(listing).getNextStartedActivity();
        assertEquals(ReceiptDetailsActivity.class.getName(), next.getComponent().getClassName());

        final ReceiptDetailsActivity details = Robolectric.buildActivity(ReceiptDetailsActivity.class, next).setup().get();
        final ExpandableListView items = (ExpandableListView) details.findViewById(R.id.receipt_details_expandableListView);
        // Details load asynchronously; a group count above zero means the bought items are shown.
        WsTestSupport.idleUntil(() -> items.getExpandableListAdapter() != null && items.getExpandableListAdapter().getGroupCount() > 0);
        return details;
    }

    /** My receipts are listed; tapping one opens its details with the items bought. */
    @Test
    public void receiptsAreListedAndOneOpensItsDetails() throws Exception {
        ReceiptDetailsActivity details = openFirstReceipt();
        assertTrue(((TextView) details.findViewById(R.id.receiptsDetails_total_textView)).getText().length() > 0);
    }

    /** A receipt row's add (on screen at the default size), then "add all", put the receipt's items on my list on the server, the row's item twice over. */
    @Test
    public void receiptItemsReachMyList() throws Exception {
        final State state = StubServer.start(18080).state();
        // Reads back the guid written in setUp; the empty default would match no list.
        final String guid = DataUtils.getAppPreferences().getString("UserGuid", "");
        Robolectric.buildActivity(ShoppingListActivity.class, new Intent().putExtra("fromNotification", true)).setup();
        // Waits until the server holds a list for the user and the manager has stopped syncing.
        WsTestSupport.idleUntil(() -> !state.listsOf(guid).isEmpty() && !ShoppingListManager.getInstance().isSyncing());
        // The same list object is polled by the waits below, so they see items as the server adds
        // them to it.
        final List<State.ListItem> listed = state.listsOf(guid).get(0).items;

        ReceiptDetailsActivity details = openFirstReceipt();
        ExpandableListView items = (ExpandableListView) details.findViewById(R.id.receipt_details_expandableListView);
        // Converts child 0 of group 0 to its flat position, then to its row view; getChildAt
        // counts only views on screen, which matches the flat position while the list is at the
        // top.
        View row = items.getChildAt(items.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)));
        String name = ((TextView) row.findViewById(R.id.receipt_item_name_textView)).getText().toString();
        // The row's add button must be visible at the default screen size before it is clicked.
        assertTrue(WsTestSupport.seen(row.findViewById(R.id.receiptsDetails_addToList_button)));
        row.findViewById(R.id.receiptsDetails_addToList_button).performClick();
        // One item on the server and no dirty items locally means the single add has been sent.
        WsTestSupport.idleUntil(() -> listed.size() == 1 && ApplicationDatabaseAdapter.getInstance().loadDirtyItems() == null);

        details.findViewById(R.id.receipt_details_add_all_button).performClick();
        WsTestSupport.idleUntil(() -> listed.size() == 3 && ApplicationDatabaseAdapter.getInstance().loadDirtyItems() == null);
        // After add all there are three items: the one added by hand has quantity 2, and every
        // other has 1.
        for (State.ListItem item : listed) assertEquals(item.name, item.name.equals(name) ? 2 : 1, item.quantity);
    }

    /** The MyMixx dashboard shows my total savings on its savings tile and my fuel points. */
    @Test
    public void dashboardShowsMySavingsAndFuelPoints() throws Exception {
        MyMixxActivity dashboard = Robolectric.buildActivity(MyMixxActivity.class).setup().get();
        final View points = dashboard.findViewById(R.id.rewards_points_layout);
        final GridView tiles = (GridView) dashboard.findViewById(R.id.gridView);
        // Tile index 1 is the savings tile; the wait ends when the points layout is visible and
        // that tile has a summary.
        WsTestSupport.idleUntil(() -> points.getVisibility() == View.VISIBLE
                && ((MyMixxSummaryItem) tiles.getAdapter().getItem(1)).getSummary() != null);
        assertTrue(((MyMixxSummaryItem) tiles.getAdapter().getItem(1)).getSummary().startsWith("$"));
        String total = ((TextView) dashboard.findViewById(R.id.rewards_total_points_textView)).getText().toString();
        // The points text is trimmed and parsed, so text that is not a number fails with
        // NumberFormatException; at least 200 points are expected.
        assertTrue(total, Integer.parseInt(total.trim()) >= 200);
    }

    /** My loyalty card's number is shown with its barcode, downloaded for the card. */
    @Test
    public void loyaltyCardBarcodeIsShown() throws Exception {
        // Committed before the activity is built, so the card screen has the number as soon as it
        // is created.
        DataUtils.getAppPreferences().edit().putString("UserFSN", FSN).commit();
        FsnBarcodeActivity card = Robolectric.buildActivity(FsnBarcodeActivity.class).setup().get();
        final ImageView barcode = (ImageView) card.findViewById(R.id.fsn_barcode_screen_barcode_image);
        // Waits until the downloaded barcode is set as a BitmapDrawable and the view is visible.
        WsTestSupport.idleUntil(() -> barcode.getDrawable() instanceof BitmapDrawable && barcode.getVisibility() == View.VISIBLE);
        assertEquals(FSN, ((TextView) card.findViewById(R.id.fsn_barcode_screen_fsn_text)).getText().toString());
        assertTrue(((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth() > 0);
    }
}
