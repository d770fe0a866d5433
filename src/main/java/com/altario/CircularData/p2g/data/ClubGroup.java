/*
 * Group record with an id, club id, sort order, count, name, code and an untyped list of elements.
 * Fields are set one by one, and only id, code and elements can be read back here.
 */
package com.altario.CircularData.p2g.data;

import java.util.List;

public class ClubGroup {

    /**
     * Raw List, so the element type is not checked.
     */
    private List elements;
    private int id;
    private int clubId;
    private int sortOrder;
    private int count;
    private String name;
    private String code;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setElements(List elements) {
        this.elements = elements;
    }

    public String getCode() {
        return code;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List getElements() {
        return elements;
    }

    public void setClubId(int clubId) {
        this.clubId = clubId;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
