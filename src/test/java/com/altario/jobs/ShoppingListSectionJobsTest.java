/*
 * Follows two free-text items through check-off, a Coupons filter and uncheck-all on the shopping
 * list. After each step the list is reopened to see what a fresh load draws. sections flattens the
 * drawn list into section titles and item names, and inSection cuts one section out of that
 * string. settle runs the main looper's due work between a click and a check. Before each test,
 * setUp registers a new shopper on the stub server and stores that shopper in the preferences.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import org.robolectric.Robolectric;
import com.altario.p2g.activities.AddTextItemActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.StoreManager;
import com.altario.util.DataUtils;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.State;
import stubserver.StubServer;

/** Checked-off state survives a reload from the server; the Coupons filter hides other items; "uncheck all" moves items back for good. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListSectionJobsTest {
    /**
     * Stub-server state and the shopper whose guid keys the lists read here.
     */
    private State state;
    private State.User user;

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, ApplicationDatabaseAdapter.class, WSManagerShoppingListApi.class,
                ShoppingListManager.class, SignInManager.class, SpecialsListManager.class, StoreManager.class);
        state = StubServer.start(18080).state();
        user = state.register(UUID.randomUUID() + "@example.com", "pear789", "Pat", "Lee");
        DataUtils.getAppPreferences().edit().putString("UserGuid", user.guid).putString("UserEmail", user.email)
                .putString("UserFSN", user.fsn).putString("StoreId", "101").commit();
    }

    @SuppressWarnings("unchecked")
    private static <T> T open(Class<T> screen, Intent intent) {
        // Adds the fromNotification extra to the caller's intent and takes the activity through
        // setup; the raw Class cast lets one method build any activity type.
        return (T) Robolectric.buildActivity((Class) screen, intent.putExtra("fromNotification", true)).setup().get();
    }

    private static ShoppingListActivity openList() throws Exception {
        ShoppingListActivity screen = open(ShoppingListActivity.class, new Intent());
        // Returns only after ShoppingListManager stops syncing, so the drawn list is the loaded
        // one.
        WsTestSupport.idleUntil(() -> !ShoppingListManager.getInstance().isSyncing());
        return screen;
    }

    /** Section title, then its item names: "Title:item|item|;Title:..." as drawn. */
    private static String sections(ShoppingListActivity screen) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder b = new StringBuilder();
        // Group views give the section title and child views the item names, and every group ends
        // with ';'. Two sections of one item each read "Checked Off|:Milk|;Other|:Eggs|;".
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            texts(adapter.getGroupView(g, true, null, list), b);
            b.append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) texts(adapter.getChildView(g, c, false, null, list), b);
            b.append(';');
        }
        return b.toString();
    }

    private static String inSection(String shown, String title) {
        // Searching for the title plus "|:" matches a section header rather than an item of the
        // same name. For the string above and "Other" the result is "Other|:Eggs|"; a missing
        // section gives an empty string.
        int at = shown.indexOf(title + "|:");
        return at < 0 ? "" : shown.substring(at, shown.indexOf(';', at));
    }

    private static void texts(View v, StringBuilder b) {
        // Same walk as in ShoppingListJobsTest: visible TextViews, buttons included, in
        // depth-first order.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    private static void settle() {
        // Advances the main looper's clock by one second and runs what falls due, so posted
        // redraws run before the next check.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void checkOffFilterAndUncheckAllKeepTheirSectionsAcrossReloads() throws Exception {
        openList();
        AddTextItemActivity add = open(AddTextItemActivity.class, new Intent());
        for (String name : new String[] {"Milk", "Eggs"}) {
            ((EditText) add.findViewById(R.id.add_free_text_item_name_field)).setText(name);
            add.findViewById(R.id.add_free_text_item_addButton).performClick();
        }
        // Both adds are awaited on the server before the list is reloaded.
        WsTestSupport.idleUntil(() -> state.listsOf(user.guid).get(0).items.size() == 2);
        ShoppingListActivity screen = openList();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                StringBuilder b = new StringBuilder();
                texts(row, b);
                // Checks off only the row whose text holds Milk followed by the separator.
                if (b.toString().contains("Milk|")) row.findViewById(R.id.shoppingList_checkItem_button).performClick();
            }
        // A newly opened screen must still draw Milk under Checked Off and Eggs under Other.
        String reloaded = sections(openList());
        assertTrue(reloaded, inSection(reloaded, "Checked Off").contains("Milk|") && inSection(reloaded, "Other").contains("Eggs|"));

        screen = openList();
        // A final copy for the wait lambdas, since screen is reassigned.
        final ShoppingListActivity s = screen;
        screen.findViewById(R.id.title_bar_refine_layout).performClick();
        // The refine panel's filter list exists only after the click, so it is polled.
        WsTestSupport.idleUntil(() -> s.findViewById(R.id.refine_view_filter_list) != null);
        ListView facets = (ListView) screen.findViewById(R.id.refine_view_filter_list);
        for (int i = 0; i < facets.getAdapter().getCount(); i++) {
            // Each facet row is built by the adapter, and the CheckBox labelled Coupons is
            // clicked.
            View row = facets.getAdapter().getView(i, null, facets);
            CheckBox box = (CheckBox) row.findViewById(R.id.checkBox);
            if (box.getText().toString().equals("Coupons")) box.performClick();
        }
        screen.findViewById(R.id.refine_view_apply_btn).performClick();
        settle();
        // Neither free-text item passes the Coupons filter, so both leave the drawn list.
        assertTrue(sections(screen), !sections(screen).contains("Milk|") && !sections(screen).contains("Eggs|"));
        // Removing the filter brings both items back.
        screen.findViewById(R.id.refine_item_remove_button).performClick();
        settle();
        assertTrue(sections(screen), sections(screen).contains("Milk|") && sections(screen).contains("Eggs|"));

        screen.findViewById(R.id.sl_manage_list_button).performClick();
        WsTestSupport.idleUntil(() -> s.findViewById(R.id.shoppingList_uncheckAllItems_button) != null);
        screen.findViewById(R.id.shoppingList_uncheckAllItems_button).performClick();
        settle();
        // After uncheck-all, no Checked Off section is drawn.
        assertTrue(sections(screen), !sections(screen).contains("Checked Off"));

        reloaded = sections(openList());
        // After a reload, both items sit under Other in either order, so the unchecked state held.
        assertTrue(reloaded, !reloaded.contains("Checked Off") && inSection(reloaded, "Other").matches(".*(Milk.*Eggs|Eggs.*Milk).*"));
        // Unchecking changed only state; the server still holds both items.
        assertEquals(2, state.listsOf(user.guid).get(0).items.size());
    }
}
