package com.altario.util.collections;

import com.altario.CircularData.p2g.data.ShoppingListSection;

import java.util.Comparator;
import java.util.List;

/**
 * Orders sections by title: titles in firstOrder come first in that list's order, titles in
 * lastOrder come last, and all others sort alphabetically between them.
 */
public class CategoryComparator implements Comparator {
    private List firstOrder;
    private List lastOrder;


    /**
     * The lists are kept by reference, so later changes to them change the ordering.
     */
    public CategoryComparator(List firstOrder, List lastOrder) {
        this.firstOrder = firstOrder;
        this.lastOrder = lastOrder;
    }


    private int sign(int value) {
        return value<0 ? -1 : value>0 ? 1 : 0;
    }


    private int groupRank(String name) {
        // Membership in lastOrder takes precedence over membership in firstOrder
        return lastOrder.contains(name) ? 2 : (firstOrder.contains(name) ? -2 : 0);
    }


    private int compareByIndex(List order, String name1, String name2) {
        // Order by position in the list; the result is -1, 0 or 1
        return Integer.signum(order.indexOf(name1) - order.indexOf(name2));
    }


    private boolean bothInList(List order, String name1, String name2) {
        return order.indexOf(name1)!=-1 && order.indexOf(name2)!=-1;
    }


    /**
     * Mixed example: title1 in firstOrder, title2 in neither, title1 alphabetically after title2
     * gives 1 + (-2) - 0 = -1, so group rank outweighs alphabetical order.
     */
    public int compareSections(ShoppingListSection section1, ShoppingListSection section2) {
        String name1 = section1.getTitle();
        String name2 = section2.getTitle();

        if (bothInList(firstOrder, name1, name2)) {
            // The first tier of comparison; order by the firstOrder order
            return compareByIndex(firstOrder, name1, name2);
        }
        else if (bothInList(lastOrder, name1, name2)) {
            // The second tier of comparison; order by the lastOrder order
            return compareByIndex(lastOrder, section1.getTitle(), section2.getTitle());
        }
        else {
            // The third tier of comparison; alphanumerically, then order the firstOrder before any others
            // and the lastOrder behind any others
            return sign(section1.getTitle().compareTo(section2.getTitle())) + groupRank(section1.getTitle()) - groupRank(section2.getTitle());
        }
    }


    @Override
    public int compare(Object obj1, Object obj2) {
        return compareSections((ShoppingListSection)obj1, (ShoppingListSection)obj2);
    }

}
