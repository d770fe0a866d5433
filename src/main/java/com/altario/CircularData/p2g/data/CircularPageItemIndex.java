/*
 * Pairs a page id with an untyped List of that page's items; nothing checks the element types.
 */
package com.altario.CircularData.p2g.data;

import java.util.List;

public class CircularPageItemIndex {
    private String pageId;
    private List items;

    public List getItems() {
        return this.items;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public String getPageId() {
        return this.pageId;
    }
}
