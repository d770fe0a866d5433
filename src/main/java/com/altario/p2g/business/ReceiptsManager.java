/*
 * Holds the receipt screens' shared state in a lazily created singleton and forwards receipt
 * requests to WSManagerReceiptsApi, reporting back through delegate callbacks. initFacets fills
 * the sort and filter facet lists, and loadReceipts sends the first selected facet of each along
 * with the phone number. loadReceipts stores the receipts list and setIndex sets the index, which
 * getSelectedReceipt and loadReceiptDetails then read, so a non-empty load and an in-range index
 * must come first. loadTotalSavings runs the same fetch but sums the savings into a dollar string
 * without touching the stored list. addReceiptItem writes receipt items into the local shopping
 * list database.
 */
package com.altario.p2g.business;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.CircularData.p2g.data.Receipt;
import com.altario.CircularData.p2g.data.ReceiptItem;
import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.apis.WSManagerReceiptsApi;
import com.altario.p2g.business.callbacks.EmailDelegate;
import com.altario.p2g.business.callbacks.ReceiptTotalSavingsDelegate;
import com.altario.p2g.business.callbacks.ReceiptsDelegate;
import com.altario.p2g.business.callbacks.ReceiptsDetailsDelegate;
import com.altario.util.DataUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ReceiptsManager {

    private static ReceiptsManager instance;
    /**
     * These are raw lists of Facet. The getters hand out the live lists and the setters swap in
     * the caller's lists, so selections made on them are what loadReceipts reads.
     */
    private ArrayList filterFacets = new ArrayList<Facet>();
    private ArrayList sortFacets = new ArrayList<Facet>();
    /**
     * This is the position in receipts that getSelectedReceipt and loadReceiptDetails use as is,
     * so it must lie in 0..size-1 of the stored list.
     */
    private int index;
    List receipts;
    String selectedReceiptId;


    private ReceiptsManager() {
    }

    public static ReceiptsManager getInstance() {
        if (instance == null) {
            instance = new ReceiptsManager();
        }

        return instance;
    }

    /**
     * Returns the first facet marked selected, or null when none is; that null is then passed to
     * the API as the sort or filter.
     */
    private Facet findSelectedFacet(List facets){
        Facet selectedFacet = null;
        for(Object object:facets){
            Facet facet = (Facet)object;
            if(facet.isSelected()){
                selectedFacet= facet;
                break;
            }
        }

        return selectedFacet;
    }

    public String getSelectedReceiptId() {
        return selectedReceiptId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Requires loadReceipts to have stored a list, because until then receipts is null.
     */
    public Receipt getSelectedReceipt() {
        return (Receipt) receipts.get(index);
    }

    /**
     * Rebuilds both lists from paired resource arrays: entry i takes its key from the key array
     * and its label from the value array at the same index, so each value array must be at least
     * as long as its key array. Sort facets get count 1 and filter facets count 0. No sort facet
     * starts selected, and the first filter facet is selected, which needs a non-empty filter
     * array.
     */
    public void initFacets() {
        sortFacets.clear();
        filterFacets.clear();

        String sortKeyArray[] = DataUtils.getContext().getResources().getStringArray(R.array.p2g_sort_criteria_array_receipts);
        String sortValueArray[] = DataUtils.getContext().getResources().getStringArray(R.array.p2g_sort_criteria_values_array);
        String filterKeyArray[] = DataUtils.getContext().getResources().getStringArray(R.array.p2g_filter_criteria_array_receipts);
        String filterValueArray[] = DataUtils.getContext().getResources().getStringArray(R.array.p2g_filter_criteria_values_array);

        for (int i = 0; i < sortKeyArray.length; i++) {
            Facet facet = new Facet();
            facet.setLabel(sortValueArray[i]);
            facet.setKey(sortKeyArray[i]);
            facet.setCount(1);
            sortFacets.add(facet);
        }

        for (int i = 0; i < filterKeyArray.length; i++) {
            Facet facet = new Facet();
            facet.setLabel(filterValueArray[i]);
            facet.setKey(filterKeyArray[i]);
            facet.setCount(0);
            filterFacets.add(facet);
        }

        ((Facet) filterFacets.get(0)).setSelected(true);
    }

    /**
     * Matches an existing customer-defined item by name and id. Status 1 restarts the count at 1;
     * otherwise the count grows by one and is capped at 999, so 999 stays 999. The status becomes
     * 2 (to update) only when the row has the server's id; a row not yet sent stays new.
     */
    public void addReceiptItem(ReceiptItem receiptItem) {
        CircularItem currentItem = ApplicationDatabaseAdapter.getInstance().findCustomerDefinedItem(receiptItem.getName(), receiptItem.getId());

        if (currentItem != null) {
            if (currentItem.getStatus() == 1) {
                currentItem.setItemCount(1);
            } else {
                currentItem.setItemCount(currentItem.getItemCount() + 1);
            }

            if (currentItem.getItemCount() > 999) {
                currentItem.setItemCount(999);
            }

            if(!DataUtils.isBlank(currentItem.getExternalId())) {
                currentItem.setStatus(2);
            }

            ApplicationDatabaseAdapter.getInstance().updateItemRecord(currentItem);
            // The caller's item receives the stored, capped count so that what it shows matches
            // the database row.
            receiptItem.setItemCount(currentItem.getItemCount());
        } else {
            // With no match, the item is inserted as a new local row (status 3) with a count of 1,
            // for the next sync to send; its sku becomes the value returned by insertItem.
            receiptItem.setQuantity(2);
            receiptItem.setSource("CustomerDefined");
            receiptItem.setStatus(3);
            receiptItem.setItemCount(1);
            receiptItem.setSku(String.valueOf(ApplicationDatabaseAdapter.getInstance().insertItem((ShoppingListItem) receiptItem)));
        }

    }

    public void fetchReceipts() {
        VolleyWebServiceManager.getInstance().cancelRequests(WebServiceRequestEnum.GET_RECEIPTS);
    }

    /**
     * Success depends only on whether errorMessage is null, and the response data is ignored. The
     * receipt's address and the given email are what the API receives.
     */
    public void emailReceipt(final Receipt receipt, final String email, final EmailDelegate emailDelegate) {
        WSManagerReceiptsApi.getInstance().emailReceipt(new WSCompletionHandler() {
            @Override
            public void onComplete(Object receiptsResponseData, ErrorMessage errorMessage) {
                if (errorMessage == null) {
                    emailDelegate.onSuccess();
                } else {
                    emailDelegate.onError();
                }
            }
        }, receipt.getAddress(), email);
    }

    public void setFilterFacets(ArrayList filterFacets) {
        this.filterFacets = filterFacets;
    }

    public void setSortFacets(ArrayList sortFacets) {
        this.sortFacets = sortFacets;
    }

    public ArrayList getFilterFacets() {
        return filterFacets;
    }

    public ArrayList getSortFacets() {
        return sortFacets;
    }

    public List getReceipts() {
        return receipts;
    }

    /**
     * The sort and filter are read when the call is made, so selections changed afterwards do not
     * affect this request.
     */
    public void loadReceipts(final ReceiptsDelegate receiptsDelegate, final String phoneNumber) {
        Facet selectedSort = findSelectedFacet(sortFacets);
        Facet selectedFilter = findSelectedFacet(filterFacets);

        WSManagerReceiptsApi.getInstance().fetchReceipts(new WSCompletionHandler() {
            @Override
            public void onComplete(Object receiptsResponseData, ErrorMessage errorMessage) {
                // The list is stored before the emptiness check, so an empty result replaces
                // earlier receipts with an empty list and reports onError. A null response keeps
                // the earlier list and also reports onError. errorMessage itself is never read
                // here.
                if (receiptsResponseData != null) {
                    receipts = (List) receiptsResponseData;
                    if(!receipts.isEmpty()){
                        receiptsDelegate.onReceiptsLoaded(receipts);

                    }
                    else{
                        receiptsDelegate.onError();
                    }
                } else {
                    receiptsDelegate.onError();
                }
            }
        }, selectedSort, selectedFilter, phoneNumber);
    }

    /**
     * Sends the phone and receipt at the current index, so receipts and index must already be set,
     * as for getSelectedReceipt.
     */
    public void loadReceiptDetails(final ReceiptsDetailsDelegate receiptsDetailsDelegate) {
        WSManagerReceiptsApi.getInstance().fetchReceiptDetails(new WSCompletionHandler() {
            @Override
            public void onComplete(Object receiptDetailsResponseData, ErrorMessage errorMessage) {
                if (errorMessage == null) {
                    receiptsDetailsDelegate.onReceiptLoaded((Receipt) receiptDetailsResponseData);
                } else {
                    receiptsDetailsDelegate.onSuccess();
                }
            }
        }, ((Receipt)receipts.get(index)).getPhone(), (Receipt)receipts.get(index));
    }

    /**
     * Uses a local list inside the callback, so the stored receipts field is left as it was.
     */
    public void loadTotalSavings(final ReceiptTotalSavingsDelegate receiptTotalSavingsDelegate, Facet selectedSort, Facet selectedFilter, String phoneNumber) {
        WSManagerReceiptsApi.getInstance().fetchReceipts(new WSCompletionHandler() {
            @Override
            public void onComplete(Object receiptsResponseData, ErrorMessage errorMessage) {
                if (errorMessage == null) {
                    String totalSavingsAmount = "";

                    // A null response, an empty list and a String are all treated as success, and
                    // a String is passed through unchanged as the amount.
                    if(receiptsResponseData == null) {
                        totalSavingsAmount = DataUtils.getContext().getString(R.string.label_receipts_zero_dollar_savings_title);
                    } else if (receiptsResponseData instanceof String) {
                        totalSavingsAmount = (String) receiptsResponseData;
                    } else {
                        List receipts = (List) receiptsResponseData;

                        if(receipts == null || receipts.isEmpty()) {
                            totalSavingsAmount = DataUtils.getContext().getString(R.string.label_receipts_zero_dollar_savings_title);
                        } else {
                            // BigDecimal sums the approved savings strings exactly. Each must be a
                            // valid decimal string, or the constructor throws
                            // NumberFormatException.
                            BigDecimal totalAmount = new BigDecimal("0");

                            for(Object receiptObject : receipts) {
                                Receipt receipt = (Receipt) receiptObject;

                                totalAmount = totalAmount.add(new BigDecimal(receipt.getApprovedSavings()));
                            }

                            // setScale(2) without a rounding mode can pad but not round, so a
                            // total with more than two decimals throws ArithmeticException. For
                            // example, savings 1.5 and 2.25 sum to 3.75 and give $3.75, while a
                            // single 3 gives $3.00.
                            totalSavingsAmount = "$"+ totalAmount.setScale(2).toString();
                        }
                    }

                    receiptTotalSavingsDelegate.onSuccess(totalSavingsAmount);
                } else {
                    receiptTotalSavingsDelegate.onReceiptTotalSavingsError();
                }
            }
        }, selectedSort, selectedFilter, phoneNumber);
    }

}
