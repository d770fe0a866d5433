package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A payment method offered at checkout, under the names the checkout screens use: amountCents is
 * the method's id, cardType its name, lastFour its display name, expiration its message, nickname
 * its image, expYear/expMonth the maximum/minimum entry length, saved/expired/verified whether it
 * needs an amount/a card number/numeric entry, defaultCard the primary option. The entered amount
 * is kept in billingZip and the entered card number in cardholderName.
 */
@Getter
@Setter
public class Payment implements Serializable {
    private int amountCents;
    private String cardType;
    private String lastFour;
    private String expiration;
    private String nickname;
    private String amount;
    private String cardNumber;
    private int expYear;
    private int expMonth;
    private Boolean saved = false;
    private Boolean expired = false;
    private Boolean verified = false;
    private Boolean defaultCard = false;
    private Boolean allowMultiple = false;
    private Boolean approved = false;
    private boolean vendor;
    private String returnUrl;
    private String cancelUrl;
    private String billingZip;
    private String cardholderName;
    private String brand;
    private String token;

    /** Vendor payments open the vendor's page instead of being picked in the list. */
    public boolean isSelectable() {
        return !vendor;
    }
}
