/*
 * Has one method, onRefresh, taking no arguments and returning nothing.
 */
package com.altario.p2g.business.callbacks;

public interface ShoppingListDeleteAllDelegate {

    void onRefresh();
}
