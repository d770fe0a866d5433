package com.altario.s2g.business.callbacks;

import com.altario.CircularData.s2g.data.ErrorMessage;

/**
 * Delegate interface implemented by S2G classes interested in receiving orders/GET response
 * notifications
 */
public interface OrdersGETDelegate
{
    /**
     * Called when the orders GET request completes successfully.
     */
    public void onOrdersComplete();

    /**
     * Called when the orders GET request fails.
     */
    public void onOrdersError(ErrorMessage errorMessage);
}
