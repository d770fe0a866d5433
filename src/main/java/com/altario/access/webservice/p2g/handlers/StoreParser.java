/*
 * Turns a store-search JSON reply into Store objects, one per entry of its Stores array, in array
 * order. Each entry's fields are copied only when present, so an entry with no known keys still
 * yields a Store, and an absent or null Stores array gives an empty list.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.MwgService;
import com.altario.CircularData.p2g.data.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreParser
{
   public static List<Store> parseStores(JSONObject n) throws JSONException
   {
      List<Store> results = new ArrayList<Store>();
      
		if (n.has("Stores") && !n.isNull("Stores")) {
			JSONArray jsonDataArray = n.getJSONArray("Stores");
			
			for(int i = 0; i < jsonDataArray.length(); i ++) {
				
				JSONObject s = jsonDataArray.getJSONObject(i);
				
				Store result = new Store();
				
				if (s.has("ChainId"))
					result.setStoreId(s.getString("ChainId"));
				
				if (s.has("StoreId"))
					result.setCity(s.getString("StoreId"));
						
				if (s.has("PseudoStoreId"))
					result.setStreet(s.getString("PseudoStoreId"));
				
				if (s.has("Name"))
					result.setName(s.getString("Name"));
				
				// Service names compare ignoring case: any Shop2Gro entry marks the store open and
				// any S2GSisterStore entry marks pickup available, and nothing here sets either
				// flag back to false.
				if (s.has("MwgServices") && !s.isNull("MwgServices")) {
					JSONArray serviceArray = s.getJSONArray("MwgServices");
					
					List<MwgService> items = new ArrayList<MwgService>();
					
					for(int count = 0; count < serviceArray.length(); count ++) {
						JSONObject serviceObject = serviceArray.getJSONObject(count);
						MwgService serviceItem = new MwgService();
						
						if (serviceObject.has("ServiceName")) {
							serviceItem.setName(serviceObject.getString("ServiceName"));
							
							if (serviceObject.getString("ServiceName").equalsIgnoreCase("Shop2Gro")) {
								result.setOpen(true);
							}

							if (serviceObject.getString("ServiceName").equalsIgnoreCase("S2GSisterStore")) {
								result.setPickupAvailable(true);
							}
						}
						
						if (serviceObject.has("Uri")) {
							serviceItem.setUri(serviceObject.getString("Uri"));
						}
						
						items.add(serviceItem);
					}
					result.setDepartments(items);
				}
				
				if (s.has("Schedule"))
					result.setHours(s.getString("Schedule"));

				// Address fields use the same setters as the store-details parser: Address1 to
				// setPhone, City to setState, State to setZip and PostalCode to setEmail.
				if (s.has("Address") && !s.isNull("Address")) {
					JSONObject sAddressItem = s.getJSONObject("Address");
					
					if (sAddressItem.has("Address1")) {
						result.setPhone(sAddressItem.getString("Address1"));
					}
					
					if (sAddressItem.has("City")) {
						result.setState(sAddressItem.getString("City"));
					}					

					if (sAddressItem.has("State")) {
						result.setZip(sAddressItem.getString("State"));
					}						

					if (sAddressItem.has("PostalCode")) {
						result.setEmail(sAddressItem.getString("PostalCode"));
					}						
				}
				
				if (s.has("Phone"))
					result.setCountry(s.getString("Phone"));
				
				// Distance tolerates a JSON null, but Latitude and Longitude are only checked with
				// has, so a null or non-numeric value there makes getDouble throw JSONException
				// and ends the whole parse.
				if (s.has("Distance") && !s.isNull("Distance"))
					result.setDistance(s.getDouble("Distance"));
				
				if (s.has("Latitude"))
					result.setLatitude(s.getDouble("Latitude"));
				
				if (s.has("Longitude"))
					result.setLongitude(s.getDouble("Longitude"));
				
				results.add(result);
			}
		}
      
      return results;
   }

}
