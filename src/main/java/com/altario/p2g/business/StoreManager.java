/*
 * Runs store searches against each configured service name, collects the replies, and copies the
 * results into the local store database on a background thread. Each search resets the reply
 * counter, clears the in-memory results and the stored stores (except the current one), and sends
 * one request per service. handleResponse sends each reply to handleStores or handleError. Those
 * two advance serviceIndex until the last expected reply, and then startSync runs a
 * StoreSyncThread over a copy of the merged list. The syncRunning flag and the syncThread
 * reference let an older sync stop writing once a newer search or sync takes over. Selecting a
 * closed store that offers pickup also fetches its sister store, whose details are written into
 * the selected store and into matching results.
 */
package com.altario.p2g.business;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.MwgService;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.p2g.apis.WSManagerStoreApi;
import com.altario.logging.Logger;
import com.altario.logging.LoggerUtils;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;
import com.altario.p2g.business.callbacks.StoresRetrieveDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreManager
{
	/**
	 * Created lazily by getInstance on first use and shared by every caller afterwards.
	 */
	private static StoreManager instance = null;

	private Class delegateClass;

	/**
	 * Package-visible so StoreDetailsHandler can set it directly during a sister-store lookup;
	 * updateStore requires it to be non-null.
	 */
	Store selectedStore;

	private String searchTerm;

	private Bundle extras;

	/**
	 * True when a search started while the previous sync thread was still alive, until the next
	 * sync starts. A sync thread reads it before each write and stops once it is true.
	 */
	volatile boolean syncRunning;

	/**
	 * Holds the "StoreId" and "PseudoStoreId" keys written by selectStore and read by the
	 * constructor, StoreDetailsHandler and the sync thread.
	 */
	final SharedPreferences preferences = DataUtils.getAppPreferences();

	/**
	 * Sent with every search request; a blank value is refilled from the app setting by getRadius.
	 */
	private String radius;

	private Store currentStore;

	/**
	 * Counts replies for the current search, not which service replied. With two services, the
	 * first reply moves it from 0 to 1 and the second, arriving at 1 == length - 1, resets it to 0
	 * and triggers the sync.
	 */
	private int serviceIndex;

	private String[] serviceNames;

	/**
	 * StoreDetailsHandler copies this flag when it is constructed, so it must be set before
	 * fetchStoreDetails is called.
	 */
	boolean sisterLookup;

	/**
	 * Grows with each reply of the current search and is emptied by clearStores when the next
	 * search begins.
	 */
	private List storeResults = new ArrayList();

	/**
	 * Volatile so a running StoreSyncThread sees at once that a newer thread has replaced it.
	 */
	private volatile Thread syncThread;

	private List mergedResults = new ArrayList();

	public static StoreManager getInstance()
	{
		if(instance == null)
			instance = new StoreManager();
		return instance;
	}

	private StoreManager()
	{
		String storeId;
		// Every store search is sent once per service name
		if(ConfigurationManager.getInstance().getAppSetting("DisableS2G").equalsIgnoreCase(String.valueOf(Boolean.FALSE)))
			serviceNames = new String[] { "Shop2Gro", "Uma" };
		else
			serviceNames = new String[] { "Uma" };
		// The saved "StoreRadius" preference overrides the config value only when a config value
		// exists; with a blank config setting the radius is "20" whatever the preference holds.
		if(!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("StoreLocatorRadius")))
		{
			if(DataUtils.isBlank(preferences.getString("StoreRadius", "")))
				radius = ConfigurationManager.getInstance().getAppSetting("StoreLocatorRadius");
			else
				radius = preferences.getString("StoreRadius", "");
		} else
		{
			radius = "20";
		}
		// Restores the last selected store from the database using the id that selectStore saved;
		// with no saved id, currentStore stays null.
		storeId = preferences.getString("StoreId", "");
		if(!DataUtils.isBlank(storeId))
			currentStore = ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(storeId);
	}

	/**
	 * A 404 means one service had no stores, so the index moves on to wait for the next reply; a last
	 * 404 ends the search with the stores found so far, or is reported when there are none. Any other code resets the index and is reported at once; -1
	 * is logged as no connection.
	 */
	private void handleError(int i, final StoresRetrieveDelegate delegate)
	{
		String s = "";
		if(i == 404)
		{
			s = String.format("%d No content", new Object[] {
				Integer.valueOf(i)
			});
			Logger.getInstance().logError(s);
			if(serviceIndex < serviceNames.length - 1)
			{
				serviceIndex++;
			} else
			if(!storeResults.isEmpty())
			{
				// At this point serviceIndex equals length - 1, so handleStores takes its
				// last-reply branch and runs the reset, merge and sync with the stores already
				// collected.
				handleStores(new ArrayList(), delegate);
			} else
			{
				serviceIndex = 0;
				delegate.onStoresCountLoaded(i);
			}
		} else
		{
			if(i == 400)
				s = String.format(Locale.getDefault(), "%d Bad request", new Object[] {
					Integer.valueOf(i)
				});
			else
			if(i == -1)
				s = "No Internet connection";
			else
				s = String.format(Locale.getDefault(), "%d Unexpected response code", new Object[] {
					Integer.valueOf(i)
				});
			Logger.getInstance().logError(s);
			serviceIndex = 0;
			delegate.onStoresCountLoaded(i);
		}
	}

	private void fetchSisterStore(MwgService mwgservice)
	{
		// The sister store's id comes from the "strid" query parameter of the service URI.
		String s = Uri.parse(mwgservice.getUri()).getQueryParameter("strid");
		if(ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(s) == null)
		{
			// The flag is set first because the handler created inside fetchStoreDetails snapshots
			// it. The id is passed with its first four-character alphanumeric run removed.
			getInstance().setSisterLookup(true);
			getInstance().fetchStoreDetails(getInstance().stripFirstToken(s), new SisterStoreUpdater(this));
		} else
		{
			// A sister store already in the database is applied directly, with no network request.
			getInstance().updateStore(ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(s));
		}
	}

	/**
	 * A null error means success, and the payload is treated as a List of stores.
	 */
	private void handleResponse(Object obj, ErrorMessage errormessage, StoresRetrieveDelegate storesretrievedelegate)
	{
		if(errormessage == null)
			handleStores((List)obj, storesretrievedelegate);
		else
			handleError(errormessage.getCode(), storesretrievedelegate);
	}

	/**
	 * Each reply adds its stores to the results, which a new search clears. The last expected
	 * reply resets the index and starts the merge and database sync.
	 */
	private void handleStores(List list, StoresRetrieveDelegate storesretrievedelegate)
	{
		if(serviceIndex < serviceNames.length - 1)
		{
			serviceIndex++;
			addStores(list, false);
		} else
		{
			serviceIndex = 0;
			addStores(list, true);
			// The delegate is called once the sync thread has been started, not after it has
			// finished writing.
			storesretrievedelegate.onError();
		}
	}

	private void addStores(List list, boolean flag)
	{
		if(!list.isEmpty())
			storeResults.addAll(list);
		if(flag)
		{
			mergedResults.addAll(storeResults);
			// The sync gets its own copy, so clearing mergedResults during a new search does not
			// change the list the thread is iterating.
			startSync(new ArrayList(mergedResults));
		}
	}

	private void clearStores()
	{
		// The current store stays in the database so that the constructor and
		// getStoredCurrentStore can still find it.
		ApplicationDatabaseAdapter.getInstance().deleteStoresExceptCurrent();
		storeResults.clear();
		mergedResults.clear();
	}

	public void searchStoresByLocation(double d, double d1, final StoresRetrieveDelegate delegate)
	{
		// The counter is reset before any request goes out, so replies are counted from zero for
		// this search.
		serviceIndex = 0;
		clearStores();
		// If the previous sync is still running, this flag makes it stop before its next write.
		// The same three setup steps open each of the search methods.
		syncRunning = syncThread != null && syncThread.isAlive();
		String as[] = serviceNames;
		int i = as.length;
		for(int j = 0; j < i; j++)
		{
			String s = as[j];
			WSManagerStoreApi.getInstance().findStoresByLatLong(d, d1, radius, ConfigurationManager.getInstance().getRetailerSetting("StoreLocatorUnitOfMeasure"), 1, s, new WSCompletionHandler() {

				@Override
				public void onComplete(Object obj, ErrorMessage errormessage)
				{
					handleResponse(obj, errormessage, delegate);
				}
			});
		}

	}

	public void selectStore(Store store)
	{
		// Both the current and the selected store are replaced, even with null.
		currentStore = store;
		selectedStore = store;
		if(store != null)
		{
			android.content.SharedPreferences.Editor editor = preferences.edit();
			// store.getStreet() is saved as "PseudoStoreId", which the sync thread compares
			// against, and store.getCity() as "StoreId", which the constructor and
			// StoreDetailsHandler read.
			editor.putString("PseudoStoreId", store.getStreet());
			editor.putString("StoreId", store.getCity());
			editor.apply();
			// A sister-store lookup runs only when "DisableS2G" is false and the store is closed
			// but offers pickup, once for each department named "S2GSisterStore".
			if(ConfigurationManager.getInstance().getAppSetting("DisableS2G").equalsIgnoreCase(String.valueOf(Boolean.FALSE)))
				if(!store.getOpen() && store.getPickupAvailable())
				{
					Iterator iterator = store.getDepartments().iterator();
					do
					{
						if(!iterator.hasNext())
							break;
						MwgService mwgservice = (MwgService)iterator.next();
						if("S2GSisterStore".equalsIgnoreCase(mwgservice.getName()))
							fetchSisterStore(mwgservice);
					} while(true);
				}
		}
		// The specials refresh flag and the logger restart run even when store is null; any
		// exception from the logger is printed and swallowed.
		SpecialsListManager.getInstance().setNeedsRefresh(true);
		try
		{
			LoggerUtils.getInstance(DataUtils.getContext()).start(ConfigurationManager.getInstance().getSummaryMap());
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public void setDelegateClass(Class class1)
	{
		delegateClass = class1;
	}

	/**
	 * A null argument throws NullPointerException. A change is written to the "StoreLocatorRadius"
	 * app setting and saved, not to the "StoreRadius" preference.
	 */
	public void setRadius(String s)
	{
		if(!s.equals(radius))
		{
			radius = s;
			ConfigurationManager.getInstance().setAppSetting("StoreLocatorRadius", s);
			ConfigurationManager.getInstance().saveAppProperties();
		}
	}

	public void fetchStoreDetails(String s, final StoreDetailsDelegate delegate)
	{
		// The handler snapshots sisterLookup now, which decides whether the reply is treated as a
		// sister store.
		WSManagerStoreApi.getInstance().getStoreDetails(s, new StoreDetailsHandler(this, delegate));
	}

	public void searchStoresByTerm(String s, final StoresRetrieveDelegate delegate)
	{
		serviceIndex = 0;
		clearStores();
		syncRunning = syncThread != null && syncThread.isAlive();
		String as[] = serviceNames;
		int i = as.length;
		for(int j = 0; j < i; j++)
		{
			String s1 = as[j];
			// Searches by postal code using the current radius and the retailer's unit of measure,
			// once per service name.
			WSManagerStoreApi.getInstance().findStoresByPostalCode(s, radius, ConfigurationManager.getInstance().getRetailerSetting("StoreLocatorUnitOfMeasure"), 1, s1, new WSCompletionHandler() {

				@Override
				public void onComplete(Object obj, ErrorMessage errormessage)
				{
					handleResponse(obj, errormessage, delegate);
				}
			});
		}

	}

	public void searchStoresInRegion(String s, String s1, final StoresRetrieveDelegate delegate)
	{
		serviceIndex = 0;
		clearStores();
		syncRunning = syncThread != null && syncThread.isAlive();
		String s2 = ConfigurationManager.getInstance().getRetailerSetting("StoreLocatorUnitOfMeasure");
		String as[] = serviceNames;
		int i = as.length;
		for(int j = 0; j < i; j++)
		{
			String s3 = as[j];
			// Same flow as the other searches, but keyed on the two given strings through
			// findStoresByCity.
			WSManagerStoreApi.getInstance().findStoresByCity(s, s1, radius, s2, 1, s3, new WSCompletionHandler() {

				@Override
				public void onComplete(Object obj, ErrorMessage errormessage)
				{
					handleResponse(obj, errormessage, delegate);
				}
			});
		}

	}

	// Writes the search results to the database on a background thread
	public void startSync(final List stores)
	{
		syncThread = new StoreSyncThread(this, stores);
		// The reference is swapped before the flag is cleared, so an older thread stops because
		// syncThread no longer points to it, while the new thread is not stopped by the flag left
		// over from the search that started it.
		syncRunning = false;
		syncThread.start();
	}

	public void setSisterLookup(boolean flag)
	{
		sisterLookup = flag;
	}

	public void refreshCurrentStore()
	{
		// Uses the current store's city field, the value selectStore saves as "StoreId"; throws if
		// no store is current.
		String s = currentStore.getCity();
		WSManagerStoreApi.getInstance().mapStoreToUser(s);
	}

	public void updateStore(Store store)
	{
		// The selected store takes its image URL and description from the given store's street and
		// city. Each result whose street matches, ignoring case, takes the given store's image URL
		// and description. Only selectedStore is written back through updateSisterStore.
		selectedStore.setImageUrl(store.getStreet());
		selectedStore.setDescription(store.getCity());
		for(Iterator iterator = storeResults.iterator(); iterator.hasNext();)
		{
			Store store1 = (Store)iterator.next();
			if(store1.getStreet().equalsIgnoreCase(store.getStreet()))
			{
				store1.setImageUrl(store.getImageUrl());
				store1.setDescription(store.getDescription());
			}
		}

		ApplicationDatabaseAdapter.getInstance().updateSisterStore(selectedStore);
	}

	public void setSearchTerm(String s)
	{
		searchTerm = s;
	}

	public Store getCurrentStore()
	{
		return currentStore;
	}

	public Store getStoredCurrentStore()
	{
		// Looks the store up again in the database by the current store's description.
		return ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(getCurrentStore().getDescription());
	}

	public String getRadius()
	{
		if(DataUtils.isBlank(radius))
			radius = ConfigurationManager.getInstance().getAppSetting("StoreLocatorRadius");
		return radius;
	}

	// Removes every occurrence of the first four-character alphanumeric run
	public String stripFirstToken(String s)
	{
		Matcher matcher = Pattern.compile("[0-9a-zA-Z]{4}").matcher(s);
		String s1 = "";
		if(matcher.find())
			s1 = matcher.group(0);
		// Example: for "ab12cd-ab12" the first match is "ab12", and every copy is removed, giving
		// "cd-". With no match the replacement target is empty and the input comes back unchanged.
		return s.replace(s1, "");
	}

	public List getStoredStores()
	{
		return ApplicationDatabaseAdapter.getInstance().loadStores();
	}

	public void setSelectedStore(Store store)
	{
		selectedStore = store;
	}

	public List getStoreResults()
	{
		// Returns the live list, so callers see later replies and the clearing done by the next
		// search.
		return storeResults;
	}

	public String getSearchTerm()
	{
		return searchTerm;
	}

	public Class getDelegateClass()
	{
		return delegateClass;
	}

	public Bundle getExtras()
	{
		return extras;
	}

	/**
	 * Handles one store-details reply. On success it inserts the store and, for a normal lookup,
	 * selects it. If that store is closed but offers pickup and has an S2GSisterStore department,
	 * it starts a second lookup with the same delegate, which then receives the sister store. A
	 * sister reply only clears sisterLookup and passes the store on. On failure the code is
	 * logged, the delegate is told, and sisterLookup is cleared.
	 */
	private static class StoreDetailsHandler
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
								// The store being replaced is kept as selectedStore only when a
								// store id has been saved.
								if(!DataUtils.isBlank(manager.preferences.getString("StoreId", "")))
									manager.selectedStore = store;
								// Setting the flag before the nested fetchStoreDetails makes the
								// new handler treat its reply as a sister store.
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
				manager.sisterLookup = false;
			}
		}

		StoreDetailsHandler(StoreManager storemanager, StoreDetailsDelegate storedetailsdelegate)
		{
			manager = storemanager;
			delegate = storedetailsdelegate;
			sister = storemanager.sisterLookup;
		}
	}

	/**
	 * Two passes. First, every stored store missing from the new list is deleted, unless its
	 * street matches the saved "PseudoStoreId"; that store is kept with distance -1. Second, each
	 * new store is updated when its city id is already stored and inserted otherwise, with a check
	 * before each write for a newer search or sync.
	 */
	private static class StoreSyncThread extends Thread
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
				// Stops writing once a newer search has flagged this sync as running, or a newer sync
				// has replaced it.
				if(manager.syncRunning || manager.syncThread != this)
					break;
				if(ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(store1.getCity()) != null)
					ApplicationDatabaseAdapter.getInstance().updateStore(store1);
				else
					ApplicationDatabaseAdapter.getInstance().insertStore(store1);
			} while(true);
		}

		StoreSyncThread(StoreManager storemanager, List list)
		{
			manager = storemanager;
			stores = list;
		}
	}

	/**
	 * Applies a fetched sister store through updateStore; a failed fetch is ignored.
	 */
	private static class SisterStoreUpdater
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

		SisterStoreUpdater(StoreManager storemanager)
		{
			manager = storemanager;
		}
	}
}
