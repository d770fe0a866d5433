/*
 * Checks that shopping-list changes made while the list service fails are kept as dirty local rows
 * and go up at the next sync. offline(true) makes /shoppinglists/ answer 503, and offline(false)
 * waits half a second before clearing that fault. local() finds an item in the manager's in-memory
 * map and reports its section through a one-element array. onServer() reads the list for store 101
 * straight from the API and returns an item's unit count, or 0 if the item is absent. The Listener
 * counts sync and load callbacks, and either error callback fails the test.
 */
package com.altario.p2g.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.ShoppingList;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WsTestSupport.Done;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import com.altario.p2g.business.callbacks.ShoppingListDelegate;
import com.altario.p2g.business.callbacks.ShoppingListUpdateDelegate;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Alice's list while the list service is unreachable (a fault on /shoppinglists/) and after it is back. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListManagerTest {
    /**
     * These are counters the waits compare against; each wait expects the exact next value.
     */
    private int synced, loaded;

    /**
     * One object serves as both delegate types and is cast to whichever type a call takes.
     */
    private final Object delegate = new Listener();

    private class Listener implements ShoppingListDelegate, ShoppingListUpdateDelegate {
        public void onListUpdated() {
            synced++;
        }

        public void onListLoaded() {
            loaded++;
        }

        public void onError(ErrorMessage e) {
            throw new AssertionError("list error " + e.getCode());
        }

        public void onError() {
            throw new AssertionError("sync error");
        }
    }

    @Before
    public void setUp() throws Exception {
        P2gTestSupport.setUp();
        P2gTestSupport.signIn(P2gTestSupport.ALICE, "alice@example.com", "412345678903");
    }

    private static void offline(boolean off) throws Exception {
        // the failed requests still answer before the service comes back
        if (off) StubServer.start(18080).fault("/shoppinglists/", 503, "offline");
        else {
            // Waiting through await rather than sleeping keeps the main looper running during the
            // 500 ms.
            long until = System.currentTimeMillis() + 500;
            P2gTestSupport.await(() -> System.currentTimeMillis() > until);
            StubServer.start(18080).clearFaults();
        }
    }

    private static CircularItem local(String name, String[] section) {
        for (Object e : ShoppingListManager.getInstance().getItemMap().entrySet())
            for (Object o : (List) ((Map.Entry) e).getValue())
                if (o instanceof CircularItem && name.equals(((CircularItem) o).getName())) {
                    // The section key is handed back because removeItem needs it together with the
                    // item.
                    section[0] = (String) ((Map.Entry) e).getKey();
                    return (CircularItem) o;
                }
        // Null when no item has that name.
        return null;
    }

    private static int onServer(String name) throws Exception {
        Done read = new Done();
        WSManagerShoppingListApi.getInstance().getListForStore("101", read);
        read.await();
        for (Object o : ((ShoppingList) read.result).getItems())
            if (o instanceof CircularItem && name.equals(((CircularItem) o).getName())) return ((CircularItem) o).getUnitCount();
        return 0;
    }

    /** Items added, changed and removed offline stay dirty, go up at the next sync, and a re-read of the list shows them. */
    @Test
    public void offlineChangesSyncAndSurviveAReread() throws Exception {
        ShoppingListManager manager = ShoppingListManager.getInstance();
        offline(true);
        // Both adds fail against the 503 and stay dirty, which is why two dirty rows are expected
        // once the service is back.
        manager.addCategoryItem("Paper towels", 15);
        manager.addCategoryItem("Dish soap", 15);
        offline(false);
        assertEquals(2, ApplicationDatabaseAdapter.getInstance().loadDirtyItems().size());

        // fetchRemote starts the sync, and its onListUpdated callback raises synced to 1.
        manager.fetchRemote((ShoppingListDelegate) delegate);
        P2gTestSupport.await(() -> synced == 1);
        assertNull(ApplicationDatabaseAdapter.getInstance().loadDirtyItems());
        assertEquals(1, onServer("Paper towels"));
        assertEquals(1, onServer("Dish soap"));

        offline(true);
        // Adding Paper towels again raises its count to 2; together with the removal below, that
        // makes two dirty rows.
        manager.addCategoryItem("Paper towels", 15);
        String[] section = new String[1];
        // local fills section, so removeItem receives both the item and the section it sits in.
        manager.removeItem(local("Dish soap", section), section[0]);
        offline(false);
        assertEquals(2, ApplicationDatabaseAdapter.getInstance().loadDirtyItems().size());

        // The delegate goes in an Object array because syncWhenSignedIn takes one.
        manager.syncWhenSignedIn(new Object[]{delegate});
        P2gTestSupport.await(() -> synced == 2);
        assertNull(ApplicationDatabaseAdapter.getInstance().loadDirtyItems());
        assertEquals(2, onServer("Paper towels"));
        assertEquals(0, onServer("Dish soap"));

        // Reloading the list is expected to replace the in-memory map from the server, so the
        // checks below show what the sync left.
        manager.loadList((ShoppingListDelegate) delegate);
        P2gTestSupport.await(() -> loaded == 1);
        assertEquals(2, local("Paper towels", section).getUnitCount());
        assertNull(local("Dish soap", section));
    }
}
