package com.altario.p2g.business;

import android.net.Uri;

import com.altario.CircularData.p2g.data.MwgService;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.logging.Logger;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;
import com.altario.util.DataUtils;

import java.util.Iterator;
import java.util.Locale;

/**
 * Completion handler for fetchStoreDetails. A first result is stored and selected. If it is closed
 * but offers pickup, its sister store is fetched with the same delegate, which then receives the
 * sister store instead.
 */
class StoreManager$4
	implements WSCompletionHandler
{

	final StoreManager manager;
	final StoreDetailsDelegate delegate;
	final boolean sister;

	@Override
	public void onComplete(Object obj, ErrorMessage errormessage)
	{
		String s;
		Iterator iterator;
		if(errormessage == null)
		{
			Store store = (Store)obj;
			ApplicationDatabaseAdapter.getInstance().insertStore(store);
			if(!sister)
			{
				StoreManager.getInstance().selectStore(store);
				if(!store.getOpen() && store.getPickupAvailable())
				{
					// Looks up the sister store before reporting back
					iterator = store.getDepartments().iterator();
					do
					{
						if(!iterator.hasNext())
							break;
						MwgService mwgservice = (MwgService)iterator.next();
						if(mwgservice.getName().equalsIgnoreCase("S2GSisterStore"))
						{
							if(!DataUtils.isBlank(manager.preferences.getString("StoreId", "")))
								manager.selectedStore = store;
							manager.sisterLookup = true;
							String s1 = Uri.parse(mwgservice.getUri()).getQueryParameter("strid");
							manager.fetchStoreDetails(StoreManager.getInstance().stripFirstToken(s1), delegate);
							return;
						}
					} while(true);
				}
				delegate.onStoreDetailsLoaded(store);
			} else
			{
				// Reset before reporting, so the next fetch is treated as a normal lookup again.
				manager.sisterLookup = false;
				delegate.onStoreDetailsLoaded(store);
			}
		} else
		{
			if(errormessage.getCode() == 400)
				s = String.format(Locale.getDefault(), "%d Bad request", new Object[] {
					Integer.valueOf(errormessage.getCode())
				});
			else
			if(errormessage.getCode() == -1)
				s = String.format(Locale.getDefault(), "%d Unexpected response code", new Object[] {
					Integer.valueOf(errormessage.getCode())
				});
			else
				s = String.format(Locale.getDefault(), "%d Bad request", new Object[] {
					Integer.valueOf(errormessage.getCode())
				});
			Logger.getInstance().logError(s);
			delegate.onStoreDetailsFailed();
			// Also reset on failure, so a failed sister fetch does not mark the next fetch as a
			// sister lookup.
			manager.sisterLookup = false;
		}
	}

	StoreManager$4(StoreManager storemanager, StoreDetailsDelegate storedetailsdelegate)
	{
		manager = storemanager;
		delegate = storedetailsdelegate;
		sister = storemanager.sisterLookup;
	}
}
