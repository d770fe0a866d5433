/*
 * Orders shopping list items for sorting. Items with the same source compare by name alone, while
 * items from different sources compare first by where their sorting type sits in the supplied
 * sortOrder list, then by name.
 */
package com.altario.util.collections;

import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.p2g.data.enums.SortingTypeBySourceEnum;

import java.util.Comparator;
import java.util.List;

public class ShoppingListItemsComparator implements Comparator {
    private List sortOrder;


    public ShoppingListItemsComparator(List sortOrder) {
        this.sortOrder = sortOrder;
    }


    private int sign(int value) {
        return value<0 ? -1 : value>0 ? 1 : 0;
    }


    /**
     * A value missing from order gets index -1, so it sorts before every listed value; for
     * example, indices -1 and 2 give -1.
     */
    private int compareByIndex(List order, SortingTypeBySourceEnum value1, SortingTypeBySourceEnum value2) {
        // Order by position in the list; the result is -1, 0 or 1
        return sign(order.indexOf(value1) - order.indexOf(value2));
    }


    private boolean sameCategory(ShoppingListItem item1, ShoppingListItem item2) {
        return item1.getSource().equals(item2.getSource());
    }


    public int compareItems(ShoppingListItem item1, ShoppingListItem item2) {
        String name1 = item1.getName();
        String name2 = item2.getName();

        if (sameCategory(item1, item2)) {
            return sign(name1.compareTo(name2));
        }
        else {
            // Different sources; order by the sorting type's position in sortOrder, then by name
            int byType = compareByIndex(sortOrder, item1.getSortingType(), item2.getSortingType());
            // Falls back to the name when both sorting types sit at the same position, which
            // includes both being absent from sortOrder.
            return byType != 0 ? byType : sign(name1.compareTo(name2));
        }
    }


    @Override
    public int compare(Object obj1, Object obj2) {
        return compareItems((ShoppingListItem)obj1, (ShoppingListItem)obj2);
    }

}
