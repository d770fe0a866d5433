package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/** A saved shopping list of the online store. */
@Getter
@Setter
public class MyList implements Serializable {
    private String title;
    private String listName;
    private HashMap items;
}
