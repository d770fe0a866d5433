package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/** The state of a checkout: its items, totals, payment token and links. */
@Getter
@Setter
public class Checkout implements Serializable {
    private ArrayList items;
    private HashMap totals;
    private HashMap links;
    private String paymentToken;
}
