package com.altario.CircularData.p2g.data;


import lombok.Getter;
import lombok.Setter;

/** Id and name of one of the user's shopping lists. */
@Getter
@Setter
public class ShoppingListData {
    private String listId;
    private String listName;
}
