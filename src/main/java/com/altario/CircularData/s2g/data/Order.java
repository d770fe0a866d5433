/*
 * Holds a placed order as plain properties, with Lombok generating a getter and setter for each
 * field; amounts such as shipping fee, tax and total are kept as strings, not numbers.
 */
package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/** A placed order. */
@Getter
@Setter
public class Order implements Serializable {
    private String orderId;
    private String status;
    private boolean cancelled;
    private Date orderDate;
    private String customerName;
    private String deliveryAddress;
    private String fulfillmentType;
    private String paymentMethod;
    private String storeId;
    private String shippingFee;
    private String tax;
    private String total;
    private String trackingNumber;
    private HashMap pricing;
    private ArrayList<Product> products;

    /** The ordered products, one line each. */
    public ArrayList<Product> getLines() {
        // Returns the same list as getProducts, so both names see one list.
        return products;
    }
}
