/*
 * Serializable page record with an id, page number, width, height, URL and name, each set through
 * its setter, plus a zoom factor.
 */
package com.altario.CircularData.p2g.data;

import java.io.Serializable;

public class CircularPage implements Serializable {
    private long id;
    private int pageNumber;
    private int width;
    private int height;
    private String url;
    private String name;

    /**
     * Starts at 1, and this class has no setter for it.
     */
    private float zoom = 1f;

    public long getId() {
        return id;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public float getZoom() {
        return zoom;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
