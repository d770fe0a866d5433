package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Totals of a cart: the total price (shown as the subtotal on the cart button) and the item count. */
@Setter
public class CartSummary implements Serializable {
    private String totalPrice;
    @Getter
    private String totalQuantity;

    public String getTotal() {
        return totalPrice;
    }

    public String getSubtotal() {
        return totalPrice;
    }
}
