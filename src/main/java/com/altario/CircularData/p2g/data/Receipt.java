/*
 * Serializable value object for one receipt. Lombok generates a getter and setter for each field,
 * and no method here checks or derives any value.
 */
package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A purchase receipt with its discounted items grouped by category and its taxes. */
@Getter
@Setter
public class Receipt implements Serializable {
    private String transactionId;
    private String barcode;
    private String storeId;
    private String storeName;
    private String address;
    private String phone;
    private String cashier;
    private String paymentType;
    private Date purchaseDate;
    private double total;
    private String approvedSavings;
    /**
     * Tax names and amounts both stay as text, and nothing here parses them into numbers.
     */
    private Map<String, String> taxes;
    private Map<String, List<ReceiptItem>> discounts;
}
