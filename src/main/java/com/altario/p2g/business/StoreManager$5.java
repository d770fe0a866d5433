package com.altario.p2g.business;

import com.altario.CircularData.p2g.data.Store;
import com.altario.access.persistence.ApplicationDatabaseAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * First removes stored stores missing from the new results, except the one whose street matches
 * PseudoStoreId. Then it inserts or updates each result, keyed by its city value.
 */
class StoreManager$5 extends Thread
{

	final StoreManager manager;
	final List stores;

	@Override
	public void run()
	{
		Iterator iterator = manager.getStoredStores().iterator();
		Store store;
		do
		{
			if(!iterator.hasNext())
				break;
			store = (Store)iterator.next();
			if(!stores.contains(store) && !store.getStreet().equals(manager.preferences.getString("PseudoStoreId", "")))
			{
				ApplicationDatabaseAdapter.getInstance().deleteStore(store);
				continue;
			}
			// The selected store is kept but no longer has a distance
			if(!stores.contains(store) && store.getStreet().equals(manager.preferences.getString("PseudoStoreId", "")))
			{
				store.setDistance(-1D);
				ApplicationDatabaseAdapter.getInstance().updateDistance(store);
			}
		} while(true);
		Iterator iterator1 = stores.iterator();
		do
		{
			if(!iterator1.hasNext())
				break;
			Store store1 = (Store)iterator1.next();
			// Stops writing once a newer search has flagged this sync as running.
			if(manager.syncRunning)
				break;
			if(ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(store1.getCity()) != null)
				ApplicationDatabaseAdapter.getInstance().updateStore(store1);
			else
				ApplicationDatabaseAdapter.getInstance().insertStore(store1);
		} while(true);
	}

	StoreManager$5(StoreManager storemanager, List list)
	{
		manager = storemanager;
		stores = list;
	}
}
