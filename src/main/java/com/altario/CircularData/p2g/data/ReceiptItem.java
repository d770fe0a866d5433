package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A purchased line of a receipt; added to the shopping list as a customer-defined item. */
@Getter
@Setter
public class ReceiptItem extends CircularItem implements Serializable {
    private String name2;
    private String brand2;
    private String category2;
    private String sku2;
    private double unitPrice;
    private double totalPrice;
    private double purchasedPrice;

    public void setQuantity(double purchasedPrice) {
        this.purchasedPrice = purchasedPrice;
    }
}
