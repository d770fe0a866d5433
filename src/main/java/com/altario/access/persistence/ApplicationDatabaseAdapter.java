/*
 * Stores and reads the shopping list (products, coupons and rewards with their points and
 * transactions), stores, categories, states and a SETTINGS record in SQLite, converting between
 * data objects and ContentValues or Cursor rows. One lazily created instance opens the database in
 * its constructor and every method then works on the single SQLiteDatabase it holds. Items are
 * routed by the integer from getQuantity(): 2 and 5 go to SL_PRODUCTS, 0 to SL_COUPONS and 1 to
 * SL_REWARDS, and the item_type column carries the same code back so readers can pick the matching
 * cursorTo... converter. Section loaders join rows to CATEGORIES and group them into
 * insertion-ordered maps keyed by section title, while dates travel as text in the pattern
 * "yyyy-MM-dd HH:mm:ss Z" and are parsed back with that same pattern.
 */
package com.altario.access.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.MwgService;
import com.altario.CircularData.p2g.data.PointValue;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.p2g.data.Transaction;
import com.altario.p2g.business.StoreManager;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Column names often differ from the getter that fills them (Store.getPhone goes into address,
 * CircularItem.getNote into price), and each cursorTo... method reads the same pairs back in
 * reverse. Any change to a write mapping must be mirrored in the matching reader and in every
 * update method that writes that column, or values will come back in the wrong fields.
 */
public class ApplicationDatabaseAdapter {
    /**
     * Taken from DataUtils.getContext() when the instance is built; it is passed to DatabaseHelper
     * and used to look up string resources for section titles.
     */
    private final Context context;
    /**
     * Both helper and database are replaced on every open() call; close() closes the helper but
     * leaves these fields set, so open() has to run again before the adapter is used after
     * close().
     */
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    /**
     * Created on the first getInstance() call and then reused for the life of the process.
     */
    private static ApplicationDatabaseAdapter instance = null;

    private ApplicationDatabaseAdapter() {
        context = DataUtils.getContext();
        // Opening here means getInstance() always hands back an adapter whose database field is
        // already set.
        open();
    }

