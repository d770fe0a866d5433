/*
 * One cell of a fulfillment calendar: a date with flags for whether it can be chosen, is closed or
 * is today, and which month it falls in relative to the month shown.
 */
package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A day of the fulfillment calendar. */
@Getter
@Setter
public class FulfillmentDate implements Serializable {
    private Date date;
    private String label;
    private boolean available;
    private boolean closed;
    private boolean today;
    private boolean currentMonth;
    private boolean previousMonth;
    private boolean nextMonth;

    public FulfillmentDate() {
    }

    public FulfillmentDate(Date date) {
        this.date = date;
    }
}
