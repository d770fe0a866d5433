package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A shopping list as the server sends it. */
@Getter
@Setter
public class ShoppingList implements Serializable {
    private List items;
}
