package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Links of a payment: the uri a payment vendor page is opened at. */
@Getter
@Setter
public class PaymentLinks implements Serializable {
    private String paymentUri;

    public String getUrl() {
        return paymentUri;
    }
}
