package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** An invoice or one of its lines: label and value, with sub-lines. */
@Getter
@Setter
public class Invoice implements Serializable {
    private String number;
    private String status;
    private String label;
    private String value;
    private ArrayList lines;

    /** The lines of an invoice line, if it has any. */
    public ArrayList getSubItems() {
        return lines;
    }
}
