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
    private String promotion;
    private String sourceUrl;
    private String notes;
    private long itemId;
    private String sortKey;
    private long sectionId;
    private int list_position;

    /** The list parser and the quantity handler name the server's list-item id (kept in upc) listItemId. */
    public String getListItemId() {
        return upc;
    }

    public void setListItemId(String listItemId) {
        this.upc = listItemId;
    }

    /** The receipt manager names the server's list-item id the external id. */
    public String getExternalId() {
        return upc;
    }

    /** The recipe and receipt managers name the amount itemCount and the sync state status. */
    public int getItemCount() {
        return unitCount;
    }

    public void setItemCount(int itemCount) {
        this.unitCount = itemCount;
    }

    public Integer getStatus() {
        return packageCount;
    }

    public void setStatus(Integer status) {
        this.packageCount = status;
    }

    public void setProductSku(long productSku) {
        this.productSku = String.valueOf(productSku);
    }

    public void setProductSku(String productSku) {
        this.productSku = productSku;
    }

    /** Server and local rows of one list item meet on the server's list-item id (upc / id_pig). */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ProductItem && upc != null && upc.equals(((ProductItem) o).upc);
    }

    @Override
    public int hashCode() {
        return upc != null ? upc.hashCode() : System.identityHashCode(this);
    }
}
