package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** Payment options of a checkout: the stored methods, the payment kinds, the policy and a promo code. */
@Getter
@Setter
public class PaymentMethods implements Serializable {
    private ArrayList methods;
    private ArrayList payments;
    private String paymentPolicyHtml;
    private PromoCode promoCode;
}
