package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** Points of a reward expiring on a date. */
@Getter
@Setter
public class PointValue implements Serializable {
    private Double amount;
    private Date date;
    private int count;
}
