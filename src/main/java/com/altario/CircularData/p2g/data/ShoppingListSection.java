package com.altario.CircularData.p2g.data;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A titled group of shopping list items, with how many of them are checked off. */
@Getter
@Setter
public class ShoppingListSection {
    private String title;
    private int order;
    private List items;
    private int checkedCount;

    public void incrementCheckedCount() {
        checkedCount++;
    }

    public void decrementCheckedCount() {
        checkedCount--;
    }
}
