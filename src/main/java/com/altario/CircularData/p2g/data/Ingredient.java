package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** An ingredient line of a recipe: the id is its product sku, the amount its quantity. */
@Setter
public class Ingredient implements Serializable {
    private String id;
    private String amount;
    @Getter
    private String unit;
    @Getter
    private String name;
    @Getter
    private boolean optional;
    private int order;

    /** The trailing-colon rows: section headers of the list, skipped when adding all. */
    public boolean isHeader() {
        return optional;
    }

    public String getSku() {
        return id;
    }

    public String getQuantity() {
        return amount;
    }

    @Override
    public String toString() {
        return name;
    }
}
