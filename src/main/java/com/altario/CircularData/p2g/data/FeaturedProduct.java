package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A product added from the shopping app (item type 5); stored in SL_PRODUCTS with its prices. */
@Getter
@Setter
public class FeaturedProduct extends ProductItem implements Serializable {
    private String price;
    private String unitPrice;
    private String regularPrice;
    private String size;
    private String sizeText;
}
