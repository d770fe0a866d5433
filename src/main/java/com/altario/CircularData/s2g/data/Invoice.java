package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** An invoice or one of its lines: its name (number) and value (status), with sub-lines. */
@Getter
@Setter
public class Invoice implements Serializable {
    private String number;
    private String status;
    private ArrayList lines;

    /** The line's name, as the order summary shows it. */
    public String getLabel() {
        return number;
    }

    /** The line's value, as the order summary shows it. */
    public String getValue() {
        return status;
    }

    /** The lines of an invoice line, if it has any. */
    public ArrayList getSubItems() {
        return lines;
    }
}
