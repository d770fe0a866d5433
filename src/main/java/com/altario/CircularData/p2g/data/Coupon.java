/*
 * Coupon built on ShoppingListItem with its own descriptive fields, quantity limits, and a second
 * id and code. Equality and hashing use only the inherited sku. Two coupons with the same sku
 * therefore count as one in sets and as map keys, whatever their other fields.
 */
package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Coupon extends ShoppingListItem implements Serializable {

    private String id2;
    private String description;
    private String details;
    private String terms;
    private String brand;
    private String category;
    private String imageUrl;
    private String offerText;
    private Date expirationDate;
    private String code2;
    private String productId;
    private int minQuantity;
    private int maxQuantity;

    public String getCode2() {
        return code2;
    }

    public void setMinQuantity(int minQuantity) {
        this.minQuantity = minQuantity;
    }

    public void setCode2(String code2) {
        this.code2 = code2;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getId2() {
        return id2;
    }

    public void setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    /**
     * Stores into id2, which getId2 returns.
     */
    public void setId(String id2) {
        this.id2 = id2;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Equal to another Coupon only when their sku values match. The same object is equal to itself
     * even with a null sku, but a coupon with a null sku throws NullPointerException when compared
     * with a different Coupon.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == null) { return false; }
      if (obj == this) { return true; }
      return  obj instanceof Coupon && this.sku.equals(((Coupon)obj).getSku());
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setOfferText(String offerText) {
        this.offerText = offerText;
    }

    public String getOfferText() {
        return offerText;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getTerms() {
        return terms;
    }

    /**
     * Built from sku alone so it agrees with equals. A null sku still gives a fixed hash, 17 * 37
     * = 629, rather than throwing.
     */
    @Override
    public int hashCode() {
        return  new HashCodeBuilder()
                .append(this.sku)
                .toHashCode();
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public String getProductId() {
        return productId;
    }
}
