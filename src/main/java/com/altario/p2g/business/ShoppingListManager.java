/*
 * Keeps one process-wide shopping list in step between the local database and a remote list web
 * service, and groups stored items into titled sections for display. Edits such as addItem,
 * addCategoryItem, addProduct and removeItem write to the database first and set a package-count
 * state code on the row. They then start a web call, and its completion handler moves that code on
 * or back. Loading starts in loadList: it either fetches the items for the current store or, with
 * no saved list id, runs fetchRemote and fetchList to find the id and then loads again. Sync paths
 * wait for outstanding requests, push the rows returned by loadDirtyItems, and then reconcile each
 * server reply; the cached section map is built from the facets and filter criteria that
 * initFacets sets up.
 */
package com.altario.p2g.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.CircularData.p2g.data.PointValue;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.ShoppingList;
import com.altario.CircularData.p2g.data.ShoppingListData;
import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.CircularData.p2g.data.Transaction;
import com.altario.CircularData.p2g.data.enums.SortingTypeBySourceEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.persistence.FileManager;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.callbacks.EmailDelegate;
import com.altario.p2g.business.callbacks.ShoppingListDelegate;
import com.altario.p2g.business.callbacks.ShoppingListDeleteAllDelegate;
import com.altario.p2g.business.callbacks.ShoppingListUpdateDelegate;
import com.altario.util.AppRatingUtils;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.altario.util.collections.CategoryComparator;
import com.altario.util.collections.ShoppingListItemsComparator;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Final, with a private constructor, so the only instance is the one that getInstance creates
 * lazily and then keeps.
 */
public final class ShoppingListManager {

    /**
     * Created on the first getInstance call and reused by every later call, including the
     * getInstance calls this class makes on itself.
     */
    private static ShoppingListManager instance;

    /**
     * Read once when the instance is built; it holds the keys ShoppingListId, StoreId and
     * LastSlRetrievalDate that loading and syncing share.
     */
    final SharedPreferences preferences = DataUtils.getAppPreferences();

    /**
     * Criteria strings from the shopping-list filter array. rebuildItemMap compares the selected
     * facet key with entry 0 to load reward sections and with entry 1 to load coupon sections.
     */
    private String[] filterCriteria;
    /**
     * Starts empty in the constructor, and nothing in this class adds to it; getItems hands out
     * this same list.
     */
    private List items;
    /**
     * Holds one Facet per filter criterion, appended by initFacets; rebuildItemMap uses only the
     * first selected facet it finds.
     */
    private ArrayList facets = new ArrayList();
    /**
     * Maps a section title to its list of items, loaded from the database. rebuildItemMap and
     * loadList replace it, removeItem edits it, and syncLocalItems reads it to tell held items
     * from new ones.
     */
    private Map itemsBySection;

    /**
     * Maps a section title to its rewards; rebuildRewardMap refills it on every getRewardMap call.
     */
    private LinkedHashMap rewardsBySection;

    /**
     * Cleared when onShoppingListItemsResult receives a list; otherwise it changes only through
     * setSyncing.
     */
    private boolean syncing;

    /**
     * Filled by the app component's inject call in the constructor; used to delete cached item
     * images and to clear the image cache.
     */
    @Inject
    FileManager fileManager;

    /**
     * Injection must run before anything touches fileManager, and initFacets reads resources
     * through DataUtils, so the app context must already be set up when getInstance is first
     * called.
     */
    private ShoppingListManager() {
        MWGApp.getComponent().inject(this);
        itemsBySection = new LinkedHashMap();
        rewardsBySection = new LinkedHashMap();
        items = new ArrayList();
        initFacets();
    }

    public static ShoppingListManager getInstance() {
        if (instance == null) {
            instance = new ShoppingListManager();
        }
        return instance;
    }

