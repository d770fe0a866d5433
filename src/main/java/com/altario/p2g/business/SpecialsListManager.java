/*
 * Caches circular data for the specials screens in one shared object: categories, items, per-page
 * items and the list of circulars, plus the current category, item and product selection. Each
 * load method sends a request through WSManagerCircularApi. Its completion handler sorts the
 * result, stores it in these fields and then signals the given delegate, so callers should read
 * the getters only after the delegate fires. Categories are also written to the local database and
 * exposed as a cursor. After each successful category load, a two-hour timer sets needsRefresh
 * back to true. loadItemsForPage and loadPages read circular, so setCircular must be called before
 * them.
 */
package com.altario.p2g.business;

import android.content.Context;
import android.database.Cursor;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.Circular;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.CircularPage;
import com.altario.CircularData.p2g.data.CircularPageItemIndex;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.persistence.FileManager;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.apis.WSManagerCircularApi;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.p2g.business.callbacks.CircularCategoriesDelegate;
import com.altario.p2g.business.callbacks.CircularItemsDelegate;
import com.altario.p2g.business.callbacks.CircularPagesDelegate;
import com.altario.p2g.business.callbacks.CircularsDelegate;
import com.altario.p2g.gui.delegates.ProximityProductDetailsDelegate;
import com.altario.util.AppRatingUtils;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class SpecialsListManager {
    private static SpecialsListManager instance;
    /**
     * fileManager and context are package-visible so the members injector can assign them; context
     * is read when naming the uncategorized category.
     */
    FileManager fileManager;
    Timer refreshTimer;
    /**
     * Starts true so the first check after creation asks for a load; loadCategories sets it false
     * and its timer sets it true again.
     */
    boolean needsRefresh = true;
    /**
     * Cursor over the categories table. It is closed and replaced on each successful category
     * load, so anyone still holding the old cursor finds it closed.
     */
    Cursor cursor;
    List categories;
    /**
     * Keys are page ids taken from each CircularPageItemIndex result; values are that page's item
     * lists sorted by sort key.
     */
    Map itemsByPage;
    Context context;
    List items;
    List productList;
    List savedItems;
    private Circular circular;
    private Category selectedCategory;
    private int totalCount;
    private ProductItem selectedProduct;
    private CircularItem selectedItem;
    private boolean initialized = false;

    /**
     * Injection runs before getCursor so the injected fields are set first. The cursor reflects
     * whatever the database holds at that moment, until loadCategories succeeds.
     */
    private SpecialsListManager() {
        refreshTimer = new Timer();
        MWGApp.getComponent().inject(this);
        items = new ArrayList();
        savedItems = new ArrayList();
        itemsByPage = new HashMap();
        getCursor();
    }

    /**
     * Built on the first call; every later call returns the same object, so all callers share its
     * state.
     */
    public static SpecialsListManager getInstance() {
        if (instance == null)
            instance = new SpecialsListManager();
        return instance;
    }

    /**
     * Sums getCount over categories, e.g. counts 3, 0 and 5 give 8. categories must already be
     * set, which loadCategories does before calling this.
     */
    final void computeTotalCount() {
        int total = 0;
        for (Category category : (List<Category>) categories) {
            total += category.getCount();
        }
        totalCount = total;
    }

    /**
     * Linear scan of items comparing product ids; returns the first match or null. After
     * loadProximityProduct, items holds a single entry, so only that id can match.
     */
    public ProductItem findItemById(long id) {
        for (CircularItem item : (List<CircularItem>) items) {
            if (item.getProductId() == id)
                return item;
        }
        return null;
    }

    public void setSelectedCategory(Category selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    public void setCircular(Circular circular) {
        this.circular = circular;
    }

    public void setSelectedItem(CircularItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void loadCategories(CircularCategoriesDelegate delegate, String retailerId) {
        WSManagerCircularApi.getInstance().fetchCircularCategories(new WSCompletionHandler() {
                                                                       @Override
                                                                       public void onComplete(Object result, ErrorMessage error) {
                                                                           if (error == null) {
                                                                               List categories = (List) result;
                                                                               //SPECIAL CASE FOR UNCATEGORIZED
                                                                               Category uncategorizedCategory = new Category(Long.parseLong(ConfigurationManager.getInstance().getRetailerSetting("AddItemDefaultCategoryID")), context.getString(R.string.shoppingList_otherSection), 0);
                                                                               categories.add(uncategorizedCategory);
                                                                               // Case-insensitive name order, so the added category
                                                                               // lands among the others alphabetically rather than
                                                                               // at the end.
                                                                               Collections.sort(categories, new Comparator() {
                                                                                   @Override
                                                                                   public int compare(Object o1, Object o2) {
                                                                                       return compareCategories((Category) o1, (Category) o2);
                                                                                   }

                                                                                   public int compareCategories(Category c1, Category c2) {
                                                                                       return c1.getName().compareToIgnoreCase(c2.getName());
                                                                                   }
                                                                               });
                                                                               // Clearing before inserting leaves the table holding
                                                                               // exactly this response's categories.
                                                                               ApplicationDatabaseAdapter.getInstance().clearCategories();
                                                                               ApplicationDatabaseAdapter.getInstance().insertCategories(categories);
                                                                               // The previous cursor is closed before a fresh query
                                                                               // over the new rows replaces it.
                                                                               if (SpecialsListManager.this.cursor != null && !SpecialsListManager.this.cursor.isClosed())
                                                                                   SpecialsListManager.this.cursor.close();
                                                                               SpecialsListManager.this.cursor = ApplicationDatabaseAdapter.getInstance().queryCategories(false);
                                                                               SpecialsListManager.this.categories = categories;
                                                                               SpecialsListManager.this.needsRefresh = false;
                                                                               // A cancelled Timer cannot schedule further tasks,
                                                                               // so a new one is created. Cancelling also drops the
                                                                               // countdown from any earlier load, so the two hours
                                                                               // restart from this load.
                                                                               SpecialsListManager.this.refreshTimer.cancel();
                                                                               SpecialsListManager.this.refreshTimer.purge();
                                                                               SpecialsListManager.this.refreshTimer = new Timer();
                                                                               SpecialsListManager.this.refreshTimer.schedule(new TimerTask() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                       // Runs on the timer's own background thread, not the
                                                                                       // caller's.
                                                                                       needsRefresh = true;
                                                                                   }
                                                                               }, 7200000); //two hours
                                                                               // Totals are computed from the fetched list, which
                                                                               // now includes the added zero-count category.
                                                                               computeTotalCount();

                                                                               delegate.onSuccess();
                                                                           } else {

                                                                               String message;
                                                                               // Only code -1 leaves the rating utility's required
                                                                               // actions alone; 400, 404 and every other code clear
                                                                               // them. The message is only logged, and the delegate
                                                                               // receives the raw error.
                                                                               switch (error.getCode()) {
                                                                                   case 400:
                                                                                       message = String.format(Locale.ENGLISH, "%d Bad request", error.getCode());
                                                                                       AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                                                                                       break;
                                                                                   case 404:
                                                                                       message = String.format(Locale.ENGLISH, "%d No content", error.getCode());
                                                                                       AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                                                                                       break;
                                                                                   case -1: //No Internet
                                                                                       message = "No Internet connection";
                                                                                       break;
                                                                                   default:
                                                                                       message = String.format(Locale.ENGLISH, "%d Unexpected response code", error.getCode());
                                                                                       AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                                                                               }

                                                                               Logger.getInstance().logError(message);
                                                                               delegate.onCategoriesError(error);
                                                                           }
                                                                       }
                                                                   }

                , retailerId);
    }

    /**
     * The list is emptied before the request, so getItems returns an empty list until the response
     * arrives, and it stays empty on error.
     */
    public void loadItems(final CircularItemsDelegate delegate, long id, String retailerId) {
        items.clear();
        WSManagerCircularApi.getInstance().fetchSpecialItems(new WSCompletionHandler() {
                                                                 @Override
                                                                 public void onComplete(Object result, ErrorMessage error) {
                                                                     if (error == null) {
                                                                         // This local shadows the field; the response is
                                                                         // sorted, then copied into the field's existing
                                                                         // list.
                                                                         List items = (List) result;
                                                                         Collections.sort(items, new Comparator() {
                                                                             @Override
                                                                             public int compare(Object o1, Object o2) {
                                                                                 return compareByItemKey((CircularItem) o1, (CircularItem) o2);
                                                                             }

                                                                             // When either item lacks a sort key, the pair
                                                                             // compares as equal; otherwise the keys compare in
                                                                             // their natural order.
                                                                             public int compareByItemKey(CircularItem item_one, CircularItem item_two) {
                                                                                 if (item_one.getSortKey() != null && item_two.getSortKey() != null) {
                                                                                     return item_one.getSortKey().compareTo(item_two.getSortKey());
                                                                                 }
                                                                                 return 0;
                                                                             }
                                                                         });

                                                                         // addAll keeps the same list object, so references
                                                                         // already obtained from getItems see the new items.
                                                                         SpecialsListManager.this.items.addAll(items);
                                                                         delegate.onItemsLoaded();
                                                                     } else {
                                                                         String message;

                                                                         // Same code handling as the category load: -1 skips
                                                                         // clearing the rating actions.
                                                                         switch (error.getCode()) {
                                                                             case 400:
                                                                                 message = String.format(Locale.ENGLISH, "%d Bad request", error.getCode());
                                                                                 AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                                                                                 break;
                                                                             case 404:
                                                                                 message = String.format(Locale.ENGLISH, "%d No content", error.getCode());
                                                                                 AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                                                                                 break;
                                                                             case -1: //No Internet
                                                                                 message = "No Internet connection";
                                                                                 break;
                                                                             default:
                                                                                 message = String.format(Locale.ENGLISH, "%d Unexpected response code", error.getCode());
                                                                                 AppRatingUtils.clearRequiredActions(DataUtils.getContext());
                                                                         }

                                                                         Logger.getInstance().logError(message);
                                                                         delegate.onItemsError(error);
                                                                     }

                                                                 }
                                                             }
                , id, retailerId);
    }

    /**
     * circular must be set, since its id goes into the request along with the page number. A
     * success adds or replaces one entry in itemsByPage and leaves other pages cached.
     */
    public void loadItemsForPage(final CircularItemsDelegate delegate, String retailerId, int page) {
        WSManagerCircularApi.getInstance().fetchPageItems(new WSCompletionHandler() {
            @Override
            public void onComplete(Object result, ErrorMessage error) {
                if (error == null) {
                    CircularPageItemIndex pageItemIndex = (CircularPageItemIndex) result;
                    Collections.sort(pageItemIndex.getItems(), new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByItemKey((CircularItem) o1, (CircularItem) o2);
                        }

                        public int compareByItemKey(CircularItem item_one, CircularItem item_two) {
                            if (item_one.getSortKey() != null && item_two.getSortKey() != null) {
                                return item_one.getSortKey().compareTo(item_two.getSortKey());
                            }
                            return 0;
                        }
                    });
                    // The key is the page id from the response, not the page argument.
                    itemsByPage.put(pageItemIndex.getPageId(), pageItemIndex.getItems());
                    delegate.onItemsLoaded();
                } else {
                    // Unlike the category and item loads, nothing is logged here.
                    if (error.getCode() != -1)//No Internet
                        AppRatingUtils.clearRequiredActions(DataUtils.getContext());

                    delegate.onItemsError(error);
                }

            }
        }, retailerId, circular.getId(), page);
    }

    /**
     * The error argument is not checked; whatever result arrives is cast and handed to the
     * delegate.
     */
    public void loadPages(final CircularPagesDelegate delegate, String retailerId) {
        WSManagerCircularApi.getInstance().fetchCircularPages(new WSCompletionHandler() {
                                                                  @Override
                                                                  public void onComplete(Object result, ErrorMessage error) {
                                                                      delegate.onPagesLoaded((List<CircularPage>) result);
                                                                  }
                                                              }

                , retailerId, circular.getId());
    }

    public void loadCirculars(final CircularsDelegate delegate, String retailerId) {
        WSManagerCircularApi.getInstance().fetchCircularIndex(new WSCompletionHandler() {
                                                                  @Override
                                                                  public void onComplete(Object result, ErrorMessage error) {
                                                                      // The circulars become the product list that the
                                                                      // landing screen pages through.
                                                                      if (result != null) {
                                                                          // Replaces any previously stored list of circulars.
                                                                          productList = (List) result;
                                                                          delegate.onCircularsLoaded();
                                                                      } else {
                                                                          delegate.onCircularsError();
                                                                      }
                                                                  }
                                                              }

                , retailerId);
    }

    /**
     * Success is judged by a non-null result rather than by the error argument. On success, items
     * is left holding just this product.
     */
    public void loadProximityProduct(final ProximityProductDetailsDelegate delegate, String retailerId, String upc, String userId) {
        WSManagerCircularApi.getInstance().fetchProductDetails(new WSCompletionHandler() {
            @Override
            public void onComplete(Object result, ErrorMessage error) {
                if (result != null) {
                    CircularItem item = (CircularItem) result;
                    //clear previous list
                    SpecialsListManager.this.items.clear();
                    //add proximity product
                    SpecialsListManager.this.items.add(item);
                    delegate.onProductSelected(item);
                } else {
                    // With no result, the delegate gets onProductDetailsRequested rather than an
                    // error callback.
                    delegate.onProductDetailsRequested();
                }
            }
        }, retailerId, upc, userId);
    }

    /**
     * Replaces the list object itself, unlike the loads, which refill the existing list.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Inserts the selection just after index and then drops the head, so the size stays the same.
     * E.g. [A,B,C] with index 1 becomes [A,B,S,C], then [B,S,C], so S ends up at the old index.
     * Nothing changes when no item is selected or index is -1; otherwise the selection is cleared
     * afterwards.
     */
    public void insertSelectedItemAt(List itemsToaddTo, int index) {
        if (selectedItem != null && index != -1) {
            itemsToaddTo.add(index + 1, selectedItem);
            itemsToaddTo.remove(0);
            SpecialsListManager.getInstance().setSelectedItem(null);
        }
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * Cancels any pending GET_CIRCULARS_ITEMS requests in the Volley manager; no new request is
     * sent here.
     */
    public void requestCircularItems() {
        VolleyWebServiceManager.getInstance().cancelRequests(WebServiceRequestEnum.GET_CIRCULARS_ITEMS);
    }

    public void setSelectedProduct(CircularItem selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    public boolean isCircularActive(Circular circular) {
        // True only while the circular's run date is strictly after now; at that instant it is
        // false.
        return circular.getRunDate().getDate().after(new Date());
    }

    /**
     * Clears the selected item, the selected category and the per-page cache; categories, items,
     * circular and the list of circulars are kept.
     */
    public void reset() {
        selectedItem = null;
        selectedCategory = null;
        if (itemsByPage != null) {
            itemsByPage.clear();
        }
    }

    /**
     * Uses the item's end date, falling back to its fallback end date, and with neither the item
     * is inactive. Each comparison is strict, so an item ending exactly now counts as inactive.
     */
    public boolean isItemActive(CircularItem item) {
        return (item.getEndDate() != null) ? item.getEndDate().after(new Date()) :
                ((item.getFallbackEndDate() != null) ? item.getFallbackEndDate().after(new Date()) : false);
    }

    /**
     * Re-queries only when there is no cursor or it has been closed; otherwise every caller gets
     * the same cursor.
     */
    public Cursor getCursor() {
        if (cursor == null || cursor.isClosed()) {
            cursor = ApplicationDatabaseAdapter.getInstance().queryCategories(false);
        }

        return cursor;
    }

    /**
     * When an end-date string is present, it alone decides, parsed as "yyyy-MM-dd HH:mm:ss Z", and
     * an unparsable string makes the item unavailable. Otherwise the expiration date is used, and
     * a null expiration date also means unavailable.
     */
    public boolean isItemAvailable(CircularItem selectedProduct) {
        if (!DataUtils.isBlank(selectedProduct.getEndDateString())) {
            Date availableDate = DateFormatUtils.parseDate(selectedProduct.getEndDateString(), "yyyy-MM-dd HH:mm:ss Z");
            return availableDate != null && new Date().before(DateFormatUtils.parseDate(selectedProduct.getEndDateString(), "yyyy-MM-dd HH:mm:ss Z"));
        } else {
            return selectedProduct.getExpirationDate() != null
                    && Calendar.getInstance().getTime() != null
                    && Calendar.getInstance().getTime().before(selectedProduct.getExpirationDate());
        }
    }

    /**
     * Requires categories loaded and selectedCategory non-null and present in the list. The walk
     * moves forward with wraparound and stops at the first nonzero count, or at the category just
     * before the selected one, which it returns even if its count is zero. E.g. counts [0,4,7,0]
     * with index 2 selected: it tries 3, wraps to 0, then returns 1. A one-element list returns
     * the selected category itself.
     */
    public Category nextCategory() {
        //Categories with a zero count are skipped
        int currentIndex = -1;
        for (int i = 0; i < this.categories.size(); i++) {
            Category category = (Category) this.categories.get(i);

            if (selectedCategory.getId() == category.getId()) {
                currentIndex = i;
                break;
            }

        }

        // The position just before the selected one, wrapping to the end when the selection is
        // first; reaching it ends the walk after at most one lap.
        int lastIndex;
        if (currentIndex == 0) {
            lastIndex = this.categories.size() - 1;
        } else {
            lastIndex = currentIndex - 1;
        }

        int nextIndex;
        do {
            // At the end of the list, restart at index 0. currentIndex becomes -1 so the increment
            // below leaves it at 0, in step with nextIndex.
            if (currentIndex == this.categories.size() - 1) {
                nextIndex = 0;
                currentIndex = -1;
            } else {
                nextIndex = currentIndex + 1;
            }

            currentIndex++;
        } while (((Category) this.categories.get(nextIndex)).getCount() == 0 && (currentIndex != lastIndex));

        return (Category) this.categories.get(nextIndex);
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public List getCategories() {
        return categories;
    }

    public Category getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Holds whatever loadCirculars last stored, or null before its first success.
     */
    public List<Circular> getProductList() {
        return productList;
    }

    public Map getItemsByPage() {
        return itemsByPage;
    }

    public Circular getCircular() {
        return circular;
    }

    public CircularItem getSelectedItem() {
        return selectedItem;
    }

    public ProductItem getSelectedProduct() {
        return selectedProduct;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Returns the live list, so later loads and loadProximityProduct change what a held reference
     * sees.
     */
    public List<CircularItem> getItems() {
        return items;
    }
}
