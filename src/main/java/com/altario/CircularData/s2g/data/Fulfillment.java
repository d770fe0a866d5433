package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** A fulfillment kind (pickup, delivery) with its dates and district options. */
@Getter
@Setter
public class Fulfillment implements Serializable {
    private String type;
    private ArrayList<DistrictOption> dates;
    private ArrayList deliveryOptions;
}
