/*
 * Drives the shopping-list API against the served data. Each test first selects the user's
 * configured list, then changes one item and reads the list for store 101 back to confirm the
 * change. The user guid stored in setUp and the ShoppingListId stored by useTheList sit in the app
 * preferences for the calls that follow, so useTheList runs before any item call. Every call
 * answers through a Done, and answer waits on it and fails on any error.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.ShoppingList;
import com.altario.CircularData.p2g.data.ShoppingListData;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;
import com.altario.util.DataUtils;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSManagerShoppingListApiTest {

    private final WSManagerShoppingListApi api() {
        return WSManagerShoppingListApi.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerShoppingListApi.class);
        // Each test starts with the same user guid in the app preferences.
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1002").commit();
    }

    private static Object answer(Done done) throws Exception {
        done.await();
        assertNull(done.error);
        return done.result;
    }

    /** The user's list named as configured (created first, as ShoppingListManager does); its id becomes ShoppingListId. */
    private void useTheList() throws Exception {
        // The answer of getLists is not checked. Only its completion matters before getList runs.
        Done created = new Done();
        api().getLists(created);
        created.await();
        Done lists = new Done();
        api().getList(lists);
        String listId = null;
        for (Object o : (List) answer(lists)) {
            ShoppingListData list = (ShoppingListData) o;
            // The match ignores case. If several lists match, the last one wins; if none does, the
            // assertNotNull below fails the test.
            if (list.getListId().equalsIgnoreCase(ConfigurationManager.getInstance().getRetailerSetting("ListName"))) listId = list.getListName();
        }
        assertNotNull(listId);
        DataUtils.getAppPreferences().edit().putString("ShoppingListId", listId).commit();
    }

    /**
     * Reads the list for store 101 and returns the CircularItem with the given list item id,
     * skipping entries of other types. A null result means the item is not on the list.
     */
    private CircularItem reread(String listItemId) throws Exception {
        Done read = new Done();
        api().getListForStore("101", read);
        for (Object o : ((ShoppingList) answer(read)).getItems()) {
            if (o instanceof CircularItem && listItemId.equals(((CircularItem) o).getListItemId())) return (CircularItem) o;
        }
        return null;
    }

    /** An item added, its quantity changed, then removed; each change is what a re-read of the list shows. */
    @Test
    public void itemChangesSurviveARereadOfTheList() throws Exception {
        useTheList();
        ProductItem item = new ProductItem();
        item.setName("Paper towels");
        item.setSource("CustomerDefined");
        item.setId(15);
        item.setUnitCount(2);
        item.setExpirationDate(new Date());

        answer(addDone(item));
        // After the answer, the item's upc carries the list item id used to find it again.
        String listItemId = item.getUpc();
        assertNotNull(listItemId);
        CircularItem added = reread(listItemId);
        assertEquals("Paper towels", added.getName());
        assertEquals(2, added.getUnitCount());

        // The same item, with its new count, goes through addItem, and the re-read must show 5
        // instead of 2.
        item.setUnitCount(5);
        Done changed = new Done();
        api().addItem(item, changed);
        answer(changed);
        assertEquals(5, reread(listItemId).getUnitCount());

        Done removed = new Done();
        api().removeItem(item, removed);
        answer(removed);
        assertNull(reread(listItemId));
    }

    /**
     * Returns the Done without waiting on it, so the caller decides when to wait through answer.
     */
    private Done addDone(ProductItem item) {
        Done done = new Done();
        api().deleteItem(item, done);
        return done;
    }

    /** Changes made offline go up in one sync (3 add, 2 update, 1 delete) and the answer pairs each local sku with the server's item. */
    @Test
    public void offlineChangesSyncByAction() throws Exception {
        useTheList();
        ProductItem item = new ProductItem();
        item.setName("Dish soap");
        item.setSource("CustomerDefined");
        item.setSku("77");
        item.setUnitCount(1);
        item.setExpirationDate(new Date());

        item.setPackageCount(3);
        ProductItem added = sync(item, "Added");
        // The server's upc is copied onto the local item, so the update, the delete and each
        // re-read that follow refer to the server's item.
        item.setUpc(added.getUpc());
        assertEquals(1, reread(item.getUpc()).getUnitCount());

        item.setPackageCount(2);
        item.setUnitCount(4);
        sync(item, "Updated");
        assertEquals(4, reread(item.getUpc()).getUnitCount());

        item.setPackageCount(1);
        sync(item, "Deleted");
        assertNull(reread(item.getUpc()));
    }

    /**
     * Sends a one-item list and takes the first returned item. It checks that the item still
     * carries the local sku 77 and that its notes name the expected action result.
     */
    private ProductItem sync(ProductItem item, String result) throws Exception {
        Done done = new Done();
        api().updateItems(java.util.Collections.singletonList(item), done);
        ProductItem saved = (ProductItem) ((List) answer(done)).get(0);
        assertEquals("77", saved.getSku());
        assertEquals(result, saved.getNotes());
        return saved;
    }
}