    /**
     * Completion for the remote removal that removeItem starts. On success the row and its cached
     * image are deleted locally. On failure the item is set back to count 1 and markItemPending
     * then moves it to 4, so the failed delete stays recorded on the object; the reason is only
     * logged, and code -1 is reported as no connection.
     */
    private void onItemAddResult(ProductItem addedItem, ErrorMessage errorMessage) {
        if (errorMessage != null) {
            addedItem.setPackageCount(1); //needs delete
            // Because the count was just set to 1, markItemPending always turns it into 4 here.
            markItemPending(addedItem);

            String errorMsg;
            switch (errorMessage.getCode()) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorMsg = String.format(Locale.getDefault(), "%d Bad request", errorMessage.getCode());
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorMsg = "Resource not found";
                    break;
                case -1:
                    errorMsg = "No Internet connection";
                    break;
                default:
                    errorMsg = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
                    break;
            }
            Logger.getInstance().logError(errorMsg);
        } else {
            removeItemLocally(addedItem);
        }
    }

    /**
     * Adds quantity to an item that already exists and picks the follow-up step from its package
     * count. A local row (count 3) saves the new amount and calls deleteItemRemotely. Count 1
     * replaces the unit count instead of adding to it and resets the count to 0. Any other count
     * adds. Every path except count 3 stamps the current time, saves the id and calls
     * addItemRemotely. Unit counts are capped at 999: 998 plus 5 gives 1003, which is stored as
     * 999.
     */
    private void adjustQuantity(CircularItem item, int quantity) {
        if (item.getPackageCount() == 3) {
            item.setUnitCount(item.getUnitCount() + quantity);
            if (item.getUnitCount() > 999) {
                item.setUnitCount(999);
            }
            ApplicationDatabaseAdapter.getInstance().updateAmount(item);
            deleteItemRemotely(item);
        } else {
            // For count 1 the old units are dropped, so adding 1 to an item that held 4 units
            // leaves it with 1.
            if (item.getPackageCount() == 1) {
                item.setUnitCount(quantity);
                if (item.getUnitCount() > 999) {
                    item.setUnitCount(999);
                }
                // The new count 0 is saved here with updateDirtyBit before updatePigId and the
                // remote add run.
                item.setPackageCount(0);
                ApplicationDatabaseAdapter.getInstance().updateDirtyBit(item);
            } else {
                item.setUnitCount(item.getUnitCount() + quantity);
                if (item.getUnitCount() > 999) {
                    item.setUnitCount(999);
                }
            }
            item.setExpirationDate(Calendar.getInstance().getTime());
            ApplicationDatabaseAdapter.getInstance().updatePigId(item);
            addItemRemotely(item);
        }
    }

    /**
     * Tells the delegate the outcome before logging. Every failure except -1 (no connection) also
     * resets the app-rating required actions through AppRatingUtils.
     */
    private void onEmailResult(ErrorMessage er, EmailDelegate delegate) {
        if (er != null) {
            delegate.onError();
            String errorMsg;
            switch (er.getCode()) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorMsg = String.format(Locale.getDefault(), "%d Bad request", er.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorMsg = "Resource not found";
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
                case -1:
                    errorMsg = "No Internet connection";
                    break;
                default:
                    errorMsg = String.format(Locale.getDefault(), "%d Unexpected response code", er.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
            }
            Logger.getInstance().logError(errorMsg);
        } else {
            delegate.onSuccess();
        }
    }

    /**
     * The callback's onRefresh runs on both outcomes, but only success deletes the local product
     * rows other than digital ones. Failures are logged with their numeric code, or as no
     * connection for -1.
     */
    private void onDeleteAllResult(ErrorMessage errorMessage, ShoppingListDeleteAllDelegate callback) {
        if (errorMessage != null) {
            if (callback != null) {
                callback.onRefresh();
            }
            String errorsMsg;
            switch (errorMessage.getCode()) {
                case -1:
                    errorsMsg = "No Internet connection";
                    break;
                default:
                    errorsMsg = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
                    break;
            }
            Logger.getInstance().logError(errorsMsg);
        } else {
            // Runs before onRefresh, so the refresh happens after these rows are gone.
            ApplicationDatabaseAdapter.getInstance().deleteProductsExceptDigital(false);
            if (callback != null) {
                callback.onRefresh();
            }
        }
    }

    /**
     * Sends the given items in one call and then matches each returned item with the current dirty
     * rows by SKU, taking its notes text as the server's verdict. Added stores the returned UPC
     * and sets count 0, Updated sets count 0, Deleted removes the row, and Error or Rejected moves
     * the row to its pending count; any other note leaves it unchanged. A null response counts as
     * failure: notifyUpdated reloads the sections and calls delegate.onError before the reason is
     * logged.
     */
    private void sendItemsUpdate(final ShoppingListUpdateDelegate delegate, List items) {
        WSManagerShoppingListApi.getInstance().updateItems(items, new WSCompletionHandler() {
            @Override
            public void onComplete(Object responseData, ErrorMessage errorMessage) {
                if (responseData != null) {
                    List savedItems = (List) responseData;
                    // Dirty rows are read again instead of reusing the list that was sent, so the
                    // matching uses the rows as they are stored when the reply arrives.
                    List dirtyItems = ApplicationDatabaseAdapter.getInstance().loadDirtyItems();
                    if (dirtyItems != null) {
                        // A nested scan: n returned items against m dirty rows gives n×m SKU
                        // comparisons, and a SKU shared by several dirty rows updates each of
                        // them.
                        for (Object o : savedItems) {
                            ProductItem savedItem = (ProductItem) o;
                            for (Object i : dirtyItems) {
                                ProductItem dirtyItem = (ProductItem) i;
                                if (dirtyItem.getSku().equals(savedItem.getSku())) {
                                    // getNotes is compared without a null check, so every returned
                                    // item must carry notes.
                                    if (savedItem.getNotes().equals("Added")) {
                                        dirtyItem.setUpc(savedItem.getUpc());
                                        dirtyItem.setPackageCount(0);
                                        ApplicationDatabaseAdapter.getInstance().updatePigId(dirtyItem);
                                        ApplicationDatabaseAdapter.getInstance().updateDirtyBit(dirtyItem);
                                    } else if (savedItem.getNotes().equals("Updated")) {
                                        dirtyItem.setPackageCount(0);
                                        ApplicationDatabaseAdapter.getInstance().updateDirtyBit(dirtyItem);
                                    } else if (savedItem.getNotes().equals("Deleted")) {
                                        ApplicationDatabaseAdapter.getInstance().deleteItem(dirtyItem);
                                    } else if (savedItem.getNotes().equals("Error") || savedItem.getNotes().equals("Rejected")) {
                                        // markItemPending turns counts 1, 2 and 3 into 4, 5 and 6;
                                        // any other count, including 0, stays as it is.
                                        markItemPending(dirtyItem);
                                    }
                                }
                            }
                        }
                    }

                    // Unlike the failure branch, success does not rebuild itemsBySection here;
                    // getItemMap rebuilds it on each call.
                    if (delegate != null) {
                        delegate.onListUpdated();
                    }
                } else {
                    // errorMessage is read below, so a null response must come with an error.
                    notifyUpdated(delegate);
                    String errorMsg;
                    switch (errorMessage.getCode()) {
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            errorMsg = String.format(Locale.getDefault(), "%d Bad request", errorMessage.getCode());

                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            errorMsg = "Resource not found";

                            break;
                        case -1:
                            errorMsg = "No Internet connection";

                            break;
                        default:
                            errorMsg = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());

                            break;
                    }
                    Logger.getInstance().logError(errorMsg);
                }
            }
        });
    }

    /**
     * A created list, or a 409 for one that exists already, is then read through fetchList.
     */
    private void onListResult(Object list, ErrorMessage errorMessage, final ShoppingListDelegate delegate) {
        // Any non-null response counts as a created list; its content is not read, and the id
        // comes only from the lookup that fetchList starts.
        if (list != null) {
            fetchList(delegate);
        } else {
            String errorMsg;
            switch (errorMessage.getCode()) {
                // A 409 conflict still goes on to fetchList like a success; it is only logged,
                // and the delegate gets no error.
                case HttpURLConnection.HTTP_CONFLICT:
                    fetchList(delegate);
                    errorMsg = String.format(Locale.getDefault(), "%d Conflict", errorMessage.getCode());

                    break;
                // Except for -1, each failure below also resets the app-rating required actions
                // before the delegate's onError runs.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    delegate.onError(errorMessage);
                    errorMsg = String.format(Locale.getDefault(), "%d Bad request", errorMessage.getCode());

                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    delegate.onError(errorMessage);
                    errorMsg = "Resource not found";

                    break;
                case -1:
                    delegate.onError(errorMessage);
                    errorMsg = "No Internet connection";

                    break;
                default:
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    delegate.onError(errorMessage);
                    errorMsg = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());

                    break;
            }
            Logger.getInstance().logError(errorMsg);
        }
    }

    /**
     * Waits until VolleyWebServiceManager reports its requests finished, then reads the dirty
     * rows. If there are any, each is stamped with lastUpdated as its expiration date and the rows
     * go to sendItemsUpdate; with no saved list id, fetchList looks the id up first. With no dirty
     * rows it only runs loadList. The fetch and load paths cast the delegate to
     * ShoppingListDelegate, so the object passed in must implement both delegate interfaces.
     */
    private void syncSince(final Date lastUpdated, final ShoppingListUpdateDelegate delegate) {
        VolleyWebServiceManager.getInstance().waitForRequests(new VolleyWebServiceManager.Callback() {
            @Override
            public void onRequestsFinished() {
                // Reading only after pending requests finish lets their completions change row
                // counts before the dirty set is taken.
                ArrayList items = ApplicationDatabaseAdapter.getInstance().loadDirtyItems();
                if ((items != null) && !items.isEmpty()) {
                    for (Object o : items) {
                        ProductItem item = (ProductItem) o;
                        item.setExpirationDate(lastUpdated);
                    }

                    // The empty default makes a missing key behave the same as a blank id.
                    String shoppingListId = preferences.getString("ShoppingListId", "");
                    if (DataUtils.isBlank(shoppingListId)) {
                        fetchList((ShoppingListDelegate) delegate);
                    } else {
                        sendItemsUpdate(delegate, items);
                    }
                } else {
                    loadList((ShoppingListDelegate) delegate);
                }
            }
        });
    }

    /**
     * Completion used by addItemRemotely. Only failure is handled: markItemDeleted saves the
     * amount and, unless the count is 3, sets it to 2, and then the reason is logged. Success
     * changes nothing locally.
     */
    private void onItemRemoveResult(ProductItem removedItem, ErrorMessage errorMessage) {
        if (errorMessage != null) {
            String errorsMsg;
            markItemDeleted(removedItem);
            switch (errorMessage.getCode()) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorsMsg = String.format(Locale.getDefault(), "%d Bad request", errorMessage.getCode());
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorsMsg = "Resource not found";
                    break;
                case -1:
                    errorsMsg = "No Internet connection";
                    break;
                default:
                    errorsMsg = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
                    break;
            }
            Logger.getInstance().logError(errorsMsg);
        }
    }

    /**
     * Used on the failed-update path: the sections are reloaded from the database as they stand,
     * and then the delegate gets onError instead of onListUpdated.
     */
    private void notifyUpdated(ShoppingListUpdateDelegate delegate) {
        rebuildItemMap();
        if (delegate != null) {
            delegate.onError();
        }
    }

    /**
     * Handles the reply from fetchList. It looks for the list whose getListId equals the retailer
     * setting ListName, ignoring case, and saves that entry's getListName as ShoppingListId; with
     * no match an empty id is saved. It then syncs through syncWhenSignedIn if dirty rows exist
     * and otherwise loads the list. The delegate passes through an Object[] and is later cast to
     * ShoppingListUpdateDelegate, so it must implement that interface too.
     */
    final void onShoppingListIdResult(Object o, ErrorMessage errorMessage, ShoppingListDelegate delegate) {
        if (o != null) {
            String listId = "";
            List lists = (List) o;
            for (Object s : lists) {
                ShoppingListData list = (ShoppingListData) s;
                if (list.getListId().equalsIgnoreCase(ConfigurationManager.getInstance().getRetailerSetting("ListName"))) {
                    listId = list.getListName();
                    break;
                }
            }

            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so loadList below already sees the new id. If the id saved is empty, loadList
            // goes back to fetchRemote, which can repeat this lookup.
            preferences.edit().putString("ShoppingListId", listId).apply();

            List dirtyItems = ApplicationDatabaseAdapter.getInstance().loadDirtyItems();
            if (DataUtils.isNotEmpty(dirtyItems)) {
                syncWhenSignedIn(new Object[]{delegate});
            } else {
                loadList(delegate);
            }
        } else {
            // The delegate hears the error before the reason is logged; a null reply must come
            // with an errorMessage. A 404 is logged as no content.
            delegate.onError(errorMessage);
            String errorMsg;
            switch (errorMessage.getCode()) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorMsg = String.format(Locale.getDefault(), "%d Bad request", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorMsg = String.format(Locale.getDefault(), "%d No content", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
                case -1:
                    errorMsg = "No Internet connection";
                    break;
                default:
                    errorMsg = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
            }
            Logger.getInstance().logError(errorMsg);
        }
    }

    /**
     * Merges the server's items into the database. Reward and coupon data are wiped first, so
     * rewards come back only through the insert branch below. A server item that is already in a
     * cached section has its record updated; any other item is inserted according to its quantity
     * code. Codes 0, 2 and 5 are inserted as plain rows. Code 1 is inserted as a Reward together
     * with its linked point values and transactions, and all other codes are skipped. Afterwards,
     * cached items with codes other than 0, 1 and 4 that the server no longer lists are removed,
     * and the sections are rebuilt.
     */
    private void syncLocalItems(List serverItems) {
        ApplicationDatabaseAdapter.getInstance().clearRewardData();

        ApplicationDatabaseAdapter.getInstance().clearCoupons();

        for (Object si : serverItems) {
            ShoppingListItem serverItem = (ShoppingListItem) si;
            boolean found = false;

            // found takes the result of updateItemRecord for the last section that holds the item;
            // contains here, and on serverItems later, depends on ShoppingListItem equality.
            for (Object o : itemsBySection.values()) {
                List items = (List) o;
                if (items.contains(serverItem)) {
                    found = ApplicationDatabaseAdapter.getInstance().updateItemRecord(serverItem);
                }
            }

            if (!found) {
                // Comparing the Integer quantity with int literals unboxes it, so the quantity
                // must not be null.
                if ((serverItem.getQuantity() != 2) && (serverItem.getQuantity() != 5)) {
                    if (serverItem.getQuantity().equals(0)) {
                        ApplicationDatabaseAdapter.getInstance().insertItem(serverItem);
                    } else if (serverItem.getQuantity() == 1) {
                        Reward reward = (Reward) serverItem;
                        ApplicationDatabaseAdapter.getInstance().insertItem(reward);

                        for (Object value : reward.getLinkedProducts()) {
                            PointValue pv = (PointValue) value;
                            // getLastRewardId is read after the reward's own insert, so each
                            // linked point and transaction is tied to this reward.
                            ApplicationDatabaseAdapter.getInstance().insertPoint(pv, ApplicationDatabaseAdapter.getInstance().getLastRewardId());
                        }

                        for (Object value : reward.getLinkedRecipes()) {
                            Transaction rt = (Transaction) value;
                            ApplicationDatabaseAdapter.getInstance().insertTransaction(rt, ApplicationDatabaseAdapter.getInstance().getLastRewardId());
                        }
                    }
                } else {
                    ApplicationDatabaseAdapter.getInstance().insertItem(serverItem);
                }
            }
        }

        // Scans the map as it was on entry, before the inserts above. removeItemLocally deletes
        // database rows and images but not entries in these lists, so the scan is never disturbed;
        // items that are not a ProductItem are left as they are.
        for (Object o : itemsBySection.values()) {
            List items = (List) o;
            for (Object item : items) {
                ShoppingListItem localItem = (ShoppingListItem) item;
                if (!localItem.getQuantity().equals(1) &&
                        !localItem.getQuantity().equals(0) &&
                        !localItem.getQuantity().equals(4) &&
                        !serverItems.contains(localItem)) {
                    removeItemLocally(localItem);
                }
            }
        }
        // Rebuilding drops the stale cached lists and picks up both the inserts and the deletions.
        rebuildItemMap();
    }

    /**
     * Sends the item with the API's deleteItem call. It follows the insert of a new local row
     * (count 3) and adjustQuantity on a local row. On failure the row keeps its current count.
     */
    private void deleteItemRemotely(final ProductItem item) {
        WSManagerShoppingListApi.getInstance().deleteItem((ProductItem) item, new WSCompletionHandler() {
            @Override
            public void onComplete(Object responseObject, ErrorMessage errorMessage) {
                // Added on the server: keep its list-item id and stop treating the row as local; the
                // add counts toward the rating prompt.
                if (errorMessage == null) {
                    item.setPackageCount(0);
                    ApplicationDatabaseAdapter.getInstance().updatePigId(item);
                    ApplicationDatabaseAdapter.getInstance().updateDirtyBit(item);
                    incrementRatingCounter(item);
                }
            }
        });
    }

    /**
     * Handles the reply from getListForStore. On success it clears syncing, merges the server
     * items, saves the retrieval time and calls onListLoaded. On failure it logs the reason and,
     * except for -1, resets the rating required actions before calling onError.
     */
    final void onShoppingListItemsResult(Object o, ErrorMessage errorMessage, ShoppingListDelegate delegate) {
        if (o != null) {
            syncing = false;
            syncLocalItems(((ShoppingList) o).getItems());
            // Saved only after syncLocalItems finishes, so the stamp follows the local merge.
            preferences.edit().putString("LastSlRetrievalDate", DateFormatUtils.formatDateWithPattern(Calendar.getInstance().getTime(), "yyyy-MM-dd'T'kk:mm:ss", null)).apply();

            delegate.onListLoaded();
        } else {
            String errorMsg;
            switch (errorMessage.getCode()) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorMsg = String.format(Locale.getDefault(), "%d Bad request", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorMsg = "Resource not found";
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
                case -1:
                    errorMsg = "No Internet connection";
                    break;
                default:
                    errorMsg = String.format(Locale.getDefault(), "%d Unexpected response code", errorMessage.getCode());
                    AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                    break;
            }
            Logger.getInstance().logError(errorMsg);
            delegate.onError(errorMessage);
        }
    }

    /**
     * Increments the app-rating counter that matches the item's source; any source other than the
     * five listed changes nothing, and a null source makes the string switch throw
     * NullPointerException.
     */
    final void incrementRatingCounter(final ProductItem item) {
        switch (item.getSource()) {
            case "DigitalCoupons":
                AppRatingUtils.incrementRequiredActions(DataUtils.getContext(), "RateCouponCounterEnable");
                break;
            case "Circular":
                AppRatingUtils.incrementRequiredActions(DataUtils.getContext(), "RateCircularCounterEnable");
                break;
            case "CustomerDefined":
                AppRatingUtils.incrementRequiredActions(DataUtils.getContext(), "RateSourceUserDefineCounterEnable");
                break;
            case "ShoppingApp":
                AppRatingUtils.incrementRequiredActions(DataUtils.getContext(), "RateShoppingAppCounterEnabled");
                break;
            case "Recipe":
                AppRatingUtils.incrementRequiredActions(DataUtils.getContext(), "RateRecipeCounterEnabled");
                break;
        }
    }

    /**
     * Sends the item with the API's addItem call and passes the reply to onItemRemoveResult: a
     * failure runs markItemDeleted on the object the API returns, and success changes nothing
     * here.
     */
    private void addItemRemotely(final ProductItem addedItem) {
        WSManagerShoppingListApi.getInstance().addItem(addedItem, new WSCompletionHandler() {
            @Override
            public void onComplete(Object o, ErrorMessage errorMessage) {
                onItemRemoveResult((ProductItem) o, errorMessage);
            }
        });
    }

    /**
     * Saves the amount, then sets every row whose count is not 3 to count 2 and saves that; a
     * local row keeps count 3.
     */
    private void markItemDeleted(ProductItem item) {
        ApplicationDatabaseAdapter.getInstance().updateAmount(item);
        if (item.getPackageCount() != 3) {
            item.setPackageCount(2);
            ApplicationDatabaseAdapter.getInstance().updateDirtyBit(item);
        }
    }

     /**
      * Moves an item to its pending count: 1 to 4, 2 to 5, 3 to 6. Only the object changes, since
      * nothing here writes to the database.
      */
     final void markItemPending(ProductItem item) {
        switch (item.getPackageCount()) {
            case 1: //needs delete
                item.setPackageCount(4);
                break;
            case 2:
                item.setPackageCount(5);
                break;
            case 3: //local
                item.setPackageCount(6);
                break;
        }
    }

    /**
     * Replaces itemsBySection with a fresh map from the database, chosen by the first selected
     * facet. A key equal to criterion 0 loads reward sections, criterion 1 loads coupon sections,
     * and any other key, or no selection, loads all sections. The old map is cleared before it is
     * replaced, so anyone still holding it sees it empty.
     */
    private Map rebuildItemMap() {
        itemsBySection.clear();

        Facet selectedFacet = null;
        for (Object o : facets) {
            Facet facet = (Facet) o;
            if (facet.isSelected()) {
                selectedFacet = facet;
                break;
            }
        }

        if (selectedFacet == null) {
            itemsBySection = ApplicationDatabaseAdapter.getInstance().loadAllSections();

        } else if (selectedFacet.getKey().equals(filterCriteria[0])) {
            itemsBySection = ApplicationDatabaseAdapter.getInstance().loadRewardSections();

        } else if (selectedFacet.getKey().equals(filterCriteria[1])) {
            itemsBySection = ApplicationDatabaseAdapter.getInstance().loadCouponSections();

        } else {
            itemsBySection = ApplicationDatabaseAdapter.getInstance().loadAllSections();
        }

        return itemsBySection;
    }

    /**
     * Uses the same clear-then-replace steps as rebuildItemMap. Each section's rewards are then
     * sorted by name, case-sensitively, so "apple" sorts after "Zinc".
     */
    private LinkedHashMap rebuildRewardMap() {
        rewardsBySection.clear();
        rewardsBySection = ApplicationDatabaseAdapter.getInstance().loadRewardsBySection();

        for (String key : (Set<String>) rewardsBySection.keySet()) {
            List rewards = (List) rewardsBySection.get(key);
            Collections.sort(rewards, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareRewards((Reward) lhs, (Reward) rhs);
                }

                public int compareRewards(Reward lhs, Reward rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
        return rewardsBySection;
    }

    /**
     * A linear search for an exact title. The match gets its current index as its order before it
     * is returned; null means no section has that title, which getOrCreateSection depends on.
     */
    public ShoppingListSection findSection(List sections, String sectionTitle) {
        for (int i = 0; i < sections.size(); i++) {
            ShoppingListSection shoppingListSection = (ShoppingListSection) sections.get(i);
            if (shoppingListSection.getTitle().equals(sectionTitle)) {
                ShoppingListSection section = (ShoppingListSection) sections.get(i);
                section.setOrder(i);
                return section;
            }
        }
        return null;
    }

    /**
     * Uses the localized other-section title when the category id has no stored name.
     */
    public String getSectionName(long categoryId) {
        String name = ApplicationDatabaseAdapter.getInstance().findCategoryName(categoryId);
        return (name == null) ? DataUtils.getContext().getString(R.string.shoppingList_otherSection) : name;
    }

    /**
     * Clears the caller's list and refills it from a freshly rebuilt item map, in the order from
     * getSectionOrder. Each section's items are sorted by ShoppingListItemsComparator with user
     * products first, then product items, coupons and rewards. Filtering comes from the selected
     * facet in the facets field, through rebuildItemMap.
     */
    public List getSections(Context context, Facet facet, List sections) {
        sections.clear();
        Map items = getInstance().getItemMap();
        List sectionOrder = getSectionOrder(context, items);

        final List sourcePriority = Arrays.asList(SortingTypeBySourceEnum.PRODUCT_USER,
                SortingTypeBySourceEnum.PRODUCT_ITEMS,
                SortingTypeBySourceEnum.COUPONS,
                SortingTypeBySourceEnum.REWARDS);

        for (int j = 0; j < sectionOrder.size(); j++) {
            List itemSection = null;
            if (items != null) {
                itemSection = (List) items.get(sectionOrder.get(j));
            }

            Collections.sort(itemSection, new ShoppingListItemsComparator(sourcePriority));

            ShoppingListSection section = new ShoppingListSection();
            section.setTitle((String) sectionOrder.get(j));
            section.setItems(itemSection);
            sections.add(section);
        }
        return sections;
    }

    /**
     * Builds the display order. Benefits and then your-points come first when present, then the
     * remaining titles A to Z ignoring case, then recipe ingredients, other and the literal
     * Checked Off. Example: the keys Produce, Checked Off, bakery and your-points give
     * your-points, bakery, Produce, Checked Off. Only keys in the map are listed, each once.
     */
    public List getSectionOrder(Context context, Map items) {
        List sectionOrder = new ArrayList();
        List topNames = new ArrayList();

        if (items.containsKey(context.getString(R.string.shoppingList_benefitsSection))) {
            topNames.add(context.getString(R.string.shoppingList_benefitsSection));
        }
        if (items.containsKey(context.getString(R.string.shoppingList_yourPointsSection))) {
            topNames.add(context.getString(R.string.shoppingList_yourPointsSection));
        }

        List sectionsAtoZ = new ArrayList();
        Iterator it = items.keySet().iterator();

        while (it.hasNext()) {
            String name = (String) it.next();
            // Titles are compared exactly with the current resource strings, so a key that does
            // not match the current wording is sorted into the A-to-Z group.
            if (!name.equals(context.getResources().getString(R.string.shoppingList_recipeIngredientsSection)) &&
                    !name.equals(context.getResources().getString(R.string.shoppingList_benefitsSection)) &&
                    !name.equals(context.getResources().getString(R.string.shoppingList_yourPointsSection)) &&
                    !name.equals(context.getResources().getString(R.string.shoppingList_otherSection)) &&
                    !name.equals("Checked Off")) {
                sectionsAtoZ.add(name);
            }
        }

        Collections.sort(sectionsAtoZ, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareNames((String) lhs, (String) rhs);
            }

            public int compareNames(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        topNames.addAll(sectionsAtoZ);

        if (items.containsKey(context.getString(R.string.shoppingList_recipeIngredientsSection))) {
            topNames.add(context.getString(R.string.shoppingList_recipeIngredientsSection));
        }
        if (items.containsKey(context.getString(R.string.shoppingList_otherSection))) {
            topNames.add(context.getString(R.string.shoppingList_otherSection));
        }
        if (items.containsKey("Checked Off")) {
            topNames.add("Checked Off");
        }

        sectionOrder.addAll(topNames);
        return sectionOrder;
    }

    /**
     * Sorts the caller's existing section objects in place instead of rebuilding them.
     * CategoryComparator gets the same header and footer titles that getSectionOrder uses, and
     * each section's items get the same source-priority sort as in getSections.
     */
    public void sortSections(Context context, List sections) {
        final List headers = Arrays.asList(context.getString(R.string.shoppingList_benefitsSection),
                context.getString(R.string.shoppingList_yourPointsSection));

        final List footers = Arrays.asList(context.getString(R.string.shoppingList_recipeIngredientsSection),
                context.getString(R.string.shoppingList_otherSection),
                "Checked Off");

        final List sourcePriority = Arrays.asList(SortingTypeBySourceEnum.PRODUCT_USER,
                SortingTypeBySourceEnum.PRODUCT_ITEMS,
                SortingTypeBySourceEnum.COUPONS,
                SortingTypeBySourceEnum.REWARDS);

        Collections.sort(sections, new CategoryComparator(headers, footers));

        for (Object section1 : sections) {
            ShoppingListSection section = (ShoppingListSection) section1;
            Collections.sort(section.getItems(), new ShoppingListItemsComparator(sourcePriority));
        }
    }

    /**
     * Stamps the current time, then saves the amount, modified date and package count as the
     * caller left them, and finally sends the item through addItemRemotely.
     */
    public void addItem(ProductItem addedItem) {
        addedItem.setExpirationDate(Calendar.getInstance().getTime());
        ApplicationDatabaseAdapter.getInstance().updateAmount(addedItem);
        ApplicationDatabaseAdapter.getInstance().updateDateModified(addedItem);
        ApplicationDatabaseAdapter.getInstance().updateDirtyBit(addedItem);
        addItemRemotely(addedItem);
    }

    /**
     * Only ProductItem rows are deleted, along with the cached image file named from the item's
     * image URL; other item types stay in the database, and no item leaves itemsBySection here.
     */
    public void removeItemLocally(ShoppingListItem item) {
        if (item instanceof ProductItem) {
            ProductItem productItem = (ProductItem) item;
            ApplicationDatabaseAdapter.getInstance().deleteItem(item);
            if (productItem.getImageUrl() != null) {
                String fileName = fileManager.getFileName(productItem.getImageUrl());
                fileManager.deleteImage(fileName, true);
            }
        }
    }

    /**
     * Only items with quantity code 2 or 5 reach the database and the server. A local row (count
     * 3) is deleted at once; any other row is set to count 1 and saved, and the remote removal
     * then runs with onItemAddResult as its completion. In both cases the item then leaves its
     * cached section, and a section left empty is removed from the map.
     */
    public void removeItem(ShoppingListItem item, final String sectionTitle) {
        if ((item.getQuantity() == 2) || (item.getQuantity() == 5)) {
            ProductItem productItem = (ProductItem) item;

            if (productItem.getPackageCount() == 3) {
                removeItemLocally(productItem);
            } else {
                productItem.setPackageCount(1); //needs delete
                ApplicationDatabaseAdapter.getInstance().updateDirtyBit(productItem);
            }
            // Checked after the branch above: a local row that was deleted keeps count 3 and so
            // skips the remote call.
            if (productItem.getPackageCount() == 1) {
                WSManagerShoppingListApi.getInstance().removeItem(productItem, new WSCompletionHandler() {
                    @Override
                    public void onComplete(Object o, ErrorMessage errorMessage) {
                        onItemAddResult((ProductItem) o, errorMessage);
                    }
                });
            }
        }

        // A title that is not in the map leaves the cache unchanged.
        List items = (List) itemsBySection.get(sectionTitle);
        if (items != null) {
            items.remove(item);
            if (items.isEmpty()) {
                itemsBySection.remove(sectionTitle);
            }
        }
    }

    /**
     * Stores only the checked flag; no remote call is made.
     */
    public void saveItem(ShoppingListItem item, boolean isChecked) {
        ApplicationDatabaseAdapter.getInstance().updateCheckedState(item, isChecked);
    }

    /**
     * Requests the user's lists; onShoppingListIdResult picks the id and then syncs or loads, so
     * the delegate gets its outcome from that chain.
     */
    public void fetchList(final ShoppingListDelegate delegate) {
        WSManagerShoppingListApi.getInstance().getList(new WSCompletionHandler() {
            @Override
            public void onComplete(Object list, ErrorMessage errorMessage) {
                onShoppingListIdResult(list, errorMessage, delegate);
            }
        });
    }

    /**
     * Local rows are deleted only after the server confirms, inside onDeleteAllResult.
     */
    public void deleteAll(final ShoppingListDeleteAllDelegate callback) {
        WSManagerShoppingListApi.getInstance().deleteAll(new WSCompletionHandler() {
            @Override
            public void onComplete(Object responseObject, ErrorMessage errorMessage) {
                onDeleteAllResult(errorMessage, callback);
            }
        });
    }

    /**
     * Prepares local data through the adapter and cache calls with true flags, then runs the
     * sign-in-gated sync; without a signed-in user, syncWhenSignedIn queues a retry instead.
     */
    public void resetAndSync(ShoppingListUpdateDelegate delegate) {
        ApplicationDatabaseAdapter.getInstance().deleteDirtyProducts(true);
        ApplicationDatabaseAdapter.getInstance().markDirtyExceptDigital(true);
        fileManager.clearCache(true);
        syncWhenSignedIn(new Object[]{delegate});
    }

    /**
     * Adds one unit of a customer-defined item by name and category id. An existing item goes
     * through adjustQuantity with 1. A new item is built as a local row (count 3, quantity code 2,
     * one unit, product id 0) and inserted, its row id becomes its SKU, and it is sent through
     * deleteItemRemotely. Both paths log an add-to-list event, keyed by the stored item's id or by
     * the given id.
     */
    public void addCategoryItem(final String name, final long id) {
        final CircularItem item = ApplicationDatabaseAdapter.getInstance().findCustomerDefinedItem(name, id);
        if (item != null) {
            // Double-brace initialization creates an anonymous HashMap subclass; it captures item,
            // which is why item is final.
            HashMap data = new HashMap() {{
                put("KeyEventId", LoggerEventId.LOTAME_ADD_TO_LIST);
                put("KeyLotameCategoryId", Long.toString(item.getId()));
            }};
            Logger.getInstance().logData(data);

            adjustQuantity(item, 1);
        } else {
            CircularItem newItem = new CircularItem();
            newItem.setName(name);
            newItem.setId(id);
            newItem.setUnitCount(1);
            newItem.setSource("CustomerDefined");
            newItem.setPackageCount(3); //local
            newItem.setProductId(0L);
            newItem.setQuantity(2);

            // The SKU is the row id written as text, which is what lets sendItemsUpdate match
            // server replies back to this row.
            newItem.setSku(String.valueOf(ApplicationDatabaseAdapter.getInstance().insertItem((ShoppingListItem) newItem)));

            HashMap data = new HashMap() {{
                put("KeyEventId", LoggerEventId.LOTAME_ADD_TO_LIST);
                put("KeyLotameCategoryId", Long.toString(id));
            }};
            Logger.getInstance().logData(data);

            deleteItemRemotely(newItem);
        }
    }

    /**
     * Asks the server to email the list to the given address; onEmailResult reports the result to
     * the delegate.
     */
    public void sendEmail(final String address, final EmailDelegate delegate) {
        WSManagerShoppingListApi.getInstance().sendEmail(address, new WSCompletionHandler() {
            @Override
            public void onComplete(Object o, ErrorMessage errorMessage) {
                onEmailResult(errorMessage, delegate);
            }
        });
    }

    /**
     * Appends an empty section whose order equals its index, so a fourth section gets order 3.
     */
    public ShoppingListSection createSection(List sections, String title) {
        ShoppingListSection newSection = new ShoppingListSection();
        List sectionItems = new ArrayList();
        newSection.setTitle(title);
        newSection.setOrder(sections.size());
        newSection.setItems(sectionItems);
        sections.add(sections.size(), newSection);
        return newSection;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Reloads sections from the database first. Without a list id, the list is created and then
     * fetched, and that path calls back into loadList.
     */
    public void loadList(final ShoppingListDelegate delegate) {
        // Loads all sections whatever facet is selected, unlike rebuildItemMap.
        itemsBySection = ApplicationDatabaseAdapter.getInstance().loadAllSections();

        String shoppingListId = preferences.getString("ShoppingListId", "");

        // Falls back to the app's default store when none is saved; the store id is used only on
        // the get-for-store path.
        String retailerId = preferences.getString("StoreId", "");
        if (DataUtils.isBlank(retailerId)) {
            retailerId = ConfigurationManager.getInstance().getAppSetting("DefaultStoreId");
        }

        // Without a list id the lists are fetched and the id looked up; onShoppingListIdResult
        // then calls loadList again, and once an id is saved this takes the store branch.
        if (DataUtils.isBlank(shoppingListId)) {
            fetchRemote(delegate);
        } else {
            WSManagerShoppingListApi.getInstance().getListForStore(retailerId, new WSCompletionHandler() {
                @Override
                public void onComplete(Object responseData, ErrorMessage errorMessage) {
                    onShoppingListItemsResult(responseData, errorMessage, delegate);
                }
            });
        }
    }

    /**
     * Reads name and _id from each cursor row into a Category; an empty cursor gives an empty
     * list, and the cursor is closed after reading.
     */
    public List getCategories() {
        Cursor cursor = ApplicationDatabaseAdapter.getInstance().queryCategories(true);

        List categories = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.setName(cursor.getString(cursor.getColumnIndex("name")));
                category.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                categories.add(category);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categories;
    }

    /**
     * Replaces the list outright; rebuildItemMap, getFacets and resetFacets then use the new list.
     */
    public void setFacets(ArrayList facets) {
        this.facets = facets;
    }

    public List<ShoppingListItem> getItems() {
        return items;
    }

    /**
     * Sorts the given list in place by name, ignoring case; a null name makes the sort throw.
     */
    public void sortItems(List sectionItems) {
        Collections.sort(sectionItems, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((ShoppingListItem) lhs, (ShoppingListItem) rhs);
            }

            public int compareItems(ShoppingListItem lhs, ShoppingListItem rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

    /**
     * Appends every section's items to itemList in section order without clearing it first, so
     * calling it twice on the same list adds each item twice.
     */
    public void collectItems(List itemList, List sections) {
        for (Object section : sections) {
            ShoppingListSection shoppingListSection = (ShoppingListSection) section;
            itemList.addAll(shoppingListSection.getItems());
        }
    }

    /**
     * Each call reloads from the database, so the map returned is current, and the map returned by
     * an earlier call is cleared when this runs.
     */
    public Map getItemMap() {
        rebuildItemMap();
        return itemsBySection;
    }

    /**
     * Each call reloads and re-sorts; the map returned by an earlier call is cleared when this
     * runs.
     */
    public LinkedHashMap<String, List<Reward>> getRewardMap() {
        rebuildRewardMap();
        return rewardsBySection;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * Expects tag[0] to be a ProductItem and tag[1] a boxed Long id. With a signed-in user it
     * fills the store fields from the current store, or from the retailer defaults when there is
     * none. It then inserts the item as a local row, uses the row id as its SKU, and sends it
     * through deleteItemRemotely. Without a signed-in user it only broadcasts the sign-in action,
     * and the product is not saved.
     */
    public void addProduct(Object[] tag) {
        ProductItem productItem = (ProductItem) tag[0];
        long id = (Long) tag[1];

        if (SignInManager.getInstance().hasUserEmail()) {
            productItem.setId(id);
            if (StoreManager.getInstance().getCurrentStore() != null) {
                productItem.setPromotion(StoreManager.getInstance().getCurrentStore().getPseudoStoreId());
                productItem.setSourceUrl(StoreManager.getInstance().getCurrentStore().getStoreId());
            } else {
                productItem.setPromotion(ConfigurationManager.getInstance().getRetailerSetting("DefaultPseudoStoreID"));
                productItem.setSourceUrl(ConfigurationManager.getInstance().getRetailerSetting("DefaultStoreId"));
            }
            productItem.setPackageCount(3); //local
            productItem.setSku(String.valueOf(ApplicationDatabaseAdapter.getInstance().insertItem((ShoppingListItem) productItem)));
            deleteItemRemotely(productItem);
        } else {
            Intent intent = new Intent(BusinessConstants.SIGN_IN_ACTION);
            DataUtils.getContext().sendBroadcast(intent);
        }
    }

    public ArrayList getFacets() {
        return facets;
    }

    /**
     * Chooses the lookup by source: customer-defined items by name and id, recipe items by name
     * only, and anything else by product id.
     */
    public ProductItem findItem(ProductItem item) {
        ProductItem found;
        if (item.getSource().equals("CustomerDefined")) {
            found = ApplicationDatabaseAdapter.getInstance().findCustomerDefinedItem(item.getName(), item.getId());
        } else {
            if (item.getSource().equals("Recipe")) {
                found = ApplicationDatabaseAdapter.getInstance().findRecipeItem(item.getName());
            } else {
                found = ApplicationDatabaseAdapter.getInstance().findProductByMwgId(item.getProductId());
            }
        }
        return found;
    }

    /**
     * A section that does not exist yet is added at the end, with order equal to its index.
     */
    public ShoppingListSection getOrCreateSection(List sections, String sectionTitle) {
        ShoppingListSection destSection = findSection(sections, sectionTitle);
        if (destSection == null) {
            destSection = getInstance().createSection(sections, sectionTitle);
        }
        return destSection;
    }

    /**
     * Uses the localized other-section title when the adapter finds no title for the item.
     */
    public String getItemSectionName(ShoppingListItem item) {
        String name = ApplicationDatabaseAdapter.getInstance().getSectionTitle(item);
        return (name == null) ? DataUtils.getContext().getString(R.string.shoppingList_otherSection) : name;
    }

    /**
     * The count comes from the adapter's checked-dirty query, not from the cached sections.
     */
    public int getItemCount() {
        return ApplicationDatabaseAdapter.getInstance().countCheckedDirtyProducts();
    }

    public void clearLocalData() {
        ApplicationDatabaseAdapter.getInstance().clearProductsAndCoupons();
    }

    /**
     * With a signed-in user, syncs the dirty rows with the current time as their stamp. Otherwise
     * it empties the pending-method queue and adds one MethodInfo, built from this instance, the
     * caller name from DataUtils.getCallerMethodName(2) and the original arguments, then
     * broadcasts the sign-in action, so only the latest deferred call is kept. arguments[0] must
     * be a ShoppingListUpdateDelegate or null.
     */
    public void syncWhenSignedIn(Object[] arguments) {
        if (SignInManager.getInstance().hasUserEmail()) {
            Date today = Calendar.getInstance().getTime();
            syncSince(today, (ShoppingListUpdateDelegate) arguments[0]);
        } else {
            SignInManager.getInstance().getPendingMethods().clear();
            MethodInfo retryMethod = new MethodInfo(this.getClass().getCanonicalName(), this, DataUtils.getCallerMethodName(2), arguments);
            SignInManager.getInstance().getPendingMethods().add(retryMethod);

            Intent intent = new Intent(BusinessConstants.SIGN_IN_ACTION);
            DataUtils.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Requests the lists; onListResult goes on to fetchList on success or on a 409, and reports
     * any other failure to the delegate.
     */
    public void fetchRemote(final ShoppingListDelegate delegate) {
        WSManagerShoppingListApi.getInstance().getLists(new WSCompletionHandler() {
            @Override
            public void onComplete(Object list, ErrorMessage errorMessage) {
                onListResult(list, errorMessage, delegate);
            }
        });
    }

    /**
     * Prepares local data like resetAndSync but with false flags, and clears the cached sections
     * at once, before the server delete-all; the callback is reached through onDeleteAllResult.
     */
    public void resetAll(ShoppingListDeleteAllDelegate delegate) {
        ApplicationDatabaseAdapter.getInstance().deleteDirtyProducts(false);
        ApplicationDatabaseAdapter.getInstance().markDirtyExceptDigital(false);
        fileManager.clearCache(false);
        itemsBySection.clear();
        deleteAll(delegate);
    }

    /**
     * Adds one facet per criterion, with label and key both set to the criterion text. It appends,
     * so a second call adds a second set of facets.
     */
    public void initFacets() {
        filterCriteria = DataUtils.getContext().getResources().getStringArray(R.array.p2g_filter_criteria_array_shopping_list);
        for (String criterion : filterCriteria) {
            Facet facet = new Facet();
            facet.setLabel(criterion);
            facet.setKey(criterion);
            facets.add(facet);
        }
    }

    /**
     * Clears every selection, which makes rebuildItemMap load all sections; a null list is rebuilt
     * from the criteria instead.
     */
    public void resetFacets() {
        if (facets == null) {
            initFacets();
        } else {
            for (Object o : facets) {
                Facet facet = (Facet) o;
                facet.setSelected(false);
            }
        }
    }
}
