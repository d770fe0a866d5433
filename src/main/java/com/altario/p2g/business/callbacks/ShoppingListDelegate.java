/*
 * Callback pair: list loaded with no data, or an error with an ErrorMessage.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.s2g.data.ErrorMessage;

public interface ShoppingListDelegate {

    void onListLoaded();

    void onError(ErrorMessage errorMessage);

}
