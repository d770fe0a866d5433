/*
 * Serializable category record of id, name and count. toString returns the name alone, so anything
 * printing a category shows just its name, and one built with the empty constructor prints null.
 */
package com.altario.CircularData.p2g.data;

import java.io.Serializable;

public class Category implements Serializable {
    private int count;
    private long id;
    private String name;

    public Category() {
    }

    public Category(long id, String name, int count){
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public long getId() {
        return id;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
