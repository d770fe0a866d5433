package com.altario.CircularData.s2g.data;

import java.util.ArrayList;

/** A product listing facet: the search facet whose label is the facet name, with its options. */
public class Facet extends com.altario.CircularData.p2g.data.Facet {
    private ArrayList values;

    public String getName() {
        return getLabel();
    }

    public void setName(String name) {
        setLabel(name);
    }

    public ArrayList getValues() {
        return values;
    }

    public void setValues(ArrayList values) {
        this.values = values;
    }
}
