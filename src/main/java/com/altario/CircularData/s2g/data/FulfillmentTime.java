package com.altario.CircularData.s2g.data;

import com.altario.util.DateFormatUtils;

import java.io.Serializable;
import java.text.DateFormat;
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

    /** The slot as the time list and button show it, e.g. "9:00 AM - 11:00 AM". */
    @Override
    public String toString() {
        return DateFormatUtils.formatTime(startTime, DateFormat.SHORT) + " - " + DateFormatUtils.formatTime(endTime, DateFormat.SHORT);
    }
}
