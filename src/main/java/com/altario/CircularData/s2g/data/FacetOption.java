package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** An option of a facet: its name and the query value that selects it. */
@Getter
@Setter
public class FacetOption implements Serializable {
    private String name;
    private String value;

    public FacetOption(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
