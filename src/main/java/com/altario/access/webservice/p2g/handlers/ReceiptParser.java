/*
 * Builds summary Receipt objects from the Receipts array of a JSON response, one per entry in
 * order, and separately reads a SavingsFormatted string from a response object. The two methods
 * are independent and keep no state.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.Receipt;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptParser {
	/**
	 * Returns null for a null object or a missing Receipts key, and an empty list for an empty
	 * array.
	 */
	public List<Receipt> parseReceipts(JSONObject object) throws JSONException {

		if (object != null) {
			List<Receipt> receipts = new ArrayList<Receipt>();

			if (!object.has("Receipts"))
				return null;
			JSONArray jsonArray = object.getJSONArray("Receipts");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject receiptJSON = jsonArray.getJSONObject(i);
				Receipt receipt = new Receipt();

				if (receiptJSON.has("Id"))
					receipt.setStoreId(receiptJSON.getString("Id"));
				if (receiptJSON.has("TotalAmountFormatted"))
					receipt.setTransactionId(receiptJSON.getString("TotalAmountFormatted"));
				if (receiptJSON.has("ItemCount"))
					receipt.setStoreName(receiptJSON.getString("ItemCount"));

				if (receiptJSON.has("TotalSavingsAmountFormatted"))
					receipt.setBarcode(receiptJSON.getString("TotalSavingsAmountFormatted"));

				if (receiptJSON.has("TotalSavingsAmount"))
					receipt.setTotal(receiptJSON.getDouble("TotalSavingsAmount"));

				if (receiptJSON.has("PurchaseDate")) {
					// Unlike ReceiptDetailsParser, this pattern ends in Z, so the date string is
					// expected to carry a zone offset.
					receipt.setPurchaseDate(DateFormatUtils.parseDate(receiptJSON.getString("PurchaseDate"),
							"yyyy-MM-dd'T'HH:mm:ssZ"));
				}

				if (receiptJSON.has("Links")) {
					JSONArray linksJSONArray = receiptJSON.getJSONArray("Links");
					// The first link's Uri is always stored with setPhone, whatever its Rel is. An
					// empty Links array makes get(0) throw a JSONException.
					receipt.setPhone(((JSONObject) linksJSONArray.get(0)).getString("Uri"));
					for (int linkCount = 0; linkCount < linksJSONArray.length(); linkCount++) {
						JSONObject linksJSON = linksJSONArray.getJSONObject(linkCount);
						if (linksJSON.has("Rel")) {
							String type = linksJSON.getString("Rel");
							// If several links have this Rel, the last one's Uri wins.
							if (type.equals("receipt.email.request"))
								receipt.setAddress(linksJSON.getString("Uri"));
						}
					}
				}
				receipts.add(receipt);
			}
			return receipts;
		}
		return null;
	}

	/**
	 * Unlike parseReceipts, this method does not check for a null object first.
	 */
	public String getSavingsFormatted(JSONObject object) throws JSONException {
		if (object.has("SavingsFormatted"))
			return object.getString("SavingsFormatted");
		else
			return null;
	}

}
