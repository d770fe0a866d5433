package com.altario.p2g.business;

import com.altario.CircularData.p2g.data.Store;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;

/**
 * Sister-store delegate used by fetchSisterStore. A failed lookup is ignored and leaves stored
 * data as it is.
 */
class StoreManager$6
	implements StoreDetailsDelegate
{

	final StoreManager manager;

	@Override
	public void onStoreDetailsFailed()
	{
	}

	@Override
	public void onStoreDetailsLoaded(Store store)
	{
		StoreManager.getInstance().updateStore(store);
	}

	StoreManager$6(StoreManager storemanager)
	{
		manager = storemanager;
	}
}