    public static ApplicationDatabaseAdapter getInstance() {
        if (instance == null) {
            instance = new ApplicationDatabaseAdapter();
        }
        return instance;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails; any
     * quantity code other than 0, 1, 2 or 5 also returns -1 with no write, so callers cannot tell
     * the two cases apart. The cast in each branch requires the object to be of the matching class
     * for its code, otherwise a ClassCastException is thrown.
     */
    public long insertItem(ShoppingListItem item) {
        long itemId;
        ContentValues initialValues = new ContentValues();
        // Code 2 is a circular product; it shares SL_PRODUCTS with code 5, and item_type is what
        // tells the two apart when rows are read back.
        if (item.getQuantity() == 2) {
            CircularItem product = (CircularItem) item;
            // cursorToCircularItem reads these exact column/getter pairs back, for example
            // comments holds getTitle() and price holds getNote(), so both methods must change
            // together.
            initialValues.put("amount", product.getUnitCount());
            initialValues.put("item_type", product.getQuantity());
            initialValues.put("dirty_bit", product.getPackageCount());
            initialValues.put("id_sl_category", product.getId());
            initialValues.put("id_mwg", product.getProductId());
            initialValues.put("name", product.getName());
            initialValues.put("description", product.getCode());
            initialValues.put("brand", product.getBrand());
            initialValues.put("source", product.getSource());
            initialValues.put("comments", product.getTitle());
            // All three dates use the same pattern as the parse calls in cursorToCircularItem, so
            // a row written here round-trips through the reader.
            initialValues.put("date_expires", DateFormatUtils.formatDateWithPattern(product.getEndDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            initialValues.put("date_modified", DateFormatUtils.formatDateWithPattern(product.getExpirationDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            initialValues.put("int_display_end_date", product.getDescription2());
            initialValues.put("int_end_date", product.getImageUrl2());
            initialValues.put("int_start_date", DateFormatUtils.formatDateWithPattern(product.getDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            initialValues.put("image", product.getImageUrl());
            initialValues.put("thumbnail", product.getCategory());
            initialValues.put("price", product.getNote());
            initialValues.put("id_pig", product.getUpc());
            initialValues.put("id_pseudo_store", product.getPromotion());
            initialValues.put("id_store", product.getSourceUrl());
            // ContentValues stores the Boolean and SQLite keeps it as 1 or 0; the readers treat
            // only 1 as checked.
            initialValues.put("checked_on", item.isChecked());

            itemId = database.insert("SL_PRODUCTS", null, initialValues);
        } else if (item.getQuantity() == 0) {
            // Code 0 is a coupon; its sku becomes coupon_id, the key that updateCheckedState,
            // updateItemRecord and deleteItem use to find coupon rows.
            Coupon coupon = (Coupon) item;
            initialValues.put("name", coupon.getName());
            initialValues.put("description", coupon.getCode());
            initialValues.put("source", coupon.getSource());
            initialValues.put("coupon_id", coupon.getSku());
            initialValues.put("category_id", coupon.getId());
            initialValues.put("item_type", coupon.getQuantity());
            // The value column holds getId2(); cursorToCoupon reads it back through setId with a
            // String argument.
            initialValues.put("value", coupon.getId2());
            initialValues.put("summary", coupon.getBrand());
            initialValues.put("vendor", coupon.getCategory());
            initialValues.put("image_url", coupon.getImageUrl());
            initialValues.put("brand", coupon.getOfferText());
            initialValues.put("state", coupon.getDetails());
            initialValues.put("is_removable", coupon.getTerms());
            initialValues.put("target", coupon.getDescription());
            initialValues.put("expiration_date", DateFormatUtils.formatDateWithPattern(coupon.getExpirationDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            initialValues.put("count", coupon.getMinQuantity());
            initialValues.put("dirty_bit", coupon.getMaxQuantity());
            initialValues.put("checked_on", item.isChecked());

            itemId = database.insert("SL_COUPONS", null, initialValues);
        } else if (item.getQuantity() == 1) {
            // Code 1 is a reward; unlike products and coupons no checked_on is written, and
            // groupItemsBySection never reads checked_on for this code.
            Reward reward = (Reward) item;
            initialValues.put("name", reward.getName());
            initialValues.put("item_type", reward.getQuantity());
            initialValues.put("description", reward.getCode());
            initialValues.put("message", reward.getTitle());
            initialValues.put("start_date", DateFormatUtils.formatDateWithPattern(reward.getStartDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            initialValues.put("end_date", DateFormatUtils.formatDateWithPattern(reward.getEndDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            initialValues.put("total_amount", reward.getStatus());
            initialValues.put("total_amount_label", reward.getOfferType());
            initialValues.put("expiration_amount", reward.getSubtitle());
            initialValues.put("expiration_amount_label", reward.getValue());
            initialValues.put("limit_value", reward.getRedemptionUrl());
            initialValues.put("limit_label", reward.getCategory());
            initialValues.put("text_string", reward.getImageUrl());
            initialValues.put("program_link", reward.getTerms());
            initialValues.put("program_link_label", reward.getDetails());
            initialValues.put("image_url", reward.getStatusText());
            // Only kind 0 keeps its own id as category_id; every other kind stores 0, which
            // loadRewardsBySection treats as "no category" and then picks the section from the
            // kind instead.
            if (reward.getKind() == 0) {
                initialValues.put("category_id", reward.getId());
            } else {
                initialValues.put("category_id", 0);
            }
            initialValues.put("type", reward.getKind());
            initialValues.put("source", reward.getSource());

            itemId = database.insert("SL_REWARDS", null, initialValues);
        } else if (item.getQuantity() == 5) {
            // Code 5 uses the code 2 columns except comments and the three date columns, stores
            // getPrice() rather than getNote() in price, and adds the four featured columns that
            // cursorToFeaturedProduct reads back.
            FeaturedProduct product = (FeaturedProduct) item;
            initialValues.put("amount", product.getUnitCount());
            initialValues.put("item_type", product.getQuantity());
            initialValues.put("dirty_bit", product.getPackageCount());
            initialValues.put("id_sl_category", product.getId());
            initialValues.put("id_mwg", product.getProductId());
            initialValues.put("name", product.getName());
            initialValues.put("description", product.getCode());
            initialValues.put("brand", product.getBrand());
            initialValues.put("source", product.getSource());
            initialValues.put("image", product.getImageUrl());
            initialValues.put("thumbnail", product.getCategory());
            initialValues.put("price", product.getPrice());
            initialValues.put("id_pig", product.getUpc());
            initialValues.put("id_pseudo_store", product.getPromotion());
            initialValues.put("id_store", product.getSourceUrl());
            initialValues.put("checked_on", item.isChecked());
            // featured product specific fields
            initialValues.put("unit_price", product.getUnitPrice());
            initialValues.put("regular_price", product.getRegularPrice());
            initialValues.put("sku", product.getProductSku());
            initialValues.put("size", product.getSize());

            itemId = database.insert("SL_PRODUCTS", null, initialValues);
        } else {
            // Unknown codes leave the database untouched.
            return -1;
        }


        return itemId;
    }

    /**
     * The departments list is flattened into two parallel comma-separated columns and the items
     * list into a third, because the row has no child table for them; buildStoreServices and
     * readStoreServices split them again.
     */
    public long insertStore(Store store) {
        ContentValues initialValues = new ContentValues();

        // Getter-to-column pairs here are read back in reverse by cursorToStore, for example
        // address holds getPhone() and store_id holds getCity().
        initialValues.put("address", store.getPhone());
        initialValues.put("city", store.getState());
        initialValues.put("distance", store.getDistance());
        initialValues.put("hours", store.getHours());
        initialValues.put("pseudo_id", store.getStreet());
        initialValues.put("store_id", store.getCity());
        initialValues.put("latitude", store.getLatitude());
        initialValues.put("longitude", store.getLongitude());
        initialValues.put("name", store.getName());
        initialValues.put("phone", store.getCountry());
        initialValues.put("state", store.getZip());
        initialValues.put("zip", store.getEmail());
        // A department whose name or URI DataUtils.isBlank reports as blank is written as the
        // marker "empty" so both lists keep one entry per department at the same position; for
        // example a named department followed by an unnamed one gives names "Pharmacy,empty".
        // buildStoreServices turns "empty" back into an empty string.
        if (store.getDepartments() != null && !store.getDepartments().isEmpty()) {
            StringBuilder serviceNames = new StringBuilder();
            StringBuilder serviceUris = new StringBuilder();
            for (MwgService service : store.getDepartments()) {
                if (!DataUtils.isBlank(service.getName())) {
                    serviceNames.append(service.getName());
                } else {
                    serviceNames.append("empty");
                }
                if (!DataUtils.isBlank(service.getUri())) {
                    serviceUris.append(service.getUri());
                } else {
                    serviceUris.append("empty");
                }
                // A comma is appended after every department whose list position is before the
                // last, so two departments give "A,B" with no trailing separator.
                if (store.getDepartments().indexOf(service) < store.getDepartments().size() - 1) {
                    serviceNames.append(",");
                    serviceUris.append(",");
                }
            }
            // When a column is not put here it is left out of the insert and the row gets whatever
            // the table defines for it.
            if (!DataUtils.isBlank(serviceNames.toString())) {
                initialValues.put("mwg_service_names", serviceNames.toString());
            }
            if (!DataUtils.isBlank(serviceUris.toString())) {
                initialValues.put("mwg_service_uris", serviceUris.toString());
            }
        }

        // Values are joined with commas and split on commas when read, so a service string that
        // itself contains a comma comes back as two entries.
        if (store.getItems() != null && !store.getItems().isEmpty()) {
            StringBuilder services = new StringBuilder();
            for (String item : store.getItems()) {
                if(!DataUtils.isBlank(item)) {
                    services.append(item);
                } else {
                    services.append("empty");
                }
                if(store.getItems().indexOf(item) < store.getItems().size() - 1) {
                    services.append(",");
                }
            }
            if (!DataUtils.isBlank(services.toString())) {
                initialValues.put("store_services", services.toString());
            }
        }

        // Returns the new row id, or -1 when the insert fails.
        return database.insert("STORES", null, initialValues);
    }

    /**
     * rewardId links the point to an SL_REWARDS row; loadPointsForReward later matches it against
     * the reward's sku, which cursorToReward fills from that row's _id.
     */
    public long insertPoint(PointValue point, int rewardId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("amount", point.getAmount());
        initialValues.put("expiration", DateFormatUtils.formatDateWithPattern(point.getDate(), "yyyy-MM-dd HH:mm:ss Z", null));
        initialValues.put("reward_id", rewardId);
        return database.insert("POINTS", null, initialValues);
    }

    /**
     * The points column holds getTransactionId(), and cursorToTransaction reads it back into
     * setTransactionId.
     */
    public long insertTransaction(Transaction transaction, int rewardId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("transaction_date", DateFormatUtils.formatDateWithPattern(transaction.getDate(), "yyyy-MM-dd HH:mm:ss Z", null));
        initialValues.put("retailer", transaction.getDescription());
        initialValues.put("points", transaction.getTransactionId());
        initialValues.put("reward_id", rewardId);
        return database.insert("TRANSACTIONS", null, initialValues);
    }

    /**
     * Sorts case-insensitively by name and, unless includeBlankCategories is true, drops
     * categories whose product_count is 0. The cursor is returned open and already moved to its
     * first row (the move simply fails on an empty result), so the caller reads from the current
     * row and must close it.
     */
    public Cursor queryCategories(boolean includeBlankCategories) {
        String sortOrder = String.format("%s Collate NOCASE", "name");
        String selection = includeBlankCategories ? null : "product_count != 0";
        Cursor c = database.query("CATEGORIES", null, selection, null, null, null, sortOrder, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Reads the current row only and never moves the cursor. Every column named here must exist in
     * the result, since getColumnIndex gives -1 for a missing column and the get call then fails;
     * the SL_PRODUCTS query and the a.* of buildSectionQuery both supply them. The _id becomes the
     * sku, which is the key the update and delete methods use for Recipe and CustomerDefined rows.
     */
    public CircularItem cursorToCircularItem(Cursor cursor) {
        CircularItem circularItem = new CircularItem();
        circularItem.setSku(cursor.getString(cursor.getColumnIndex("_id")));
        circularItem.setUnitCount(cursor.getInt(cursor.getColumnIndex("amount")));
        circularItem.setQuantity(cursor.getInt(cursor.getColumnIndex("item_type")));
        circularItem.setPackageCount(cursor.getInt(cursor.getColumnIndex("dirty_bit")));
        circularItem.setId(cursor.getLong(cursor.getColumnIndex("id_sl_category")));
        circularItem.setProductId(cursor.getInt(cursor.getColumnIndex("id_mwg")));
        circularItem.setName(cursor.getString(cursor.getColumnIndex("name")));
        circularItem.setCode(cursor.getString(cursor.getColumnIndex("description")));
        circularItem.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
        circularItem.setSource(cursor.getString(cursor.getColumnIndex("source")));
        circularItem.setTitle(cursor.getString(cursor.getColumnIndex("comments")));
        // The two optional dates are parsed only when the stored text is not blank, so an item
        // inserted without them keeps whatever default its setters have.
        if (!DataUtils.isBlank(cursor.getString(cursor.getColumnIndex("date_expires")))) {
            circularItem.setEndDate(DateFormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("date_expires")), "yyyy-MM-dd HH:mm:ss Z"));
        }
        if (!DataUtils.isBlank(cursor.getString(cursor.getColumnIndex("date_modified")))) {
            circularItem.setExpirationDate(DateFormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("date_modified")), "yyyy-MM-dd HH:mm:ss Z"));
        }
        circularItem.setDescription2(cursor.getString(cursor.getColumnIndex("int_display_end_date")));
        circularItem.setImageUrl2(cursor.getString(cursor.getColumnIndex("int_end_date")));
        circularItem.setDate(DateFormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("int_start_date")), "yyyy-MM-dd HH:mm:ss Z"));
        circularItem.setImageUrl(cursor.getString(cursor.getColumnIndex("image")));
        circularItem.setCategory(cursor.getString(cursor.getColumnIndex("thumbnail")));
        circularItem.setNote(cursor.getString(cursor.getColumnIndex("price")));
        circularItem.setUpc(cursor.getString(cursor.getColumnIndex("id_pig")));
        circularItem.setPromotion(cursor.getString(cursor.getColumnIndex("id_pseudo_store")));
        circularItem.setSourceUrl(cursor.getString(cursor.getColumnIndex("id_store")));
        // Any value other than 1, including 0 or NULL read as 0, gives an unchecked item.
        int checkedOn = cursor.getInt(cursor.getColumnIndex("checked_on"));
        if (checkedOn == 1) {
            circularItem.setChecked(true);
        } else {
            circularItem.setChecked(false);
        }

        return circularItem;
    }

    /**
     * Returns the first CustomerDefined row in the given category whose name matches itemName
     * under LIKE, which in SQLite ignores ASCII case and treats % and _ in itemName as wildcards;
     * returns null when nothing matches. The cursor is closed on both paths.
     */
    public CircularItem findCustomerDefinedItem(String itemName, long categoryId) {
        Cursor cursor = database.query("SL_PRODUCTS", null, "source='CustomerDefined' AND name LIKE ? AND id_sl_category=" + categoryId, new String[]{itemName}, null, null, null);
        CircularItem circularItem = null;

        if (cursor != null && cursor.moveToFirst()) {
            circularItem = cursorToCircularItem(cursor);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return circularItem;
    }

    /**
     * Returns the first row with this id_mwg, built as a FeaturedProduct when its item_type is 5
     * and as a CircularItem otherwise, or null when there is no such row.
     */
    public ProductItem findProductByMwgId(long mwgId) {
        Cursor mCursor = database.query("SL_PRODUCTS", null, "id_mwg=" + mwgId, null, null, null, null);
        ProductItem result = null;

        if (mCursor != null && mCursor.moveToFirst()) {
            if (mCursor.getInt(mCursor.getColumnIndex("item_type")) == 5) {
                result = cursorToFeaturedProduct(mCursor);
            } else {
                result = cursorToCircularItem(mCursor);
            }
            mCursor.close();
        } else if (mCursor != null) {
            mCursor.close();
        }

        return result;
    }

    /**
     * store_id holds the value from Store.getCity() (see insertStore), so this matches on that
     * value and returns the first such store or null.
     */
    public Store findStoreByStoreId(String storeId) {
        Cursor cursor = database.query("STORES", null, "store_id=?", new String[]{String.valueOf(storeId)}, null, null, null);
        Store store = null;
        if (cursor != null && cursor.moveToFirst()) {
            store = cursorToStore(cursor);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return store;
    }

    /**
     * Opens up to three cursors in the fixed order products, coupons, rewards, and
     * groupItemsBySection walks and closes them in that order, so sections appear in the map in
     * order of first appearance across those lists. Each query sorts by upper-cased name, so items
     * within a section come out alphabetically. When no flag is set the map starts empty, but the
     * points placeholder below can still be added.
     */
    public Map loadShoppingListSections(boolean includeCoupons, boolean includeRewards, boolean includeItems) {
        List<Cursor> cursorList = new ArrayList<>();
        if (includeItems) {
            String query = buildSectionQuery();
            cursorList.add(database.rawQuery(query, null));
        }

        if (includeCoupons) {
            String query = buildCategoryQuery("SL_COUPONS");
            cursorList.add(database.rawQuery(query, null));
        }

        if (includeRewards) {
            String query = buildCategoryQuery("SL_REWARDS");
            cursorList.add(database.rawQuery(query, null));
        }
        Map sections = groupItemsBySection(cursorList);

        // check to see if we have the your points section, if not, add it
        if (!sections.containsKey(context.getResources().getString(R.string.shoppingList_yourPointsSection)) &&
                ConfigurationManager.getInstance().getRetailerFlag("FeatureRewardsAvailableInSL")) {
            // add the your points section which may be blank
            Reward r = new Reward();
            r.setName(context.getResources().getString(R.string.productCell_yourpointsinfo_text));
            r.setQuantity(1);
            r.setSource("Rewards");
            r.setKind(2);

            List<Reward> tempRewards = new ArrayList<>();
            tempRewards.add(r);
            sections.put(context.getResources().getString(R.string.shoppingList_yourPointsSection), tempRewards);
        }
        return sections;
    }

    /**
     * Recipe and CustomerDefined rows are found by _id (the sku); every other source updates every
     * SL_PRODUCTS row with the same id_mwg. getSource() must not be null, since equalsIgnoreCase
     * is called on it.
     */
    public void updateItemAmountAndChecked(CircularItem item) {
        ContentValues values = new ContentValues();
        values.put("checked_on", item.isChecked());
        values.put("amount", item.getUnitCount());
        values.put("id_sl_category", item.getId());
        values.put("date_modified", DateFormatUtils.formatDateWithPattern(item.getExpirationDate(), "yyyy-MM-dd HH:mm:ss Z", null));
        if (item.getSource().equalsIgnoreCase("Recipe") || item.getSource().equalsIgnoreCase("CustomerDefined")) {
            database.update("SL_PRODUCTS", values, "_id=?", new String[]{String.valueOf(item.getSku())});
        } else {
            database.update("SL_PRODUCTS", values, "id_mwg=" + item.getProductId(), null);
        }
    }

    /**
     * Uses the same row-key rule as updateItemAmountAndChecked: _id for Recipe and
     * CustomerDefined, id_mwg for everything else.
     */
    public void updatePigId(ProductItem item) {
        ContentValues values = new ContentValues();
        values.put("id_pig", item.getUpc());
        if (item.getSource().equalsIgnoreCase("Recipe") || item.getSource().equalsIgnoreCase("CustomerDefined")) {
            database.update("SL_PRODUCTS", values, "_id=?", new String[]{String.valueOf(item.getSku())});
        } else {
            database.update("SL_PRODUCTS", values, "id_mwg=" + item.getProductId(), null);
        }
    }

    /**
     * Uses DateFormatUtils.formatDate rather than formatDateWithPattern, while
     * getNewVersionDisplayDate parses with the same pattern string. The update has no selection,
     * so every SETTINGS row receives the value.
     */
    public void updateVersionDisplayDate(Date date) {
        String formattedDate = DateFormatUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss Z");
        ContentValues values = new ContentValues();
        values.put("new_version_display_date", formattedDate);
        database.update("SETTINGS", values, null, null);
    }

    /**
     * One ContentValues is reused and cleared after each insert so no field leaks from one
     * category to the next. Each insert runs on its own outside any transaction, and a failed
     * insert returns -1 without stopping the loop.
     */
    public void insertCategories(List<Category> categories) {
        ContentValues values = new ContentValues();
        for (Category cat : categories) {
            values.put("_id", cat.getId());
            values.put("name", cat.getName());
            values.put("product_count", cat.getCount());
            database.insert("CATEGORIES", null, values);
            values.clear();
        }
    }

    /**
     * Codes 2 and 5 update SL_PRODUCTS by _id; every other code, including 1, updates SL_COUPONS
     * by coupon_id. Returns true only when at least one row changed, so false means no row had
     * that key.
     */
    public boolean updateCheckedState(ShoppingListItem sli, boolean isChecked) {
        ContentValues values = new ContentValues();
        if (sli.getQuantity() == 2 || sli.getQuantity() == 5) {
            values.put("checked_on", isChecked);
            return database.update("SL_PRODUCTS", values, "_id=?", new String[]{String.valueOf(sli.getSku())}) > 0;
        } else {
            values.put("checked_on", isChecked);
            return database.update("SL_COUPONS", values, "coupon_id=?", new String[]{String.valueOf(sli.getSku())}) > 0;
        }
    }

    /**
     * The name is passed through DataUtils.escapeChar with a single quote and then wrapped in
     * quotes inside a LIKE clause; the first matching Recipe row is returned, or null when none
     * matches.
     */
    public CircularItem findRecipeItem(String itemName) {
        Cursor cursor = database.query("SL_PRODUCTS", null, "source='Recipe' AND name LIKE '" + DataUtils.escapeChar(itemName, '\'') + "'", null, null, null, null);
        CircularItem circularItem = null;

        if (cursor != null && cursor.moveToFirst()) {
            circularItem = cursorToCircularItem(cursor);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return circularItem;
    }

    /**
     * Mirrors the code 5 branch of insertItem column for column; like cursorToCircularItem it
     * reads only the current row.
     */
    public FeaturedProduct cursorToFeaturedProduct(Cursor cursor) {
        FeaturedProduct product = new FeaturedProduct();
        product.setSku(cursor.getString(cursor.getColumnIndex("_id")));
        product.setUnitCount(cursor.getInt(cursor.getColumnIndex("amount")));
        product.setQuantity(cursor.getInt(cursor.getColumnIndex("item_type")));
        product.setPackageCount(cursor.getInt(cursor.getColumnIndex("dirty_bit")));
        product.setId(cursor.getLong(cursor.getColumnIndex("id_sl_category")));
        product.setProductId(cursor.getInt(cursor.getColumnIndex("id_mwg")));
        product.setName(cursor.getString(cursor.getColumnIndex("name")));
        product.setCode(cursor.getString(cursor.getColumnIndex("description")));
        product.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
        product.setSource(cursor.getString(cursor.getColumnIndex("source")));
        product.setImageUrl(cursor.getString(cursor.getColumnIndex("image")));
        product.setCategory(cursor.getString(cursor.getColumnIndex("thumbnail")));
        product.setPrice(cursor.getString(cursor.getColumnIndex("price")));
        product.setUpc(cursor.getString(cursor.getColumnIndex("id_pig")));
        product.setPromotion(cursor.getString(cursor.getColumnIndex("id_pseudo_store")));
        product.setSourceUrl(cursor.getString(cursor.getColumnIndex("id_store")));
        // featured product specific fields
        product.setUnitPrice(cursor.getString(cursor.getColumnIndex("unit_price")));
        product.setRegularPrice(cursor.getString(cursor.getColumnIndex("regular_price")));
        product.setProductSku(cursor.getString(cursor.getColumnIndex("sku")));
        product.setSize(cursor.getString(cursor.getColumnIndex("size")));
        int checkedOn = cursor.getInt(cursor.getColumnIndex("checked_on"));
        if (checkedOn == 1) {
            product.setChecked(true);
        } else {
            product.setChecked(false);
        }

        return product;
    }

    /**
     * Builds a fresh helper and asks it for a writable database; the returned adapter allows
     * chained calls.
     */
    public ApplicationDatabaseAdapter open() {
        this.databaseHelper = new DatabaseHelper(this.context);
        this.database = this.databaseHelper.getWritableDatabase();
        return this;
    }

    /**
     * Distinct query for one name; returns null when no category has this id.
     */
    public String findCategoryName(long id) {
        Cursor mCursor = database.query(true, "CATEGORIES", new String[]{"name"}, "_id=" + id, null, null, null, null, null);
        String result = null;
        if (mCursor != null && mCursor.moveToFirst()) {
            result = mCursor.getString(mCursor.getColumnIndex("name"));
            mCursor.close();
        } else if (mCursor != null) {
            mCursor.close();
        }
        return result;
    }

    /**
     * A null item does nothing; otherwise the package count is stored in dirty_bit, using the same
     * row-key rule as the other update methods.
     */
    public void updateDirtyBit(ProductItem item) {
        ContentValues values = new ContentValues();
        if (item != null) {
            values.put("dirty_bit", item.getPackageCount());
            if (item.getSource().equalsIgnoreCase("Recipe") || item.getSource().equalsIgnoreCase("CustomerDefined")) {
                database.update("SL_PRODUCTS", values, "_id=?", new String[]{String.valueOf(item.getSku())});
            } else {
                database.update("SL_PRODUCTS", values, "id_mwg=" + item.getProductId(), null);
            }
        }
    }

    /**
     * pseudo_id holds Store.getStreet(), so that value identifies the row to update.
     */
    public void updateDistance(Store store) {
        ContentValues values = new ContentValues();
        values.put("distance", store.getDistance());
        database.update("STORES", values, "pseudo_id=?", new String[]{String.valueOf(store.getStreet())});
    }

    /**
     * Deletes every product whose source is not DigitalCoupons; with checkedOnly true the
     * selection becomes "checked_on=0 AND source!=?". Under SQL rules a row whose source is NULL
     * fails the != test and is kept.
     */
    public void deleteProductsExceptDigital(boolean checkedOnly) {
        StringBuilder selection = new StringBuilder();
        if (checkedOnly) {
            selection.append("checked_on=0 AND ");
        }
        selection.append("source").append("!=?");
        database.delete("SL_PRODUCTS", selection.toString(), new String[]{"DigitalCoupons"});
    }

    /**
     * Rewrites a stored row from the object and returns true when at least one row changed; code 1
     * and unknown codes return false without touching the database. checked_on is never written
     * here, so the stored checked state survives the update.
     */
    public boolean updateItemRecord(ShoppingListItem item) {
        ContentValues values = new ContentValues();
        boolean result = true;
        if (item.getQuantity() == 2) {
            CircularItem ci = (CircularItem) item;
            values.put("amount", ci.getUnitCount());
            values.put("item_type", ci.getQuantity());
            values.put("dirty_bit", ci.getPackageCount());
            values.put("id_sl_category", ci.getId());
            values.put("id_mwg", ci.getProductId());
            values.put("name", ci.getName());
            values.put("description", ci.getCode());
            values.put("brand", ci.getBrand());
            values.put("source", ci.getSource());
            values.put("comments", ci.getTitle());
            values.put("date_expires", DateFormatUtils.formatDateWithPattern(ci.getEndDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            values.put("date_modified", DateFormatUtils.formatDateWithPattern(ci.getExpirationDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            values.put("int_display_end_date", ci.getDescription2());
            values.put("int_end_date", ci.getImageUrl2());
            values.put("int_start_date", DateFormatUtils.formatDateWithPattern(ci.getDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            values.put("image", ci.getImageUrl());
            values.put("thumbnail", ci.getCategory());
            values.put("price", ci.getNote());
            values.put("id_pig", ci.getUpc());
            values.put("id_pseudo_store", ci.getPromotion());
            values.put("id_store", ci.getSourceUrl());
            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();
            // The comparison is case-sensitive here, unlike the equalsIgnoreCase tests in the
            // other update methods.
            if (ci.getSource().equals("Circular")) {
                // Circular items are matched on either UPC or id_mwg, so one call can update
                // several rows. String.valueOf turns a null UPC into the text "null".
                selection.append("id_pig=?").append(" OR ").append("id_mwg=?");
                selectionArgs.add(String.valueOf(ci.getUpc()));
                selectionArgs.add(String.valueOf(ci.getProductId()));
            } else {
                // Other sources match on UPC and, when the sku is known, also on _id, which covers
                // rows that have no UPC.
                selection.append("id_pig=?");
                selectionArgs.add(String.valueOf(ci.getUpc()));
                if (ci.getSku() != null) {
                    selection.append(" OR ").append("_id=?");
                    selectionArgs.add(ci.getSku());
                }
            }
            result = database.update("SL_PRODUCTS", values, selection.toString(), selectionArgs.toArray(new String[0])) > 0;
        } else if (item.getQuantity() == 5) {
            FeaturedProduct ci = (FeaturedProduct) item;
            values.put("amount", ci.getUnitCount());
            values.put("item_type", ci.getQuantity());
            values.put("dirty_bit", ci.getPackageCount());
            values.put("id_sl_category", ci.getId());
            values.put("id_mwg", ci.getProductId());
            values.put("name", ci.getName());
            values.put("description", ci.getCode());
            values.put("brand", ci.getBrand());
            values.put("source", ci.getSource());
            // featured product specific fields
            values.put("unit_price", ci.getUnitPrice());
            values.put("regular_price", ci.getRegularPrice());
            values.put("sku", ci.getProductSku());
            values.put("size", ci.getSize());
            values.put("image", ci.getImageUrl());
            values.put("thumbnail", ci.getCategory());
            values.put("price", ci.getPrice());
            values.put("id_pig", ci.getUpc());
            values.put("id_pseudo_store", ci.getPromotion());
            values.put("id_store", ci.getSourceUrl());
            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();
            // With neither UPC nor product id the row can only be found by its _id (the sku);
            // otherwise UPC or id_mwg is used, as for circular items.
            if (ci.getUpc() == null && ci.getProductId() == 0) {
                if (ci.getSku() != null) {
                    selection.append("_id=?");
                    selectionArgs.add(ci.getSku());
                }
            } else {
                selection.append("id_pig=?").append(" OR ").append("id_mwg=?");
                selectionArgs.add(String.valueOf(ci.getUpc()));
                selectionArgs.add(String.valueOf(ci.getProductId()));
            }
            result = database.update("SL_PRODUCTS", values, selection.toString(), selectionArgs.toArray(new String[0])) > 0;
        } else if (item.getQuantity() == 0) {
            // Coupons are matched on coupon_id, which insertItem also filled from getSku().
            Coupon ci = (Coupon) item;
            values.put("name", ci.getName());
            values.put("description", ci.getCode());
            values.put("source", ci.getSource());
            values.put("coupon_id", ci.getSku());
            values.put("category_id", ci.getId());
            values.put("item_type", ci.getQuantity());
            values.put("value", ci.getId2());
            values.put("summary", ci.getBrand());
            values.put("vendor", ci.getCategory());
            values.put("image_url", ci.getImageUrl());
            values.put("brand", ci.getOfferText());
            values.put("state", ci.getDetails());
            values.put("is_removable", ci.getTerms());
            values.put("target", ci.getDescription());
            values.put("expiration_date", DateFormatUtils.formatDateWithPattern(ci.getExpirationDate(), "yyyy-MM-dd HH:mm:ss Z", null));
            values.put("count", ci.getMinQuantity());
            values.put("dirty_bit", ci.getMaxQuantity());
            result = database.update("SL_COUPONS", values, "coupon_id=?", new String[]{String.valueOf(ci.getSku())}) > 0;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Inverse of the code 0 branch of insertItem. setId is called twice: first with the long
     * category_id, then with the String value column.
     */
    public Coupon cursorToCoupon(Cursor cursor) {
        Coupon coupon = new Coupon();
        coupon.setName(cursor.getString(cursor.getColumnIndex("name")));
        coupon.setCode(cursor.getString(cursor.getColumnIndex("description")));
        coupon.setSource(cursor.getString(cursor.getColumnIndex("source")));
        coupon.setSku(cursor.getString(cursor.getColumnIndex("coupon_id")));
        coupon.setId(cursor.getLong(cursor.getColumnIndex("category_id")));
        coupon.setQuantity(cursor.getInt(cursor.getColumnIndex("item_type")));
        int checkedOn = cursor.getInt(cursor.getColumnIndex("checked_on"));
        if (checkedOn == 1) {
            coupon.setChecked(true);
        } else {
            coupon.setChecked(false);
        }
        coupon.setId(cursor.getString(cursor.getColumnIndex("value")));
        coupon.setBrand(cursor.getString(cursor.getColumnIndex("summary")));
        coupon.setCategory(cursor.getString(cursor.getColumnIndex("vendor")));
        coupon.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        coupon.setOfferText(cursor.getString(cursor.getColumnIndex("brand")));
        coupon.setDetails(cursor.getString(cursor.getColumnIndex("state")));
        coupon.setTerms(cursor.getString(cursor.getColumnIndex("is_removable")));
        coupon.setDescription(cursor.getString(cursor.getColumnIndex("target")));
        coupon.setExpirationDate(DateFormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("expiration_date")), "yyyy-MM-dd HH:mm:ss Z"));
        coupon.setMinQuantity(cursor.getInt(cursor.getColumnIndex("count")));
        coupon.setMaxQuantity(cursor.getInt(cursor.getColumnIndex("dirty_bit")));
        return coupon;
    }

    /**
     * Matches reward_id against the string form of the reward's id; returns an empty list when the
     * reward has no points.
     */
    public ArrayList<PointValue> loadPointsForReward(String rewardId) {
        Cursor points = database.query("POINTS", null, "reward_id=?", new String[]{String.valueOf(rewardId)}, null, null, null);
        ArrayList<PointValue> pointValues = new ArrayList<>();
        if (points.moveToFirst()) {
            do {
                pointValues.add(cursorToPointValue(points));
            } while (points.moveToNext());
        }
        points.close();
        return pointValues;
    }

    /**
     * Closes through the helper; see the field notes about needing open() before further use.
     */
    public void close() {
        this.databaseHelper.close();
    }

    /**
     * Stores the unit count in amount, using the same row-key rule as the other update methods.
     */
    public void updateAmount(ProductItem item) {
        ContentValues values = new ContentValues();
        values.put("amount", item.getUnitCount());
        if (item.getSource().equalsIgnoreCase("Recipe") || item.getSource().equalsIgnoreCase("CustomerDefined")) {
            database.update("SL_PRODUCTS", values, "_id=?", new String[]{String.valueOf(item.getSku())});
        } else {
            database.update("SL_PRODUCTS", values, "id_mwg=" + item.getProductId(), null);
        }
    }

    /**
     * Non-Recipe, non-CustomerDefined products delete every row with the id_mwg except Recipe
     * rows, so a recipe ingredient sharing that id stays on the list. Coupons are deleted by
     * coupon_id; code 1 and unknown codes are ignored.
     */
    public void deleteItem(ShoppingListItem item) {
        if (item.getQuantity() == 2 || item.getQuantity() == 5) {
            ProductItem ci = (ProductItem) item;
            if (item.getSource().equalsIgnoreCase("Recipe") || item.getSource().equalsIgnoreCase("CustomerDefined")) {
                database.delete("SL_PRODUCTS", "_id=?", new String[]{String.valueOf(ci.getSku())});
            } else {
                database.delete("SL_PRODUCTS", "id_mwg=" + ci.getProductId() + " AND source<>'Recipe'", null);
            }
        } else if (item.getQuantity() == 0) {
            Coupon coupon = (Coupon) item;
            database.delete("SL_COUPONS", "coupon_id=?", new String[]{String.valueOf(coupon.getSku())});
        }
    }

    /**
     * No other method here writes these two columns, so updateStore and insertStore leave them as
     * they are; cursorToStore reads them back into setImageUrl and setDescription.
     */
    public void updateSisterStore(Store store) {
        ContentValues values = new ContentValues();
        values.put("sister_pseudo_id", store.getImageUrl());
        values.put("sister_store_id", store.getDescription());
        database.update("STORES", values, "pseudo_id=?", new String[]{String.valueOf(store.getStreet())});
    }

    /**
     * Only rows with dirty_bit 3 are removed; with checkedOnly the selection becomes "dirty_bit=3
     * AND checked_on=0".
     */
    public void deleteDirtyProducts(boolean checkedOnly) {
        StringBuilder selection = new StringBuilder();
        selection.append("dirty_bit=").append(3);
        if (checkedOnly) {
            selection.append(" AND ").append("checked_on").append("=0");
        }
        database.delete("SL_PRODUCTS", selection.toString(), null);
    }

    /**
     * Besides mapping the row, runs two more queries to attach this reward's points and
     * transactions, keyed by the sku just read from _id. This costs two queries for every reward
     * row read.
     */
    public Reward cursorToReward(Cursor cursor) {
        Reward reward = new Reward();
        reward.setSku(cursor.getString(cursor.getColumnIndex("_id")));
        reward.setName(cursor.getString(cursor.getColumnIndex("name")));
        reward.setCode(cursor.getString(cursor.getColumnIndex("description")));
        reward.setTitle(cursor.getString(cursor.getColumnIndex("message")));
        reward.setStartDate(DateFormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("start_date")), "yyyy-MM-dd HH:mm:ss Z"));
        reward.setEndDate(DateFormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("end_date")), "yyyy-MM-dd HH:mm:ss Z"));
        reward.setStatus(cursor.getString(cursor.getColumnIndex("total_amount")));
        reward.setOfferType(cursor.getString(cursor.getColumnIndex("total_amount_label")));
        reward.setSubtitle(cursor.getString(cursor.getColumnIndex("expiration_amount")));
        reward.setValue(cursor.getString(cursor.getColumnIndex("expiration_amount_label")));
        reward.setRedemptionUrl(cursor.getString(cursor.getColumnIndex("limit_value")));
        reward.setCategory(cursor.getString(cursor.getColumnIndex("limit_label")));
        reward.setImageUrl(cursor.getString(cursor.getColumnIndex("text_string")));
        reward.setTerms(cursor.getString(cursor.getColumnIndex("program_link")));
        reward.setDetails(cursor.getString(cursor.getColumnIndex("program_link_label")));
        reward.setStatusText(cursor.getString(cursor.getColumnIndex("image_url")));
        reward.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
        reward.setKind(cursor.getInt(cursor.getColumnIndex("type")));
        reward.setQuantity(cursor.getInt(cursor.getColumnIndex("item_type")));
        reward.setSource(cursor.getString(cursor.getColumnIndex("source")));
        // load child items of the reward
        reward.setLinkedProducts(loadPointsForReward(reward.getSku()));
        reward.setLinkedRecipes(loadTransactionsForReward(reward.getSku()));

        return reward;
    }

    /**
     * Looks up the category name for the item's id and then lets resolveSectionName override it by
     * source. When no category row exists it returns null without resolving, so, for example, a
     * coupon with an unknown category gets null and not the coupons title.
     */
    public String getSectionTitle(ShoppingListItem item) {
        Cursor c = database.query(true, "CATEGORIES", new String[]{"name"}, "_id=" + item.getId(), null, null, null, null, null);
        String name = null;
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("name"));
            c.close();
            name = resolveSectionName(item, name);
        } else {
            c.close();
        }

        return name;
    }

    /**
     * Same pattern as loadPointsForReward, for the TRANSACTIONS table.
     */
    public ArrayList<Transaction> loadTransactionsForReward(String rewardId) {
        Cursor transactions = database.query("TRANSACTIONS", null, "reward_id=?", new String[]{String.valueOf(rewardId)}, null, null, null);
        ArrayList<Transaction> transactionValues = new ArrayList<>();
        if (transactions.moveToFirst()) {
            do {
                transactionValues.add(cursorToTransaction(transactions));
            } while (transactions.moveToNext());
        }
        transactions.close();
        return transactionValues;
    }

    public void clearCategories() {
        database.delete("CATEGORIES", null, null);
    }

    /**
     * The expiration date is written to date_modified, the column that cursorToCircularItem reads
     * back into setExpirationDate.
     */
    public void updateDateModified(ProductItem item) {
        ContentValues values = new ContentValues();
        values.put("date_modified", DateFormatUtils.formatDateWithPattern(item.getExpirationDate(), "yyyy-MM-dd HH:mm:ss Z", null));
        if (item.getSource().equalsIgnoreCase("Recipe") || item.getSource().equalsIgnoreCase("CustomerDefined")) {
            database.update("SL_PRODUCTS", values, "_id=?", new String[]{String.valueOf(item.getSku())});
        } else {
            database.update("SL_PRODUCTS", values, "id_mwg=" + item.getProductId(), null);
        }
    }

    /**
     * Sets dirty_bit to 1 on every non-DigitalCoupons product, or only the unchecked ones with
     * checkedOnly. Rows with dirty_bit 1 are hidden by buildSectionQuery, left out of
     * countCheckedDirtyProducts and returned by loadDirtyItems.
     */
    public void markDirtyExceptDigital(boolean checkedOnly) {
        ContentValues values = new ContentValues();
        values.put("dirty_bit", 1);
        StringBuilder selection = new StringBuilder();
        if (checkedOnly) {
            selection.append("checked_on=0 AND ");
        }
        selection.append("source").append("!='").append("DigitalCoupons").append("'");
        database.update("SL_PRODUCTS", values, selection.toString(), null);
    }

    /**
     * Same column mapping as insertStore, applied to the row whose pseudo_id matches getStreet();
     * returns true when a row changed. A null or empty departments or items list leaves the stored
     * columns as they were rather than clearing them, and the sister columns are never touched.
     */
    public boolean updateStore(Store store) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("name", store.getName());
        initialValues.put("address", store.getPhone());
        initialValues.put("city", store.getState());
        initialValues.put("distance", store.getDistance());
        initialValues.put("hours", store.getHours());
        initialValues.put("pseudo_id", store.getStreet());
        initialValues.put("store_id", store.getCity());
        initialValues.put("latitude", store.getLatitude());
        initialValues.put("longitude", store.getLongitude());
        initialValues.put("phone", store.getCountry());
        initialValues.put("state", store.getZip());
        initialValues.put("zip", store.getEmail());
        if (store.getDepartments() != null && !store.getDepartments().isEmpty()) {
            StringBuilder serviceNames = new StringBuilder();
            StringBuilder serviceUris = new StringBuilder();
            for(MwgService service : store.getDepartments()) {
                if(!DataUtils.isBlank(service.getName())) {
                    serviceNames.append(service.getName());
                } else {
                    serviceNames.append("empty");
                }
                if(!DataUtils.isBlank(service.getUri())) {
                    serviceUris.append(service.getUri());
                } else {
                    serviceUris.append("empty");
                }
                if(store.getDepartments().indexOf(service) < store.getDepartments().size() - 1) {
                    serviceNames.append(",");
                    serviceUris.append(",");
                }
            }
            if(!DataUtils.isBlank(serviceNames.toString())) {
                initialValues.put("mwg_service_names", serviceNames.toString());
            }
            if(!DataUtils.isBlank(serviceUris.toString())) {
                initialValues.put("mwg_service_uris", serviceUris.toString());
            }
        }
        if (store.getItems() != null && !store.getItems().isEmpty()) {
            StringBuilder services = new StringBuilder();
            for (String item : store.getItems()) {
                if(!DataUtils.isBlank(item)) {
                    services.append(item);
                } else {
                    services.append("empty");
                }
                if(store.getItems().indexOf(item) < store.getItems().size() - 1) {
                    services.append(",");
                }
            }
            if (!DataUtils.isBlank(services.toString())) {
                initialValues.put("store_services", services.toString());
            }
        }

        return database.update("STORES", initialValues, "pseudo_id=?", new String[]{String.valueOf(store.getStreet())}) > 0;
    }

    /**
     * The reward_id column is read into setCount.
     */
    public PointValue cursorToPointValue(Cursor cursor) {
        PointValue point = new PointValue();
        point.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
        point.setDate(DateFormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("expiration")), "yyyy-MM-dd HH:mm:ss Z"));
        point.setCount(cursor.getInt(cursor.getColumnIndex("reward_id")));
        return point;
    }

    /**
     * Sorted by distance ascending; returns an empty list when the table is empty.
     */
    public ArrayList<Store> loadStores() {
        ArrayList<Store> stores = new ArrayList<>();

        Cursor storeCursor = database.query("STORES", null, null, null, null, null, "distance");
        boolean mCursorDrained = !storeCursor.moveToFirst();

        if (mCursorDrained) {
            storeCursor.close();
        } else {
            do {
                stores.add(cursorToStore(storeCursor));
            } while (storeCursor.moveToNext());
            storeCursor.close();
        }

        return stores;
    }

    /**
     * Removes the row whose pseudo_id equals getStreet().
     */
    public void deleteStore(Store store) {
        database.delete("STORES", "pseudo_id=?", new String[]{String.valueOf(store.getStreet())});
    }

    /**
     * Inverse of insertTransaction; reward_id is not read back.
     */
    public Transaction cursorToTransaction(Cursor cursor) {
        Transaction transaction = new Transaction();
        transaction.setDate(DateFormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("transaction_date")), "yyyy-MM-dd HH:mm:ss Z"));
        transaction.setDescription(cursor.getString(cursor.getColumnIndex("retailer")));
        transaction.setTransactionId(cursor.getString(cursor.getColumnIndex("points")));
        return transaction;
    }

    /**
     * Keeps only the current store's row (matched by pseudo_id against its getStreet()), or clears
     * the table when there is no current store.
     */
    public void deleteStoresExceptCurrent() {
        if (StoreManager.getInstance().getCurrentStore() != null) {
            database.delete("STORES", "pseudo_id!=?", new String[]{String.valueOf(StoreManager.getInstance().getCurrentStore().getStreet())});
        } else {
            database.delete("STORES", null, null);
        }
    }

    /**
     * Each entry joins the code and name columns, so a row with code "NY" and name "New York"
     * becomes "NY - New York"; the order is whatever the unordered query returns.
     */
    public ArrayList<String> loadStates() {
        Cursor cursor = database.query("STATES", null, null, null, null, null, null);
        ArrayList<String> states = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                states.add(cursor.getString(cursor.getColumnIndex("code")) + " - " + cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return states;
    }

    /**
     * Reads the first SETTINGS row; the table needs at least one row, since getInt on an empty
     * cursor throws CursorIndexOutOfBoundsException.
     */
    public int getNewVersionDisplayNumber() {
        Cursor c = database.query("SETTINGS", new String[]{"new_version_display_number"}, null, null, null, null, null);
        c.moveToFirst();
        int number = c.getInt(c.getColumnIndex("new_version_display_number"));
        c.close();
        return number;
    }

    /**
     * Read-modify-write: a stored 2 becomes 3 and is written to every SETTINGS row.
     */
    public void incrementVersionDisplayNumber() {
        int number = getNewVersionDisplayNumber();
        number++;
        ContentValues values = new ContentValues();
        values.put("new_version_display_number", number);
        database.update("SETTINGS", values, null, null);
    }

    public void resetVersionDisplayNumber() {
        ContentValues values = new ContentValues();
        values.put("new_version_display_number", 0);
        database.update("SETTINGS", values, null, null);
    }

    /**
     * Returns null when the stored text is blank; otherwise parses it with the pattern used by
     * updateVersionDisplayDate.
     */
    public Date getNewVersionDisplayDate() {
        Cursor c = database.query("SETTINGS", new String[]{"new_version_display_date"}, null, null, null, null, null);
        c.moveToFirst();
        String dateString = c.getString(c.getColumnIndex("new_version_display_date"));
        Date date = null;
        c.close();
        if (!DataUtils.isBlank(dateString)) {
            date = DateFormatUtils.parseDate(dateString, "yyyy-MM-dd HH:mm:ss Z");
        }
        return date;
    }

    /**
     * Products, coupons and rewards, in that order.
     */
    public Map loadAllSections() {
        return loadShoppingListSections(true, true, true);
    }

    public Map loadCouponSections() {
        return loadShoppingListSections(true, false, false);
    }

    public Map loadRewardSections() {
        return loadShoppingListSections(false, true, false);
    }

    /**
     * Returns null, not an empty list, when no row has a non-zero dirty_bit. Every row is built as
     * a CircularItem, including rows with item_type 5.
     */
    public ArrayList<CircularItem> loadDirtyItems() {
        Cursor cursor = database.query("SL_PRODUCTS", null, "dirty_bit<>0", null, null, null, null);
        ArrayList<CircularItem> items = null;
        if (cursor != null && cursor.moveToFirst()) {
            items = new ArrayList<>();
            do {
                items.add(cursorToCircularItem(cursor));
            } while (cursor.moveToNext());

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Counts checked products whose dirty_bit is not 1, which are the checked rows that
     * buildSectionQuery still shows.
     */
    public int countCheckedDirtyProducts() {
        Cursor cursor = database.query("SL_PRODUCTS", new String[]{"count(*)"}, "checked_on=1 AND dirty_bit<>1", null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Deletes rewards together with their points and transactions so no child rows are left
     * pointing at a missing reward id.
     */
    public void clearRewardData() {
        database.delete("SL_REWARDS", null, null);
        database.delete("POINTS", null, null);
        database.delete("TRANSACTIONS", null, null);
    }

    public void clearCoupons() {
        database.delete("SL_COUPONS", null, null);
    }

    /**
     * Returns the _id of the last row the unordered query returns. With no rewards, get(-1) throws
     * IndexOutOfBoundsException, so callers need at least one reward row.
     */
    public int getLastRewardId() {
        Cursor c = database.query("SL_REWARDS", new String[]{"_id"}, null, null, null, null, null);
        ArrayList<Integer> rewardIds = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                rewardIds.add(c.getInt(c.getColumnIndex("_id")));
            } while (c.moveToNext());
        }
        c.close();
        return rewardIds.get(rewardIds.size() - 1);
    }

    /**
     * The LEFT JOIN keeps products without a matching category and labels them 'Other'; rows with
     * dirty_bit 1 are left out, and names are sorted case-insensitively through UPPER.
     */
    private String buildSectionQuery() {
        return "SELECT a.*, IFNULL(b.name, 'Other')  AS categoryName FROM SL_PRODUCTS a LEFT JOIN CATEGORIES b ON a.id_sl_category=b._id WHERE a.dirty_bit<>1 ORDER BY UPPER (a.name) ASC";
    }

    /**
     * Used for SL_COUPONS and SL_REWARDS, which both key categories by category_id; the table name
     * is placed directly into the SQL.
     */
    private String buildCategoryQuery(String sourceTableName) {
        return "SELECT a.*,+IFNULL(b.name, 'Other')  AS categoryName FROM " + sourceTableName + " a LEFT JOIN CATEGORIES b ON a.category_id=b._id ORDER BY UPPER (a.name) ASC";
    }

    /**
     * Coupons, Recipe and Discount sources always get their fixed section title. Rewards get the
     * benefits title for kind 3 and the your-points title for kind 1, while other kinds keep the
     * name passed in. A null or unlisted source also keeps it. The cast requires every item with
     * source "Rewards" to be a Reward.
     */
    private String resolveSectionName(ShoppingListItem sli, String sectionName) {
        String source = sli.getSource();
        if (source != null) {
            switch (source) {
                case "Coupons":
                    sectionName = context.getResources().getString(R.string.shoppingList_printableCouponsSection);
                    break;
                case "Rewards":
                    if (((Reward) sli).getKind() == 3) {
                        sectionName = context.getResources().getString(R.string.shoppingList_benefitsSection);
                    } else if (((Reward) sli).getKind() == 1) {
                        sectionName = context.getResources().getString(R.string.shoppingList_yourPointsSection);
                    }
                    break;
                case "Recipe":
                    sectionName = context.getResources().getString(R.string.shoppingList_recipeIngredientsSection);
                    break;
                case "Discount":
                    sectionName = context.getResources().getString(R.string.shoppingList_discountsSection);
                    break;
            }
        }
        return sectionName;
    }

    /**
     * Departments are rebuilt first because buildStoreServices also sets the open and pickup flags
     * on this store.
     */
    private Store cursorToStore(Cursor storeCursor) {
        Store store = new Store();
        store.setDepartments(buildStoreServices(storeCursor, store));
        store.setItems(readStoreServices(storeCursor));
        store.setPhone(storeCursor.getString(storeCursor.getColumnIndex("address")));
        store.setState(storeCursor.getString(storeCursor.getColumnIndex("city")));
        store.setDistance(storeCursor.getDouble(storeCursor.getColumnIndex("distance")));
        store.setHours(storeCursor.getString(storeCursor.getColumnIndex("hours")));
        store.setLatitude(storeCursor.getDouble(storeCursor.getColumnIndex("latitude")));
        store.setLongitude(storeCursor.getDouble(storeCursor.getColumnIndex("longitude")));
        store.setName(storeCursor.getString(storeCursor.getColumnIndex("name")));
        store.setCountry(storeCursor.getString(storeCursor.getColumnIndex("phone")));
        store.setStreet(storeCursor.getString(storeCursor.getColumnIndex("pseudo_id")));
        store.setImageUrl(storeCursor.getString(storeCursor.getColumnIndex("sister_pseudo_id")));
        store.setDescription(storeCursor.getString(storeCursor.getColumnIndex("sister_store_id")));
        store.setCity(storeCursor.getString(storeCursor.getColumnIndex("store_id")));
        store.setZip(storeCursor.getString(storeCursor.getColumnIndex("state")));
        store.setEmail(storeCursor.getString(storeCursor.getColumnIndex("zip")));
        return store;
    }

    /**
     * Splits the two parallel columns and pairs entries by position, stopping at the shorter list:
     * names "A,B,empty" with URIs "x,y" give two services. Names equal to "Shop2Gro" or
     * "S2GSisterStore" (in any case) set the open or pickup flag on the store, and "empty" becomes
     * an empty string. String.split drops trailing empty entries, which can shorten one list.
     */
    private ArrayList buildStoreServices(Cursor cursor, Store store) {
        ArrayList list = new ArrayList();
        String names = cursor.getString(cursor.getColumnIndex("mwg_service_names"));
        String uris = cursor.getString(cursor.getColumnIndex("mwg_service_uris"));
        String[] namesSplit = new String[0];
        String[] urisSplit = new String[0];
        if (!DataUtils.isBlank(names)) {
            namesSplit = names.split(",");
        }
        if (!DataUtils.isBlank(uris)) {
            urisSplit = uris.split(",");
        }
        int size = namesSplit.length < urisSplit.length ? namesSplit.length : urisSplit.length;
        for (int i = 0; i < size; i++) {
            MwgService mwgService = new MwgService();
            if (namesSplit[i].equalsIgnoreCase("Shop2Gro")) {
                store.setOpen(true);
            } else if (namesSplit[i].equalsIgnoreCase("S2GSisterStore")) {
                store.setPickupAvailable(true);
            }
            if (namesSplit[i].equals("empty")) {
                mwgService.setName("");
            } else {
                mwgService.setName(namesSplit[i]);
            }
            if (urisSplit[i].equals("empty")) {
                mwgService.setUri("");
            } else {
                mwgService.setUri(urisSplit[i]);
            }
            list.add(mwgService);
        }
        return list;
    }

    /**
     * Unlike buildStoreServices, entries stored as "empty" are returned as the text "empty".
     */
    private ArrayList readStoreServices(Cursor cursor) {
        ArrayList list = new ArrayList();
        String services = cursor.getString(cursor.getColumnIndex("store_services"));
        String[] servicesSplit = new String[0];
        if (!DataUtils.isBlank(services)) {
            servicesSplit = services.split(",");
        }
        Collections.addAll(list, servicesSplit);
        return list;
    }

    /**
     * Each rawQuery cursor starts before its first row, so moveToNext visits every row; each
     * cursor is closed after it is walked. The section comes from resolveSectionName applied to
     * the joined categoryName. Because the map is a LinkedHashMap, sections keep the order in
     * which their first item appeared.
     */
    private Map groupItemsBySection(List<Cursor> cursorList) {
        Map sectionHash = new LinkedHashMap();
        ShoppingListItem item = null;
        for (Cursor cursor : cursorList) {
            while (cursor.moveToNext()) {
                switch (cursor.getInt(cursor.getColumnIndex("item_type"))) {
                    case 2:
                        item = cursorToCircularItem(cursor);
                        break;
                    case 5:
                        item = cursorToFeaturedProduct(cursor);
                        break;
                    case 0:
                        item = cursorToCoupon(cursor);
                        break;
                    case 1:
                        item = cursorToReward(cursor);
                        break;
                }
                if (item != null) {
                    String sectionTitle = resolveSectionName(item, cursor.getString(cursor.getColumnIndex("categoryName")));
                    // Any non-reward row with checked_on 0 is moved to the "Checked Off" section;
                    // a product with checked_on 1 in the Produce category stays under Produce. The
                    // && short-circuits, so checked_on is never read for reward rows.
                    if (item.getQuantity() != 1 && cursor.getInt(cursor.getColumnIndex("checked_on")) == 0) {
                        sectionTitle = "Checked Off";
                    }
                    List<ShoppingListItem> itemList = (List<ShoppingListItem>) sectionHash.get(sectionTitle);
                    if (itemList == null) {
                        itemList = new ArrayList<>();
                    }
                    itemList.add(item);
                    sectionHash.put(sectionTitle, itemList);
                }
            }
            cursor.close();
        }
        return sectionHash;
    }

    /**
     * Groups every reward by section. Rewards with category id 0 are sectioned by kind: kind 0
     * goes to other or balances depending on the retailer flag, kind 1 to points, kind 3 to
     * benefits, kind 4 to balances, and any other kind keeps the default other title. Rewards with
     * a real id use the category name, which is null when the category is missing; LinkedHashMap
     * accepts that as a key.
     */
    public LinkedHashMap loadRewardsBySection() {
        Cursor cursor = database.query("SL_REWARDS", null, null, null, null, null, null);
        LinkedHashMap rewardHash = new LinkedHashMap();

        if (cursor.moveToFirst()) {
            do {
                String sectionName = context.getResources().getString(R.string.shoppingList_otherSection);
                Reward reward = cursorToReward(cursor);
                if (reward.getId() == 0) {
                    if (reward.getKind() == 0) {
                        if (ConfigurationManager.getInstance().getRetailerFlag("FeatureRewardsAvailableInSL")) {
                            sectionName = context.getResources().getString(R.string.shoppingList_otherSection);
                        } else {
                            sectionName = context.getResources().getString(R.string.rewardsList_balances_sectionTitle);
                        }
                    } else if (reward.getKind() == 1) {
                        sectionName = context.getResources().getString(R.string.points_category_name);
                    } else if (reward.getKind() == 3) {
                        sectionName = context.getResources().getString(R.string.shoppingList_benefitsSection);
                    } else if (reward.getKind() == 4) {
                        sectionName = context.getResources().getString(R.string.rewardsList_balances_sectionTitle);
                    }
                    List<ShoppingListItem> itemList = (List<ShoppingListItem>) rewardHash.get(sectionName);
                    if (itemList == null) {
                        itemList = new ArrayList<>();
                    }
                    // Points-section rewards have their points and transactions queried again
                    // here, even though cursorToReward has already attached them.
                    if (sectionName.equals(context.getResources().getString(R.string.points_category_name))) {
                        reward.setLinkedProducts(loadPointsForReward(reward.getSku()));
                        reward.setLinkedRecipes(loadTransactionsForReward(reward.getSku()));
                    }
                    itemList.add(reward);
                    rewardHash.put(sectionName, itemList);
                } else {
                    List<ShoppingListItem> itemList = (List<ShoppingListItem>) rewardHash.get(findCategoryName(reward.getId()));
                    if (itemList == null) {
                        itemList = new ArrayList<>();
                    }
                    itemList.add(reward);
                    rewardHash.put(findCategoryName(reward.getId()), itemList);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return rewardHash;
    }

    /**
     * Deletes products, coupons and all reward data as separate statements outside a transaction.
     */
    public void clearProductsAndCoupons() {
        database.delete("SL_PRODUCTS", null, null);
        database.delete("SL_COUPONS", null, null);
        clearRewardData();
    }
}
