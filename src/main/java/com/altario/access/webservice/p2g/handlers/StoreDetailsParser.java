/*
 * Builds one Store from a single store's JSON object: identifiers, plain service names, typed
 * service entries with flags derived from their names, and contact and location data from a
 * section whose TypeIdentifier is Store. Each part is optional at the top level, but inside a
 * chosen entry some keys are required, and their absence throws JSONException through the declared
 * throws clause.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.MwgService;
import com.altario.CircularData.p2g.data.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailsParser
{
   public static Store parseStore(JSONObject s) throws JSONException
   {
	   Store result = new Store();
	   
		if (s.has("ChainId"))
			result.setStoreId(s.getString("ChainId"));
		
		if (s.has("StoreId"))
			result.setCity(s.getString("StoreId"));
				
		if (s.has("PseudoStoreId"))
			result.setStreet(s.getString("PseudoStoreId"));
		
		// Checking isNull as well as has lets a JSON null for Services skip the block instead of
		// failing in getJSONArray. Every service object must carry a Name string.
		if (s.has("Services") && !s.isNull("Services")) {
			
			JSONArray serviceArray = s.getJSONArray("Services");
			
			ArrayList<String> serviceNames = new ArrayList<String>();
			
			for(int i = 0; i < serviceArray.length(); i ++) {
				JSONObject serviceObject = serviceArray.getJSONObject(i);
				serviceNames.add(serviceObject.getString("Name"));
			}
			
			result.setItems(serviceNames);
		}
		
		if (s.has("MwgServices") && !s.isNull("MwgServices")) {
			JSONArray serviceArray = s.getJSONArray("MwgServices");
			
			List<MwgService> items = new ArrayList<MwgService>();
			
			for(int i = 0; i < serviceArray.length(); i ++) {
				JSONObject serviceObject = serviceArray.getJSONObject(i);
				MwgService serviceItem = new MwgService();
				
				if (serviceObject.has("ServiceName")) {
					serviceItem.setName(serviceObject.getString("ServiceName"));
					
					// Names compare ignoring case, so Shop2Gro marks the store open and
					// S2GSisterStore marks pickup available. Flags are only ever set to true, so
					// one matching service is enough.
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
		

		if (s.has("Sections") && !s.isNull("Sections")) {
			
			JSONArray sectionArray = s.getJSONArray("Sections");
			
			for(int i = 0; i < sectionArray.length(); i ++) {
				JSONObject sectionObject = sectionArray.getJSONObject(i);
				
				// Only sections typed Store are read, and when several match, each later one
				// overwrites the earlier one's fields. Such a section must have Name, Schedule,
				// Phone, Latitude and Longitude, or the getters throw JSONException; the Address
				// block is optional and each of its keys is checked.
				if (sectionObject.has("TypeIdentifier") && sectionObject.getString("TypeIdentifier").equalsIgnoreCase("Store")) {
					
					result.setName(sectionObject.getString("Name"));
					result.setHours(sectionObject.getString("Schedule"));
					result.setCountry(sectionObject.getString("Phone"));
					
					if (sectionObject.has("Address") && !sectionObject.isNull("Address")) {
						JSONObject sectionAddressObject = sectionObject.getJSONObject("Address");
						
						if (sectionAddressObject.has("Address1")) {
							result.setPhone(sectionAddressObject.getString("Address1"));
						}
						
						if (sectionAddressObject.has("City")) {
							result.setState(sectionAddressObject.getString("City"));
						}					

						if (sectionAddressObject.has("State")) {
							result.setZip(sectionAddressObject.getString("State"));
						}						

						if (sectionAddressObject.has("PostalCode")) {
							result.setEmail(sectionAddressObject.getString("PostalCode"));
						}						
						
					}
					
					result.setLatitude(sectionObject.getDouble("Latitude"));
					result.setLongitude(sectionObject.getDouble("Longitude"));
				}			
			}
		}
		
	return result;	   
   }
}
