package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A sort order of a product listing and the query part that applies it. */
@Getter
@Setter
public class SortLink implements Serializable {
    private String name;
    private String sortQueryPart;

    public String getValue() {
        return sortQueryPart;
    }
}
