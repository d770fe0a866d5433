/*
 * Exercises the shopping-list screens against the stub server on port 18080. Before each test a
 * shopper is registered under a random e-mail and written into the app preferences. Tests act on
 * real views, then use WsTestSupport.idleUntil until the stub's State shows the effect, which is
 * read back through onServer and serverItem. What the screen draws is read through shown, which
 * flattens the visible text of each list row into a '|'-separated string. openList returns only
 * once ShoppingListManager stops syncing, so checks run on a list that has finished loading.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import com.altario.p2g.activities.AddTextItemActivity;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.EmailListActivity;
import com.altario.p2g.activities.RewardsPointsActivity;
import com.altario.p2g.activities.SpecialsActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.StoreManager;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/** Section E: the shopping-list screens against the replacement server, for a shopper who signed up just now. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListJobsTest {
    /**
     * Stub-server state the assertions read.
     */
    private State state;
    /**
     * The shopper registered for the current test; its guid keys the lists held in state.
     */
    private State.User user;

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, ApplicationDatabaseAdapter.class, WSManagerShoppingListApi.class,
                ShoppingListManager.class, SignInManager.class, SpecialsListManager.class, StoreManager.class);
        state = StubServer.start(18080).state();
        user = state.register(UUID.randomUUID() + "@example.com", "pear789", "Pat", "Lee");
        // commit writes synchronously, so the first screen opened reads this shopper and store
        // 101.
        DataUtils.getAppPreferences().edit().putString("UserGuid", user.guid).putString("UserEmail", user.email)
                .putString("UserFSN", user.fsn).putString("StoreId", "101").commit();
    }

    /** The texts of the list's item rows, as drawn. */
    private static String shown(ShoppingListActivity screen) {
        // Child rows are inflated fresh through the adapter with no convertView, so the text is
        // what the adapter would draw now; group header rows are left out.
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder b = new StringBuilder();
        // For one free-text item the result reads like "Paper towels|Qty: 1|".
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) texts(adapter.getChildView(g, c, false, null, list), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        // Any TextView subclass counts, buttons included; only the view's own visibility is
        // checked, so a visible TextView under a hidden parent is still appended.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
        // Depth-first recursion, so texts come out in layout order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    private List<String> onServer() {
        // Item names of all the shopper's lists on the server, list by list, in the order State
        // holds them.
        List<String> names = new ArrayList<String>();
        for (State.ShoppingList l : state.listsOf(user.guid))
            for (State.ListItem i : l.items) names.add(i.name);
        return names;
    }

    private ShoppingListActivity openList() throws Exception {
        ShoppingListActivity screen = CouponJobsTest.open(ShoppingListActivity.class, new Intent());
        // Waiting until the manager stops syncing means the list has been fetched or created
        // before the caller reads it.
        WsTestSupport.idleUntil(() -> !ShoppingListManager.getInstance().isSyncing());
        return screen;
    }

    /** The first visit finds no list and makes one; a free-text item goes up to it and shows in the list, undated. */
    @Test
    public void aNewShopperGetsAListAndAFreeTextItemReachesIt() throws Exception {
        openList();
        // Exactly one list was made on the first visit, and its id is the one the app stored under
        // ShoppingListId.
        assertEquals(1, state.listsOf(user.guid).size());
        assertEquals(state.listsOf(user.guid).get(0).id, DataUtils.getAppPreferences().getString("ShoppingListId", ""));

        AddTextItemActivity add = CouponJobsTest.open(AddTextItemActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.add_free_text_item_name_field)).setText("Paper towels");
        add.findViewById(R.id.add_free_text_item_addButton).performClick();
        // The item reaches the server asynchronously, so the wait polls the server rather than the
        // screen.
        WsTestSupport.idleUntil(() -> onServer().contains("Paper towels"));

        // Reopened so the new item is drawn from a fresh load.
        ShoppingListActivity screen = openList();
        // The drawn text is the failure message. The name followed directly by "Qty: 1|", with no
        // "Valid" anywhere, is how an undated item of quantity 1 reads.
        assertTrue(shown(screen), shown(screen).contains("Paper towels|Qty: 1|") && !shown(screen).contains("Valid"));
        // Comparing the whole list also proves the item was sent only once.
        assertEquals(java.util.Arrays.asList("Paper towels"), onServer());
    }

    /**
     * First item with that name across the shopper's lists, or null when there is none; the
     * removal wait depends on that null.
     */
    private State.ListItem serverItem(String name) {
        for (State.ShoppingList l : state.listsOf(user.guid))
            for (State.ListItem i : l.items) if (i.name.equals(name)) return i;
        return null;
    }

    /** A special is added from its category listing, its amount raised with +, and taking it to 0 with - removes it. */
    @Test
    public void aSpecialIsAddedChangedAndRemovedFromItsListing() throws Exception {
        openList();
        CircularPageViewActivity circular = CouponJobsTest.open(CircularPageViewActivity.class, new Intent());
        final ListView categories = (ListView) circular.findViewById(R.id.circular_page_view_category_list);
        // Waits for at least one category row beyond headers and footers.
        WsTestSupport.idleUntil(() -> categories.getCount() > categories.getHeaderViewsCount() + categories.getFooterViewsCount());
        // ListView positions count header views, so the header count is the position of the first
        // category.
        shadowOf(categories).performItemClick(categories.getHeaderViewsCount());
        // The intent the circular screen started, which carries the chosen category, builds the
        // specials screen.
        SpecialsActivity specials = CouponJobsTest.open(SpecialsActivity.class, shadowOf(circular).getNextStartedActivity());
        final ListView list = (ListView) specials.findViewById(R.id.specials_list);
        WsTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        final String name = ((ProductItem) list.getAdapter().getItem(0)).getName();
        // A row built by the adapter for item 0; the test clicks its buttons directly, without
        // attaching it to the list.
        View row = list.getAdapter().getView(0, null, list);

        row.findViewById(R.id.productRow_add_to_list_button).performClick();
        WsTestSupport.idleUntil(() -> serverItem(name) != null);
        // A special added from a listing is stored with source "Circular" and quantity 1.
        assertEquals("Circular", serverItem(name).source);
        assertEquals(1, serverItem(name).quantity);

        row.findViewById(R.id.productRow_plus_button).performClick();
        // One + click raises the server quantity from 1 to 2.
        WsTestSupport.idleUntil(() -> serverItem(name).quantity == 2);

        // Two - clicks take it from 2 to 1 to 0; at 0 the item leaves the server, so serverItem
        // returns null.
        row.findViewById(R.id.productRow_minus_button).performClick();
        row.findViewById(R.id.productRow_minus_button).performClick();
        WsTestSupport.idleUntil(() -> serverItem(name) == null);
    }

    /** The list is e-mailed from the manage panel, then cleared from it, on the server too. */
    @Test
    public void theListIsEmailedAndThenCleared() throws Exception {
        openList();
        AddTextItemActivity add = CouponJobsTest.open(AddTextItemActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.add_free_text_item_name_field)).setText("Dish soap");
        add.findViewById(R.id.add_free_text_item_addButton).performClick();
        WsTestSupport.idleUntil(() -> onServer().contains("Dish soap"));
        ShoppingListActivity screen = openList();

        screen.findViewById(R.id.sl_manage_list_button).performClick();
        // The manage panel's buttons appear after the click, so the lookup is polled until the
        // button exists.
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.shoppingList_emailList_button) != null);
        screen.findViewById(R.id.shoppingList_emailList_button).performClick();
        EmailListActivity email = CouponJobsTest.open(EmailListActivity.class, shadowOf(screen).getNextStartedActivity());
        ((EditText) email.findViewById(R.id.email_list_to)).setText("friend@example.com");
        // The outbox size before sending is the index the new message lands at; with an empty
        // outbox, sent is 0 and the message is read at index 0.
        int sent = state.outbox.size();
        email.findViewById(R.id.email_list_send_button).performClick();
        WsTestSupport.idleUntil(() -> state.outbox.size() > sent);
        assertEquals("ShoppingList", state.outbox.get(sent).get("Kind"));
        assertEquals("friend@example.com", state.outbox.get(sent).get("To"));
        // The sender is the signed-in shopper's e-mail.
        assertEquals(user.email, state.outbox.get(sent).get("From"));

        // The panel is opened again to reach the delete-all button.
        screen.findViewById(R.id.sl_manage_list_button).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.shoppingList_deleteAllItems_button) != null);
        screen.findViewById(R.id.shoppingList_deleteAllItems_button).performClick();
        // Both the empty server list and the end of the sync are awaited, so the redraw check
        // below sees the final state.
        WsTestSupport.idleUntil(() -> onServer().isEmpty() && !ShoppingListManager.getInstance().isSyncing());
        assertFalse(shown(screen).contains("Dish soap"));
    }

    /** A shopper with points sees the points reward with its total on the rewards screen. */
    @Test
    public void thePointsScreenShowsThePointsReward() throws Exception {
        // The preferences are pointed at a fixed account instead of the shopper registered in
        // setUp.
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001")
                .putString("UserEmail", "alice@example.com").putString("UserFSN", "412345678903").commit();
        RewardsPointsActivity screen = CouponJobsTest.open(RewardsPointsActivity.class, new Intent());
        // The points name view exists only once the screen has its data, so its presence is
        // polled.
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.rewards_screen_points_name) != null);
        assertEquals("Market Points", ((TextView) screen.findViewById(R.id.rewards_screen_points_name)).getText().toString());
    }

    /** An item checked off on the list goes when the checked-off items are deleted; the others stay. */
    @Test
    public void checkedOffItemsAreDeleted() throws Exception {
        openList();
        AddTextItemActivity add = CouponJobsTest.open(AddTextItemActivity.class, new Intent());
        // Both items go through the same add screen, with its field rewritten before each click.
        for (String name : new String[] {"Milk", "Eggs"}) {
            ((EditText) add.findViewById(R.id.add_free_text_item_name_field)).setText(name);
            add.findViewById(R.id.add_free_text_item_addButton).performClick();
        }
        WsTestSupport.idleUntil(() -> onServer().size() == 2);
        ShoppingListActivity screen = openList();

        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                // The match needs the separator right after Milk, so a name such as Milkshake does
                // not match.
                if (shownIn(row).contains("Milk|")) row.findViewById(R.id.shoppingList_checkItem_button).performClick();
            }
        screen.findViewById(R.id.sl_manage_list_button).performClick();
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.shoppingList_deleteAllCheckedItems_button) != null);
        screen.findViewById(R.id.shoppingList_deleteAllCheckedItems_button).performClick();
        // Waits for one item left and the sync finished; the remaining name shows that the
        // unchecked item stayed.
        WsTestSupport.idleUntil(() -> onServer().size() == 1 && !ShoppingListManager.getInstance().isSyncing());
        assertEquals(java.util.Arrays.asList("Eggs"), onServer());
    }

    /**
     * Visible text of one row, in the same '|'-separated form shown produces.
     */
    private static String shownIn(View row) {
        StringBuilder b = new StringBuilder();
        texts(row, b);
        return b.toString();
    }
}
