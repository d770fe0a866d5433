/*
 * Fills a Receipt supplied by the caller from one receipt's JSON. Top-level totals and identifiers
 * go into Receipt setters, the Tenders array becomes a map from payment method to amount, and the
 * Items array is grouped by CategoryName into a sorted map of ReceiptItem lists. fillReceipt calls
 * findEqualKey to see whether a category list already exists before it adds an item.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.Receipt;
import com.altario.CircularData.p2g.data.ReceiptItem;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptDetailsParser {
	/**
	 * Does a linear scan of the keys using equals and returns the map's own matching key, or null
	 * if none matches; fillReceipt uses the result only to decide whether to create a new list.
	 */
	private String findEqualKey(Map<String, ?> map, String key) {
		for (String k : map.keySet()) {
			if (k.equals(key)) {
				return k;
			}
		}
		return null;
	}

	/**
	 * Fills and returns the receipt it is given, or returns null when receiptObject is null;
	 * receipt must be non-null otherwise. A JSONException thrown partway through leaves receipt
	 * partly filled.
	 */
	public Receipt fillReceipt(JSONObject receiptObject, Receipt receipt) throws JSONException {

		if (receiptObject != null) {
			if (receiptObject.has("Id"))
				receipt.setStoreId(receiptObject.getString("Id"));
			if (receiptObject.has("ItemCount"))
				receipt.setStoreName(receiptObject.getString("ItemCount"));
			if (receiptObject.has("TotalTaxFormatted"))
				receipt.setPaymentType(receiptObject.getString("TotalTaxFormatted"));

			if (receiptObject.has("TotalSavingsAmountFormatted"))
				receipt.setBarcode(receiptObject.getString("TotalSavingsAmountFormatted"));
			if (receiptObject.has("SubtotalFormatted"))
				receipt.setCashier(receiptObject.getString("SubtotalFormatted"));
			if (receiptObject.has("TotalAmountFormatted"))
				receipt.setTransactionId(receiptObject.getString("TotalAmountFormatted"));

			// This pattern has no zone suffix, unlike the one ReceiptParser uses for the receipt
			// list.
			if (receiptObject.has("PurchaseDate")) {
				receipt.setPurchaseDate(DateFormatUtils.parseDate(receiptObject.getString("PurchaseDate"),
						"yyyy-MM-dd'T'HH:mm:ss"));
			}

			// The TreeMap keeps categories sorted by name, so setDiscounts gets them in
			// alphabetical order. It is set even when Items is absent, which gives an empty map.
			Map<String, List<ReceiptItem>> multimap = new TreeMap<String, List<ReceiptItem>>();

			if (receiptObject.has("Tenders")) {
				// The map is keyed by Method, so two tenders with the same method keep only the
				// last amount. Tenders lacking either key are skipped.
				HashMap<String, String> taxes = new HashMap<String, String>();
				JSONArray jsonArray = receiptObject.getJSONArray("Tenders");
				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject discountJSON = jsonArray.getJSONObject(i);

					if (discountJSON.has("PaidAmountFormatted") && discountJSON.has("Method")) {
						taxes.put(discountJSON.getString("Method"), discountJSON.getString("PaidAmountFormatted"));
					}
				}
				receipt.setTaxes(taxes);
			}
			if (receiptObject.has("Items")) {
				JSONArray jsonArray = receiptObject.getJSONArray("Items");

				List<ReceiptItem> items = null;

				for (int i = 0; i < jsonArray.length(); i++) {
					ReceiptItem receiptItem = new ReceiptItem();
					// Every item gets type 2 and source CustomerDefined before any of its JSON
					// fields are read.
					receiptItem.setItemType(2);
					receiptItem.setSource("CustomerDefined");
					JSONObject purchaseItemJSONObject = jsonArray.getJSONObject(i);
					if (purchaseItemJSONObject.has("Name"))
						receiptItem.setName(purchaseItemJSONObject.getString("Name"));
					if (purchaseItemJSONObject.has("Description"))
						receiptItem.setDescription(purchaseItemJSONObject.getString("Description"));
					if (purchaseItemJSONObject.has("Quantity"))
						receiptItem.setSku2(purchaseItemJSONObject.getString("Quantity"));
					if (purchaseItemJSONObject.has("RegularPrice"))
						receiptItem.setUnitPrice(purchaseItemJSONObject.getDouble("RegularPrice"));
					if (purchaseItemJSONObject.has("PurchasedPrice"))
						receiptItem.setQuantity(purchaseItemJSONObject.getDouble("PurchasedPrice"));

					if (purchaseItemJSONObject.has("RegularPriceFormatted"))
						receiptItem.setName2(purchaseItemJSONObject.getString("RegularPriceFormatted"));
					if (purchaseItemJSONObject.has("PurchasedPriceFormatted"))
						receiptItem.setBrand2(purchaseItemJSONObject.getString("PurchasedPriceFormatted"));
					if (purchaseItemJSONObject.has("AmountSavedFormatted"))
						receiptItem.setCategory2(purchaseItemJSONObject.getString("AmountSavedFormatted"));
					if (purchaseItemJSONObject.has("AmountSaved"))
						receiptItem.setTotalPrice(purchaseItemJSONObject.getDouble("AmountSaved"));

					// An item without CategoryName is built but stored nowhere, so it does not
					// appear on the receipt.
					if (purchaseItemJSONObject.has("CategoryName")) {
						String categoryName = purchaseItemJSONObject.getString("CategoryName");

						// For example, items in categories Dairy, Bakery and Dairy give two keys,
						// Bakery and Dairy, with Dairy's list holding two items.
						String equalKey = findEqualKey(multimap, categoryName);

						if (equalKey == null) {
							multimap.put(categoryName, new ArrayList<ReceiptItem>());
						} else {
							categoryName = equalKey;
						}
						items = multimap.get(categoryName);
						// CategoryId is read without a has() check, so an item that has
						// CategoryName but no CategoryId throws JSONException and stops the whole
						// fill.
						receiptItem.setCategoryId(purchaseItemJSONObject.getLong("CategoryId"));
						items.add(receiptItem);
					}

				}

			}
			// Runs for every non-null receiptObject, so an existing discounts value on the receipt
			// is always replaced.
			receipt.setDiscounts(multimap);

		} else {
			receipt = null;
		}
		return receipt;

	}

}
