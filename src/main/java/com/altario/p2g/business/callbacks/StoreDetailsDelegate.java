/*
 * Reports a store details load, passing the loaded Store on success.
 */
package com.altario.p2g.business.callbacks;

import com.altario.CircularData.p2g.data.Store;

public interface StoreDetailsDelegate {

    void onStoreDetailsLoaded(Store store);

    void onStoreDetailsFailed();
}
