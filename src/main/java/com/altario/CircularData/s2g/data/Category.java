package com.altario.CircularData.s2g.data;

/**
 * A shopping category: the circular's category (id, name, count of products) with the link of its
 * content; the rel ("Subcategories" or "Products") is read as imageUrl and the uri as description.
 */
public class Category extends com.altario.CircularData.p2g.data.Category {
    private String rel;
    private String uri;
    private int secondaryTotalRecords;

    public int getProductCount() {
        return getCount();
    }

    public void setProductCount(int productCount) {
        setCount(productCount);
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getImageUrl() {
        return rel;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /** The ad-landing product count of a listing. */
    public void setSecondaryTotalRecords(int secondaryTotalRecords) {
        this.secondaryTotalRecords = secondaryTotalRecords;
    }

    public int getSortOrder() {
        return secondaryTotalRecords;
    }

    public String getDescription() {
        return uri;
    }
}
