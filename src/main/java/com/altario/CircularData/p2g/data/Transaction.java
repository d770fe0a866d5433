/*
 * Serializable value for one points transaction, holding its id, description and date with Lombok
 * accessors.
 */
package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A points transaction of a reward. */
@Getter
@Setter
public class Transaction implements Serializable {
    private String transactionId;
    private String description;
    private Date date;
}
