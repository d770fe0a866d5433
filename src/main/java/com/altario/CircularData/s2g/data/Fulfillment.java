package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** A fulfillment kind (pickup, delivery) with its district options, each with its dates link. */
@Getter
@Setter
public class Fulfillment implements Serializable {
    private String type;
    private ArrayList<DistrictOption> dates;

    /** The district options under the name the store details read them by: none means no delivery to the zip asked about. */
    public ArrayList<DistrictOption> getDeliveryOptions() {
        return dates;
    }
}
