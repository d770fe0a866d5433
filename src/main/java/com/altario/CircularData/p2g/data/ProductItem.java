package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A product on the shopping list or in a listing. unitCount is the amount, packageCount the sync
 * state (dirty bit) of the row.
 */
@Getter
@Setter
public class ProductItem extends ShoppingListItem implements Serializable {
    private int unitCount;
    private int packageCount;
    private long updatedTime;
    private long productId;
    private String productSku;
    private String brand;
    private String imageUrl;
    private String smallImageUrl;
    private String largeImageUrl;
    private String category;
    private long categoryId;
    private String categoryName;
    private String description;
    private String upc;
    private Date expirationDate;
    private Date fallbackEndDate;
    private String endDateString;
    private String promotion;
    private String sourceUrl;
    private String notes;
    private String listItemId;
    private long itemId;
    private int itemCount;
    private Integer status = 0;
    private String externalId;
    private String sortKey;
    private long sectionId;
    private int list_position;

    public void setProductSku(long productSku) {
        this.productSku = String.valueOf(productSku);
    }

    public void setProductSku(String productSku) {
        this.productSku = productSku;
    }
}
