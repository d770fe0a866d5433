/*
 * Walks WSManagerCircularApi on the stub server from a store's circular index to its pages and one
 * page's items, then from the categories to one category's items. It also checks that a body that
 * is not JSON ends as an error. Each call gets a new Done, and answer waits on it and fails the
 * test on any error before returning the result.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.Circular;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.CircularPage;
import com.altario.CircularData.p2g.data.CircularPageItemIndex;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSManagerCircularApiTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerCircularApi.class);
    }

    /**
     * Waits on the main looper and fails on an error, so callers only ever handle results.
     */
    private static Object answer(Done done) throws Exception {
        done.await();
        assertNull(done.error);
        return done.result;
    }

    /** A store's circular, its pages, and a page's items (HTML stripped, a group replaced by its members). */
    @Test
    public void circularPagesAndItemsOfAStore() throws Exception {
        Done index = new Done();
        WSManagerCircularApi.getInstance().fetchCircularIndex(index, "101");
        // The first circular of store 101; its id feeds the page and item calls.
        Circular circular = (Circular) ((List) answer(index)).get(0);
        assertEquals("5001", circular.getId());

        Done pages = new Done();
        WSManagerCircularApi.getInstance().fetchCircularPages(pages, "101", circular.getId());
        List pageList = (List) answer(pages);
        assertFalse(pageList.isEmpty());
        assertEquals(7001, ((CircularPage) pageList.get(0)).getId());

        Done items = new Done();
        // Page 1 of that circular.
        WSManagerCircularApi.getInstance().fetchPageItems(items, "101", circular.getId(), 1);
        List<String> names = new ArrayList<String>();
        for (Object o : ((CircularPageItemIndex) answer(items)).getItems()) {
            CircularItem item = (CircularItem) o;
            names.add(item.getName());
            // Item 9001 is where the stripped HTML shows: its description and note are plain text.
            if (item.getId() == 9001) {
                assertEquals("Crisp and sweet, per pound", item.getDescription().trim());
                assertEquals("$1.99/lb", item.getNote());
            }
        }
        assertTrue(names.toString(), names.contains("Honeycrisp Apples"));
        assertTrue(names.toString(), names.contains("Sharp Cheddar 8 oz"));
        // A group's own name is not listed, but its member is.
        assertFalse(names.toString(), names.contains("Cheese Sale"));
    }

    /** The categories with items, and the items of one category. */
    @Test
    public void categoriesAndTheirItems() throws Exception {
        Done categories = new Done();
        WSManagerCircularApi.getInstance().fetchCircularCategories(categories, "101");
        Category produce = null;
        for (Object o : (List) answer(categories)) {
            // produce stays null if no category has that name, and the next line then fails with a
            // NullPointerException.
            if ("Produce".equals(((Category) o).getName())) produce = (Category) o;
        }
        assertTrue(produce.getCount() > 0);

        Done items = new Done();
        WSManagerCircularApi.getInstance().fetchSpecialItems(items, produce.getId(), "101");
        List list = (List) answer(items);
        // The category's count matches the number of items returned, and each item carries the
        // category's id.
        assertEquals(produce.getCount(), list.size());
        for (Object o : list) assertEquals(produce.getId(), ((CircularItem) o).getCategoryId());
    }

    /** A body that is not JSON reaches the handler as an error without a status (-1), never as a result. */
    @Test
    public void unparsableBodyIsAnErrorWithoutStatus() throws Exception {
        // Points the circular service at a stub path that serves images, so the body is not JSON;
        // setUp resets the singleton, so this change ends with the test.
        ConfigurationManager.getInstance().setAppSetting("CircularServiceURL", "http://localhost:18080/content/img/");
        Done done = new Done();
        WSManagerCircularApi.getInstance().fetchCircularCategories(done, "101");
        done.await();
        assertNull(done.result);
        // The error's code is -1 when there is no HTTP status.
        assertEquals(-1, done.error.getCode());
    }
}
