package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A time slot of a fulfillment date. */
@Getter
@Setter
public class FulfillmentTime implements Serializable {
    private String label;
    private Date startTime;
    private Date endTime;
    private Date cutoffTime;
    private long timestamp;
}
