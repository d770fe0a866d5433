package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A named run date of a circular. */
@Getter
@Setter
public class RunDate implements Serializable {
    private String name;
    private Date date;
}
