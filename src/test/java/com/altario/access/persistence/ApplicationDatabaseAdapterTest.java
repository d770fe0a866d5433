/*
 * Exercises ApplicationDatabaseAdapter against a database rebuilt for each test. Stores are
 * inserted, read nearest first, looked up by store id, updated and deleted. A customer-defined
 * list item goes through insert, lookup, update, check and delete. A coupon and a featured product
 * are inserted, read from their sections or by product id, and removed. Every check reads back
 * through the adapter, so writing and reading each field are tested as a pair.
 */
package com.altario.access.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.MwgService;
import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.p2g.data.Store;
import com.altario.util.DataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The database paths the store locator and the shopping list rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDatabaseAdapterTest {
    /**
     * A new adapter for each test, built from the reset singleton.
     */
    private ApplicationDatabaseAdapter db;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataUtils.setContext(app);
        // Both singletons are reset, so the adapter and the configuration it reads are built again
        // for this test's application.
        for (Class<?> c : new Class<?>[]{ApplicationDatabaseAdapter.class, ConfigurationManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        db = ApplicationDatabaseAdapter.getInstance();
    }

    private static MwgService service(String name, String uri) {
        MwgService s = new MwgService();
        s.setName(name);
        s.setUri(uri);
        return s;
    }

    /** As the store parser fills it: city = store id, street = pseudo store id, phone = address line. */
    private static Store store(String storeId, String pseudoId, double distance) {
        // The reads below expect getAddress to return what setPhone stored, getZipCode what
        // setEmail stored and getPhoneNumber what setCountry stored.
        Store s = new Store();
        s.setCity(storeId);
        s.setStreet(pseudoId);
        s.setName("Store " + storeId);
        s.setPhone("1 Main St");
        s.setState("Springfield");
        s.setZip("PA");
        s.setEmail("19064");
        s.setCountry("610-555-0101");
        s.setDistance(distance);
        // One department with a URI and one with an empty URI, both expected back in this order.
        s.setDepartments(Arrays.asList(service("Shop2Gro", "http://localhost:18080/s2g/"), service("Pharmacy", "")));
        // A mutable copy, since Arrays.asList alone is fixed-size.
        s.setItems(new ArrayList<>(Arrays.asList("Deli", "Bakery")));
        return s;
    }

    @Test
    public void storesAreStoredReadNearestFirstAndUpdated() {
        db.insertStore(store("101", "PS101", 2.5));
        db.insertStore(store("102", "PS102", 1.0));

        List<Store> stores = db.loadStores();
        // Nearest first: 102 at 1.0 comes before 101 at 2.5.
        assertEquals(Arrays.asList("102", "101"), Arrays.asList(stores.get(0).getCity(), stores.get(1).getCity()));

        Store s = db.findStoreByStoreId("101");
        assertEquals("PS101", s.getPseudoStoreId());
        assertEquals("1 Main St", s.getAddress());
        assertEquals("19064", s.getZipCode());
        assertEquals("610-555-0101", s.getPhoneNumber());
        // Expected true for this store, which lists the Shop2Gro department with a URI.
        assertTrue(s.isS2GEnabled());
        assertEquals("Shop2Gro", s.getDepartments().get(0).getName());
        assertEquals("", s.getDepartments().get(1).getUri());
        assertEquals(Arrays.asList("Deli", "Bakery"), s.getItems());
        // An unknown store id gives null, not an exception.
        assertNull(db.findStoreByStoreId("999"));

        s.setName("Renamed");
        // 0.5 makes 101 the nearest, so the renamed store comes first below.
        s.setDistance(0.5);
        assertTrue(db.updateStore(s));
        assertEquals("Renamed", db.loadStores().get(0).getName());

        db.deleteStore(s);
        // Only 102 is left.
        assertEquals(1, db.loadStores().size());

        // a department whose name holds a comma
        Store wine = store("103", "PS103", 3.0);
        // A comma in the name must not break the insert: the count rises to 2.
        wine.setDepartments(Arrays.asList(service("Beer, Wine", "")));
        db.insertStore(wine);
        assertEquals(2, db.loadStores().size());
    }

    @Test
    public void listItemIsAddedUpdatedCheckedAndRemoved() {
        CircularItem item = new CircularItem();
        item.setName("Milk");
        item.setSource("CustomerDefined");
        item.setQuantity(2);
        item.setUnitCount(1);
        item.setPackageCount(3);
        item.setChecked(false);
        // The cast picks the ShoppingListItem overload of insertItem.
        long rowId = db.insertItem((ShoppingListItem) item);
        assertTrue(rowId > 0);
        item.setSku(String.valueOf(rowId));

        // Lower-case milk still finds Milk, so the name match ignores case.
        CircularItem found = db.findCustomerDefinedItem("milk", 0);
        assertEquals(1, found.getUnitCount());
        assertEquals(Integer.valueOf(2), found.getQuantity());

        found.setUnitCount(4);
        assertTrue(db.updateItemRecord(found));
        // The new unit count is read back.
        assertEquals(4, db.findCustomerDefinedItem("Milk", 0).getUnitCount());

        // With its checked flag false, the item is listed under the Checked Off key.
        Map sections = db.loadShoppingListSections(false, false, true);
        assertEquals(1, ((List) sections.get("Checked Off")).size());
        assertTrue(db.updateCheckedState(found, true));
        sections = db.loadShoppingListSections(false, false, true);
        // After updateCheckedState sets the flag to true, the Checked Off key is absent and the
        // item sits under Other, checked.
        assertFalse(sections.containsKey("Checked Off"));
        assertTrue(((ShoppingListItem) ((List) sections.get("Other")).get(0)).isChecked());

        db.deleteItem(found);
        // Deleting the found copy removes the row.
        assertNull(db.findCustomerDefinedItem("Milk", 0));
    }

    @Test
    public void couponsAndFeaturedProductsKeepTheirFieldsAndAreRemovedByTheirKeys() {
        Coupon coupon = new Coupon();
        // A coupon with quantity 0 and, below, a product with quantity 5.
        coupon.setQuantity(0);
        coupon.setSku("CPN-1");
        coupon.setName("Cereal");
        coupon.setSource("DigitalCoupons");
        coupon.setDetails("Clipped");
        coupon.setOfferText("Brand");
        coupon.setChecked(false);
        assertTrue(db.insertItem(coupon) > 0);

        FeaturedProduct product = new FeaturedProduct();
        product.setQuantity(5);
        product.setProductId(77);
        product.setName("Coffee");
        product.setSource("ShoppingApp");
        product.setPrice("$4.99");
        product.setSize("12 oz");
        assertTrue(db.insertItem(product) > 0);

        // The unchecked coupon is listed under Checked Off in the coupon sections, with its SKU,
        // details and offer text kept.
        Coupon stored = (Coupon) ((List) db.loadCouponSections().get("Checked Off")).get(0);
        assertEquals("CPN-1", stored.getSku());
        assertEquals("Clipped", stored.getDetails());
        assertEquals("Brand", stored.getOfferText());
        // Found by the product id set above.
        FeaturedProduct read = (FeaturedProduct) db.findProductByMwgId(77);
        assertEquals("$4.99", read.getPrice());
        assertEquals("12 oz", read.getSize());

        db.deleteItem(stored);
        db.deleteItem(read);
        // The coupon is removed by its SKU and the product by its id.
        assertFalse(db.loadCouponSections().containsKey("Checked Off"));
        assertNull(db.findProductByMwgId(77));
        // A coupon with only a quantity set is not inserted: insertItem returns -1.
        assertEquals(-1, db.insertItem(new Coupon() {{ setQuantity(3); }}));
    }
}
