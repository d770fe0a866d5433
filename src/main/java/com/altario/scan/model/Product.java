/*
 * Holds one product record read from JSON by Gson. Each field carries the capitalized JSON key it
 * maps to, and @Expose keeps the field when Gson is built to include only exposed fields. The
 * getters return the values as parsed, with price and size left as text, so any number handling
 * falls to callers.
 */
package com.altario.scan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Product {
    @SerializedName("Links")
    @Expose
    private List links = new ArrayList();
    @SerializedName("Description")
    @Expose
    private String description;
    @SerializedName("ProductId")
    @Expose
    private String productId;
    @SerializedName("ProductName")
    @Expose
    private String productName;
    @SerializedName("ImageLinks")
    @Expose
    private List<ImageLink> imageLinks = new ArrayList<ImageLink>();
    @SerializedName("SearchedSKU")
    @Expose
    private String searchedSku;
    @SerializedName("Brand")
    @Expose
    private String brand;
    @SerializedName("Size")
    @Expose
    private String size;
    @SerializedName("Price")
    @Expose
    private String price;
    @SerializedName("SKU")
    @Expose
    private String sku;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getBrand() {
        return brand;
    }

    public String getSize() {
        return size;
    }

    public String getPrice() {
        return price;
    }
    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return description;
    }

    public String getSearchedSku() {
        return searchedSku;
    }

    public List<ImageLink> getImageLinks() {
        return imageLinks;
    }
}
